/*
 * Deletes a batch of camera files, given as URLs, on a background thread. It holds a partial CPU
 * wake lock and a full Wi-Fi lock from before the first request until the task ends or is
 * cancelled. Each URL's host and path go to CommandUtils.deleteFile in order.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.nordevik.dslrcontroller.CommandUtils;

import java.net.URL;

public class DeleteCameraFilesTask extends AsyncTask<URL, Integer, Boolean> {
	
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    public DeleteCameraFilesTask(Context context) {
        mContext = context;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

        // take a CPU wake lock so we don't go sleep while deleting
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
        mWakeLock.acquire();
     // Keep the wifi connection up as well
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadWifiLock");
        mWifiLock.acquire();
	}
	
	@Override
	protected Boolean doInBackground(URL... params) {
		// Stops at the first response other than 200, leaving later files untouched; a cancel
		// between files also ends the loop early.
		for(int i=0;i<params.length;i++) {
			if (isCancelled()) {
				return true;
			}
			
			URL url = params[i];
			int result = CommandUtils.deleteFile(url.getHost(), url.getPath());
			if (result != 200) {
				return false;
			}
			
			// Reports the finished file's zero-based index and the total, e.g. 0 and 3 after the
			// first of three files.
			publishProgress(i, params.length);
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
	 * Nulling each lock after release makes a repeat call do nothing.
	 */
	private void releaseLocks() {
		if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
		}
        
		if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
		}
	}
}
