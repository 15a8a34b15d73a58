/*
 * Shows a clock that counts up or down one second at a time, driven by a Runnable posted on this
 * view's own message queue. startTimer splits a number of seconds into hours, minutes and seconds,
 * shows it and schedules the first tick. Each tick moves the count, posts the next tick unless a
 * limit was hit, and redraws. stopTimer cancels the pending tick and hides the view.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.IllegalFormatException;
import java.util.Locale;

public class TimerTextView extends TextView {
	private static final int DEFAULT_TIMER_INTERVAL = 1000;
	private static final int DEFAULT_TIMER_INTERVAL_SEC = 1;
	private int mHH, mMM, mSS;
	private boolean mDirection = true;
	/**
	 * Set once the count passes its limit; while it is true no further tick is posted.
	 */
	private boolean mError = false;
	private static final String TAG = "TimerTextView";
	private static final boolean DEBUG = true;
	
	
	public TimerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public TimerTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TimerTextView(Context context) {
		this(context, null);
	}
	public void stopTimer(){
		removeCallbacks(mTimeCountDownRunnable);
		setVisibility(View.INVISIBLE);
	}
	public void startTimer(int time, boolean direction){
		if(DEBUG)
			Log.d(TAG,"startTimer time:"+time+"direction:"+direction);
		// Accepts 0 to 86400 seconds; anything else is only logged. Example: 3725 gives mSS 5, _mm
		// 62, mMM 2, mHH 1, shown as 01:02:05.
		if(time>=0 && time<=60*60*24)
		{
			mSS=time%60;
			int _mm=time/60;
			mMM=_mm%60;
			mHH=_mm/60;
			mDirection=direction;
			mError=false;
			setVisibility(View.VISIBLE);
			updateWidget();
			postDelayed(mTimeCountDownRunnable, DEFAULT_TIMER_INTERVAL);
		}
		else
		{
			Log.e(TAG, "invalid params");
		}
	}
	public void startTimer(int time){
		startTimer(time,true);
	}
	//time lapse;
	private void timeLapse() {
		if(mDirection==true)
		{
			mSS+=DEFAULT_TIMER_INTERVAL_SEC;
			if(mSS>=60)
			{
				mSS-=60;
				mMM+=1;
				if(mMM>=60)
				{
					mMM=0;
					mHH+=1;
					// Counting up from 24:59:59, the next tick yields hour 25, which sets the
					// error and ends the ticking.
					if(mHH>24)
					{
						mError=true;
					}
				}
			}
		}
		else
		{
			mSS-=DEFAULT_TIMER_INTERVAL_SEC;
			if(mSS<0)
			{
				mSS+=60;
				mMM-=1;
				if(mMM<0)
				{
					if(mHH>0)
					{
						mHH--;
						mMM=59;
					}
					else 
					{
						// From 00:00:00 counting down, the borrow finds no hours left, so the time
						// is pinned at 00:00 and ticking ends.
						mMM=0;
						mSS=0;
						mError=true;
					}
				}
			}
		}
		
		
	}
	private Runnable mTimeCountDownRunnable = new Runnable() {
		@Override
		public void run() {
			timeLapse();
			if(!mError){
				postDelayed(mTimeCountDownRunnable, DEFAULT_TIMER_INTERVAL);
			}
			// Runs even after an error, so the final pinned or overflowed value is still
			// displayed.
			updateWidget();
		}
	};
	private void updateWidget() {
		
		this.setText(getFormatTime());
	}
	private String getFormatTime() {
		String str=null,tmp=null;
		try {
			// Hours are left out when zero, so 65 seconds reads 01:05.
			if(mHH==0)
			{
				tmp = String.format(Locale.US,"%02d%02d",mMM,mSS);
				str=tmp.substring(0, 2)+":"+tmp.substring(2, 4);
			}else
			{
				tmp = String.format(Locale.US,"%02d%02d%02d",mHH,mMM,mSS);
				str=tmp.substring(0, 2)+":"+tmp.substring(2, 4)+":"+tmp.substring(4, 6);
			}
		} catch (IllegalFormatException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	
	
}
