/*
 * Downloads each URL in turn on a background thread into a folder and file name derived from the
 * URL, holding a partial wake lock and a Wi-Fi lock from onPreExecute until the task finishes or
 * is cancelled. Each finished file's path is recorded for getDownloadedFiles and handed to the
 * media scanner. Progress is a percentage for one URL, or percentage, index and count for several.
 * The first failure or cancellation ends the batch with false.
 */
package com.nordevik.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadFilesTask extends AsyncTask<URL, Integer, Boolean> {
  
  
  private static final String TAG = "DownloadFilesTask";
  private static final boolean LOG_DEBUG = false;
  
  private Context mContext;
  private PowerManager.WakeLock mWakeLock;
  private WifiManager.WifiLock mWifiLock;
  /**
   * Writability is checked only once, against the first URL's folder.
   */
  private boolean mExecOnceFlag = true;
  private ArrayList<String> mDownloadedFiles = new ArrayList<String>();
  
  public DownloadFilesTask(Context context) {
    mContext = context;
  }
  
  /**
   * Returns the same list instance that doInBackground appends to under this object's lock.
   */
  public ArrayList<String> getDownloadedFiles() {
    synchronized (this) {
      return mDownloadedFiles;
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  protected void onPreExecute() {
    super.onPreExecute();
    PowerManager pm = (PowerManager) 
        mContext.getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
    mWakeLock.acquire();
    WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    // High-performance Wi-Fi mode needs API 12, so older devices fall back to full mode.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
      mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
		else
      mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    mWifiLock.acquire();
  }
  
  @Override
  protected Boolean doInBackground(URL... params) {
    byte[] data = new byte[2048];
    int count;
    for (int i = 0; i < params.length && !isCancelled(); i++) {
      URL url = params[i];
      Log.d(TAG, "params.length=" + params.length + " url=" + params[i]);
      String folder = FileUtils.folderNameFromUrl(url);
      String filename = FileUtils.fileNameFromUrl(url);
      File folderFile = FileUtils.ensureFolder(folder);
      // A missing folder ends the whole batch, not just this URL.
      if (folderFile == null)
        return false;
      if (mExecOnceFlag) {
        if (!FileUtils.storageWritable(folderFile))
          return false;
        mExecOnceFlag = false;
      }
      File filePathName = new File(folderFile, filename);
			HttpURLConnection connection = null;
			BufferedInputStream input = null;
			BufferedOutputStream output = null;
			boolean ret = false;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(30000 /* milliseconds */);
				connection.setConnectTimeout(10000 /* milliseconds */);
				int responseCode = connection.getResponseCode();
				// Any response other than 200 leaves ret false, ending the batch after cleanup.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					int totalFileSize = connection.getContentLength();
					int fileSize = 0;
					input = new BufferedInputStream(connection.getInputStream());
					output = new BufferedOutputStream(new FileOutputStream(filePathName));	
	        while ((count = input.read(data)) != -1 && !isCancelled()) {
	          fileSize += count;
	          output.write(data, 0, count);
	          // Guards the division; e.g. 1024 of 4096 bytes publishes 25.
	          if (totalFileSize != 0) {
  	          if (params.length == 1)
  	            publishProgress((int) (fileSize * 100.f / totalFileSize));
  	          else
  	            publishProgress((int) (fileSize * 100.f / totalFileSize), i, params.length);
	          }
	        }
	        input.close();
	        output.close();
	        // A cancelled download returns before its path is recorded or scanned.
	        if (isCancelled())
	          return false;
	        ret = true;
	        String filepath = filePathName.getPath();
	        synchronized(this) {
	          mDownloadedFiles.add(filepath);
	        }
	        MediaScannerConnection.scanFile(mContext, new String[] {filepath}, null, null);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the streams and disconnects on the exception paths too, where the closes
				// above were never reached.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException e) {
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
      if (ret == false)
        return ret;
      if (params.length == 1)
        publishProgress(100);
      else
        publishProgress(100, i, params.length);
    }
    return true;
  }
  
  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    releaseLocks();
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    releaseLocks();
  }
  
  /**
   * Null checks and cleared fields make a second call do nothing.
   */
  private void releaseLocks() {
    if (mWakeLock != null)   {
      mWakeLock.release();
      mWakeLock = null;
    }
    
    if (mWifiLock != null) {
      mWifiLock.release();
      mWifiLock = null;
    }
  }
  
}
