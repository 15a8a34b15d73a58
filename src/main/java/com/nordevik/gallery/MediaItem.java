/*
 * Describes one camera file by folder and name, fixing its media type from the file extension when
 * constructed. The type is a single bit flag that list queries combine into masks for filtering.
 * Helper methods map names to MIME strings for playback and sharing.
 */
package com.nordevik.gallery;

import java.util.Locale;

public class MediaItem {

	/**
	 * Each type is a distinct bit, so a filter can OR several together, while an item holds
	 * exactly one flag or zero.
	 */
	public static final int MEDIA_TYPE_UNKNOWN = 0x00;
	public static final int MEDIA_TYPE_IMAGE = 0x01;
	public static final int MEDIA_TYPE_VIDEO = 0x01 << 1;
	public static final int MEDIA_TYPE_RAW = 0x01 << 2;
	
	private String mFileName;
	private String mFolder;
	private int mType;
	
	public MediaItem(String folder, String fileName) {
		mFileName = fileName;
		mFolder = folder;
		// Upper-casing with Locale.US makes the match case-insensitive, so "dsc_01.jpg" is an
		// image. A name like ".JPEG" matches nothing and stays unknown.
		String fileUpper = mFileName.toUpperCase(Locale.US);
		
		if (fileUpper.endsWith(".JPG")) {
			mType = MEDIA_TYPE_IMAGE;
		} else if (fileUpper.endsWith(".MP4") || 
				fileUpper.endsWith(".MOV") || 
				fileUpper.endsWith(".AVI")  ||
				fileUpper.endsWith(".TS")) {
			mType = MEDIA_TYPE_VIDEO;
		} else if (fileUpper.endsWith(".NEF") ||
				fileUpper.endsWith(".CR2") ||
				fileUpper.endsWith(".DNG") ||
				fileUpper.endsWith(".ARW") ||
				fileUpper.endsWith(".SRW") ||
				fileUpper.endsWith(".PEF") ||
				fileUpper.endsWith(".CR") ||
				fileUpper.endsWith(".NEF"))
			mType = MEDIA_TYPE_RAW;
		else {
			mType = MEDIA_TYPE_UNKNOWN;
		}
	}
	
	public String getFolderName() {
		return mFolder;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public String getHighResFileName() {
		return mFileName;
	}
	
	//get the media type
	public int getType() { return mType; };
	
	/**
	 * .MOV maps to video/mp4. Names with no listed extension, including .TS and raw files, fall
	 * back to image/jpg.
	 */
	public String getMime() {
		return (mFileName.toUpperCase(Locale.US).endsWith(".JPG") ? "image/jpg" : 
			(mFileName.toUpperCase(Locale.US).endsWith(".MOV") ? "video/mp4" : 
				(mFileName.toUpperCase(Locale.US).endsWith(".MP4") ? "video/mp4" : 
					(mFileName.toUpperCase(Locale.US).endsWith(".AVI") ? "video/x-msvideo" : "image/jpg"))));
	}
	
	/**
	 * Two items are equal when both folder and file name match.
	 */
	public boolean equals(Object o) {
		MediaItem item = (MediaItem)o;
		return mFolder.equals(item.mFolder) && mFileName.equals(item.mFileName);
	}
	
	/**
	 * Returns wildcard types, with .TS counted as video; anything unmatched is treated as an
	 * image.
	 */
	public static String getShareMime(String filename) {
		return (filename.toUpperCase(Locale.US).endsWith(".JPG") ? "image/*" : 
			(filename.toUpperCase(Locale.US).endsWith(".MOV") ? "video/*" : 
				(filename.toUpperCase(Locale.US).endsWith(".MP4") ? "video/*" : 
					(filename.toUpperCase(Locale.US).endsWith(".AVI") || filename.toUpperCase(Locale.US).endsWith(".TS") ? "video/*" : "image/*"))));
	}
}
