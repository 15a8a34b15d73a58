/*
 * Displays a drawable that can be pinch-zoomed, dragged and double-tapped by keeping a zoom scale
 * and a focus point, and rebuilding a scale-then-translate matrix on every draw. onTouchEvent
 * records drag offsets and feeds both gesture detectors, whose callbacks update the scale or focus
 * and call invalidate. onDraw folds those values in, clamps them and clears the drag offsets.
 * compute() runs first in each draw to reset the fit-to-view baseline when sizes change.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class DetailedImageView extends ImageView implements 
  ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

  /**
   * True between onScaleBegin and onScaleEnd; while set, events skip the plain gesture detector so
   * a pinch cannot also count as taps.
   */
  private boolean mZoomGesture = false;
  private static final int MAX_SCALE_FACTOR = 5;
	private static final int INVALID_POINTER_ID = -1;
	private static final int MOVE_THRESHOLD = 10;
	/**
	 * mDeltaX/mDeltaY hold a drag offset in screen pixels that onDraw applies once and then
	 * clears.
	 */
	private float mLastX, mLastY, mDeltaX, mDeltaY;
	/**
	 * mScale is the latest pinch factor; mCurrentScale is the absolute drawable-to-screen scale
	 * used for drawing.
	 */
	private float mScale = 1.0f, mCurrentScale = 1.0f;
	/**
	 * Drawable-pixel point that onDraw places at the centre of the view.
	 */
	private float mFocusX = 0.0f, mFocusY = 0.0f;
	private float mTranslateX = 0.0f, mTranslateY = 0.0f;
	/**
	 * Scale at which the whole drawable fits the content area; also the minimum zoom.
	 */
	private float mBaseScale;
  private int mDrawableWidth = 0, mDrawableHeight = 0, 
      mViewWidth = 0, mViewHeight = 0;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	private int mActivePointerId = INVALID_POINTER_ID;
	private Matrix mMatrix = new Matrix();
	private OnSingleTapConfirmListener mOnSingleTapConfirmListener;
	
	public interface OnSingleTapConfirmListener {
		public boolean onSingleTapConfirm(View v);
	}
	
	public DetailedImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setOnDoubleTapListener(this);
	}

	public DetailedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailedImageView(Context context) {
		this(context, null, 0);
	}
	
	public void setOnSingleTapConfirmListener(OnSingleTapConfirmListener l) {
		mOnSingleTapConfirmListener = l;
	}

	/**
	 * Resets zoom to fit and re-centres only when the drawable's intrinsic size or the padded view
	 * size differs from the cached values, so user zoom and pan survive ordinary redraws. The
	 * cross-product test picks the tighter axis: a 1000x500 drawable in a 500x500 area gives
	 * 1000*500 > 500*500, so width bounds it, scale is 0.5 and the image sits 125 px down.
	 */
	private void compute() {
		Drawable drawalbe = getDrawable();
		final int vw = getWidth() - getPaddingRight() - getPaddingLeft();
		final int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawalbe != null &&
		    (mDrawableWidth != drawalbe.getIntrinsicWidth() ||
		     mDrawableHeight != drawalbe.getIntrinsicHeight() ||
         mViewWidth != vw || mViewHeight != vh)) {
			mDrawableWidth = drawalbe.getIntrinsicWidth();
			mDrawableHeight = drawalbe.getIntrinsicHeight();
			mFocusX = mDrawableWidth / 2;
			mFocusY = mDrawableHeight / 2;
			mViewHeight = vh;
			mViewWidth = vw;
			if (mDrawableWidth * vh > mDrawableHeight *vw) {
				mBaseScale = mCurrentScale = (float)vw / mDrawableWidth;
				mTranslateX = (vw - mDrawableWidth * mCurrentScale) / 2;
				mTranslateY = (vh - mDrawableHeight * mCurrentScale) / 2;
			} else {
				mBaseScale = mCurrentScale = (float)vh / mDrawableHeight;
				mTranslateX = (vw - mDrawableWidth * mCurrentScale) / 2;
				mTranslateY = (vh - mDrawableHeight * mCurrentScale) / 2;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		Drawable drawable = getDrawable();
		
		// recompute base scale when drawable or view size changes
		compute();
		
		// limit scale factor
		mCurrentScale *= mScale;
		// Clamp the pinch-adjusted scale to between base and five times base, e.g. 0.5 to 2.5 for
		// base 0.5.
		if (mCurrentScale < mBaseScale)
			mCurrentScale = mBaseScale;
		else if (mCurrentScale > mBaseScale * MAX_SCALE_FACTOR)
			mCurrentScale = mBaseScale * MAX_SCALE_FACTOR;
		// Once zoomed in, the parent is asked not to intercept touches so drags pan the image
		// instead of scrolling the container.
		if (mCurrentScale > mBaseScale) {
  		getParent().requestDisallowInterceptTouchEvent(true);
		}
		float w = mDrawableWidth * mCurrentScale;
		float h = mDrawableHeight * mCurrentScale;
		
		// compute x
		// step 1: align image center to view center first
		// step 2: reserve the changing/moving of view center, 
		//         by moving focus opposite to the delta
		//         since view center is not changed, by using the new focus,
		//         we can directly compute the new translate value
		// step 3: limit the focus to avoid moving too much out of image
		// step 4: recompute the new translate by using the new focus
		// step 5: make sure there's no blank outside image
		mTranslateX = mViewWidth / 2 - mFocusX * mCurrentScale;
		// Dividing the drag by the scale turns screen pixels into drawable pixels, so panning
		// tracks the finger at any zoom.
		if (w < mViewWidth) {
  		mFocusX = mDrawableWidth / 2;
		} else {
  		mFocusX -= mDeltaX / mCurrentScale;
    	// The focus may not come closer to the left edge than half a view width in drawable units,
    	// e.g. 125 for a 500 px view at scale 2; translation 0 aligns the image's left edge with
    	// the view.
    	if (mFocusX < mViewWidth / mCurrentScale / 2) {
    		mTranslateX = 0;
    		mFocusX = mViewWidth / mCurrentScale / 2;
    	} else if (mViewWidth - mTranslateX > w + 0.5f) {
  			// The image would end before the view's right edge (with half a pixel of tolerance),
  			// so its right edge is aligned with the view's and the focus moved to match.
  			mTranslateX = mViewWidth - mDrawableWidth * mCurrentScale;
    		mFocusX = mDrawableWidth - mViewWidth / mCurrentScale / 2;
    	} 
		}
		
		// compute y, similar to x
		mTranslateY = mViewHeight / 2 - mFocusY * mCurrentScale;
		if (h < mViewHeight) {
			mFocusY = mDrawableHeight / 2;
		} else {
  		mFocusY -= mDeltaY / mCurrentScale;
  		if (mFocusY < mViewHeight / mCurrentScale / 2) {
  			mTranslateY = 0;
  			mFocusY = mViewHeight / mCurrentScale / 2;
  		} else if (mViewHeight - mTranslateY > h + 0.5f) {
  			mTranslateY = mViewHeight - mDrawableHeight * mCurrentScale;
  			mFocusY = mDrawableHeight - mViewHeight / mCurrentScale / 2;
  		}
		}
		
		// Cleared here so one move event shifts the image once, not on every later redraw.
		mDeltaX = 0.0f;
		mDeltaY = 0.0f;
		// transform to draw
		mMatrix.setScale(mCurrentScale, mCurrentScale);
		// Scale first, then translate, so a drawable point p lands at p * scale + translate in
		// screen pixels.
		mMatrix.postTranslate(mTranslateX, mTranslateY);
		canvas.concat(mMatrix);
		if (drawable != null) {
			drawable.draw(canvas);
		}
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Tracks one active pointer for dragging, then feeds the event to the scale detector and,
	 * unless a pinch is in progress, the gesture detector; returning true keeps later events of
	 * the gesture coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	  int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX(0);
				final float y = ev.getY(0);
				mLastX = x;
				mLastY = y;
				mActivePointerId = ev.getPointerId(0);
				break;
			}
				
			case MotionEvent.ACTION_MOVE: {
        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        float deltaX = ev.getX(pointerIndex) - mLastX;
        float deltaY = ev.getY(pointerIndex) - mLastY;
        // The reference position advances only after a move beyond the threshold, so small moves
        // accumulate until one axis passes 10 px; during a pinch no offset is stored, so finger
        // drift does not pan.
        if (Math.abs(deltaX) > MOVE_THRESHOLD || Math.abs(deltaY) > MOVE_THRESHOLD) {
          if (mScaleGestureDetector.isInProgress()) {
						mLastX = ev.getX(pointerIndex);
						mLastY = ev.getY(pointerIndex);
          } else {
						mDeltaX = deltaX;
						mDeltaY = deltaY;
						invalidate();
          }
          mLastX = ev.getX(pointerIndex);
          mLastY = ev.getY(pointerIndex);
				}
				break;
      }
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDeltaX = 0.0f;
				mDeltaY = 0.0f;
				mActivePointerId = INVALID_POINTER_ID;
				break;
			
			case MotionEvent.ACTION_POINTER_UP: {
        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) 
            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        // Switching to the other pointer and taking its position as the reference keeps the next
        // move from jumping.
        if (pointerId == mActivePointerId) {
          // This was our active pointer going up. Choose a new
          // active pointer and adjust accordingly.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          mLastX = ev.getX(newPointerIndex);
          mLastY = ev.getY(newPointerIndex);
          mActivePointerId = ev.getPointerId(newPointerIndex);
        }
				break;
      }
			
			// Any other action, such as a second finger going down, discards a pending drag
			// offset.
			default:
				mDeltaX = 0.0f;
				mDeltaY = 0.0f;
				break;
		}
    if (!mZoomGesture) {
      mGestureDetector.onTouchEvent(ev);
    }
		mScaleGestureDetector.onTouchEvent(ev);
		
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
    // The factor is relative to the previous scale event, which is why onDraw multiplies it into
    // mCurrentScale.
    mScale = detector.getScaleFactor();
    invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mZoomGesture = true;
		mScale = 1.0f;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScale = 1.0f;
		mZoomGesture = false;
	}

	/**
	 * Toggles between fit-to-view and twice that scale, re-centring each time.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (mCurrentScale > mBaseScale) {
			mCurrentScale = mBaseScale;
			mFocusX = mDrawableWidth / 2;
			mFocusY = mDrawableHeight / 2;
			invalidate();
		} else {
			mCurrentScale =  2 * mBaseScale;
			mFocusX = mDrawableWidth / 2;
			mFocusY = mDrawableHeight / 2;
			invalidate();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Without a listener the tap is reported as unhandled.
		return mOnSingleTapConfirmListener != null ? mOnSingleTapConfirmListener.onSingleTapConfirm(this) : false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
