/*
 * Builds and drives the settings screen of an app that talks to a Wi-Fi camera adapter. Wi-Fi
 * broadcasts update the connection flags and SSID. Once per resume, a matching SSID starts a
 * ConcurrentInfoTask against the servers in HomeActivity.mServers on port 8080. Its
 * onInfoTaskFinish callback works out the firmware flags, the busy state and the station status.
 * It then posts updateWidget to the UI thread, which enables or disables the device-specific
 * entries. The guarded start methods open sub-screens only while connected to a matching network
 * with a known address.
 */
package com.nordevik.weyefeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.ant.AntTesting;
import com.nordevik.ant.AntWrapper;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.widget.WifiAccessPoint;
import com.nordevik.wpacontroller.WlanDevices;
import com.nordevik.wpacontroller.WpaCmdUtils;
import com.nordevik.wpacontroller.WpaCtrl;
import com.iv.ant.AntAgent;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity registers itself as the info task's listener, so onInfoTaskFinish is the single
 * path by which device details reach this screen.
 */
public class SettingActivity extends SherlockActivity implements ConcurrentInfoTask.onInfoTaskListener {
	private static final String TAG = "SettingActivity";
	private static final boolean DEBUG = false;

	/**
	 * Refreshed on every network-state and RSSI broadcast; the SSID is read from it.
	 */
	private WifiInfo mLastInfo;
	private WifiManager mWifiManager;
	private BroadcastReceiver mReceiver;
	Button mBtnConnection;
	Button mBtnStation;
	View mBtnAbout;
	View mBtnHelp;
	View mBtnTether;
	View mBtnMonitor;
	View mBtnSensor;
	View mBtnFlashLine;
	View mBtnChannel;
	View mBtnSecurity;
	CheckBox mCkEnableUpgradeNotify;
	CheckBox mCkEnableReview;
	CheckBox mCkEnableLiveHistogram;
	CheckBox mCkEnableVolumeCapture;
	CheckBox mCkEnableAutoSave;
	CheckBox mCbTether;
	TextView mWebGalleryTv;
	View mWebGalleryContainer;
	View mFlashLineContainer;
	View mSensorContainer;
	View mSecurityContainer;
	TextView mPathTV;
	/**
	 * Set only when an info task succeeds; every guarded start method needs it to be non-null.
	 */
	private String mIp;
	/**
	 * Cleared on each resume and filled only by a station-status query that returns 200, so a
	 * stale SSID is never shown after returning to the screen.
	 */
	private WpaCtrl.StationStatus mStationStatus;
	private String mWebGallery;
	private Context mContext;
	private String mCurrentNetworkSSID;
	private SparseArray<Intent> mIntenMap;
	/**
	 * Makes the info task start at most once between two resumes.
	 */
	private boolean mConcurrentInfoTaskCalled;
	private ConcurrentInfoTask mConcurrentInfoTask;
	/**
	 * Parsed lazily from a string resource the first time ssidFilter needs it.
	 */
	private String[] mSsidFilterList;
	CheckBox mCkEnableRecordingOverlay;
	ShareReferenceHelper mShareRef;

	private boolean mWeyeFeyeVer2 = false;
	/**
	 * Written by the broadcast receiver and read by updateWidget and every start method.
	 */
	private AtomicBoolean mConnected = new AtomicBoolean(false);
	/**
	 * Starts as true, so the station button is not shown as unsupported before the device has
	 * answered.
	 */
	private boolean mFirmwareSupportStation = true;
	private boolean mWeyeFeyeBusy = false;

	View mRootView;
	private WlanDevices mWlanDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		actionBar.setIcon(R.drawable.ic_launcher_title);

