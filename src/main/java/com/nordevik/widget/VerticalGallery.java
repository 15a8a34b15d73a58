/*
 * Lays out adapter-supplied TextViews as a vertical column centred in this group: the selected
 * item is full width with large text, and its neighbours are half size and spaced mChildDistance
 * apart. Setting an adapter sizes the slot array and picks the starting selection. onMeasure works
 * out the geometry and creates the views within mPreparedChildCountEachSide of the selection, and
 * onLayout places each view by its offset from the selection. flingUP starts translate and scale
 * animations and posts a delayed message. The handler then moves the selection, fetches one new
 * view at the window edge, re-measures the two swapped views and moves views outside the window
 * into a cache that adapter getView calls reuse.
 */
package com.nordevik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.nordevik.weyefeye.R;

import java.util.ArrayList;

/**
 * Every child must be a TextView, because layout and setup cast children to set or read their text
 * size.
 */
public class VerticalGallery extends ViewGroup implements View.OnClickListener
{
  private static final String TAG="VerticalGallery";
  private static final boolean DEBUG=false;
  private int mCurrentSel=0;
  private int mTotalCount=0;
  private final float ZOOM_OUT_X_FACTOR=0.5f;
  private final float ZOOM_OUT_Y_FACTOR=0.5f;
  private final float ZOOM_IN_X_FACTOR=2.0f;
  private final float ZOOM_IN_Y_FACTOR=2.0f;
  private final float MIDDLE_VIEW_HEIGTH_FACTOR=0.35f;
  private final int ANIMATION_DURATION=250;
  private Point mMiddlePoint;
  private int mChildWidth;
  private int mChildHeigth;
  private int mSelChildWidth;
  private int mSelChildHeigth;
  /**
   * Counts the measure passes that ran setUpChildViewOnce; the check runs before the increment, so
   * values 0 to 5 pass, which allows six passes per adapter.
   */
  private int mSetupChildViewFlag=0;
  private int mVisiableChildCount;
  /**
   * With the default of 3 visible children this is 3/2+1 = 2, so views exist for the selection
   * plus or minus 2, five in all.
   */
  private int mPreparedChildCountEachSide;
  /**
   * Pixel step between child centres; the fling animation also translates by exactly this amount.
   */
  private int mChildDistance;
  private final int FLING_MSG_UP=1;
  private final int FLING_MSG_DOWN=2;
  /**
   * Zero means the size has not been read yet; setUpChildViewOnce fills it from the first child,
   * and the large size is double it.
   */
  private float textSizePixelSmall;
  private float textSizePixelLarge;
  /**
   * Runs ANIMATION_DURATION ms after flingUP, once the animations have played, and commits the
   * move they showed.
   */
  private Handler aniHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(mDataAdapter!=null)
			{
				View newView;
				if(msg.what==FLING_MSG_UP)
				{
					// The selection is advanced before the next call so that the window edge is
					// computed from the new selection.
					mCurrentSel++;
					if(mCurrentSel>=mTotalCount)
					{
						Log.w(TAG, "VerticalGallery shoud never reach here!!!");
						mCurrentSel=mTotalCount-1;
					}
					newView=OnSelectChangedAndPrepareNextView(true);
				}
				else {
					mCurrentSel--;
					if(mCurrentSel<0)
					{
						mCurrentSel=0;
						Log.w(TAG, "VerticalGallery shoud never reach here!!!");
					}
					newView=OnSelectChangedAndPrepareNextView(false);
				}
				// A null result means no view was added; the layout request lets onLayout
				// reposition every child around the new selection. A new view went through
				// addView, which requests a layout itself.
				if(newView==null)
				{
					requestLayout();
				}
				// fillAfter keeps each view at its animated end state, so without clearing, that
				// transform would stack on top of the new layout positions.
				clearChildAnimation();
				// The new selection is re-measured at the large size and the previous selection at
				// the small size, so the measured sizes match the boxes onLayout gives them.
				if(mChildViewArrayList[mCurrentSel]!=null)
				{
					mChildViewArrayList[mCurrentSel].measure(
							MeasureSpec.makeMeasureSpec(mSelChildWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(mSelChildHeigth, MeasureSpec.EXACTLY)
							);
				}
				if(msg.what==FLING_MSG_UP)
				{
					if(mChildViewArrayList[mCurrentSel-1]!=null)
					{
						mChildViewArrayList[mCurrentSel-1].measure(
								MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(mChildHeigth, MeasureSpec.EXACTLY)
								);
					}
				}else
				{
					if(mChildViewArrayList[mCurrentSel+1]!=null)
					{
						mChildViewArrayList[mCurrentSel+1].measure(
								MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(mChildHeigth, MeasureSpec.EXACTLY)
								);
					}
				}
				// Recycling runs last, after the window has moved, so it tests views against the
				// new bounds.
				checkAndReCycleView();
			}
			return false;
		}
	});
  
  
  public int getmCurrentSel() {
		return mCurrentSel;
	}
	public void setmCurrentSel(int mCurrentSel) {
		this.mCurrentSel = mCurrentSel;
	}
