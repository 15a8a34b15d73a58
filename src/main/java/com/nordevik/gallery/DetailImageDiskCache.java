/*
 * Stores JPEG bytes in a size-bounded LRU cache on external storage, keyed by the MD5 hex of a
 * caller key, and reads them back as a downsampled Bitmap, a raw stream or a cache file name.
 * Background AsyncTasks open and delete the cache. Every access to mDiskLruCache goes through
 * mDiskCacheLock, and mDiskCacheStarting with notifyAll lets readers wait up to one second for an
 * open to finish. The application object supplies the instance through the holder interface, and
 * getDetailImageDiskCache starts an open whenever the cache is not open.
 */
package com.nordevik.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.nordevik.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DetailImageDiskCache {

	/**
	 * Holder interface for the app to get the disk cache
	 */
	public interface IDetailImageDiskCacheHolder {
		/**
		 * Implemented by the Application subclass; it must return a non-null instance, because
		 * getDetailImageDiskCache reads its field at once.
		 */
		public DetailImageDiskCache getDetailImageDiskCache();
	}

	private static final String TAG = "DetailImageDiskCache";
	private static final boolean DEBUG = false;

	/**
	 * 1024 * 1024 * 50 = 52,428,800 bytes, passed as maxSize to DiskLruCache.open.
	 */
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB
	public static final String DISK_CACHE_SUBDIR = "cache";
	/**
	 * Each entry has exactly one value (valueCount 1 in open), so index 0 is its only file;
	 * getCacheFileName builds "<md5>.0" from it.
	 */
	private static final int DISK_CACHE_INDEX = 0;

	public static final String APP_ROOT_FOLDER = "WeyeFeye";

	// Maximum pixel limit : 1k * 1k
	private static final int JPEG_MAX_SIZE = 1024;

	/**
	 * Static, so failures are counted across instances; a successful open resets it to 0, and
	 * initDisk schedules nothing more after four failures with no success between them.
	 */
	private static int mInitFailCounter = 0;

	// Get back the same cache instance
	public static DetailImageDiskCache getDetailImageDiskCache(Application app) {
		if (!(app instanceof IDetailImageDiskCacheHolder)) {
			throw new IllegalArgumentException("the application should implement IDetailImageDiskCacheHolder interface");
		}
		DetailImageDiskCache cache = ((IDetailImageDiskCacheHolder) app).getDetailImageDiskCache();
		// Opening runs asynchronously, so this can return before mDiskLruCache is set; repeated
		// calls may queue several open tasks, and the null check inside the task makes the later
		// ones do nothing.
		if (cache.mDiskLruCache == null) {
			cache.initDisk(app);
		}
		return cache;
	} 

	public void initDisk(Context context) {
		if (mInitFailCounter > 3) {
			return;
		} else {
			new InitDiskCacheTask().execute(context);
		}
	}

	/**
	 * Get the cache directory on external storage.
	 *
	 * @param uniqueName A unique directory name to append to the cache dir
	 * @return The cache dir, or null if external storage is not mounted
	 */
	public static File getDiskCacheDir(final String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File f = Environment.getExternalStorageDirectory();
			String path = f.getPath();
			cacheDir = new File(path + File.separator + APP_ROOT_FOLDER + File.separator + uniqueName);
		}
		return cacheDir;
	}

	class InitDiskCacheTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			final Context context = params[0];
			// The lock is held for the whole open, so readers block or wait until the cache is
			// ready or known to be unavailable.
			synchronized (mDiskCacheLock) {
				final File diskCacheDir = getDiskCacheDir(DISK_CACHE_SUBDIR);
				if (diskCacheDir == null) {
					Log.e(TAG, "getDiskCacheDir return null !");
					mDiskLruCache = null;
					// Unmounted storage counts as a failure, the same as an IOException from open.
					mInitFailCounter++;
				} else if (mDiskLruCache == null) { // not opened yet by an earlier task
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					try {
						// appVersion 1 and one value per entry; DiskLruCache discards existing
						// entries when the stored appVersion differs.
						mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, DEFAULT_DISK_CACHE_SIZE);
						mInitFailCounter = 0;
					} catch (IOException e) {
						Log.e(TAG, "DiskLruCache init fail");
						e.printStackTrace();
						mDiskLruCache = null;
						mInitFailCounter++;
					}
				}

				// Cleared on failure too, so waiting readers wake at once and see a null cache
				// instead of waiting the full second.
				mDiskCacheStarting = false; // Finished initialization
				mDiskCacheLock.notifyAll();
				return null;
			}
		}

	}

	public void clearCache() {
		new ClearDiskCacheTask().execute();
	}

	class ClearDiskCacheTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (mDiskCacheLock) {
				// Set so that readers arriving after the delete wait up to a second; nothing here
				// reopens the cache, so the next getDetailImageDiskCache call starts initDisk
				// again.
				mDiskCacheStarting = true;
				if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
					try {
						mDiskLruCache.delete();
					} catch (IOException e) {
						Log.e(TAG, "clearCache - " + e);
					}
				}
				mDiskLruCache = null;
				return null;
			}
		}
	}

	/**
	 * Null until InitDiskCacheTask succeeds and again after clearCache; read and written only
	 * under mDiskCacheLock.
	 */
	private DiskLruCache mDiskLruCache;

	private final Object mDiskCacheLock = new Object();
	/**
	 * True from construction until the first open attempt ends, and again after a clear; the read
	 * methods wait once while it is set.
	 */
	private boolean mDiskCacheStarting = true;

	/**
	 * Writes only the first jpegLength bytes under the hashed key; an existing entry is left as it
	 * is, and nothing is written while the cache is not open.
	 */
	public void addJpegDataToCache(String key, byte[] jpegData, int jpegLength) {
		if (key == null || jpegData == null) {
			return;
		}

		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				key = hashKeyForDisk(key);
				OutputStream out = null;
				InputStream in = null;
				try {
					DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					if (snapshot == null) {
						// edit returns null while another edit of this key is in progress, and the
						// write is then skipped.
						final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
						if (editor != null) {
							out = editor.newOutputStream(DISK_CACHE_INDEX);
							out.write(jpegData, 0, jpegLength);
							editor.commit();
							out.close();
						}
					} else {
						in = snapshot.getInputStream(DISK_CACHE_INDEX);
						in.close();
					}
				} catch (final IOException e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} catch (Exception e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Returns "<md5 of key>.0", the name DiskLruCache gives value 0 of the entry inside the cache
	 * directory, or null on a miss, an error or an unopened cache; unlike the readers it does not
	 * wait for opening.
	 */
	public String getCacheFileName(String key) {
		if (key == null) {
			return null;
		}

		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				key = hashKeyForDisk(key);
				try {
					DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					if (snapshot == null) {
						Log.w(TAG, "cache not hit");
					} else {
						snapshot.close();
						// An editor is taken and committed with no writes; the name is returned
						// only if edit succeeds, so null also comes back while another edit of
						// this entry is in progress.
						final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
						if (editor != null) {
							editor.commit();
							return key + "." + DISK_CACHE_INDEX;
						}
					}
				} catch (final IOException e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} catch (Exception e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				}
			}
		}

		return null;
	}

	public boolean saveJpegCacheToDisk(String mediaName) {
		boolean result = true;
		Log.d(TAG, "DEBUG saveJpegCacheToDisk: data:" + mediaName);
		return result;
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		key = hashKeyForDisk(key);
		Bitmap bitmap = null;

		synchronized (mDiskCacheLock) {
			// One timed wait of up to 1000 ms; wait releases the lock so InitDiskCacheTask can
			// take it, and if the cache is still null afterwards the method returns null.
			if (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			if (mDiskLruCache != null) {
				InputStream inputStream = null;
				try {
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					if (snapshot != null) {
						inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
						if (inputStream != null) {
							// The cast requires the snapshot stream to be a FileInputStream; its
							// descriptor lets Utils size the sample from the file itself.
							final FileDescriptor fd = ((FileInputStream) inputStream).getFD();

							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inPurgeable = true;
							opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
							opts.inDither = true;
							// Utils derives the sample size with JPEG_MAX_SIZE as both the width
							// and height limit; decodeStream returns null if decoding fails.
							opts.inSampleSize = Utils.computeSampleSizeFromFile(fd, JPEG_MAX_SIZE, JPEG_MAX_SIZE);
							opts.inJustDecodeBounds = false;

							bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
						}
					}
				} catch (final IOException e) {
					Log.e(TAG, "getBitmapFromDiskCache - " + e);
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * Returns the open entry stream without closing it, so the caller owns it and must close it;
	 * null on a miss or an unopened cache.
	 */
	public InputStream getInputStreamFromDiskCache(String key) {
		key = hashKeyForDisk(key);

		synchronized (mDiskCacheLock) {
			if (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			if (mDiskLruCache != null) {
				try {
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					if (snapshot != null) {
						return snapshot.getInputStream(DISK_CACHE_INDEX);
					}
				} catch (final IOException e) {
					Log.e(TAG, "getInputStreamFromDiskCache - " + e);
				}
			}
			return null;
		}
	}

	/**
	 * A hashing method that changes a string (like a URL) into a hash suitable
	 * for using as a disk filename.
	 *
	 * @param key The key used to store the file
	 * @return A unique, disk-friendly identifier
	 */
	public static String hashKeyForDisk(final String key) {
		String cacheKey;
		try {
			// MD5 yields 16 bytes, so keys become 32 hex characters; the hashCode fallback gives a
			// decimal string that may start with '-'. key must be non-null.
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			cacheKey = bytesToHexString(mDigest.digest());
		} catch (final NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	private static String bytesToHexString(byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF maps a negative byte into 0-255: byte -1 gives "ff", and byte 10
			// gives "a", padded to "0a" so each byte takes two characters.
			final String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

}
