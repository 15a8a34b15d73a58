/*
 * Drives the WeyeFeye's station mode through a WpaCtrl controller: it lists the WLAN access points
 * the box sees, connects the box to one (open or with a key), and can clear all networks and
 * reboot it. Each onResume builds, starts and opens a session on a new controller, and each
 * onPause closes that session and quits the controller. WpaCtrl.EventListener callbacks fill
 * mAccessPoints for the adapter. Connection events update the app-wide WlanDevices record, and a
 * successful connect starts an internet check.
 */
package com.nordevik.weyefeye;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.iv.ant.AntAgent;
import com.nordevik.utils.InternetThread;
import com.nordevik.wpacontroller.WlanDevices;
import com.nordevik.wpacontroller.WpaCmdUtils;
import com.nordevik.wpacontroller.WpaCtrl;
import com.nordevik.wpacontroller.WpaCtrl.AccessPoint;
import com.nordevik.wpacontroller.WpaCtrl.OnWpaFinishListener;

import java.util.ArrayList;

/** The WeyeFeye joins a WLAN router as a station: scan, connect with a key, or clear the networks and reboot. */
public class StationActivity extends SherlockActivity implements WpaCtrl.EventListener {

	private static final String TAG = "StationActivity";

	private Context mContext;
	private String mIp = null;
	/**
	 * Defaults to 8080 when the starter passes no "port".
	 */
	private int mPort;
	private WpaCtrl mController;
	/**
	 * App-wide router record shared through getAppWlanRouter; this screen sets it on connect and
	 * clears it on disconnect or clear.
	 */
	private WlanDevices mWlanDevices;
	/**
	 * Only access points with a non-empty SSID, in scan order; the adapter and the item click both
	 * index into this same list.
	 */
	private ArrayList<AccessPoint> mAccessPoints = new ArrayList<AccessPoint>();
	private AccessPointAdapter mAdapter;
	private TextView mTvRouter;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	/**
	 * The access point being connected, so that onConnected can record its SSID; null when no
	 * attempt is pending.
	 */
	private AccessPoint mConnectingAp;
	/**
	 * True from onPause to onResume; checked before the reboot dialog is shown.
	 */
	private boolean mPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		ab.setIcon(R.drawable.ic_launcher_title);
		mContext = this;
		mIp = getIntent().getStringExtra("ip");
		mPort = getIntent().getIntExtra("port", 8080);
		if (mIp == null) {
			Log.e(TAG, "no ip param !");
			finish();
			return;
		}
		mWlanDevices = WlanDevices.getAppWlanRouter(getApplication());
		mProgressDialog = new ProgressDialog(this);
		// The progress dialog can be cancelled, so backing out of a connection attempt is passed
		// on to the controller.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mController.cancelConnectApLocal();
			}
		});
		setupUi();
	}

	private void setupUi() {
		setContentView(R.layout.station_layout);
		mTvRouter = (TextView) findViewById(R.id.station_tv_router);
		ListView listView = (ListView) findViewById(R.id.station_listView);
		mAdapter = new AccessPointAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match mAccessPoints directly because the adapter reads from the same
				// list.
				selectAccessPoint(mAccessPoints.get(position));
			}
		});
		findViewById(R.id.station_btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Results come back later through onScanResultUpdated.
				mController.scan();
			}
		});
		findViewById(R.id.station_btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearNetworks();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(mContext);
		mPause = false;
		updateRouter();

		// A fresh controller on each resume, since onPause quits the previous one. The first scan
		// is only issued in the session callback, after the session exists.
		mController = new WpaCtrl(mContext, mIp, mPort);
		mController.setEventListener(this);
		mController.start();
		mController.createSession(new OnWpaFinishListener() {
			@Override
			public void onWpaFinished(int status, Object ctx) {
				if (status == WpaCtrl.STATUS_OK) {
					mController.scan();
				} else {
					Log.w(TAG, "no session, status:" + status);
					// Without a session the box is treated as busy and the screen closes.
					Toast.makeText(mContext, R.string.monitor_weyefeye_busy, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		mPause = true;
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		mProgressDialog.dismiss();
		// Copied to a local variable so the callback quits this controller even if a later
		// onResume has already replaced mController.
		final WpaCtrl controller = mController;
		controller.closeSession(new OnWpaFinishListener() {
			@Override
			public void onWpaFinished(int status, Object ctx) {
				controller.quit();
			}
		});
		AntAgent.onPause(mContext);
		super.onPause();
	}

	private void updateRouter() {
		// A null SSID means the box is not on any router.
		String ssid = mWlanDevices.getmSsid();
		if (ssid != null) {
			mTvRouter.setText(getString(R.string.setting_wifi_connect_to_wlan_xx, ssid));
		} else {
			mTvRouter.setText(R.string.setting_wifi_not_wlan);
		}
	}

	private void selectAccessPoint(final AccessPoint ap) {
		// An open network is joined straight away, with no key dialog.
		if (ap.isOpen()) {
			connecting(ap);
			mController.connectOpen(ap);
			return;
		}
		final EditText key = new EditText(this);
		key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle(ap.getSsid())
		.setView(key)
		.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String k = key.getText().toString();
				// A key holding any character of SPECIAL_CHARS_WLAN is refused before anything is
				// sent. The dialog still closes, so the user must tap the network again.
				for (char c : WpaCmdUtils.SPECIAL_CHARS_WLAN.toCharArray()) {
					if (k.indexOf(c) >= 0) {
						Toast.makeText(mContext, getString(R.string.station_activity_invalid_key,
								WpaCmdUtils.SPECIAL_CHARS_WLAN), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The progress dialog and mConnectingAp are set before the command, so the result
				// callbacks find them in place.
				connecting(ap);
				mController.connectWPA(ap, k);
			}
		})
		.setNegativeButton(R.string.dialog_confirm_cancel, null)
		.create();
		mAlertDialog.show();
	}

	private void connecting(AccessPoint ap) {
		mConnectingAp = ap;
		mProgressDialog.setMessage(getString(R.string.station_activity_connecting, ap.getSsid()));
		mProgressDialog.show();
	}

	private void clearNetworks() {
		mController.clearNetworks();
		// The reboot callback runs whatever the status is. It only logs the status, forgets the
		// router and offers the reconnect dialog that ends the screen.
		mController.rebootWeyeFeye(new OnWpaFinishListener() {
			@Override
			public void onWpaFinished(int status, Object ctx) {
				Log.d(TAG, "reboot status:" + status);
				mWlanDevices.clearRouterInfo();
				mAlertDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.setting_wifi_network)
				.setMessage(R.string.channel_activity_reconnect_weyefeye)
				.setPositiveButton(getString(R.string.dialog_confirm_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).create();
				// The dialog is created even while paused but is only shown in the foreground.
				if (!mPause)
					mAlertDialog.show();
			}
		});
	}

	private void checkInternet() {
		// The flag is raised before the thread starts and lowered in its callback, so other
		// readers of WlanDevices can tell that a check is running.
		mWlanDevices.setInternetPinging(true);
		InternetThread thread = new InternetThread(mContext);
		thread.setListener(new InternetThread.InetFinishListener() {
			@Override
			public void onInetFinish(final boolean bSuccess) {
				// Reachability is stored before the pinging flag drops, so a reader that sees the
				// check finished also sees its result.
				mWlanDevices.setInternetReachable(bSuccess);
				mWlanDevices.setInternetPinging(false);
				if (!bSuccess) {
					// The toast goes through runOnUiThread so it is shown on the UI thread
					// whatever thread calls this listener.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, R.string.station_activity_internet_not_reachable,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		thread.start();
	}

	@Override
	public void onScanResultUpdated(int status, ArrayList<AccessPoint> apList) {
		// A failed scan leaves the previous list on screen.
		if (status != WpaCtrl.STATUS_OK)
			return;
		mAccessPoints.clear();
		for (AccessPoint ap : apList) {
			// Entries with an empty SSID are dropped, so every row has a name to show.
			if (!TextUtils.isEmpty(ap.getSsid()))
				mAccessPoints.add(ap);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConnected(String bssid) {
		Log.d(TAG, "connected to " + bssid);
		mProgressDialog.dismiss();
		// An open network skips the key dialog and is connected at once. If no attempt from this
		// screen is pending, the stored SSID is left as it was.
		if (mConnectingAp != null) {
			mWlanDevices.setSsid(mConnectingAp.getSsid());
			mConnectingAp = null;
		}
		updateRouter();
		// Every connection, requested here or not, starts an internet check.
		checkInternet();
	}

	@Override
	public void onDisconnected() {
		// Clearing the record makes updateRouter show the not-connected text.
		mWlanDevices.clearRouterInfo();
		updateRouter();
	}

	@Override
	public void onHandShareFailed(String ssid) {
		connectFailed(ssid);
	}

	@Override
	public void onAssociateTimeOut(String ssid) {
		connectFailed(ssid);
	}

	@Override
	public void onConnectFailed(String ssid) {
		connectFailed(ssid);
	}

	/**
	 * Handshake failure, association timeout and plain connect failure all end here. Each
	 * dismisses the progress dialog, forgets the pending access point and names the reported SSID
	 * in a toast.
	 */
	private void connectFailed(String ssid) {
		mProgressDialog.dismiss();
		mConnectingAp = null;
		Toast.makeText(mContext, getString(R.string.station_activity_connect_fail, ssid), Toast.LENGTH_SHORT).show();
	}

	class AccessPointAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAccessPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return mAccessPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Rows are inflated once and then reused through convertView. Inflating with a
				// null parent drops the layout params of the item's root view.
				view = LayoutInflater.from(mContext).inflate(R.layout.station_item, null);
			}
			AccessPoint ap = mAccessPoints.get(position);
			((TextView) view.findViewById(R.id.station_item_ssid)).setText(ap.getSsid());
			((ImageView) view.findViewById(R.id.station_item_level)).setImageLevel(ap.getSinalLevel());
			return view;
		}
	}
}
