/*
 * Draws one or more histogram curves as filled shapes over a gray grid with four vertical divider
 * lines and a black frame. Data arrives through onHistogram, updateHistogramYuvY or updateRgbData.
 * Each wraps the bins in HistogramData, builds its Path on the calling thread once a layout is
 * known, puts it in a back list and sets an atomic flag. onDraw swaps the back and front lists
 * when that flag is set, then paints the front list. onLayout has to run before any path can be
 * built, since it sets the frame rectangle and the x coordinates that formatData reads.
 */
package com.nordevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalvedex.camplayer.CamPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HistogramView extends View implements CamPlayer.HistogramCallback {
	
	private static final String TAG = "HistogramView";
	
	private static final int RECT_STROKE_SIZE_LARGE = 2;
	private static final int RECT_STROKE_SIZE_SMALL = 1;
	private static final int VERTICAL_LINE_COUNT = 4; // 4個直條，分成5小塊
	private static final int DATA_LENTGH_INTEGER = 256; // 256 int entries per histogram
	private static final int LENGTH_256 = 256; 
	/**
	 * Both band counters are compared against 200 of the 256 bins, so a rescale needs more than
	 * about 78% of the points in one band.
	 */
	private static final int LENGTH_256_3_QUATER = 200; // point count threshold for the 1/4 and 3/4 height lines
	/**
	 * Checked only after the low-band count has already passed 200; with more than 225 bins under
	 * the 9/10 line the scale triples instead of doubling.
	 */
	private static final int LENGTH_256_9_10 = 225; // point count threshold for the 9/10 height line, scale up to *3 when exceeded
	
	private static final boolean DEBUG = false; 
	/**
	 * Set by calculateHistogramRect and cleared after the next draw, so each entry on the front
	 * list has its path rebuilt once for the new size.
	 */
	private boolean mRequestLayout = false;
	
	/**
	 * Front list, read only by onDraw.
	 */
	private ArrayList<HistogramData> mHistogramDataList;
	/**
	 * Back list, written by the update methods; once the flag is set, the next draw exchanges it
	 * with the front list by reference, with no copy.
	 */
	private ArrayList<HistogramData> mHistogramDataListBuff;
	private ArrayList<HistogramData> mHistogramDataListSwap;
	private Rect[] mLine;
	private Rect mBgRectFrame;

	/**
	 * X pixel for each of the 256 bins, shared by every formatData call; it holds zeros until
	 * calculateHistogramRect has run.
	 */
	private int[] mPosX;
	
	/**
	 * True while the back list holds data that no draw has taken yet; set by invalidateData and
	 * cleared by the swap in drawHistogramData.
	 */
	private AtomicBoolean mHistogramDataBuffAvailable;
	
	private Paint mBgPaintFill;
	private Paint mBgPaintNotFill;
	private Paint mBgPaintNotFillSmall;
	
	private int mWidth;
	private int mHeight;
	/**
	 * Counts onHistogram calls, including those whose data is dropped because parsing is off.
	 */
	private int mFrame = 0;
	private boolean mParseHistogram = true;
	
	public void setParseHistogram(boolean isParse){
		this.mParseHistogram = isParse;
	}
	
	public HistogramView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HistogramView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HistogramView(Context context) {
		this(context, null);
	}
	
	private void init() {
		// buff for draw to avoid Thread unsafe issure
		mHistogramDataList = new ArrayList<HistogramData>(5);
		mHistogramDataListBuff = new ArrayList<HistogramData>(5);
		
		mLine = new Rect[VERTICAL_LINE_COUNT];
		for (int i = 0; i < VERTICAL_LINE_COUNT; i++) {
			mLine[i] = new Rect();
		}
		
		mPosX = new int[DATA_LENTGH_INTEGER];
		
		// request latest histogram update flag
		mHistogramDataBuffAvailable = new AtomicBoolean(false);
		
		{ // 淡灰色背景格線
			mBgPaintFill = new Paint(Paint.FILTER_BITMAP_FLAG);
			mBgPaintFill.setStrokeWidth(RECT_STROKE_SIZE_LARGE);
			mBgPaintFill.setColor(Color.GRAY);
			mBgPaintFill.setAlpha(100);
			mBgPaintFill.setStyle(Paint.Style.FILL);
			mBgPaintFill.setAntiAlias(true);
		}
		
		{ // 背景外框
			mBgPaintNotFill = new Paint(Paint.FILTER_BITMAP_FLAG);
			mBgPaintNotFill.setStrokeWidth(RECT_STROKE_SIZE_LARGE);
			mBgPaintNotFill.setColor(Color.BLACK);
			mBgPaintNotFill.setStyle(Paint.Style.STROKE);
			mBgPaintNotFill.setAntiAlias(true);
		}
		
		{ // 背景間隔
			mBgPaintNotFillSmall = new Paint(Paint.FILTER_BITMAP_FLAG);
			mBgPaintNotFillSmall.setStrokeWidth(RECT_STROKE_SIZE_SMALL);
			mBgPaintNotFillSmall.setColor(Color.BLACK);
			mBgPaintNotFillSmall.setStyle(Paint.Style.STROKE);
			mBgPaintNotFillSmall.setAntiAlias(true);
		}
	}
	
	/**
	 * Fills all 256 bins with random values from 0 to 999, zeroes bins 120 to 123 to leave a
	 * visible gap, and appends straight to the front list without formatting.
	 */
	private void debugRandomData() {
		HistogramData histo = new HistogramData("Y");
		int[] temp = new int[DATA_LENTGH_INTEGER];
		for (int i=0;i<temp.length;i++) {
			temp[i] = (int)(Math.random()*1000);
		}temp[120]=0;temp[121]=0;temp[122]=0;temp[123]=0;
		histo.setSource(temp);
		mHistogramDataList.add(histo);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw Order
		// 1) Background, 2) Data, 3) Background Frame
		drawBackground(canvas);
		drawHistogramData(canvas);
		// Drawn after the data so the black outline sits on top of the curve edges.
		drawBackgroundFrame(canvas);
		super.onDraw(canvas);
	}

	private void drawBackground(Canvas canvas) {
		// Nothing is drawn until onLayout has created the frame rectangle.
		if (mBgRectFrame != null) {
			canvas.drawRect(mBgRectFrame, mBgPaintFill);
			for (int i=0;i<VERTICAL_LINE_COUNT;i++) {
				canvas.drawLine(mLine[i].left, mLine[i].top,
						mLine[i].right, mLine[i].bottom,
						mBgPaintNotFillSmall);
			}
		}
	}
	
	private void drawBackgroundFrame(Canvas canvas) {
		if (mBgRectFrame != null) {
			canvas.drawRect(mBgRectFrame, mBgPaintNotFill);
		}
	}
	
	private void drawHistogramData(Canvas canvas) {
		if (mHistogramDataBuffAvailable.get()) {
			// updated, request swap & draw
			mHistogramDataListSwap = mHistogramDataList;
			mHistogramDataList = mHistogramDataListBuff;
			mHistogramDataListBuff = mHistogramDataListSwap;
			mHistogramDataBuffAvailable.set(false); // consumed.
			// Schedules one more draw pass after this one.
			invalidate(); // trigger recall, onDraw
		}
		
		for (int i=0;i<mHistogramDataList.size();i++) {
			HistogramData data = mHistogramDataList.get(i);
			// Entries that arrived before layout, or were built for an older size, get their path
			// built here on the UI thread.
			if (!data.mFormated || mRequestLayout) {
				data.formatData(mHeight, mWidth, mPosX);
			}
			canvas.drawPath(data.mPath, data.mPaint);
		}
		mRequestLayout = false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Size is taken from the layout bounds, and the grid and x positions are rebuilt on every
		// layout pass, whether or not the bounds changed.
		mWidth = right - left; // new width
		mHeight = bottom - top; // new height
		super.onLayout(changed, left, top, right, bottom);
		calculateHistogramRect(mWidth, mHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void calculateHistogramRect(int w, int h) {
		final int RECT_RANGE = 1;
		int L, T, R, B; // Left,Right,Top,Bottom
		
		L = RECT_RANGE;
		T = RECT_RANGE;
		R = w - RECT_RANGE;
		B = h - RECT_RANGE;
		
		mBgRectFrame = new Rect(L, T, R, B);
		
		// 記錄" ↓ "實際繪製的時候點中5個位置的x座標
		// |-----+-----+-----+-----|-----+-----|-----+-----+-----+-----|
		//       ↓           ↓           ↓           ↓
		//
		{ // 直線
			L = RECT_RANGE;
			T = RECT_RANGE;
			// The width is split into five equal parts; with w = 500, spaceRect5 is 100 and the
			// lines fall at x = 101, 201, 301 and 401, because L starts at 1.
			final int spaceRect5 = (w / (VERTICAL_LINE_COUNT + 1));
			for (int i=0;i<VERTICAL_LINE_COUNT;i++) {
				L += spaceRect5;
				mLine[i].left = L;
				mLine[i].top = T;
				mLine[i].right = L;
				mLine[i].bottom = B;
			}
		}
		
		// 這邊自己來算比較快直接估算出Y座標後直接像下a lineTo()，如果用 Quad貝兹曲線過去等於還要算王內幫忙算前後座標的中間控制座標，沒必要
		final int xOriginal = 2;
		{ // 直方圖
			final int wRange = w - 2 - 2;
			
			// The first and last bins are pinned to the edges and the rest use integer i * wRange
			// / 256; with w = 260 (wRange 256) bin i sits at x = i + 2 and bin 255 at 258.
			for (int i=0;i<DATA_LENTGH_INTEGER;i++) {
				if (i == 0) {
					mPosX[i] = 0;
				} else if (i == DATA_LENTGH_INTEGER-1){
					mPosX[i] = wRange;
				} else {
					mPosX[i] = i*wRange/DATA_LENTGH_INTEGER + 0;
				}
				mPosX[i] = mPosX[i] + xOriginal;
			}
		}
		
		mRequestLayout = true;
	}
	
	@Override
	public void onHistogram(byte[] data) {
		mFrame++;
		if (mParseHistogram) {
		HistogramData hisData = new HistogramData("Y");
		// The bytes are read as little-endian 32-bit ints; any length other than 1024 bytes leaves
		// the entry without data, so formatData builds no path for it.
		hisData.setSource(data);
		updateYuvData(hisData);
		}

	}
	public void updateHistogramYuvY(int[] histogramYuvY) {
		HistogramData hisData = new HistogramData("Y");
		// The array is kept by reference, not copied.
		hisData.setSource(histogramYuvY);
		updateYuvData(hisData);
	}
	
	/**
	 * Publishes the back list: the flag tells the next onDraw to swap it in.
	 */
	public void invalidateData() {
		mHistogramDataBuffAvailable.set(true);
		invalidate();
	}
	
	public void updateYuvData(HistogramData hisData) {
		
		// Replaces instead of appending, so when several updates come between two draws only the
		// latest reaches the screen.
		mHistogramDataListBuff.clear();
		
		mHistogramDataListBuff.add(hisData);
		
		// calculate y axis position to avoid UI Thread block
		if (mBgRectFrame != null && !hisData.mFormated) {
			hisData.formatData(mHeight, mWidth, mPosX);
		}
		
		invalidateData();
	}
	
	/**
	 * The three curves are drawn in r, g, b order, so later ones paint over earlier ones where
	 * they overlap.
	 */
	public void updateRgbData(HistogramData r, HistogramData g, HistogramData b) {
		
		mHistogramDataListBuff.clear();
		
		mHistogramDataListBuff.add(r);
		mHistogramDataListBuff.add(g);
		mHistogramDataListBuff.add(b);
		
		// calculate y axis position to avoid UI Thread block
		if (mBgRectFrame != null) {
			if (!r.mFormated) r.formatData(mHeight, mWidth, mPosX);
			if (!g.mFormated) g.formatData(mHeight, mWidth, mPosX);
			if (!b.mFormated) b.formatData(mHeight, mWidth, mPosX);
		}
		
        invalidateData();
	}
	
	public class HistogramData {
		
		public boolean mFormated = false; // Y軸座標點已經算好，不用在RENDER算一次
		public Paint mPaint;
		public Path mPath;
		public String mTag = "";
		public int[] mPosY = null;
		public int[] mSourceInt = null;
		/**
		 * Largest bin, used as the full-scale value when mapping bins to heights.
		 */
		public int mMax = 0;
		public long mTotals = 0;
		public double mHeigthRate = 0.5;
		
		public HistogramData(String tag) {
			mTag = tag;
			mPosY = new int[DATA_LENTGH_INTEGER];
			mFormated = false;
		}
		
		public void setSource(int[] source) {
			// Only exactly 256 bins are accepted; any other input leaves mSourceInt unchanged.
			if (source!= null && source.length == DATA_LENTGH_INTEGER) {
				mSourceInt = source;
				for (int i=0;i<DATA_LENTGH_INTEGER;i++) {
					mMax = Math.max(mMax, mSourceInt[i]);
					mTotals += mSourceInt[i];
				}
			}
		}
		
		public void setSource(byte[] source) {
			IntBuffer buf = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
			int[] arr = new int[buf.remaining()];
			buf.get(arr);
			setSource(arr);
		}
		
		public void releaseSource() {
			mSourceInt = null;
		}
		
		public void formatData(int hPixel, int wPixel, int[] PosX) {
			final int xOriginal = 2; // 原點X+ 中心對齊
			final int wMax = wPixel - 2; 
			final int hMax = hPixel - 2; 
			
			if (mSourceInt != null) {
				
				// (normal) full height = hMax
				// 1/4 height line
				final int h1Qquarter = hMax/4;
				// 3/4 height line
				final int h3Quarter = h1Qquarter*3;
				// 9/10 height line
				final int h9_10 = (int)(hMax*0.9);
				
				int counter1Qquarter = 0;
				int counter3Quarter = 0;
				int counter9_10 = 0;
				int standarHeight  = hMax;
				
				for (int i=0;i<DATA_LENTGH_INTEGER;i++) {
					// With hPixel 100, hMax is 98, and a bin at half of mMax maps to 98 - 49 = 49;
					// the bands are y < 24 (top quarter), y > 72 and y > 88.
					mPosY[i] = hMax-(mSourceInt[i]*standarHeight/mMax);
					if (mPosY[i] < h1Qquarter) {
						counter1Qquarter++;
					}
					if (mPosY[i] > h3Quarter) {
						counter3Quarter++;
					}
					if (mPosY[i] > h9_10) {
						counter9_10++;
					}
				}
				
				/*
				 under the situations, 
				 we assume it is not good to show the raw data,
				 we re-calculate the data in order in the same direction
				 if not, keep updating
				 */
				if (counter3Quarter > LENGTH_256_3_QUATER) { // 如果有256頂或是超過3/4頂到四分0.9以上，表示需要調整
					if (counter9_10 > LENGTH_256_9_10) {
						standarHeight = (int)(hMax*3.0);
					} else {
						standarHeight = (int)(hMax*2.0);
					}
					
					for (int i=0;i<DATA_LENTGH_INTEGER;i++) {
						mPosY[i] = hMax-(mSourceInt[i]*standarHeight/mMax);
					}
				
				} else if (counter1Qquarter > LENGTH_256_3_QUATER) { // 多數點高於第一個四分之1的線
					standarHeight = (int)(hMax*0.6);
					for (int i=0;i<DATA_LENTGH_INTEGER;i++) {
						mPosY[i] = hMax-(mSourceInt[i]*standarHeight/mMax);
					}
				}
				
				// The outline starts and ends at the bottom-left and drops from the last bin to
				// the baseline, so the fill covers the area under the curve.
				mPath = new Path();
				mPath.moveTo(xOriginal, hMax); // start from bottom-left
				for (int i=0;i<LENGTH_256;i++) {
					mPath.lineTo(PosX[i], mPosY[i]);
				}
				mPath.lineTo(PosX[LENGTH_256-1], hMax); // finish at bottom-right
				mPath.lineTo(xOriginal, hMax); // finish at bottom-left
				mPath.close();
				
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // create default one
				mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				mPaint.setStrokeWidth(1); // force its least size
				mPaint.setColor(getPainColorByTag());
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setAntiAlias(true);  
				
				// Set only when a path was built; entries without data stay unformatted and are
				// retried on every draw.
				mFormated = true;
			}
		}
		
		/**
		 * "Y" and "Gray" both map to gray; any unknown tag falls back to red.
		 */
		private int getPainColorByTag() {
			int color = Color.RED; // default color;

			if (mTag.equalsIgnoreCase("Y")) {
				color = Color.GRAY;
			} else if (mTag.equalsIgnoreCase("R")) {
				color = Color.RED;
			} else if (mTag.equalsIgnoreCase("G")) {
				color = Color.GREEN;
			} else if (mTag.equalsIgnoreCase("B")) {
				color = Color.BLUE;
			} else if (mTag.equalsIgnoreCase("Gray")) {
				color = Color.GRAY;
			} else if (mTag.equalsIgnoreCase("black")) {
				color = Color.BLACK;
			}
			return color;
		}
	}
	
	/**
	 * Returns the raw callback count since the last clearFrameRate, not a per-second value.
	 */
	public int getFrameRate() {
		return mFrame;
	}
	
	public void clearFrameRate() {
		mFrame = 0;
	}
}
