/*
 * Lists and downloads media from a camera's HTTP server for one storage slot. File lists are
 * fetched on an AsyncTask and handed to the Delegate on the main thread. Bitmap requests go into a
 * bounded queue that one worker thread drains, oldest first. The worker downloads each image,
 * decodes it and posts it through a Handler to onNewThumbnailLoaded, which updates the view
 * currently showing that file and then the delegate. The constructor starts the worker and destroy
 * stops it and clears the queue.
 */
package com.nordevik.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpSource {
	public final static int STATUS_OK    = 0;
	public final static int STATUS_FAIL  = -1;
	
	/**
	 * Set true when a list load starts and cleared in LoadFileListTask.onPostExecute.
	 */
	private boolean mIsLoadingList;
	
	public boolean isLoadingaList() {
		return mIsLoadingList;
	}

	//CGI request format = http://[IP]/slotY/DCIM/100WEYE
	String mIp;
	int mSlot;
	String mBaseUri;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this object, and decoded bitmaps are delivered on that thread.
	 */
	private Handler mMainHandler;
	private LoadFileListTask mLoadFileListTask;
	
	public interface Delegate {
		void onFolderListLoaded(ArrayList<MediaFolder> folderList);
		void onMediaItemListLoaded(ArrayList<MediaItem> mileList);
		void onMediaItemBitmapLoaded(MediaItem item, Bitmap bitmap);
	}
	
	private Delegate mDelegate;
	
	private final static String TAG = "HttpSource";
	private static final boolean DEBUG = false;
	private static final int DEFAULT_RECVBUF_SIZE = 200*1024;
	
	/**
	 * Lists the DCIM folders of mSlot off the main thread with a 60000 timeout argument, then
	 * passes the result to the delegate on the main thread, even when it is null.
	 */
	class AsyncLoadFolder extends AsyncTask<String, Integer, ArrayList<MediaFolder>> {
		
		@Override
		protected ArrayList<MediaFolder> doInBackground(String... params) {
			return CommandUtils.listDCIMfolder(params[0],mSlot, 60000, false);
		}
		
		@Override
		protected void onPostExecute(ArrayList<MediaFolder> result) {
			if (mDelegate != null)
				mDelegate.onFolderListLoaded(result);
		}
	}
	
	/**
	 * Weak references let the registered views be collected; cleared references are skipped when
	 * onNewThumbnailLoaded searches the set.
	 */
	Set<WeakReference<LoadingView>> mViewRecords;	
	
	private Bitmap mLoadingBitmap;
	private BitmapCache mBitmapCache;
	
	private int mImageWidth  = 256;
	private int mImageHeight = 256;
	
	public void setLoadingBitmap(Bitmap loadingBitmap) {
		mLoadingBitmap = loadingBitmap;
	}
	
	/**
	 * Caps the pending request queue in addToSourceQueue; the constructor sets it to 10.
	 */
	public void setDecodeQueueSizeHint(int size) {
		mQueueSize.set(size);
	}

	public void setBitmapCache(BitmapCache bitmapCache) {
		mBitmapCache = bitmapCache;
	}

	/**
	 * Read by the worker for each request, so a change applies to the next download and not to one
	 * in progress.
	 */
	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}
	
	public void setMediaItemListDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * mBitmapWorker is built by its field initializer before this body runs, so starting it last
	 * ensures mQueueSize and mMainHandler are already set.
	 */
	public HttpSource(String ip, int slot) {
		mViewRecords = new HashSet<WeakReference<LoadingView>>(64);
		mIp = ip;
		mSlot = slot;
		mBaseUri = "http://" + ip + "/";
		mMainHandler = new Handler();
		mQueueSize = new AtomicInteger(10);
		mIsLoadingList = false;
		mBitmapWorker.start();
	}

	/**
	 * Each call replaces mLoadFileListTask, so destroy can only cancel the most recent list load.
	 */
	public void loadFileListAsync(String folder, int start, int amount, int mediaType) {
		mLoadFileListTask = new LoadFileListTask(start, amount, mediaType);
		mIsLoadingList = true;
		mLoadFileListTask.execute(folder);
	}

	/**
	 * Interrupting the worker makes a pending wait() throw, which breaks its loop; clearing the
	 * flag also stops it if it is busy downloading.
	 */
	public void destroy() {
		if (mLoadFileListTask != null) {
			mLoadFileListTask.cancel(true);
		}
		
		mWorkerRunning = false;
		mBitmapWorker.interrupt();
		mBitmapWorker = null;
		cleanBitmapRequest();
	}
	
	/**
	 * Runs on the handler thread. The request's view may have been rebound to another file while
	 * loading, so its data id is compared with the file name first. On a mismatch, the registered
	 * views are scanned and the first one showing this file is updated. A request without a view,
	 * from loadBitmap, only reaches the delegate.
	 */
	public void onNewThumbnailLoaded(LoadBitmapRequest request, Bitmap bitmap) {
		if (request != null) {
			if (request.viewRef != null) {
				LoadingView view = request.viewRef.get();
				if (view != null) {
					if (view.getDataId() != null && view.getDataId().equals(request.item.getFileName()))
						view.updateBitmap(bitmap, true);
					else {
						//check the global view to find view to update
						Iterator<WeakReference<LoadingView>> iterator = mViewRecords.iterator();
						while (iterator.hasNext()) {
							WeakReference<LoadingView> viewRef = iterator.next();
							view = viewRef.get();
							if (view != null) {
								if (request.item.getFileName().equals(view.getDataId())) {
									view.updateBitmap(bitmap, true);
									break;
								}
							}
						}
					}
				}
			}
			
			if (mDelegate != null) {
				mDelegate.onMediaItemBitmapLoaded(request.item, bitmap);
			}
		}
	}	
	
	public void addNewLoadingView(LoadingView view) {
		mViewRecords.add(new WeakReference<LoadingView>(view));
	}
	
	/**
	 * The data id is set before any lookup so a late result can be matched to this view. On a
	 * cache hit the image is shown immediately. Otherwise the placeholder is shown with fixRes
	 * false and a request is queued.
	 */
	public void loadBitmapToView(MediaItem item, final LoadingView updateView, boolean thumb) {
		Bitmap bmp = (mBitmapCache == null) ? null: mBitmapCache.getBitmapFromMemCache(item.getFileName());
		
		updateView.setDataId(item.getFileName());
		if (bmp != null) {
			updateView.updateBitmap(bmp, true);
		} else
		{
			updateView.updateBitmap(mLoadingBitmap, false);
			LoadBitmapRequest request = new LoadBitmapRequest(item, new WeakReference<LoadingView>(updateView), thumb);
			addToSourceQueue(request);
		}
	}
	
	/**
	 * Prefetches without a view; the result only reaches the delegate, and nothing happens on a
	 * cache hit.
	 */
	public void loadBitmap(MediaItem item, boolean thumb) {
		Bitmap bmp = (mBitmapCache == null) ? null: mBitmapCache.getBitmapFromMemCache(item.getFileName());
		
		if (bmp == null) {
			LoadBitmapRequest request = new LoadBitmapRequest(item, null, thumb);		
			addToSourceQueue(request);
		}
	}	

	/**
	 * Equality uses only the file name, so contains and remove on the queue treat requests for the
	 * same file as one, whatever their view or thumb flag.
	 */
	class LoadBitmapRequest {
		MediaItem item;
		WeakReference<LoadingView> viewRef;
		boolean thumb;
		
		public LoadBitmapRequest(MediaItem _item, WeakReference<LoadingView> _viewRef, boolean _thumb) {
			item = _item;
			viewRef = _viewRef;
			thumb = _thumb;
		}
		
		public String getUri() {
			return CommandUtils.buildDCIMRequest(mIp, mSlot, item.getFolderName(), item.getFileName(), thumb);
		}
		
		@Override
		public boolean equals(Object o) {
			LoadBitmapRequest req = (LoadBitmapRequest)o;
			return req.item.getFileName().equals(item.getFileName());
		}
	}
	
	private boolean mWorkerRunning = true;
	private LinkedList<LoadBitmapRequest> mSourceQueue = new LinkedList<HttpSource.LoadBitmapRequest>();

	private AtomicInteger mQueueSize;
	
	/**
	 * Takes the head with peek instead of poll, so the request being downloaded stays queued and
	 * addToSourceQueue rejects duplicates of it. It is removed by equality once its load ends,
	 * whether or not it succeeded.
	 */
	private Thread mBitmapWorker = new Thread("bitmap_loader") {
		public void run() {
			while (!Thread.interrupted() && mWorkerRunning) {
				final LoadBitmapRequest request;
				synchronized (mSourceQueue) {
					if (mSourceQueue.isEmpty()) {
						try {
							mSourceQueue.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
					// May be null when the queue was cleared before the worker woke up; the loop
					// then goes around and waits again.
					request = mSourceQueue.peekFirst(); //get but not remove
				}
				
				if (request != null) {
					// A null bitmap, from a failed download or decode, is dropped without
					// notifying anyone.
					final Bitmap bitmap = loadBitmapInternal(request.getUri(), mImageWidth, mImageHeight);
					if (bitmap != null)
						mMainHandler.post(new Runnable() {
							
							public void run() {
								onNewThumbnailLoaded(request, bitmap);
							}
						});
				}
				
				if (request != null)
					synchronized (mSourceQueue) {
							mSourceQueue.remove(request);
					}
			}
		};
	};
	
	private void dumpLoadBitmapReqQueue() {
		Log.d(TAG, "dumpLoadBitmapReqQueue");
		for (LoadBitmapRequest req : mSourceQueue) {
			Log.d(TAG, "  " + req.item.getFileName());
		}
	}
	
	/**
	 * Skips a request whose file is already queued or in flight. Otherwise the oldest entries are
	 * dropped until the size is no more than the cap, then the new one is appended, so the queue
	 * can reach cap plus one. For example, with a cap of 10 and 12 queued, two are removed and the
	 * new one makes 11. notify wakes the worker if it is waiting.
	 */
	private void addToSourceQueue(LoadBitmapRequest request) {
		synchronized (mSourceQueue) {
			if (!mSourceQueue.contains(request)) {
				while (mSourceQueue.size() > mQueueSize.get())
					mSourceQueue.removeFirst();//make sure not run by stale request.
				mSourceQueue.addLast(request);
				mSourceQueue.notify();
			}
		}
	}
	
	public void cleanBitmapRequest()
	{
		synchronized (mSourceQueue) {
			mSourceQueue.clear();
		}
	}
	
	/**
	 * Only the worker thread uses this buffer; it grows when a response does not fit and keeps its
	 * larger size for later downloads.
	 */
	private byte mRecvBuf[] = new byte[DEFAULT_RECVBUF_SIZE];
	/**
	 * Reads exactly Content-Length bytes into mRecvBuf. If the length is unknown (-1) or zero,
	 * nothing is read and null is returned. Growth example: with a 204800-byte buffer and a
	 * 300000-byte body, the buffer fills at 204800 with 95200 still needed. It then grows by
	 * min(204800, 95200) to 300000 and the rest is read in. Non-200 responses and I/O errors also
	 * give null.
	 */
	private Bitmap loadBitmapInternal(String uri, int width, int height) {
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(uri);
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(5000);
			
			int nReceived = 0;
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int nNeedReceive = conn.getContentLength();
				
				BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				
				int nRead;
				while (nNeedReceive > 0) {
					if (nReceived == mRecvBuf.length)
					{
						Log.w(TAG, "use a larger recv buffer");
						int nGrow = Math.min(mRecvBuf.length, nNeedReceive);
						mRecvBuf = Arrays.copyOf(mRecvBuf, nReceived + nGrow);
					}
					nRead = in.read(mRecvBuf, nReceived, Math.min(nNeedReceive, mRecvBuf.length - nReceived));
					// A stream that ends early stops the loop, and the partial data is still
					// decoded.
					if (nRead < 0)
						break;
					nNeedReceive -= nRead;
					nReceived += nRead;
				}

				Bitmap bitmap = null;
				if (nReceived > 0) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					// The sample size is derived from the encoded bytes and the target size.
					// RGB_565 uses two bytes per pixel instead of four.
					opt.inSampleSize = Utils.computeSampleSizeFromMemory(mRecvBuf, 0, nReceived, width, height);
					opt.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeByteArray(mRecvBuf, 0, nReceived, opt);
				}
				
				in.close();
				
				return bitmap;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {			
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}

	/**
	 * When true, list loads fetch the whole folder and sort and slice it locally instead of paging
	 * on the server.
	 */
	private boolean mDownloadFullList = false;
	
	class LoadFileListTask extends AsyncTask<String, Integer, ArrayList<MediaItem>> {
		private int mStart;
		private int mAmount;
		private int mMediaType;
		
		public LoadFileListTask() {
			this(0, 0, MediaItem.MEDIA_TYPE_IMAGE | MediaItem.MEDIA_TYPE_VIDEO);
		}
		
		public LoadFileListTask(int start, int amount, int mediaType) {
			mStart = start;
			mAmount = amount;			
			mMediaType = mediaType;
		}
		
		@Override
		protected ArrayList<MediaItem> doInBackground(String... params) {
			return mDownloadFullList ? 
					loadMscFileListInternal(params[0], this, mStart, mAmount, mMediaType) : 
					loadFileListInternal(params[0], this, mStart, mAmount, mMediaType);
		}
		
		@Override
		protected void onPostExecute(ArrayList<MediaItem> result) {
			if (mDelegate != null)
				mDelegate.onMediaItemListLoaded(result);
			mIsLoadingList = false;
		}
	}
	
	/**
	 * With slot 1, folder "100WEYE", amount 20 and start 40, the path
	 * "/slot1/DCIM/100WEYE/?limit=20&start=40" is passed to buildHttpCgi. Then "&image=1&video=1"
	 * is appended for an image-and-video mask. Each response line is one file name. Items whose
	 * type shares no bit with the mask are dropped, so unknown types never pass. The result is
	 * empty on a non-200 response or malformed URL, and null on an I/O error.
	 */
	private ArrayList<MediaItem> loadFileListInternal(String folder,
			AsyncTask task, int start, int amount, int mediaType) {
		//URL format: http://[IP]/slotY/DCIM/102WEYE/?limit=20&start=40
		HttpURLConnection conn = null;
		ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
		
		StringBuilder typeBuider = new StringBuilder();
		if ((mediaType & MediaItem.MEDIA_TYPE_IMAGE) == 
				MediaItem.MEDIA_TYPE_IMAGE) {
			typeBuider.append("&image=1");
		}
		
		if ((mediaType & MediaItem.MEDIA_TYPE_VIDEO) == 
				MediaItem.MEDIA_TYPE_VIDEO) {
			typeBuider.append("&video=1");
		}
		
		if ((mediaType & MediaItem.MEDIA_TYPE_RAW) == 
				MediaItem.MEDIA_TYPE_RAW) {
			typeBuider.append("&raw=1");
		}
		
		try {
			String cgi = String.format(Locale.US, "/slot%d/DCIM/%s/", mSlot, folder);
			cgi = cgi + "?limit=" + amount + "&start=" + start;
			cgi = CommandUtils.buildHttpCgi(mIp, cgi);
			cgi += typeBuider.toString();
			
			URL url = new URL(cgi);
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(5000);
			
			mediaList.clear();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
				String line = null;
				
				while ((line = reader.readLine()) != null)  {
					MediaItem item = new MediaItem(folder, line.trim());
					//filter media type
					if ((item.getType() & mediaType) != 0)
						mediaList.add(item);
				}
				
				reader.close();
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			mediaList = null;
		} finally {			
			if (conn != null) {
				conn.disconnect();
			}
		}
		return mediaList;
	}

	/**
	 * start 0 and amount 0 keep the whole sorted list. Otherwise indices from start up to start
	 * plus amount are kept. For example, start 20 and amount 10 keep items 20 to 29, and a nonzero
	 * start with amount 0 gives an empty list. A null fetch is passed on as null.
	 */
	private ArrayList<MediaItem> loadMscFileListInternal(String folder,
			AsyncTask task, int start, int amount, int mediaType) {
		ArrayList<MediaItem> mediaList;
		
		mediaList = loadFileListInternal(folder, task, 0, 0/*full result*/, mediaType);
		if (mediaList == null)
			return null;
		Collections.sort(mediaList, new ImageGridFragment.MediaItemComparable());
		
		if (start != 0 || amount != 0) {
			ArrayList<MediaItem> subMediaList = new ArrayList<MediaItem>();
			int end = start + amount;
			for (int i = 0; i < mediaList.size(); i++) {
				if (i >= start && i < end)
					subMediaList.add(mediaList.get(i));
			}
			mediaList = subMediaList;
		}
		
		return mediaList;
	}

	public void setDownloadFullList(boolean downloadFullList) {
		mDownloadFullList = downloadFullList;
	}
	
	/**
	 * The data id holds the file name a view is bound to and is used to match results.
	 * updateBitmap gets fixRes true for a real image and false for the placeholder.
	 */
	public static interface LoadingView {
		
		public void updateBitmap(Bitmap bitmap, boolean fixRes);
		public String getDataId();
		public void setDataId(String fileName);
		public boolean isLoaded();
	}
}
