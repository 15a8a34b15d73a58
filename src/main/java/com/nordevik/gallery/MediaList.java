/*
 * Maps a media type constant to the matching list from an Application that implements IListHolder.
 */
package com.nordevik.gallery;

import android.app.Application;

import java.util.ArrayList;

public class MediaList {
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_FILES = 2;
	/**
	 * Defined values are 0, 1, 2 and 4, so 3 matches no case.
	 */
	public static final int TYPE_RAW   = 4;
	
	
	public static ArrayList<MediaItem> getMediaList(Application application, int type) {
		// Any Application not implementing IListHolder gets an IllegalArgumentException before the
		// cast below.
		if (!(application instanceof IListHolder)) {
			throw new IllegalArgumentException("the application should implement BitmapCache.CacheHolder interface");
		}
		
		IListHolder holder = (IListHolder) application;

		ArrayList<MediaItem> list = null;
		
		// An unmatched type, such as 3, leaves list null, so the caller receives null instead of
		// an exception.
		switch (type) {
		case TYPE_IMAGE:
			list = holder.getImageList();
			break;
		case TYPE_VIDEO:
			list = holder.getVideoList();
			break;
		case TYPE_FILES:
			list = holder.getFileList();
			break;
		case TYPE_RAW:
			list = holder.getRawList();
			break;
			
		}
		
		return list;
	}
}
