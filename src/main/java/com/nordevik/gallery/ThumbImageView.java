/*
 * Draws a thumbnail image scaled uniformly so it covers the whole view, anchored at the top-left
 * corner, and outlines the view with a stroked frame while it is checked. The checked flag is the
 * only state that changes after construction, and setChecked and toggle invalidate so that onDraw
 * repaints the frame.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.nordevik.weyefeye.R;

public class ThumbImageView extends ImageView implements Checkable {
	/**
	 * Reused on every draw and reset by setScale, so no matrix is allocated per frame.
	 */
	private android.graphics.Matrix mMatrix = new android.graphics.Matrix();
	private android.graphics.Paint mPaint = new android.graphics.Paint();
	private boolean mChecked;
	public ThumbImageView(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		// The stroke is centred on the view's edges, so about half of its 10-pixel width falls
		// inside the view and the rest is clipped.
		mPaint.setStrokeWidth(10.0f);
		mPaint.setColor(context.getResources().getColor(R.color.abs__holo_blue_light));
		mPaint.setStyle(android.graphics.Paint.Style.STROKE);
		mChecked = false;
	}
	public ThumbImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
    public ThumbImageView(Context context) {
        this(context, null);
    }
    
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // Scale the drawable so that it covers the whole view, then draw
        // a frame around it when checked.
        int saveCount = canvas.save();
    	Drawable drawable = getDrawable();
    	// Width over height, for example 2.0 for a 200x100 drawable.
    	float asp_drawable = (float)drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    	float asp_view = (float)getWidth() / getHeight();
    	float scale;
    	// A drawable wider than the view is fitted to the height and overflows to the right.
    	// Example: a 200x100 drawable in a 100x100 view gives scale 1, so 100 pixels are cut from
    	// the right.
    	if( asp_drawable > asp_view ){
    		scale = (float)getHeight() / drawable.getIntrinsicHeight() ;
    	} else {
    		scale = (float)getWidth() / drawable.getIntrinsicWidth();
    	}
    	mMatrix.setScale(scale,  scale);
    	canvas.concat(mMatrix);
        drawable.draw(canvas);
        // Restoring before the frame keeps the rectangle in unscaled view coordinates.
        canvas.restoreToCount(saveCount);
        if( isChecked()) {
        	canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
    }

	@Override
	public boolean isChecked() {
		return mChecked;
	}
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// Checking only changes the frame, so a redraw is enough and no new layout is requested.
		invalidate();
	}
	@Override
	public void toggle() {
		mChecked = !mChecked;
		invalidate();
	}
    
}
