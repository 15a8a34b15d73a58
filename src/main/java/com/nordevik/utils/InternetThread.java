/*
 * Probes a list of URLs read from a string-array resource, one at a time, to decide whether the
 * internet can be reached. The loop stops at the first HTTP 200 reply, at an unknown host, or when
 * the thread is interrupted. The listener then gets true only if some URL answered 200. The
 * listener must be set before the loop ends, or the result is dropped.
 */
package com.nordevik.utils;

import android.content.Context;
import android.util.Log;

import com.nordevik.weyefeye.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class InternetThread extends Thread {
	private static final String TAG = "InternetThread";
	private static final boolean DEBUG = false;

	private InetFinishListener mListener;
	private Context mContext;
	private String[] mUrlsPath;

	public interface InetFinishListener {
		public void onInetFinish(boolean bSuccess);
	};

	public InternetThread(Context context) {
		mContext = context;

		mUrlsPath = mContext.getResources().getStringArray(
				R.array.internet_top_websites);

		setName("internet_thread");
	}

	@Override
	public void run() {
		// Set only by an HTTP 200 reply; any other outcome leaves it false.
		boolean finished = false;
		boolean dnsFail = false;
		for (String mUrlPath : mUrlsPath) {
			// Interruption is checked only between probes, so a probe already running continues
			// until it finishes or times out.
			if (this.isInterrupted()) {
				Log.d(TAG, "InternetThread interupted");
				break;
			}

			HttpURLConnection connection = null;

			try {
				URL mUrl = new URL(mUrlPath);
				connection = (HttpURLConnection) mUrl.openConnection();

				// Five seconds each for connect and read, so one silent host can hold the thread
				// for about ten seconds.
				connection.setReadTimeout(5000);
				connection.setConnectTimeout(5000);

				// Any other status code counts as a miss, and the loop moves on to the next URL.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.i(TAG, "InternetThread, addr:" + mUrlPath + " OK");
					finished = true;
					break;
				}

			} catch (UnknownHostException e) {
				// This flag makes the loop break after the finally block, so the remaining URLs
				// are skipped.
				dnsFail = true;
				Log.i(TAG, "no route to host:" + mUrlPath);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// This runs on every path, including the success break, so no connection stays
				// open.
				if (connection != null) {
					connection.disconnect();
				}
			}

			// A DNS failure means there is no point trying the other hosts
			if (dnsFail) {
				break;
			}
		}

		// The callback runs on this worker thread, not the UI thread.
		if (mListener != null) {
			mListener.onInetFinish(finished);
		}
	}

	public void setListener(InetFinishListener listener) {
		mListener = listener;
	}

}
