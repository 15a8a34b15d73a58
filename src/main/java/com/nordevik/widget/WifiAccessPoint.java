package com.nordevik.widget;

import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiAccessPoint {
	private static final int SIGNAL_LEVELS = 4;

	public String ssid;
	private int mLevel;
	private DetailedState mState;

	/** From a scan result; info is the phone's current connection (may be null). */
	public WifiAccessPoint(ScanResult result, WifiInfo info) {
		ssid = removeDoubleQuotes(result.SSID);
		mLevel = WifiManager.calculateSignalLevel(result.level, SIGNAL_LEVELS);
		if (info != null && ssid != null && ssid.equals(removeDoubleQuotes(info.getSSID()))) {
			SupplicantState supplicant = info.getSupplicantState();
			if (supplicant == SupplicantState.COMPLETED && info.getIpAddress() != 0) {
				mState = DetailedState.CONNECTED;
			} else {
				mState = WifiInfo.getDetailedStateOf(supplicant);
			}
		}
	}

	/** The state of the phone's connection to this network, null when the phone is not on it. */
	public DetailedState getState() {
		return mState;
	}

	public int getLevel() {
		return mLevel;
	}

	/** The SSID without the double quotes that WifiInfo puts around it. */
	public static String removeDoubleQuotes(String string) {
		if (string != null && string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}
}
