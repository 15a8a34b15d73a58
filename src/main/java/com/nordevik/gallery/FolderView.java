/*
 * Draws up to three thumbnails stacked diagonally inside a square frame. Each child is sized to
 * FACTOR of the frame and offset by a share of the remaining space. Children are added through
 * addSubView, each with a white background and 2-pixel padding. onMeasure sizes the children
 * first, and onLayout places them using those measured sizes.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FolderView extends FrameLayout {
	private static final int MAX_SUB_VIEW = 3;
	/**
	 * Fraction of the frame each child takes; the leftover (1 - FACTOR) is the space the stack is
	 * spread across.
	 */
	private float FACTOR = 0.9f;
	private ThumbnailView[] mImageViews = new ThumbnailView[MAX_SUB_VIEW];
	private int mNumSubView = 0;
	
	public FolderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FolderView(Context context) {
		this(context, null);
	}

	public FolderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// For a 100-pixel-wide frame, w = 10; with three children the offsets (x, y) come out as
		// (6, 3), (3, 6) and (0, 10).
		float w = (right - left) * (1 - FACTOR), h = (bottom - top) * (1 - FACTOR);
		for (int i = 0; i < mNumSubView; ++i) {
			if (mImageViews[i] != null) {
				// The first child sits toward the top-right and each later one moves down and
				// left; later ones are added later and so are drawn on top.
				int x_off = (int) ((1 - (float)(i+1) / mNumSubView) * w);
				int y_off = (int) (((float)(i+1) / mNumSubView) * h);
				mImageViews[i].layout(
						getPaddingLeft() + x_off, 
						getPaddingTop() + y_off, 
						getPaddingLeft() + x_off + getPaddingRight() + mImageViews[i].getMeasuredWidth(), 
						getPaddingTop() + y_off + getPaddingBottom() + mImageViews[i].getMeasuredHeight()
				);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height is taken from the width, so the frame is always square whatever height is
		// offered.
		int h = w;
		for (int i = 0; i < mNumSubView; ++i) {
			if (mImageViews[i] != null) {
				mImageViews[i].measure(
						MeasureSpec.makeMeasureSpec((int)(w * FACTOR), MeasureSpec.getMode(widthMeasureSpec)), 
						MeasureSpec.makeMeasureSpec((int)(h * FACTOR), MeasureSpec.getMode(heightMeasureSpec))
				);
			}
			// Re-measures the child as an exact square whose sides equal its measured width, so
			// each thumbnail is square.
			mImageViews[i].measure(
        MeasureSpec.makeMeasureSpec(mImageViews[i].getMeasuredWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(mImageViews[i].getMeasuredWidth(), MeasureSpec.EXACTLY)
      );
		}
		setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h + getPaddingTop() + getPaddingBottom());
	}
	
	public boolean addSubView(ThumbnailView view) {
		// Returns false once three children are held, and the view is not added.
		if (mNumSubView >= MAX_SUB_VIEW) return false;
		// The white background showing through the 2-pixel padding gives each thumbnail a border.
		view.setBackgroundColor(0xFFFFFFFF);
		view.setPadding(2, 2, 2, 2);
		this.addView(view);
		mImageViews[mNumSubView++] = view;
		return true;
	}
}
