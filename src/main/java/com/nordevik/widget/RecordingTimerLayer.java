/*
 * Layer whose view holds a TimerTextView. setContentView must run before startTimer or dismiss,
 * because it finds the timer view that both calls use. The timer starts from zero when the layer
 * is shown.
 */
package com.nordevik.widget;

import android.view.View;

import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;

public class RecordingTimerLayer extends MainSurfaceLayer{
	
	private TimerTextView mTimerTv;

	public RecordingTimerLayer(MainActivity activity) {
		super(activity);
	}
	
	public void startTimer(){
		show();
		mTimerTv.startTimer(0);
	}
	
	@Override
	public void show(){
		super.show();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		mTimerTv = (TimerTextView)view.findViewById(R.id.mainlayer_widget_recording_timer);
	}
	
	@Override
	public void dismiss(){
		// Stops the timer before its view is taken off the root.
		mTimerTv.stopTimer();
		super.dismiss();
	}
}