		// The listener is attached here, but the task is started only from handleBoardcastEvent.
		mConcurrentInfoTask = new ConcurrentInfoTask(HomeActivity.mServers, 8080);
		mConcurrentInfoTask.setListener(this);
		// Must be assigned before setupUi, which uses mContext for the SSID filter string and the
		// ShareReferenceHelper.
		mContext = this;
		setupUi();
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Created here but registered only in onResume and unregistered in onPause, so broadcasts
		// are handled only while the screen is in the foreground.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBoardcastEvent(context, intent);
			}
		};
		// Obtained after setupUi, which does not use it; onResume and updateWidget read the tether
		// state from it.
		mWlanDevices = WlanDevices.getAppWlanRouter(getApplication());
	}

	/**
	 * Copies each stored boolean preference into its checkbox; it must run after mShareRef is
	 * created.
	 */
	private void initCheckBoxByAppSharePreference() {
		mCkEnableUpgradeNotify.setChecked(mShareRef
				.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_FIRMWARE_UPGRADE));
		mCkEnableVolumeCapture.setChecked(mShareRef
				.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_VOLUME_CAPTURE));
		mCkEnableReview.setChecked(mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_REVIEW_PHOTO));
		mCkEnableAutoSave.setChecked(mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_AUTO_SAVE_IMAGE));
		mCkEnableLiveHistogram.setChecked(mShareRef
				.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_LIVE_HISTOGRAM));
		mCkEnableRecordingOverlay.setChecked(mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_RECORDING_OVERLAY));
	}

	private void setAppSharePreference(String aKey, boolean bChecked) {
		mShareRef.setAppSharePreference(aKey, bChecked);
	}

	/**
	 * Joins the label text with the external storage root; if storage is not mounted, only the
	 * label is returned.
	 */
	private String getFolderPath() {
		String shortPath = getString(R.string.setting_prefer_save_location_folder);
		String extPath = "";

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File path = Environment.getExternalStorageDirectory();
			extPath = path.getPath();
		}

		return new StringBuilder(shortPath).append(extPath).toString();
	}

	/**
	 * Inflates the layout, finds every control and wires its listener. Each preference checkbox
	 * carries its preference key as its tag, so one shared listener can persist any of them. It
	 * ends by loading the saved preferences into the checkboxes.
	 */
	private void setupUi() {
		setContentView(R.layout.setting);
		mRootView =  findViewById(R.id.setting_root);
		mBtnConnection = (Button) findViewById(R.id.setting_btn_connection);
		mBtnConnection.setOnClickListener(mOnClickListener);
		mBtnStation = (Button) findViewById(R.id.setting_btn_station_mode);
		mBtnStation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startStationActivity();
			}
		});

		mBtnAbout = findViewById(R.id.setting_btn_about);
		mBtnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAboutActivity();
			}
		});
		mBtnHelp = findViewById(R.id.setting_btn_help);
		mBtnHelp.setOnClickListener(mOnClickListener);
		// A long press on Help only logs and sends an analytics event; returning true keeps the
		// normal click from also firing.
		mBtnHelp.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "AntUploadToServerOnPause");
				AntAgent.onEvent(mContext, "AntUploadToServerOnPause");
				return true;
			}
		});

		mCkEnableReview = (CheckBox) findViewById(R.id.setting_prefer_enable_review_photo);
		mCkEnableReview.setTag(ShareReferenceHelper.REF_KEY_REVIEW_PHOTO);
		mCkEnableReview.setOnClickListener(mOnCheckClickListener);

		mCkEnableLiveHistogram = (CheckBox) findViewById(R.id.setting_prefer_enable_live_histogram);
		mCkEnableLiveHistogram.setTag(ShareReferenceHelper.REF_KEY_LIVE_HISTOGRAM);
		mCkEnableLiveHistogram.setOnClickListener(mOnCheckClickListener);

		mCkEnableRecordingOverlay = (CheckBox) findViewById(R.id.setting_prefer_enable_recording_overlay);
		mCkEnableRecordingOverlay.setTag(ShareReferenceHelper.REF_KEY_RECORDING_OVERLAY);
		mCkEnableRecordingOverlay.setOnClickListener(mOnCheckClickListener);
		
		mCkEnableUpgradeNotify = (CheckBox) findViewById(R.id.setting_prefer_firmware_upgrade);
		mCkEnableUpgradeNotify.setTag(ShareReferenceHelper.REF_KEY_FIRMWARE_UPGRADE);
		mCkEnableUpgradeNotify.setOnClickListener(mOnCheckClickListener);

		mCkEnableVolumeCapture = (CheckBox) findViewById(R.id.setting_prefer_enable_volume_capture);
		mCkEnableVolumeCapture.setTag(ShareReferenceHelper.REF_KEY_VOLUME_CAPTURE);
		mCkEnableVolumeCapture.setOnClickListener(mOnCheckClickListener);

		mCkEnableAutoSave = (CheckBox) findViewById(R.id.setting_prefer_auto_save);
		mCkEnableAutoSave.setTag(ShareReferenceHelper.REF_KEY_AUTO_SAVE_IMAGE);
		mCkEnableAutoSave.setOnClickListener(mOnCheckClickListener);

		mCbTether = (CheckBox) findViewById(R.id.setting_prefer_tether);
		mCbTether.setOnClickListener(mTetherOnCheckClickListener);
		

		mBtnTether = findViewById(R.id.setting_line_helper_tether_activity);
		mBtnTether.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTetherActivity();
			}
		});

		mBtnMonitor = findViewById(R.id.setting_line_helper_monitor_activity);
		mBtnMonitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMonitorActivity();
			}
		});

		mBtnSensor = findViewById(R.id.setting_line_helper_sensor_activity);
		mBtnSensor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSensorActivity();
			}
		});

		mBtnFlashLine = findViewById(R.id.setting_line_helper_flashline_activity);
		mBtnFlashLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFlashLineActivity();
			}
		});
		mPathTV = (TextView) findViewById(R.id.setting_save_location_folder);
		mPathTV.setText(getFolderPath());
		mWebGalleryContainer = findViewById(R.id.setting_line_helper_web_gallery);
		mWebGalleryContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startWebGalleryQrActivity();
				
			}
		});
		mWebGalleryTv = (TextView) findViewById(R.id.setting_web_gallery_addr);

		mBtnSecurity = findViewById(R.id.setting_line_helper_security_activity);
		mBtnSecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSecurityActivity();
			}
		});
		
		mBtnChannel = findViewById(R.id.setting_line_helper_channel);
		mBtnChannel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChannelActivity();
			}
		});

		// These lookups use the same ids as mBtnFlashLine, mBtnSecurity and mBtnSensor, so each
		// container is the same view as its button. Hiding a container removes the entry itself.
		mFlashLineContainer = findViewById(R.id.setting_line_helper_flashline_activity);
		mSecurityContainer = findViewById(R.id.setting_line_helper_security_activity);
		
		mSensorContainer = findViewById(R.id.setting_line_helper_sensor_activity);

		// Flash-line and sensor entries stay hidden until updateWidget learns that the device
		// reports the second hardware version.
		mFlashLineContainer.setVisibility(View.GONE);
		mSensorContainer.setVisibility(View.GONE);
		mSecurityContainer.setVisibility(View.VISIBLE);

		mIntenMap = new SparseArray<Intent>();

		{
			// On devices whose manufacturer string matches, the connection button opens the system
			// Wi-Fi picker action. On all others it opens WifiActivity with the SSID filter passed
			// as an extra.
			if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
				Intent intent = new Intent();
				intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
				mIntenMap.put(mBtnConnection.getId(), intent);
			} else {
				Intent wifiIntent = new Intent(SettingActivity.this, WifiActivity.class);
				wifiIntent.putExtra("ssid-filter", mContext.getString(R.string.wifi_ssid_filter));
				mIntenMap.put(mBtnConnection.getId(), wifiIntent);
			}
		}
		// The About entry is never read, because the About button calls startAboutActivity
		// directly. Only the connection and help buttons go through mOnClickListener.
		mIntenMap.put(mBtnAbout.getId(), new Intent(SettingActivity.this, AboutActivity.class));
		mIntenMap.put(mBtnHelp.getId(), new Intent(SettingActivity.this, HelpActivity.class));
		
		mShareRef = new ShareReferenceHelper(mContext);
		initCheckBoxByAppSharePreference();
	}

	/**
	 * Registers for connectivity, network-state, Wi-Fi-state and RSSI broadcasts. Because onResume
	 * calls this and onPause unregisters, the calls must stay paired.
	 */
	private void registerForWifiBroadcasts() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mContext.registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(mContext);
		unregisterReceiver(mReceiver);
	
	}

	/**
	 * Resets per-visit state: it turns Wi-Fi on if needed, lets the info task run again, and puts
	 * back the placeholder gallery text. It also re-enables clicks on entries that a start method
	 * disabled. Only then does it register for broadcasts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(mContext);

		AntWrapper.syncSettings(this, mShareRef);
		AntTesting.TestSettingActivityClickEvent(mContext);

		if (!mWifiManager.isWifiEnabled()) {
			// If the request is refused, a toast is shown and the screen carries on; updateWidget
			// will then show the disconnected state.
			boolean enable = mWifiManager.setWifiEnabled(true);
			if (!enable) {
				Toast.makeText(mContext, "Wi-Fi enabled fails !", Toast.LENGTH_LONG).show();
			}
		}
		mConcurrentInfoTaskCalled = false;
		mWebGallery = getString(R.string.setting_web_gallery_not_available);
		mWebGalleryTv.setText(mWebGallery);
		mBtnStation.setClickable(true);
		mBtnSecurity.setClickable(true);
		mBtnChannel.setClickable(true);
		mBtnMonitor.setClickable(true);
		mBtnSensor.setClickable(true);
		mBtnTether.setClickable(true);
		mBtnFlashLine.setClickable(true);
		
		// The initial tether state needs a known PC address plus JPG or RAW upload. updateWidget
		// later uses isTetherEnable instead of the address check.
		if (mWlanDevices.getTetherPcAddr() != null && (mWlanDevices.isTetherUploadJPG() || mWlanDevices.isTetherUploadRaw())) {
			mCbTether.setChecked(true);
		} else {
			mCbTether.setChecked(false);
		}
		
		registerForWifiBroadcasts();
		
		mStationStatus = null;
	}
	
	/**
	 * The CheckBox has already toggled when onClick runs, so isChecked gives the new value. The
	 * tag set in setupUi is both the preference key and the analytics event name.
	 */
	private View.OnClickListener mOnCheckClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			String key = (String) v.getTag();
			setAppSharePreference(key, cb.isChecked());
			AntAgent.onEvent(mContext, key);
		}
	};
	
	/**
	 * Checking the box with a known PC address enables tethering at once. Without an address it
	 * opens the tether setup screen instead, and the box stays checked until updateWidget or
	 * onResume resets it. Unchecking always disables tethering.
	 */
	private View.OnClickListener mTetherOnCheckClickListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			if (mCbTether.isChecked() ) {
				if ( mWlanDevices.getTetherPcAddr() != null) {
					mWlanDevices.setTetherEnable(true);
				} else {
					startTetherActivity();
				}
			} else {
				mWlanDevices.setTetherEnable(false);
				
			}
		}
	};

	/**
	 * Looks up the target Intent by the clicked view's id in mIntenMap; an id with no entry is
	 * only logged.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = mIntenMap.get(v.getId());
			if (intent != null) {
				mContext.startActivity(intent);
			} else {
				Log.w(TAG, "Activity not found!");
			}
		}
	};

	/**
	 * A Wi-Fi state change only clears the connected flag, when Wi-Fi is disabled or enabling, and
	 * does not redraw. Every other registered action ends in updateWidget, including connectivity
	 * changes that change no field here.
	 */
	private void handleBoardcastEvent(Context context, Intent intent) {

		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
				mConnected.set(false);
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				mConnected.set(false);
				break;
			default:
				break;

			}

		} else {
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// The connected flag follows the network info carried by this broadcast, not a
				// fresh query.
				mConnected.set(info.isConnected());

				mLastInfo = mWifiManager.getConnectionInfo();
				mCurrentNetworkSSID = WifiAccessPoint.removeDoubleQuotes(mLastInfo.getSSID());

				// The task starts only when connected to an SSID that passes the filter, and at
				// most once per resume.
				if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && !mConcurrentInfoTaskCalled) {
					mConcurrentInfoTask.start();
					mConcurrentInfoTaskCalled = true;
				}
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				mLastInfo = mWifiManager.getConnectionInfo();
				mCurrentNetworkSSID = WifiAccessPoint.removeDoubleQuotes(mLastInfo.getSSID());
				
			}
			updateWidget();
		}
	}

	/**
	 * Redraws the screen from the shared state, with three outcomes. When disconnected, or
	 * connected to a non-matching SSID, the device entries are disabled and the tether box becomes
	 * non-clickable. When connected to a matching SSID, they are enabled and the SSID is shown.
	 * The gallery text and the visibility of the second-version sections are applied in every
	 * case.
	 */
	void updateWidget() {
		if (mConnected.get()) {
			if (ssidFilter(mCurrentNetworkSSID)) {
				mBtnConnection.setText(mCurrentNetworkSSID);

				// Station mode needs both firmware support and a device that is not busy.
				mBtnStation.setEnabled(mFirmwareSupportStation && (!mWeyeFeyeBusy));
				if (!mFirmwareSupportStation) {
					mBtnStation.setText(R.string.setting_wifi_not_support_wlan);
				} else {
					// The connected-WLAN text needs a status whose SSID has at least one
					// character; otherwise the "no WLAN" text is shown.
					if (mStationStatus != null && mStationStatus.ssid != null && mStationStatus.ssid.length() >= 1) {
						String wlanX = String.format(getString(R.string.setting_wifi_connect_to_wlan_xx),
								mStationStatus.ssid);
						mBtnStation.setText(wlanX);
					} else {
						mBtnStation.setText(R.string.setting_wifi_not_wlan);
					}
				}
				mBtnSecurity.setEnabled(true);
				mBtnChannel.setEnabled(true);
				mBtnMonitor.setEnabled(true);
				mBtnSensor.setEnabled(true);
				mBtnFlashLine.setEnabled(true);
				mCbTether.setClickable(true);
				
				if (mWlanDevices.isTetherEnable() && (mWlanDevices.isTetherUploadJPG() || mWlanDevices.isTetherUploadRaw())) {
					mCbTether.setChecked(true);
				} else {
					mCbTether.setChecked(false);
					
				}
			} else {
				mBtnConnection.setText(R.string.setting_wifi_connection);
				mBtnStation.setEnabled(false);
				mBtnStation.setText(R.string.setting_wifi_not_weyefeye_network);
				mBtnSecurity.setEnabled(false);
				mBtnChannel.setEnabled(false);
				mBtnMonitor.setEnabled(false);
				mBtnSensor.setEnabled(false);
				mBtnFlashLine.setEnabled(false);
				mCbTether.setClickable(false);

			}
		} else {
			mBtnConnection.setText(R.string.setting_wifi_connection);
			mBtnStation.setEnabled(false);
			mBtnStation.setText(R.string.setting_wifi_not_weyefeye_network);
			mBtnSecurity.setEnabled(false);
			mBtnChannel.setEnabled(false);
			mBtnMonitor.setEnabled(false);
			mBtnSensor.setEnabled(false);
			mBtnFlashLine.setEnabled(false);
			mCbTether.setClickable(false);
			
		}
		mWebGalleryTv.setText(mWebGallery);
		if (mWeyeFeyeVer2) {
			if (mFlashLineContainer != null) {
				mFlashLineContainer.setVisibility(View.VISIBLE);
				mSensorContainer.setVisibility(View.VISIBLE);
			}
		} else {
			if (mFlashLineContainer != null) {
				mFlashLineContainer.setVisibility(View.GONE);
				mSensorContainer.setVisibility(View.GONE);
			}
		}
		mSecurityContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when the lowercased SSID contains any entry of the semicolon-separated filter
	 * resource, and false for null. For example, with a filter of "abc;xyz", "MyABC-1" becomes
	 * "myabc-1", which contains "abc", so the result is true. Entries are not lowercased, so only
	 * lowercase entries can match, and an empty entry matches every SSID.
	 */
	boolean ssidFilter(String ssid) {
		boolean ret = false;

		if (ssid != null) {
			ssid = ssid.toLowerCase(Locale.US);
			if (mSsidFilterList == null) {
				mSsidFilterList = mContext.getString(R.string.wifi_ssid_filter).split(";");
			}

			for (String s : mSsidFilterList) {
				if (ssid.contains(s)) {
					ret = true;
					break;
				}
			}

		}

		return ret;
	}

	/**
	 * Does its network calls on the calling thread and posts all UI work through runOnUiThread.
	 * When ok is false the device flags keep their previous values and only the gallery text falls
	 * back to the placeholder. On success it updates the busy, station-support and version flags,
	 * and the first redraw shows the gallery address.
	 */
	@Override
	public void onInfoTaskFinish(boolean ok, String ip, int port, Dslr dslr) {
		boolean firmwareSupportWlan = false;
		if (ok) {
			Log.i(TAG, "info,version:" + dslr.version + " idVendor:" + dslr.idVendor + "idProduct:" + dslr.idProduct);
			FirmwareCap firmwareCap = new FirmwareCap();
			firmwareCap.mWeyeFeye2 = dslr.mWf2;
			firmwareSupportWlan = firmwareCap.supportStationMode(dslr.version);
			// bit 0x8000 of the status: a session check is needed to know whether the device is busy
			if (firmwareSupportWlan && ((dslr.status & Dslr.DSLR_STATUS_SESSION_BUSY) == Dslr.DSLR_STATUS_SESSION_BUSY)) {
				// If the session check returns 200 the device is treated as free; any other result
				// marks it busy, which disables the station button.
				if (CommandUtils.verifySession(ip, CommandUtils.makeToken(mContext), 5000) == 200) {
					mWeyeFeyeBusy = false;
				} else {
					mWeyeFeyeBusy = true;
					Log.i(TAG, "WeyeFeye busy!");
				}
			} else {
				mWeyeFeyeBusy = false;
			}

			if (firmwareSupportWlan) {
				mFirmwareSupportStation = true;
			} else {
				mFirmwareSupportStation = false;
			}

			if (dslr.mWf2) {
				mWeyeFeyeVer2 = true;
			} else {
				mWeyeFeyeVer2 = false;
			}
			Log.d(TAG, "mWeyeFeyeVer2:" + mWeyeFeyeVer2);
			

		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					mIp = ip;
					mWebGallery = String.format(getString(R.string.setting_web_gallery_addr), ip, port);
				} else {
					mWebGallery = getString(R.string.setting_web_gallery_not_available);
				}
				updateWidget();
			}
		});

		// A second query fetches the current station status. It is saved and redrawn only when the
		// query returns 200, so a failed query leaves the earlier text.
		if (ok && firmwareSupportWlan) {
			WpaCtrl.StationStatus newStationStatus = new WpaCtrl.StationStatus();
			if (WpaCmdUtils.getStationStatus(ip, port, newStationStatus) == 200) {
				mStationStatus = newStationStatus;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateWidget();
					}
				});
			}
		}

	}

	/**
	 * Opens station mode with the address and port 8080. Clicks are then disabled so a double tap
	 * cannot open it twice, and onResume turns them back on.
	 */
	private void startStationActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, StationActivity.class);
			intent.putExtra("ip", mIp);
			intent.putExtra("port", 8080);
			startActivity(intent);
			mBtnStation.setClickable(false);
		}
	}
	
	/**
	 * Reads the address back from the gallery text view. It opens the QR screen only when that
	 * text contains one of two fixed addresses, so the placeholder text never opens it.
	 */
	private void startWebGalleryQrActivity() {
		
		String addr = (String) mWebGalleryTv.getText();
		Log.d(TAG, "showWebGalleryQrImage addr:" + addr);
		if(addr.contains("10.98.32.1") || addr.contains("192.168.1.2")) {
			Intent intent = new Intent(this, QrCodeActivity.class);
			intent.putExtra("ip", addr);
			startActivity(intent);
		}
		
	}

	/**
	 * Uses the same guard as the other device screens: connected, matching SSID and a known
	 * address. Clicks stay disabled until the next resume.
	 */
	private void startChannelActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, ChannelActivity.class);
			intent.putExtra("ip", mIp);
			startActivity(intent);
			mBtnChannel.setClickable(false);
		}
	}
	
	/**
	 * Adds the "wf2" extra only for the second hardware version; otherwise the extra is absent.
	 */
	private void startSecurityActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, SecurityWifiActivity.class);
			intent.putExtra("ip", mIp);
			if(mWeyeFeyeVer2) {
				intent.putExtra("wf2", true);
			}
			startActivity(intent);
			mBtnSecurity.setClickable(false);

		}
	}
	
	/**
	 * Reached from both the tether row and the tether checkbox. When the guard fails nothing
	 * opens, and the checkbox keeps its state.
	 */
	private void startTetherActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, TetherActivity.class);
			intent.putExtra("ip", mIp);
			startActivity(intent);
			mBtnTether.setClickable(false);
		}
	}
	
	private void startMonitorActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, MonitorActivity.class);
			intent.putExtra("ip", mIp);
			startActivity(intent);
			mBtnMonitor.setClickable(false);
		}
	}
	
	private void startSensorActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, SensorActivity.class);
			intent.putExtra("ip", mIp);
			startActivity(intent);
			mBtnSensor.setClickable(false);
		}
	}
	
	private void startFlashLineActivity() {

		if (mConnected.get() && ssidFilter(mCurrentNetworkSSID) && mIp != null) {
			Intent intent = new Intent(this, FlashCableActivity.class);
			intent.putExtra("ip", mIp);
			startActivity(intent);
			mBtnFlashLine.setClickable(false);
		}
	}
	
	/**
	 * Unlike the device screens, About always opens; the address is added only once an info task
	 * has supplied one.
	 */
	private void startAboutActivity() {
		Intent intent = new Intent(this, AboutActivity.class);
		if (mIp != null)
			intent.putExtra("ip", mIp);
		startActivity(intent);
	}
	
}
