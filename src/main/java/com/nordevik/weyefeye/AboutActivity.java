/*
 * Shows the app version, a build date taken from the APK, and the firmware version of a camera
 * adapter reached over the network, plus the BSSID of the phone's current Wi-Fi network. onCreate
 * reads an optional "ip" extra. If the extra is present it queries that address; otherwise it
 * starts one GetFirmwareVersion task per entry in HomeActivity.mServers. Each task fills the
 * firmware and MAC labels on the UI thread. Tapping the product icon MIN_CLICK times, each tap
 * within CLICK_DELAY_MS of the last, starts a ReportLogTask.
 */
package com.nordevik.weyefeye;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.reporter.ReportLog;
import com.iv.ant.AntAgent;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends SherlockActivity {

	/**
	 * With 3, the third tap in a quick run sends the report.
	 */
	private static final int MIN_CLICK = 3;
	/**
	 * Each tap that stays below MIN_CLICK restarts this timer, and when it expires the count
	 * resets to zero, so taps must come no more than 500 ms apart.
	 */
	private static final int CLICK_DELAY_MS = 500;

	private TextView mTvBuildDate, mTvVersion, mTvFirmware, mTvMac;
	private View mProductIcon;
	private String mIp;
	private Handler mHandler;
	private int mClickedCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		Drawable background = getResources().getDrawable( R.drawable.title_bg);
		ab.setBackgroundDrawable(background);
		ab.setIcon(R.drawable.ic_launcher_title);

		Intent intent = getIntent();
		// This may be null, in which case every known server is queried below.
		mIp = intent.getStringExtra("ip");
		mHandler = new Handler();

		setContentView(R.layout.about);
		mTvVersion = (TextView) findViewById(R.id.tv_version);
		mTvBuildDate = (TextView) findViewById(R.id.tv_builddate);
		mTvFirmware = (TextView) findViewById(R.id.tv_fw);
		mTvMac = (TextView) findViewById(R.id.tv_mac);

		// Tapping the product icon several times in quick succession sends a log report
		mProductIcon = findViewById(R.id.product_icon);
		mProductIcon.setClickable(true);
		mProductIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps 1 and 2 raise the count to 1 and 2, which is below 3, and re-arm the reset
				// timer; tap 3 reaches 3, starts the report, zeroes the count and cancels the
				// pending reset.
				if(++mClickedCount < MIN_CLICK) {
					mHandler.removeCallbacks(mClickCountingRunnable);
					mHandler.postDelayed(mClickCountingRunnable, CLICK_DELAY_MS);
				} else {
					new ReportLogTask().execute();
					mClickedCount = 0;
					mHandler.removeCallbacks(mClickCountingRunnable);
				}
			}
		});

		String av = getAppVersionName(this);
		long bd = getBuildDate(this);
		mTvVersion.setText("WeyeFeye " + av);
		// Only month and day are shown; if getBuildDate failed it formats time 0.
		mTvBuildDate.setText("build " +
				new SimpleDateFormat("MMdd", Locale.getDefault()).format(bd));

		if(mIp != null)
			new GetFirmwareVersion().execute(mIp);
		else {
			// Several tasks may succeed, and each one that does overwrites the labels, so the last
			// to finish is what remains shown.
			for (String server : HomeActivity.mServers)
				new GetFirmwareVersion().execute(server);
		}
	}

	class GetFirmwareVersion extends AsyncTask<String, Void, Dslr> {
		@Override
		protected Dslr doInBackground(String... params) {
			Dslr info = new Dslr();
			// Addresses are tried in order, and the first whose getInfo returns HTTP status 200
			// wins; the same Dslr object is passed to every attempt.
			for(String ip : params) {
				if(CommandUtils.getInfo(ip, info) == 200)
					return info;
			}

			// A null result means no address answered 200, so onPostExecute leaves the labels
			// untouched.
			return null;
		}

		@Override
		protected void onPostExecute(Dslr result) {
			super.onPostExecute(result);

			if(result != null) {
				String name;
				// mWfs takes precedence over mWf2, and "wf " is the fallback prefix.
				if(result.mWfs)
					name = "wfs ";
				else if(result.mWf2)
					name = "wf2 ";
				else
					name = "wf ";

				// The product id is appended only when nonzero, e.g. name "wf2 ", version 1.2 and
				// id 7 give "wf2 1.2 7".
				if(result.idProduct != 0)
					mTvFirmware.setText(name + result.version + " " + result.idProduct);
				else
					mTvFirmware.setText(name + result.version);

				WifiManager wifiManager = (WifiManager)getApplicationContext().
						getSystemService(Context.WIFI_SERVICE);
				WifiInfo winfo = wifiManager.getConnectionInfo();
				// This is the BSSID of the network the phone is connected to, with any quote
				// characters replaced by spaces.
				if(winfo != null)
					mTvMac.setText("MAC " + winfo.getBSSID().replace('\"',' '));
			}
		}
	}

	class ReportLogTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The version name is computed here on the worker thread and passed along with the
			// report.
			String appver = getAppVersionName(getApplication());
			ReportLog.sendReport(appver);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Toast.makeText(getApplication(), R.string.reported_log, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs CLICK_DELAY_MS after the latest tap that did not reach MIN_CLICK.
	 */
	private Runnable mClickCountingRunnable = new Runnable() {
		@Override
		public void run() {
			mClickedCount = 0;
		}
	};

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty name and any exception thrown by the lookup both end in "".
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {

		}
		return versionName;
	}

	// Uses the timestamp of classes.dex inside the installed APK as the build date
	static public long getBuildDate(Context context) {
		// Any exception, including a missing classes.dex entry, leaves the result at 0.
		long time = 0;
		try {
			ApplicationInfo ai = context.getPackageManager().
					getApplicationInfo(context.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			try {
				ZipEntry ze = zf.getEntry("classes.dex");
				time = ze.getTime();
			} finally {
				// The finally block closes the archive even when reading the entry throws.
				zf.close();
			}
		} catch (Exception e) {
		}
		return time;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);

	}
}