private View[] mChildViewArrayList;
  private ArrayList<View> mCacheViewList;
  private VerticalGalleryDataAdapter mDataAdapter;
  
  /**
   * Both callbacks only request a new layout pass; the views already in slots are kept as they
   * are.
   */
  private DataSetObserver dataObserver=new DataSetObserver() {
	@Override
	public void onChanged() {
		VerticalGallery.this.invalidateGallery(false);
	}

	@Override
	public void onInvalidated() {
		VerticalGallery.this.invalidateGallery(true);
	}
};
  
  public VerticalGallery(Context context,AttributeSet attrs,int defStyle){
    super(context,attrs,defStyle);
    TypedArray typedArray=context.obtainStyledAttributes(attrs,R.styleable.VerticalGallery,defStyle,0);
    mVisiableChildCount =typedArray.getInteger(R.styleable.VerticalGallery_visibleChildCount, 3);
    mPreparedChildCountEachSide=mVisiableChildCount/2+1;
    // getDimension returns pixels; the default without the attribute is 90 px.
    mChildDistance=(int)typedArray.getDimension(R.styleable.VerticalGallery_childDistance, 90);
    mMiddlePoint=new Point(0, 0);
    typedArray.recycle();
    setAlwaysDrawnWithCacheEnabled(false);
  }
  public VerticalGallery(Context context,AttributeSet attrs){
    this(context,attrs,0);
  }
  public VerticalGallery(Context context){
    this(context,null,0);
  }
  @Override
  protected void onLayout(boolean changed,int l,int t,int r,int b){
    // The slot array is null until an adapter is set.
    if(mChildViewArrayList!=null)
    {
      for(int i=0;i<mTotalCount;i++)
      {
        if(mChildViewArrayList[i]!=null)
        {
          // The second argument is negative above the selection, 0 for the selection and positive
          // below it.
          layoutMyChild(i, i-mCurrentSel);
        }
      }
    }
  }
  /**
   * Centres the child at the middle x and at the middle y plus distance times relative position.
   * Example: height 1000 and relativePos -2 give centre y 500-180=320; small height 175 gives half
   * 87, so the box spans 233 to 407.
   */
  private void layoutMyChild(int pos,int relativePos){
    View child=mChildViewArrayList[pos];
    if(child!=null){
      int offsetX=mMiddlePoint.x;
      int offsetY=mMiddlePoint.y+mChildDistance*relativePos;
      int halfWidth,halfHeigth;
      TextView v=(TextView) child;
      if(relativePos==0)
      {
        halfHeigth=mSelChildHeigth/2;
        halfWidth=mSelChildWidth/2;
        // Text size is reapplied on every layout pass, so a view that becomes the selection gets
        // the large size.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixelLarge);
      }else{
        halfHeigth=mChildHeigth/2;
        halfWidth=mChildWidth/2;
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixelSmall);
      }
      child.layout(offsetX-halfWidth,offsetY-halfHeigth,offsetX+halfWidth,offsetY+halfHeigth);
    }
  }
  @Override
  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    // Sizes are taken regardless of spec mode, so the group fills whatever space it is offered.
    int width=MeasureSpec.getSize(widthMeasureSpec);
    int height=MeasureSpec.getSize(heightMeasureSpec);
    mMiddlePoint.x=width/2;
    mMiddlePoint.y=height/2;
    // Example: 720x1000 gives a selected box of 720x350 and other boxes of (int)(0.5*720)=360 by
    // (int)(0.5*350)=175.
    mSelChildWidth=width;
    mSelChildHeigth=(int)(MIDDLE_VIEW_HEIGTH_FACTOR*height);
    mChildWidth=(int)(ZOOM_OUT_X_FACTOR*mSelChildWidth);
    mChildHeigth=(int)(ZOOM_OUT_Y_FACTOR*mSelChildHeigth);
    // After six setup passes, later measures only update the geometry; new views then come from
    // flings.
    if(mDataAdapter!=null&&mSetupChildViewFlag<=5){
      mSetupChildViewFlag++;
      setUpChildViewOnce();
    }
    setMeasuredDimension(width,height);
  }
  public VerticalGalleryDataAdapter getmDataAdapter() {
		return mDataAdapter;
	}
	public void setmDataAdapter(VerticalGalleryDataAdapter mDataAdapter) {
		// The old adapter is detached and all views and counters are reset before the new one
		// registers, so no slots are left from the previous data.
		if(this.mDataAdapter!=null)
		{
			this.mDataAdapter.unregisterDataSetObserver(dataObserver);
			clearViewCache();
			mTotalCount=0;
			mChildViewArrayList=null;
			mCurrentSel=0;
			mSetupChildViewFlag=0;
		}
		this.mDataAdapter = mDataAdapter;
		if(this.mDataAdapter!=null)
		{
			this.mDataAdapter.registerDataSetObserver(dataObserver);
			mTotalCount=mDataAdapter.getCount();
			mChildViewArrayList=new View[mTotalCount];
			// The starting selection comes from the adapter and falls back to 0 when it is out of
			// range, which includes a count of 0.
			mCurrentSel=mDataAdapter.getmOrignalSelection();
			if(mCurrentSel<0||mCurrentSel>=mTotalCount)
			{
				mCurrentSel=0;
			}
		}
		invalidateGallery(true);
	}
	public void invalidateGallery(boolean clearCaches)
  {
      requestLayout();    
  }
  @Override
  public void onClick(View v){
  }
  
  /**
   * zoomFlag -1 shrinks the view to half, 1 doubles it and 0 only moves it. Scaling is about the
   * view's own centre, and every view shifts by mChildDistance, negative for an up move.
   */
  private void setupChildAnition(View view,int pos,boolean up,int zoomFlag){
    if(view!=null)
    {
      int sign=(up?-1:1);
      boolean isZoom=(zoomFlag==0?false:true);
      AnimationSet aniSet=new AnimationSet(true);
      aniSet.setInterpolator(new LinearInterpolator());
      aniSet.setDuration(ANIMATION_DURATION);
      aniSet.setStartOffset(0);
      // The end state is held until the handler calls clearChildAnimation.
      aniSet.setFillAfter(true);
      aniSet.setFillEnabled(false);
      if(isZoom)
      {
        ScaleAnimation scaleAni;
        if(zoomFlag==(-1))
        {
          scaleAni=new ScaleAnimation(1.0f,ZOOM_OUT_X_FACTOR,1.0f,ZOOM_OUT_Y_FACTOR,ScaleAnimation.RELATIVE_TO_SELF,0.5f
              ,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        }else
        {
          scaleAni=new ScaleAnimation(1.0f,ZOOM_IN_X_FACTOR,1f,ZOOM_IN_Y_FACTOR,ScaleAnimation.RELATIVE_TO_SELF,0.5f
              ,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        }
        aniSet.addAnimation(scaleAni);
      }
      TranslateAnimation tranlateAni=new TranslateAnimation(0,0,0,sign*mChildDistance);
      aniSet.addAnimation(tranlateAni);
      view.startAnimation(aniSet);
    }
  }
  private void clearChildAnimation(){
    for(int i=0;i<mTotalCount;i++)
    {
      View child=mChildViewArrayList[i];
      if(child!=null)
      {
        child.clearAnimation();
      }
    }
  }
  /**
   * Fetches the one slot that enters the window after a move. Example: the selection becomes 3
   * with a prepared count of 2, so up fetches index 5 and down fetches index 1, only if that slot
   * is in range and empty. It returns null when nothing was added.
   */
  private View OnSelectChangedAndPrepareNextView(boolean directionUp){
    View view=null;
    if(directionUp)
    {
      int index=mCurrentSel+mPreparedChildCountEachSide;
      if(index>=0&&index<mChildViewArrayList.length)
      {
        if(mChildViewArrayList[index]==null)
        {
          view=mDataAdapter.getView(index, getCacheView(), this);
          if(view==null)
          {
            Log.e(TAG, "OnSelectChangedAndPrepareNextView adapter error!!");
          }else
          {
            mChildViewArrayList[index]=view;
            addAndLayoutChildAfterSetup(view,index-mCurrentSel);
          }
        }
      }
    }else
    {
      int index=mCurrentSel-mPreparedChildCountEachSide;
      if(index>=0&&index<mTotalCount)
      {
        if(mChildViewArrayList[index]==null)
        {
          view=mDataAdapter.getView(index, getCacheView(), this);
          if(view==null)
          {
            Log.e(TAG, "OnSelectChangedAndPrepareNextView adapter error!!");
          }else
          {
            mChildViewArrayList[index]=view;
            addAndLayoutChildAfterSetup(view,index-mCurrentSel);
          }
        }
      }
    }
    return view;
  }
  /**
   * pos is the position relative to the selection; the view is measured and placed at the small
   * size right away, without waiting for onLayout.
   */
  private void addAndLayoutChildAfterSetup(View view,int pos)
  {
    view.measure(
        MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(mChildHeigth, MeasureSpec.EXACTLY)
        );
    int midX=mMiddlePoint.x;
    int midY=mMiddlePoint.y+mChildDistance*pos;
    int halfWidth=mChildWidth/2;
    int halfHeigth=mChildHeigth/2;
    addView(view);
    view.layout(midX-halfWidth, midY-halfHeigth, midX+halfWidth, midY+halfHeigth);    
  }
  public void flingUP(boolean directionUp){
    if(mDataAdapter!=null)
    {
      if(directionUp)
      {
        // Flings past either end are ignored, so the handler's own clamping is only a fallback.
        if(mCurrentSel>=mTotalCount-1)
        {
          return;
        }
      }else
      {
        if(mCurrentSel<=0)
        {
          return;
        }
      }
      for(int i=0;i<mTotalCount;i++)
      {
         int zoomFlag=0;
         if(mChildViewArrayList[i]!=null)
         {
           // The neighbour in the direction of travel grows into the selection while the current
           // selection shrinks.
           if((directionUp&&i==(mCurrentSel+1))||(!directionUp&&i==(mCurrentSel-1)))
           {
             zoomFlag=1;
           }
           if(i==mCurrentSel)
           {
             zoomFlag=-1;
           }
           setupChildAnition(mChildViewArrayList[i],i-mCurrentSel,directionUp,zoomFlag);
         }
      }
      if(directionUp)
      {
        // The delay equals the animation length, so the state change lands as the animations
        // finish.
        aniHandler.sendEmptyMessageDelayed(FLING_MSG_UP, ANIMATION_DURATION);
      }else
      {
        aniHandler.sendEmptyMessageDelayed(FLING_MSG_DOWN, ANIMATION_DURATION);
      }
    }
  }
  /**
   * Fills empty slots in the window from the adapter, reusing cached views, and measures each one
   * at the selected or small size.
   */
  private void setUpChildViewOnce(){
    for(int i=mCurrentSel-mPreparedChildCountEachSide;i<=mCurrentSel+mPreparedChildCountEachSide;i++)
    {
      if(i>=0&&i<mTotalCount)
      {
        View child=mChildViewArrayList[i];
        if(child==null)
        {
          child=mDataAdapter.getView(i, getCacheView(), this);
          mChildViewArrayList[i]=child;
          addView(child);
        }
        if(child!=null)
        {
          if(i==mCurrentSel)
          {
            child.measure(
                MeasureSpec.makeMeasureSpec(mSelChildWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mSelChildHeigth, MeasureSpec.EXACTLY)
                );
          }else
          {
            child.measure(
                MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mChildHeigth, MeasureSpec.EXACTLY)
                );
          }
          // The first child's own text size becomes the small size; doubling it matches the 2x
          // zoom-in factor.
          if(textSizePixelSmall==0){
        	  textSizePixelSmall=((TextView)child).getTextSize();
        	  textSizePixelLarge=textSizePixelSmall*2;
          }
        }
      }
    }
    
  }
  /**
   * Takes the oldest cached view, or returns null when the cache is empty so the adapter creates a
   * new one.
   */
  private View getCacheView(){
    View view=null;
    if(mCacheViewList!=null&&mCacheViewList.size()>0)
    {
      view=mCacheViewList.get(0);
      mCacheViewList.remove(0);
    }
    return view;
  }
  /**
   * The list is created on first use; the view is returned unchanged.
   */
  private View addViewToCache(View view){
    if(mCacheViewList==null)
    {
      mCacheViewList=new ArrayList<View>();
    }
    mCacheViewList.add(view);
    return view;
  }
  /**
   * Called before mTotalCount is reset, so the loop still covers the old slot array; all children
   * are then detached.
   */
  private void clearViewCache(){
    if(mCacheViewList!=null)
    {
      mCacheViewList.clear();
    }
    for(int i=0;i<mTotalCount;i++)
    {
    	 mChildViewArrayList[i]=null;
    }
	removeAllViews();
  }
  /**
   * Keeps the slots from sel-prepared to sel+prepared and caches and detaches the rest. Example:
   * selection 4 with prepared 2 keeps 2 to 6.
   */
  private void checkAndReCycleView() {
		int indexLeft=mCurrentSel-mPreparedChildCountEachSide;
		int indexRight=mCurrentSel+mPreparedChildCountEachSide;
	    for (int i = 0; i < mTotalCount; i++) {
	    	if (mChildViewArrayList[i] != null) {
	    		
	    		if(i<indexLeft||i>indexRight)
	    		{
	    			addViewToCache(mChildViewArrayList[i]);
	    			removeView(mChildViewArrayList[i]);
	    			mChildViewArrayList[i] = null;
	    		}
	    	}
	    }
	}
}
