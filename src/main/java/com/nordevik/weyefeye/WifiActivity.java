/*
 * Lists the phone's own Wi-Fi scan results whose SSID contains, ignoring case, one of the
 * ';'-separated parts of the "ssid-filter" extra, and connects the phone to the tapped network
 * through WifiManager. A receiver registered in onResume and removed in onPause rebuilds the list
 * on each scan result or network state change. A tap reuses a saved configuration with the same
 * quoted SSID when one exists. Otherwise it builds a new open, WEP or WPA configuration from the
 * scan capabilities, asking for a key when the network is secured.
 */
package com.nordevik.weyefeye;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.iv.ant.AntAgent;
import com.nordevik.widget.WifiAccessPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The phone's Wi-Fi networks whose SSID matches the "ssid-filter" extra; a tap connects to one. */
public class WifiActivity extends SherlockActivity {

	private static final String TAG = "WifiActivity";

	private WifiManager mWifiManager;
	private WifiAdapter mAdapter;
	private String[] mSsidFilterList;
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		ab.setIcon(R.drawable.ic_launcher_title);

		String filter = getIntent().getStringExtra("ssid-filter");
		// For example, "WeyeFeye;wf" keeps networks whose name contains either "weyefeye" or "wf",
		// in any case.
		mSsidFilterList = (filter != null ? filter : "").split(";");
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		setContentView(R.layout.wifi_layout);
		mAdapter = new WifiAdapter(this, new ArrayList<WifiAccessPoint>());
		mAdapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row view carries its SSID as its tag.
				connect((String) v.getTag());
			}
		});
		((ListView) findViewById(R.id.wifi_listView)).setAdapter(mAdapter);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateAccessPoints();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, intentFilter);
		// The scan is asynchronous. The immediate update shows the last known results until the
		// broadcast brings new ones.
		mWifiManager.startScan();
		updateAccessPoints();
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so the receiver only runs while the screen is
		// in front.
		unregisterReceiver(mReceiver);
		AntAgent.onPause(this);
		super.onPause();
	}

	private boolean ssidFilter(String ssid) {
		if (ssid == null) {
			return false;
		}
		// Locale.US keeps case folding independent of the device language, where for example a
		// Turkish locale maps "I" differently.
		ssid = ssid.toLowerCase(Locale.US);
		for (String s : mSsidFilterList) {
			if (ssid.contains(s.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/** The scan results that pass the filter, one a SSID. */
	private void updateAccessPoints() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		ArrayList<WifiAccessPoint> aps = new ArrayList<WifiAccessPoint>();
		List<String> ssids = new ArrayList<String>();
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				WifiAccessPoint ap = new WifiAccessPoint(result, info);
				// A scan reports one result for each access point, so an SSID can repeat. The
				// first result for each SSID is kept, and its level and state are the ones shown.
				if (ssidFilter(ap.ssid) && !ssids.contains(ap.ssid)) {
					ssids.add(ap.ssid);
					aps.add(ap);
				}
			}
		}
		mAdapter.setWifiAccessPoints(aps);
	}

	private void connect(final String ssid) {
		Log.d(TAG, "connect to " + ssid);
		// WifiConfiguration holds SSIDs in double quotes, so both the lookup and the new
		// configuration use the quoted form.
		String quoted = "\"" + ssid + "\"";
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (quoted.equals(config.SSID)) {
					// A saved network is enabled with its stored settings, and no key is asked.
					enable(ssid, config.networkId);
					return;
				}
			}
		}

		final WifiConfiguration config = new WifiConfiguration();
		config.SSID = quoted;
		// Security is read from the scan capabilities strings. "WPA2" also contains "WPA", so such
		// networks take the WPA branch, and a network matching neither is added as open.
		final boolean wep = isSecured(ssid, "WEP");
		if (!wep && !isSecured(ssid, "WPA")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			enable(ssid, mWifiManager.addNetwork(config));
			return;
		}

		final EditText key = new EditText(this);
		key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
		.setTitle(ssid)
		.setView(key)
		.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = key.getText().toString();
				if (wep) {
					// a WEP key of 10 or 26 hex digits goes as it is, a text key in quotes
					config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? password : "\"" + password + "\"";
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				} else {
					// A quoted preSharedKey is taken as a passphrase rather than a raw hex key.
					config.preSharedKey = "\"" + password + "\"";
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				}
				// addNetwork returns -1 when the network cannot be added, which enable checks.
				enable(ssid, mWifiManager.addNetwork(config));
			}
		})
		.setNegativeButton(R.string.dialog_confirm_cancel, null)
		.show();
	}

	private boolean isSecured(String ssid, String security) {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results == null) {
			return false;
		}
		for (ScanResult result : results) {
			if (ssid.equals(WifiAccessPoint.removeDoubleQuotes(result.SSID)) && result.capabilities != null
					&& result.capabilities.contains(security)) {
				return true;
			}
		}
		return false;
	}

	private void enable(String ssid, int networkId) {
		// A negative id means addNetwork failed, so nothing is enabled or selected.
		if (networkId < 0) {
			Log.w(TAG, "cannot add network " + ssid);
			return;
		}
		// Passing true disables the other saved networks, so the phone moves to this one.
		mWifiManager.enableNetwork(networkId, true);
		// Marks the network in the list right away, before the state broadcasts arrive.
		mAdapter.selectNetwork(ssid);
	}
}
