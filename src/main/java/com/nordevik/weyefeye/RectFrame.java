/*
 * Draws a draggable focus-point bitmap and, optionally, two lines marking a 16:9 video area, and
 * turns the marker position into autofocus coordinates. Touches go through onTouch to
 * moveRectangle, which clamps the center inside margins taken from the AF area and the bitmap's
 * half size. On release, the center is converted by afPositionConvert and passed to the listener.
 * The margins only take effect once setAfArea has run and the view has a non-zero size.
 * setVideoSize makes onMeasure shrink the view to the video's aspect ratio.
 */
package com.nordevik.weyefeye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class RectFrame extends View implements View.OnTouchListener {

  private static final String TAG = "RectFrame";

  /**
   * onPositionChanged receives the marker center in view pixels while dragging, and
   * onPositionConfirm receives AF-unit coordinates on release.
   */
  public interface OnPositionChangeListener {
    public void onPositionConfirm(View v, float x, float y);

    public void onPositionChanged(View v, float x, float y);
  }

  private Paint mPaint;
  private Paint mVideoFramePaint;

  /**
   * Also pads the redraw rectangle in moveRectangle so the stroke edges are repainted.
   */
  private final float mStokeWidth = 2f;

  private Rect mFrame;
  private Rect mInvalidate;
  private Rect mVideoRect;

  private Bitmap mFrameBitmap;

  private float mWidth;
  private float mHeight;
  private float mHalfWidth;
  private float mHalfHeight;
  private static final float VIDEO_W_H_RATIO = 16f / 9;

  private float mCenterX;
  private float mCenterY;
  
  /**
   * Margins in view pixels that the marker center may not enter. They stay 0 until updateAfArea
   * derives them from the AF area.
   */
  private float mAfLimitX;
  private float mAfLimitY;
  
  private Rect mAfArea;
  private int mAfXOffset;
  private int mAfYOffset;
  private int mAfStep;

  /**
   * The last clamped center, used by ACTION_MOVE for its 10-pixel threshold.
   */
  private float mLastCenterX;
  private float mLastCenterY;

  private boolean mInteractEnabled;
  private boolean mShowFrame;
  private boolean mEnableVideoFrame_16_9 = false;
  private boolean mHorizontalLine = true;

  private OnPositionChangeListener mOnPositionChangeListener;
  private int mVideoHeight;
  private int mVideoWidth;

  public RectFrame(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    mPaint = new Paint();
    mPaint.setColor(Color.WHITE);
    mPaint.setStrokeWidth(mStokeWidth);
    mPaint.setStyle(Paint.Style.STROKE);
    
    mVideoFramePaint = new Paint();
    mVideoFramePaint.setColor(Color.GRAY);
    mVideoFramePaint.setStrokeWidth(mStokeWidth);
    mVideoFramePaint.setStyle(Paint.Style.STROKE);

    mVideoHeight = 0;
    mVideoWidth = 0;

    mAfLimitY = 0f;
    mAfLimitX = 0f;
    
    mCenterX = 0f;
    mCenterY = 0f;
    
    mAfXOffset = 0;
    mAfYOffset = 0;

    if (!isInEditMode())
      mWidth = mHeight = getResources().getDimension(R.dimen.auto_focus_rect_frame_size);

                    // The bitmap's pixel size replaces any dimension read above, so the frame size
                    // and half sizes always come from the bitmap.
                    mFrameBitmap = BitmapFactory.decodeResource(getResources(),
     								                                              R.drawable.focus_point);
                    mWidth = mFrameBitmap.getWidth();
                    mHeight = mFrameBitmap.getHeight();
    Log.d(TAG, "RectFrame Width="+mWidth+" mHeight="+mHeight);

    // The half sizes center the bitmap on the marker and act as the minimum clamp margin.
    mHalfWidth = mWidth / 2;
    mHalfHeight = mHeight / 2;

    mInteractEnabled = true;

    mFrame =  new Rect();
    mInvalidate = new Rect();

    setOnTouchListener(this);
  }

  public RectFrame(final Context context) {
    this(context, null);
  }

  public RectFrame(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void setOnPositionChangeListener(final OnPositionChangeListener l) {
    mOnPositionChangeListener = l;
  }

  /**
   * Hiding the frame also disables touch handling, so onTouch returns false and events pass
   * through.
   */
  public void showFrame(boolean show) {
    mShowFrame = show;
    enableInteract(show);
    invalidate();
  }

  public void enableInteract(boolean b) {
    mInteractEnabled = b;
  }

  /**
   * requestLayout triggers onMeasure, which fits the view to this aspect ratio; a zero width or
   * height falls back to default measuring.
   */
  public void setVideoSize(int width, int height) {
    mVideoWidth = width;
    mVideoHeight = height;
    requestLayout();
  }
  
  public float getFrameWidth() {
    return mWidth;
  }
  
  public float getFrameHeight() {
    return mHeight;
  }
  
  /**
   * Margins are recomputed at once if the view is already sized, and otherwise in onSizeChanged.
   */
  public void setAfArea(final Rect afArea, int step, int x_offset, int y_offset) {
    mAfArea = afArea;
    mAfStep = step;
    mAfXOffset = x_offset;
    mAfYOffset = y_offset;
    updateAfArea();
  }
  
  /**
   * The AF area is assumed to sit centered with equal margins. Its full extent is taken as width
   * plus twice left, and likewise for height. Example: left 100, width 800 gives vw 1000 and x_k
   * 0.1, so on a 1920-pixel-wide view mAfLimitX is 192. An area at the origin leaves the previous
   * limits in place.
   */
  private void updateAfArea() {
    if (getWidth() == 0 || getHeight() == 0 || mAfArea == null || (mAfArea.top == 0 && mAfArea.left == 0)) 
      return;
    
    float vw = mAfArea.width()+ mAfArea.left * 2;
    float vh = mAfArea.height()+ mAfArea.top * 2;
    float x_k = mAfArea.left / vw;
    float y_k = mAfArea.top / vh;
    
    mAfLimitX = getWidth() * x_k;
    mAfLimitY = getHeight() * y_k;

    Log.d(TAG, "limit " + mAfLimitX + "," + mAfLimitY);    
  }
  
  /**
   * Fits a 16:9 rectangle centered in the view. Example: for a 2000x1000 view the ratio 2.0
   * exceeds 16/9, so the width is 1777, the left edge is 111, and vertical side lines are drawn.
   */
  private void updateVideoRect() {
    int width = getWidth();
    int height = getHeight();

    if (width == 0) return;

    final float w_h_ratio = (float) width / height;
    if (w_h_ratio > VIDEO_W_H_RATIO) {
      // > 16/9 Width is scale
      mHorizontalLine = false;
      final int videoFrameWidth = (int) (VIDEO_W_H_RATIO * height);
      mVideoRect = new Rect((width - videoFrameWidth) / 2, 0, (width - videoFrameWidth) / 2 + videoFrameWidth,
          height);
    } else {
      // < 16/9 Height is scale
      mHorizontalLine = true;
      final int videoFrameHeight = (int) (width / VIDEO_W_H_RATIO);
      mVideoRect = new Rect(0, (height - videoFrameHeight) / 2, width,
          (height - videoFrameHeight) / 2 + videoFrameHeight);
    }
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Both the margins and the video rectangle depend on getWidth and getHeight, so they are
    // rebuilt whenever the size changes.
    super.onSizeChanged(w, h, oldw, oldh);
    updateAfArea();
    updateVideoRect();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    if (mVideoWidth == 0 || mVideoHeight == 0 || width == 0 || height == 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      // Shrinks one side to match the video ratio. Example: a 1920x1080 video (1.78) in a
      // 1000x1000 spec has a larger ratio than the view (1.0), so the height becomes 562.
      final float aps_video = (float) mVideoWidth / (float) mVideoHeight;
      final float aps_view = (float) width / (float) height;
      if (aps_video > aps_view) {
        height = (int) (width / aps_video);
      } else {
        width = (int) (height * aps_video);
      }

      setMeasuredDimension(width, height);
    }

    // A center of 0 means the marker is not yet placed, so it starts at the middle of the measured
    // size.
    if (mCenterX == 0)
      mCenterX = width / 2;
    if (mCenterY == 0)
      mCenterY = height / 2;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    // The bitmap's top-left is offset by the half sizes so that it is centered on the marker.
    if (mShowFrame)
      canvas.drawBitmap(mFrameBitmap, mCenterX - mHalfWidth, mCenterY - mHalfHeight, null);
    if (mEnableVideoFrame_16_9 && null != mVideoRect) {
      // Horizontal lines mean the video area is letterboxed top and bottom; otherwise the sides
      // are marked.
      if (mHorizontalLine) {
        canvas.drawLine(mVideoRect.left, mVideoRect.top, mVideoRect.right, mVideoRect.top, mVideoFramePaint);
        canvas.drawLine(mVideoRect.left, mVideoRect.bottom, mVideoRect.right, mVideoRect.bottom, mVideoFramePaint);
      } else {
        canvas.drawLine(mVideoRect.left, mVideoRect.top, mVideoRect.left, mVideoRect.bottom, mVideoFramePaint);
        canvas.drawLine(mVideoRect.right, mVideoRect.top, mVideoRect.right, mVideoRect.bottom, mVideoFramePaint);
      }
    }
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    // Returning false while disabled lets other handlers receive the event.
    if (!mInteractEnabled)
      return false;

    final int action = event.getAction();
    float toX = event.getX();
    float toY = event.getY();

    switch (action) {
      case MotionEvent.ACTION_CANCEL:
        break;
      case MotionEvent.ACTION_DOWN:
        // A press moves the marker without notifying the listener.
        moveRectangle(toX, toY);
        return true;
      case MotionEvent.ACTION_MOVE:
        // Moves under 10 pixels from the last clamped center are ignored to limit redraws and
        // callbacks.
        if (Math.abs(event.getX() - mLastCenterX) > 10 || Math.abs(event.getY() - mLastCenterY) > 10) {
          moveRectangle(toX, toY);
          if (mOnPositionChangeListener != null)
            mOnPositionChangeListener.onPositionChanged(v, mCenterX, mCenterY);
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
        moveRectangle(toX, toY);
        if (mOnPositionChangeListener != null && mAfArea != null) {
          // The center is shifted by the margins, and the reference rectangle excludes them, so
          // the AF conversion covers only the area inside the limits.
          Point AfPoint = afPositionConvert(mCenterX-mAfLimitX, mCenterY - mAfLimitY, 
            new Rect(0,0,(int)(getWidth() - mAfLimitX * 2),(int)(getHeight() - mAfLimitY * 2)),
            mAfArea,
            mAfStep,
            mAfXOffset,
            mAfYOffset
          );                                            
          mOnPositionChangeListener.onPositionConfirm(v, AfPoint.x, AfPoint.y);
        }
        return true;
    }
    return false;
  }

  private void moveRectangle(float toX, float toY) {
    // The larger margin keeps the whole bitmap on screen and the center inside the AF limits.
    final float limitX = Math.max(mAfLimitX, mHalfWidth);
    final float limitY = Math.max(mAfLimitY, mHalfHeight);

    if (toX < limitX)
      toX = limitX;
    if (toY < limitY)
      toY = limitY;
    if (toX > getWidth() - limitX)
      toX = getWidth() - limitX;
    if (toY > getHeight() - limitY)
      toY = getHeight() - limitY;

    mFrame.set((int) (toX - mHalfWidth - mStokeWidth), (int) (toY - mHalfHeight - mStokeWidth), (int) (mHalfWidth
        + toX + mStokeWidth), (int) (mHalfHeight + toY + mStokeWidth));
    // The old bounds must be built before mCenterX and mCenterY change; their union with the new
    // bounds repaints both the spot being left and the spot being entered.
    mInvalidate.set((int) (mCenterX - mHalfWidth - mStokeWidth), (int) (mCenterY - mHalfHeight - mStokeWidth),
        (int) (mCenterX + mHalfWidth + mStokeWidth), 
        (int) (mCenterY + mHalfHeight + mStokeWidth));
    mInvalidate.union(mFrame);
    invalidate(mInvalidate);

    mCenterX = toX;
    mLastCenterX = toX;
    mCenterY = toY;
    mLastCenterY = toY;
  }
  
  // Return Point in AF units
  public Point getCurrentAFPoint() {
    // Returns null until setAfArea has supplied an area; otherwise it uses the same conversion as
    // ACTION_UP.
    if (mAfArea == null) return null;
    return afPositionConvert(mCenterX-mAfLimitX, mCenterY - mAfLimitY, 
      new Rect(0,0,(int)(getWidth() - mAfLimitX * 2),(int)(getHeight() - mAfLimitY * 2)),
      mAfArea,
      mAfStep,
      mAfXOffset,
      mAfYOffset
    );
  }
  
  // Scales a view position into AF coordinates, rounded to the nearest step and shifted by the offsets
  public static Point afPositionConvert(float view_x, float view_y, Rect videoView_r, 
                                        Rect camera_AfArea_r, int step, int x_offset, int y_offset){
    Point outPoint = new Point();
    int videoViewWidth = videoView_r.width();
    int videoViewHeight = videoView_r.height();
    
    int afWidth = camera_AfArea_r.width();
    int afHeight = camera_AfArea_r.height();
    
    // Example: a view rectangle 1000 wide and an AF width of 2000 give x_k 2.0, so a view_x of 333
    // becomes 666. With step 10, buf is 6, which is not below 5, so the value rounds up to 670
    // before the offset is added.
    float x_k = (float)afWidth / videoViewWidth;
    float y_k = (float)afHeight / videoViewHeight;
    
    int x_conv = (int)(view_x * x_k);
    int y_conv = (int)(view_y * y_k);    
    
    // step must be non-zero because the modulo throws ArithmeticException on 0.
    int buf = x_conv % step;
    if (buf < step/2.0f) x_conv -= buf;
    else x_conv += step - buf;

    buf = y_conv % step;
    if (buf < step/2.0f) y_conv -= buf;
    else y_conv += step - buf;
    
    x_conv += x_offset;
    y_conv += y_offset;

    outPoint.x = x_conv;
    outPoint.y = y_conv;
    
    return outPoint;
  }
  
  /**
   * No invalidate is issued here, so the change shows on the next draw.
   */
  public void enableVideoViewFrame( final boolean enable ) {
    mEnableVideoFrame_16_9 = enable;
  }
  
}
