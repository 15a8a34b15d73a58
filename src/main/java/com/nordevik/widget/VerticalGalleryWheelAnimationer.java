/*
 * Takes every touch inside the popup and turns vertical drags into single gallery steps, at most
 * one every 250 ms.
 */
package com.nordevik.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.nordevik.weyefeye.R;

/** The wheel popup: vertical drags and flings turn its VerticalGallery a step at a time. */
public class VerticalGalleryWheelAnimationer extends FrameLayout {
	private static final int STEP_INTERVAL_MS = 250;

	private VerticalGallery mFlingGallry;
	private int mStepDistance;
	private float mLastY;
	private long mLastStepTime;

	public VerticalGalleryWheelAnimationer(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.vertical_gallery_wheel, this, true);
		// A step needs movement beyond the system touch slop, which is scaled for the screen
		// density.
		mStepDistance = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmFlingGallry(VerticalGallery gallery) {
		mFlingGallry = gallery;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes all touches away from the child views, so onTouchEvent handles each
		// gesture.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && mFlingGallry != null) {
			float dy = event.getY() - mLastY;
			long now = SystemClock.uptimeMillis();
			// With a slop of 16, a move 20 px up from the last anchor, at least 250 ms after the
			// last step, steps once and resets the anchor; a fast drag steps at most four times a
			// second.
			if (Math.abs(dy) > mStepDistance && now - mLastStepTime >= STEP_INTERVAL_MS) {
				// a drag upwards brings the next value up into the middle
				mFlingGallry.flingUP(dy < 0);
				mLastStepTime = now;
				mLastY = event.getY();
			}
		}
		return true;
	}
}
