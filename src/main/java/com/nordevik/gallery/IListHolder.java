/*
 * Four list getters an Application must implement so MediaList.getMediaList can fetch its media
 * lists.
 */
package com.nordevik.gallery;

import java.util.ArrayList;

public interface IListHolder {
	abstract public ArrayList<MediaItem> getImageList();
	abstract public ArrayList<MediaItem> getVideoList();
	abstract public ArrayList<MediaItem> getRawList();
	abstract public ArrayList<MediaItem> getFileList();
}
