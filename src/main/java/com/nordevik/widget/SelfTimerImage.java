/*
 * Countdown widget that shows the time left as text, then blinks an image near the end. startTimer
 * stores the start value and posts a tick every 100 ms. Each tick subtracts 100 and calls
 * updateWidget. Text is shown while 3000 ms or more remain. After that the text is hidden and the
 * image toggles every 300 ms. Ticks stop once the time falls below -25000 ms or stopTimer removes
 * them.
 */
package com.nordevik.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.weyefeye.R;

import java.util.Locale;

public class SelfTimerImage extends RelativeLayout {
	private static final String TAG = "SelfTimerImage";
	private TextView mTimerText;
	private ImageView mTimerImage;
	//input parameter, timer start value
	private int mTimeLeft = DEFAULT_TIMER;
	/**
	 * Threshold of mTimeLeft at or below which updateWidget next toggles the image; it drops by
	 * 300 after each toggle.
	 */
	private int mTimeNextAnimation = DEFAULT_IMAGE_ANIMATION_START;
	private static final int DEFAULT_TIMER_INTERVAL = 100; // ms
	private static final int DEFAULT_TIMER = 4000; //4 sec, default and minimum timer setting
	private static final int DEFAULT_IMAGE_ANIMATION_START = 3000; //stat image animation when time left 3 sec
	private static final int DEFAULT_IMAGE_ANIMATION_STOP = -25000; //stop counting down once time left drops below this
	private static final int DEFAULT_IMAGE_ANIMATION_INTERVAL = 300; //toggle the time image every 300 ms, make it blink
	private static final boolean DEBUG = false;
	protected ViewGroup mRootView;
	

	public SelfTimerImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUi(context);
	}

	public SelfTimerImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelfTimerImage(Context context) {
		this(context, null);
	}
	
	private void setupUi(Context context) {
		LayoutInflater.from(context).inflate(R.layout.self_timer_widget, this, true);

		mTimerText = (TextView) findViewById(R.id.timerText);
		mTimerImage = (ImageView) findViewById(R.id.timerImage);
		
		// The asset font is loaded only on SDK 17 or lower, and never in the layout editor
		// preview.
		if (!isInEditMode() && Build.VERSION.SDK_INT <= 17) {
			// special font for clock.
			Typeface tface = Typeface.createFromAsset(context.getAssets(),"fonts/CALIBRIB.TTF");
			mTimerText.setTypeface(tface);
		}
	}
	
	public void startTimer(int timeLeft){
		mTimeLeft = timeLeft;
		mTimeNextAnimation = DEFAULT_IMAGE_ANIMATION_START ;
		// A start value of 4000 or less becomes 4000, so 2000 starts at 4000 and the text still
		// shows for the first ten ticks (3900 down to 3000).
		if(mTimeLeft <= DEFAULT_TIMER ){
			mTimeLeft = DEFAULT_TIMER;
			//this is designed for timer greater than DEFAULT_TIMER
			Log.w(TAG, "This Class is design for Timer >="+DEFAULT_TIMER);
		}
		setVisibility(View.VISIBLE);
		mTimerText.setVisibility(View.VISIBLE);
		mTimerImage.setVisibility(View.INVISIBLE);
		// Fires once when the timer expires
		this.postDelayed(mTimeOnceRunnable, mTimeLeft);
		// Countdown ticks
		this.postDelayed(mTimeCountDownRunnable, DEFAULT_TIMER_INTERVAL);
	}
	
	/**
	 * Pads the milliseconds to at least four digits and puts an apostrophe after the seconds, so
	 * 12345 becomes "12'34" and 3900 becomes "3'90". The last digit is dropped. It returns null if
	 * formatting throws.
	 */
	private String formatTextTime(int timeLeft) {
		String timerResult = null;

		try {
			String timerTemp;
			if (timeLeft >= 100000) {
				timerTemp = String.format(Locale.US,"%06d", timeLeft);
				timerResult = timerTemp.substring(0, 3) + "'"+ timerTemp.substring(3, 5);
			} else if (timeLeft >= 10000) {
				timerTemp = String.format(Locale.US,"%05d", timeLeft);
				timerResult = timerTemp.substring(0, 2) + "'"
						+ timerTemp.substring(2, 4);
			} else {
				timerTemp = String.format(Locale.US,"%04d", timeLeft);
				timerResult = timerTemp.substring(0, 1) + "'"
						+ timerTemp.substring(1, 3);
			}
		} catch (Exception e) {
			Log.e(TAG, "Format time string fails: " + timeLeft);
		}
		return timerResult;
	}
	
	private Runnable mTimeOnceRunnable = new Runnable()
	{
		@Override
		public void run()
		{
		}
		
	};
	
	//use for clock down and blink the time clock
	private Runnable mTimeCountDownRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules while the time is at least -25000. For example, the tick that moves it
			// from -25000 to -25100 is the last one.
			mTimeLeft -= DEFAULT_TIMER_INTERVAL;
			if (mTimeLeft >= DEFAULT_IMAGE_ANIMATION_STOP) {
			    SelfTimerImage.this.postDelayed(mTimeCountDownRunnable,DEFAULT_TIMER_INTERVAL);
			}
			
			updateWidget();
		}
	};
	
	private void updateWidget(){
		String text = formatTextTime(mTimeLeft);
		// Text is only updated in this branch, so it stays frozen once hidden.
		if (mTimeLeft >= DEFAULT_IMAGE_ANIMATION_START) {
			mTimerText.setText(text);
			mTimerText.setVisibility(View.VISIBLE);
			mTimerImage.setVisibility(View.INVISIBLE);
		} else {
			mTimerText.setVisibility(View.INVISIBLE);
			// blink the image
			if (mTimeLeft <= mTimeNextAnimation) {
				if (mTimerImage.getVisibility() == View.VISIBLE) {
					mTimerImage.setVisibility(View.INVISIBLE);
				} else {
					mTimerImage.setVisibility(View.VISIBLE);
				}
				
				// keep next animation timer
				mTimeNextAnimation -= DEFAULT_IMAGE_ANIMATION_INTERVAL;
			}

		}
	}

	/**
	 * Removes only the pending tick and hides both children. The widget's own visibility is left
	 * unchanged.
	 */
	public void stopTimer(){
		removeCallbacks(mTimeCountDownRunnable);
		mTimerText.setVisibility(View.INVISIBLE);
		mTimerImage.setVisibility(View.INVISIBLE);
	}
}
