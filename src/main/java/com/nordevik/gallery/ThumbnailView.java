/*
 * Stacks three children in a square cell: the thumbnail image fills it, a video indicator sits
 * centred at half the cell size, and a raw indicator sits at the bottom-right at its bitmap's
 * size. A loader drives it through the HttpSource.LoadingView methods: it assigns a data id,
 * pushes bitmaps with a loaded flag, and can read both back. Checked state is stored here and
 * forwarded to every Checkable child, which for the views added here is the image view that draws
 * the selection frame.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ThumbnailView extends FrameLayout implements HttpSource.LoadingView,
		Checkable {
	private ImageView mVideoIndicator;
	private ImageView mRawIndicator;
	private Context mCtx;
	private ThumbImageView mImageView;
	private String mDataId;
	/**
	 * Reported through isLoaded. It tells apart a final bitmap from one passed with isLoaded
	 * false.
	 */
	private boolean mIsLoaded = false;
	private boolean mChecked = false;

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mCtx = context;

		mImageView = new ThumbImageView(mCtx);
		mImageView.setBackgroundColor(0xFF000000);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Children are added back to front, so the indicators are drawn over the image.
		addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		mVideoIndicator = new ImageView(mCtx);
		mVideoIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mVideoIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		mRawIndicator = new ImageView(mCtx);
		mRawIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mRawIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

		setBackgroundColor(0xFFFFFFFF);
	}

	public ThumbnailView(Context context) {
		this(context, null);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setVideoIndicator(Bitmap bitmap) {
		mVideoIndicator.setImageBitmap(bitmap);
	}

	public void setRawIndicator(Bitmap bitmap) {
		mRawIndicator.setImageBitmap(bitmap);
		if (bitmap != null) {
			// Exact measuring fixes the indicator at the bitmap's pixel size. onMeasure reads that
			// size back on each later pass.
			int mWidth = bitmap.getWidth();
			int mHeight = bitmap.getHeight();

			// Measure the raw indicator to the bitmap's size
			mRawIndicator.measure(MeasureSpec.makeMeasureSpec(mWidth,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight,
					MeasureSpec.EXACTLY));
		}
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is taken from the width, so the height spec is ignored and the cell is always
		// square.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width;

		// Measure dimensions: the thumbnail is square, sized by the width
		mImageView.measure(
				MeasureSpec.makeMeasureSpec(width - getPaddingLeft()
						- getPaddingRight(),
						MeasureSpec.getMode(widthMeasureSpec)),
				MeasureSpec.makeMeasureSpec(height - getPaddingTop()
						- getPaddingBottom(),
						MeasureSpec.getMode(widthMeasureSpec)));

		// Measure video indicator to half the thumbnail size.
		mVideoIndicator.measure(MeasureSpec.makeMeasureSpec(width / 2,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height / 2,
				MeasureSpec.EXACTLY));
		//Measure raw indicator
		int mwidth = mRawIndicator.getMeasuredWidth(); 
		// Re-measures the raw indicator at its previous measured size. That stays zero until
		// setRawIndicator has measured it with a non-null bitmap.
		int mheight = mRawIndicator.getMeasuredHeight(); 
		mRawIndicator.measure(MeasureSpec.makeMeasureSpec(mwidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mheight,
				MeasureSpec.EXACTLY));
		
		// The cell takes the image view's size, which already has padding removed. Example: width
		// 300 with 10 padding on each side gives 280x280, and the video indicator gets 150x150.
		setMeasuredDimension(mImageView.getMeasuredWidth(),
				mImageView.getMeasuredHeight());
	}

	@Override
	public void updateBitmap(Bitmap bitmap, boolean isLoaded) {
		mIsLoaded = isLoaded;
		mImageView.setImageBitmap(bitmap);
		// A layout pass is requested so the cell is measured and drawn again with the new bitmap.
		requestLayout();
	}

	@Override
	public void setDataId(String dataId) {
		mDataId = dataId;
	}

	@Override
	public String getDataId() {
		return mDataId;
	}

	@Override
	public boolean isLoaded() {
		return mIsLoaded;
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// Children that are not Checkable are skipped, so the indicators are unaffected.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Checkable) {
				((Checkable) v).setChecked(checked);
			}
		}
	}

	@Override
	public void toggle() {
		mChecked = !mChecked;
		// Each child flips its own state rather than copying mChecked, so a child that disagrees
		// with the parent stays out of step.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Checkable) {
				((Checkable) v).toggle();
			}
		}
	}
}
