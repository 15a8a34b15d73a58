/*
 * Shows a value between a decrease and an increase button and reports button activity to a single
 * optional listener. Clicks are sent as onDecrease or onIncrease and the end of a touch as
 * onRelease, each with the value TextView rather than the pressed button. The buttons are
 * ZoomButtons, so holding one keeps firing clicks at the interval set by setStepSpeed. The widget
 * never changes the value itself; the listener writes to the TextView it receives.
 */
package com.nordevik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.nordevik.weyefeye.R;

public class Stepper extends LinearLayout {
	private TextView mTvValue;
	private ZoomButton mBtnDecrease;
	private ZoomButton mBtnIncrease;
	/**
	 * May be null or replaced at any time; every callback checks it at the moment the event fires.
	 */
	private OnStepperActionListener mOnStepperActionListener;
	
	public interface OnStepperActionListener {
		public void onDecrease(View view);
		public void onIncrease(View view);
		/**
		 * onDecrease is true when the decrease button was released and false for the increase
		 * button.
		 */
		public void onRelease(View view, boolean onDecrease);
	}
	
	public Stepper(Context context) {
		this(context, null);
	}

	@SuppressLint("NewApi")
	public Stepper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public Stepper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Attaching to this layout makes the inflated children its own, which the findViewById
		// calls below depend on.
		LayoutInflater.from(context).inflate(R.layout.stepper, this, true);
		mBtnDecrease = (ZoomButton) findViewById(R.id.stepper_btn_decrease);
		mBtnDecrease.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnStepperActionListener != null)
					mOnStepperActionListener.onDecrease(mTvValue);
			}
		});
		mBtnDecrease.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					if (mOnStepperActionListener != null)
						mOnStepperActionListener.onRelease(mTvValue, true);
				// Returning false leaves the touch unconsumed, so the button's own click and
				// hold-to-repeat handling still runs.
				return false;
			}
		});
		
		mBtnIncrease = (ZoomButton) findViewById(R.id.stepper_btn_increase);
		mBtnIncrease.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnStepperActionListener != null)
					mOnStepperActionListener.onIncrease(mTvValue);
			}
		});
		mBtnIncrease.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					if (mOnStepperActionListener != null)
						mOnStepperActionListener.onRelease(mTvValue, false);
				return false;
			}
		});
		
		mTvValue = (TextView) findViewById(R.id.stepper_tv_value);
	}
	public void setOnStepperActionListener(OnStepperActionListener l) {
		this.mOnStepperActionListener = l;
	}
	/**
	 * Sets the delay in milliseconds between repeated clicks while a button is held, and applies
	 * the same delay to both buttons.
	 */
	public void setStepSpeed(long speed) {
		mBtnIncrease.setZoomSpeed(speed);
		mBtnDecrease.setZoomSpeed(speed);
	}
	public TextView getTextView() {
		return mTvValue;
	}
	public void setEnable(boolean enabled) {
		mTvValue.setEnabled(enabled);
		mBtnDecrease.setEnabled(enabled);
		mBtnIncrease.setEnabled(enabled);
	}
	public void setButtonVisiable(boolean visiable) {
		// INVISIBLE keeps the buttons' space, so the value text does not move when they are
		// hidden.
		mBtnDecrease.setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
		mBtnIncrease.setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
	}
}
