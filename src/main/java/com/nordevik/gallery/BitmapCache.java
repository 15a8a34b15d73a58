/*
 * Keeps thumbnails in one LRU memory cache bounded by bytes. findOrCreateCache stores it in the
 * Application through CacheHolder, so every caller with the same Application gets the same
 * instance.
 */
package com.nordevik.gallery;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/** Memory cache of the thumbnails, one for the application so that the gallery screens share it. */
public class BitmapCache {
	private static final String TAG = "BitmapCache";

	private LruCache<String, Bitmap> mMemoryCache;

	public interface CacheHolder {
		BitmapCache get();

		void put(BitmapCache cache);
	}

	public BitmapCache(int maxBytes) {
		mMemoryCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts the bitmap's pixel bytes, so maxBytes is a byte budget. Example: a
				// 100x100 ARGB_8888 bitmap has 400-byte rows and counts 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static BitmapCache findOrCreateCache(Application application) {
		if (!(application instanceof CacheHolder)) {
			throw new IllegalArgumentException("the application should implement BitmapCache.CacheHolder interface");
		}
		CacheHolder holder = (CacheHolder) application;
		BitmapCache cache = holder.get();
		if (cache == null) {
			// The cache gets one eighth of the memory class, with a minimum of 1 MB. Example: a
			// class of 64 MB gives 8 MB, and a class of 6 gives 0, which is raised to 1.
			int memClass = Math.max(com.nordevik.utils.Utils.getMemoryClass(application) / 8, 1);
			Log.d(TAG, "new thumbnail cache of " + memClass + "MB");
			cache = new BitmapCache(1024 * 1024 * memClass);
			holder.put(cache);
		}
		return cache;
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// When the key is already cached, the first bitmap is kept and the new one is ignored.
		if (key != null && bitmap != null && mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
	}
}
