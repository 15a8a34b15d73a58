package com.nordevik.reporter;

import android.util.Log;

import com.iv.ant.AntConfig;
import com.iv.ant.AntNetUtils;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

/** Sends the app's log to the first statistics server that takes it. */
public class ReportLog {
	private static final String TAG = "ReportLog";

	private static final int PORT = 8080;

	/** Blocks until the log is sent or every server refused it. */
	public static void sendReport(String appVersionName) {
		// The log is read into bytes once, and each server gets a new stream over them, because a
		// stream an upload has consumed cannot be re-read.
		byte[] log = com.iv.reporter.ReportLog.getLog().getBytes();
		String fileName = "log_" + appVersionName + "_" + System.currentTimeMillis() + ".txt";
		for (String server : AntConfig.AntServerAddrs) {
			// Only HTTP 200 counts as taken; any other result moves on to the next address in
			// AntServerAddrs order.
			if (AntNetUtils.uploadToServer(server, PORT, fileName, new ByteArrayInputStream(log), null) == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "log sent to " + server);
				return;
			}
		}
		Log.w(TAG, "no statistics server took the log");
	}
}
