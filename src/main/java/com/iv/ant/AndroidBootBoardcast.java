/*
 * Logs each received broadcast at three log levels, then starts AntCoreService through the given
 * context.
 */
package com.iv.ant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the AntCoreService when the broadcast is received.
 * */
public class AndroidBootBoardcast extends BroadcastReceiver {
	private static final String TAG = "AntCoreService";

	@Override
	public void onReceive(Context context, Intent intent) {
		String info = "BootBoardcast.onReceive! ";
		// A null intent only shortens the log text; the service is still started.
		if (intent != null) {
			info += intent.toString();
		}
		Log.d(TAG, info);
		Log.e(TAG, info);
		Log.i(TAG, info);
		
		Intent service = new Intent(context, AntCoreService.class);
		context.startService(service);
	}

}
