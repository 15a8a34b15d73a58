/*
 * Layer whose view holds a SelfTimerImage. setContentView must run before startAndShowTimer or
 * dismiss, since it finds that widget. The countdown starts right after the view is shown.
 */
package com.nordevik.widget;

import android.view.View;

import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;

public class SelfTimerLayer extends MainSurfaceLayer{
	
	private SelfTimerImage mClockImg;

	public SelfTimerLayer(MainActivity activity) {
		super(activity);
	}
	
	public void startAndShowTimer(int timer){
		show();
		// Values of 4000 ms or less are raised to 4000 by startTimer.
		mClockImg.startTimer(timer);
	}
	
	@Override
	public void show(){
		super.show();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		mClockImg = (SelfTimerImage)view.findViewById(R.id.mainlayer_widget_selftimer);
	}
	
	@Override
	public void dismiss(){
		mClockImg.stopTimer();
		super.dismiss();
	}
}
