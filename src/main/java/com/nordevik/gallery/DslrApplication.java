/*
 * Holds process-wide shared state for the gallery, so every component reaching the Application
 * gets the same instances. The bitmap cache and the Dslr are stored only when a caller passes one
 * in, and stay null until then. The media lists, the detail-image disk cache and the WlanDevices
 * are created on first request and reused afterwards.
 */
package com.nordevik.gallery;

import android.app.Application;

import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.wpacontroller.WlanDevices;

import java.util.ArrayList;

public class DslrApplication extends Application 
implements BitmapCache.CacheHolder, IListHolder, DetailImageDiskCache.IDetailImageDiskCacheHolder, WlanDevices.IWlanDevicesHolder {

  /**
   * Stays null until put is called, so get returns null before that.
   */
  private BitmapCache mCache = null;
  private ArrayList<MediaItem> mImageList = null;
  private ArrayList<MediaItem> mVideoList = null;
  private ArrayList<MediaItem> mFileList = null;
  private ArrayList<MediaItem> mRawList = null;
  private WlanDevices mWlanRouter = null;
  private Dslr mDslr = null;
  private DetailImageDiskCache mDetailImageCache = null;

  @Override
  public BitmapCache get() {
    return mCache;
  }

  @Override
  public void put(BitmapCache cache) {
    mCache = cache;
  }

  /**
   * Creates the list on first call and then returns that same instance each time, so changes made
   * by any caller are seen by all others; the other list getters follow the same pattern.
   */
  @Override
  public ArrayList<MediaItem> getVideoList() {
    if (mVideoList == null) {
      mVideoList = new ArrayList<MediaItem>();
    }
    return mVideoList;
  }

  @Override
  public ArrayList<MediaItem> getImageList() {
    if (mImageList == null) {
      mImageList = new ArrayList<MediaItem>();
    }
    return mImageList;
  }

  @Override
  public ArrayList<MediaItem> getFileList() {
    if (mFileList == null) {
      mFileList = new ArrayList<MediaItem>();
    }
    return mFileList;
  }

  @Override
  public ArrayList<MediaItem> getRawList() {
    if (mRawList == null) {
      mRawList = new ArrayList<MediaItem>();
    }
    return mRawList;
  }

  @Override
  public DetailImageDiskCache getDetailImageDiskCache() {
    if (mDetailImageCache == null) {
      mDetailImageCache = new DetailImageDiskCache();
    }
    return mDetailImageCache;
  }

  /**
   * Built with its no-argument constructor on first request and then reused.
   */
  @Override
  public WlanDevices getWlanDevicesHolder() {
    if (mWlanRouter == null) {
      mWlanRouter = new WlanDevices();
    }
    return mWlanRouter;
  }

  /**
   * Null until setDslr has been called.
   */
  public Dslr getDslr() {
    return mDslr;
  }

  public void setDslr(Dslr dslr) {
    mDslr = dslr;
  }
}
