/*
 * Full-screen image viewer whose mode comes from the launching Intent: a fragment started with
 * setStartMonitor when "monitor" is true, one image from the Intent data URL when "position" is
 * -1, and otherwise a ViewPager over a MediaList list that opens at that position. In paging mode
 * each page gets a thumbnail from the memory BitmapCache and a URL built by CommandUtils from
 * address, slot, folder and file name. Building the last page asks HttpSource for more items,
 * which arrive in onMediaItemListLoaded and are appended. Deleting a file drops the current page,
 * or closes the activity in the single-image modes.
 */
package com.nordevik.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.weyefeye.R;
import com.iv.ant.AntAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DetailedImageActivity2 extends SherlockFragmentActivity implements HttpSource.Delegate {
	@SuppressWarnings("unused")
	private static final String TAG = "DetailedImageActivity2";
	private static final boolean DEBUG = false;
	
    private ViewPager mViewPager;
    private ImagePagerAdapter mAdapter;
    private String mAddr;
    /**
     * From the "slot" extra, default 0; used in every page URL and by HttpSource.
     */
    private int mSlot;
    private HttpSource mHttpSource;
    private boolean mMonitor = false;
	/**
	 * Set only in paging mode, where it holds thumbnails keyed by file name.
	 */
	BitmapCache mThumbCache;

	private boolean mSingleImageReview;
	
	/**
	 * Null unless setBackPressListener was called; onBackPressed then uses the default behaviour.
	 */
	private OnBackPressedListener mBackPressListener; 
	
	/**
	 * FragmentStatePagerAdapter creates a new DetailedImageFragment for a position and may destroy
	 * off-screen ones, so getItem has to configure each fragment fully.
	 */
	class ImagePagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * The adapter adds to and removes from the list it was given, not a copy.
    	 */
    	ArrayList<MediaItem> mImageList;
    	
        public ImagePagerAdapter(ArrayList<MediaItem> list, FragmentManager fm) {
            super(fm);
            this.mImageList = list;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new DetailedImageFragment();

        	MediaItem item = mImageList.get(position);
        	
            ((DetailedImageFragment)f).setThumbnailBitmap(mThumbCache.getBitmapFromMemCache(item.getFileName()));
        	URL url = null;
        	try {
        		// On a malformed URL the fragment receives a null URL.
        		url = new URL(CommandUtils.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false));
        	} catch (MalformedURLException e) {
				e.printStackTrace();
			}
        	((DetailedImageFragment)f).setUrl(url);
        	((DetailedImageFragment)f).setSingleImageReview(false);
        	((DetailedImageFragment)f).setOnFileDeletedListener(mOnFileDeteled);

            // Example: with 20 items loaded, building page 19 calls loadFileListAsync with that
            // item's folder, 20 and 10; if the page is built again the request repeats, and
            // appendData drops any duplicates.
            if (position == getCount() - 1) {
            	Log.w(TAG, "try to load");
            	mHttpSource.loadFileListAsync(item.getFolderName(), getCount(), 10, MediaItem.MEDIA_TYPE_IMAGE);
            }

        	return f;
        }

		@Override
		public int getCount() {
			return mImageList.size();
		}
		
		/**
		 * Keeps only MEDIA_TYPE_IMAGE items not already present, by MediaItem equality; each new
		 * item also gets loadBitmap, whose result reaches mThumbCache through
		 * onMediaItemBitmapLoaded.
		 */
		public void appendData(ArrayList<MediaItem> list) {
			for (MediaItem i: list) {
				Log.w(TAG, "+ " + i.getFileName());
				// only JPEG items are paged
				if (i.getType() == MediaItem.MEDIA_TYPE_IMAGE && !mImageList.contains(i)) {
					mHttpSource.loadBitmap(i, true);
					mImageList.add(i);
				}
			}
		}
		
		/**
		 * The caller must notify the pager afterwards, as mOnFileDeteled does.
		 */
		public void removeData(int index) {
			mImageList.remove(index);
		}
    }

	@Override
	protected void onPause() {
		AntAgent.onPause(this);
		super.onPause();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {   
		// The window format and dither flag are set before super.onCreate, ahead of any content.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
		mAddr = intent.getStringExtra("ip");
        mSlot = intent.getIntExtra("slot", 0);
        int position = intent.getIntExtra("position", -1);
        mMonitor = intent.getBooleanExtra("monitor", false);
        
     // Overlay the action bar on top of the content
    	this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_translucent));
        
    	if (mMonitor) {
    		mSingleImageReview = true;
    		DetailedImageFragment f = new DetailedImageFragment();
    		f.setUrl(null);
    		f.setSingleImageReview(true);
    		f.setRawPadding(null);
    		f.setOnFileDeletedListener(mOnFileDeteledFinish);
    		f.setStartMonitor(true, mAddr);
    		// After recreation the fragment manager restores the tagged fragment, so a new one is
    		// added only when none exists.
    		Fragment old = getSupportFragmentManager().findFragmentByTag(TAG);
    		if (old == null) {
    			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    			ft.add(android.R.id.content, f, TAG);
    			ft.commit();
    		}
        } else {
        	if (position == -1) { // Single image review
        		mSingleImageReview = true;
        		String dataString = intent.getDataString();
                // A missing or malformed data URL ends the activity at once.
                if (dataString == null) {
        			finish();
        			return;
        		}
        		URL url = null;
                try {
    				url = new URL(dataString);
    			} catch (MalformedURLException e) {
    				finish();
    				return;
    			}
    			// The optional "RAW" extra goes to the fragment unchanged and may be null.
    			String rawPadding = intent.getStringExtra("RAW");
    			
        		DetailedImageFragment f = new DetailedImageFragment();
        		f.setUrl(url);
        		f.setSingleImageReview(true);
        		f.setRawPadding(rawPadding);
        		f.setOnFileDeletedListener(mOnFileDeteledFinish);
        		Fragment old = getSupportFragmentManager().findFragmentByTag(TAG);
        		if (old == null) {
        			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        			ft.add(android.R.id.content, f, TAG);
        			ft.commit();
        		}
        	} else {
        		mSingleImageReview = false;
        		String type = intent.getStringExtra("mediaType");
		        setContentView(R.layout.gallery_activity2);
		        
		        mThumbCache = BitmapCache.findOrCreateCache(getApplication());
				mHttpSource = new HttpSource(mAddr, mSlot);
				mHttpSource.setMediaItemListDelegate(this);
				mHttpSource.setBitmapCache(mThumbCache);
				mHttpSource.setDecodeQueueSizeHint(45);
		        
		        mViewPager = (ViewPager) findViewById(R.id.pager);
		        // "raw", in any letter case, selects the TYPE_RAW list; any other or absent type
		        // uses TYPE_IMAGE.
		        if (type != null && type.equalsIgnoreCase("raw")) {
		        	mAdapter = new ImagePagerAdapter(MediaList.getMediaList(this.getApplication(), MediaList.TYPE_RAW), getSupportFragmentManager());
		        } else {
		        	mAdapter = new ImagePagerAdapter(MediaList.getMediaList(this.getApplication(), MediaList.TYPE_IMAGE), getSupportFragmentManager());
		        }
		        mViewPager.setAdapter(mAdapter);
		        mViewPager.setCurrentItem(position);
        	}
        }
    }
    
	@Override
	public void onMediaItemListLoaded(ArrayList<MediaItem> items) {
		// A null list is ignored.
		if (items == null)
			return;
		mAdapter.appendData(items);
        mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onFolderListLoaded(ArrayList<MediaFolder> items) {
	}
	
	@Override
	public void onMediaItemBitmapLoaded(MediaItem item, Bitmap bitmap) {
		// Keyed by file name, the same key getItem reads, so pages built later get this thumbnail.
		mThumbCache.addBitmapToCache(item.getFileName(), bitmap);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// mHttpSource is created only in paging mode.
		if (mHttpSource != null) {
			mHttpSource.destroy();
		}
	}

	/**
	 * Removes the current page, then shows the previous one. Example: deleting page 3 shows page
	 * 2; deleting page 0 stays at 0, which is now the old page 1. An emptied list finishes the
	 * activity.
	 */
	private DetailedImageFragment.OnFileDeletedListener mOnFileDeteled = new DetailedImageFragment.OnFileDeletedListener() {
		@Override
		public void onFileDeleted() {
			int oldposition = mViewPager.getCurrentItem();
			mAdapter.removeData(oldposition);
			if (mAdapter.getCount() == 0) {
				finish();
			} else {
				mAdapter.notifyDataSetChanged();  
				// Setting the adapter again makes the ViewPager rebuild its pages, because
				// FragmentStatePagerAdapter keeps existing pages on notifyDataSetChanged by
				// default.
				mViewPager.setAdapter(mAdapter);
				int position = oldposition - 1;
				if (position < 0) {
					position = 0;
				}
				mViewPager.setCurrentItem(position);
			}

		}
	};
	/**
	 * Used in the single-image modes, where no list remains once the file is deleted.
	 */
	private DetailedImageFragment.OnFileDeletedListener mOnFileDeteledFinish = new DetailedImageFragment.OnFileDeletedListener() {
		
		@Override
		public void onFileDeleted() {
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		if (mBackPressListener != null) {
			// The listener returns true when it handled the press; false falls through to the
			// default back behaviour.
			if (!mBackPressListener.doBack()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	public interface OnBackPressedListener {
		boolean doBack();
	}
	
	public void setBackPressListener(OnBackPressedListener mBackPressListener) {
		this.mBackPressListener = mBackPressListener;
	}

}
