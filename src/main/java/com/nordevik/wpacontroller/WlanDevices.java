/*
 * Keeps the app's mutable state about the current Wi-Fi network and its tether settings. The
 * network state is the SSID, whether the internet is reachable, and whether a ping is in progress.
 * The tether settings are the PC address, raw and JPG upload choices, and an enable flag. One
 * app-wide instance is reached through the Application, which must implement the nested holder
 * interface and own that instance. Only the two internet setters lock the instance; the other
 * accessors and clearRouterInfo do not.
 */
package com.nordevik.wpacontroller;

import android.app.Application;

public class WlanDevices {
	private static final String TAG = "WlanDevices";
	private static final boolean DEBUG = true;
	
	private String mSsid = null;
	private boolean mInternetReachable = false;
	private boolean mInternetPinging;
	private String mTetherPcAddr = null;
	private boolean mTetherUploadRaw = false;
	/**
	 * This field and mTetherEnable take Java's default of false until set.
	 */
	private boolean mTetherUploadJPG;
	private boolean mTetherEnable;

	public String getmSsid() {
		return mSsid;
	}

	public void setSsid(String wifiSSID) {
		this.mSsid = wifiSSID;
	}
	
	public boolean isInternetReachable() {
		return mInternetReachable;
	}
	
	public boolean isInternetPingping() {
		return mInternetPinging;
	}

	public void setInternetReachable(boolean isInternetReachable) {
		// The assignment runs while holding this instance's monitor.
		synchronized(this) {
			this.mInternetReachable = isInternetReachable;
		}
	}
	
	public void setInternetPinging(boolean isInternetPinging) {
		synchronized(this) {
			this.mInternetPinging = isInternetPinging;
		}
	}
	
	/**
	 * Resets only the network fields to their starting values; the tether settings are left
	 * unchanged.
	 */
	public void clearRouterInfo() {
		mInternetReachable = false;
		mInternetPinging = false;
		mSsid = null;
	}
	
	/**
	 * @param application An {@link android.app.Application} instance which implements {@link IWlanDevicesHolder}
	 * @return The app-wide WlanDevices instance. This method 
	 * delegates to {@link IWlanDevicesHolder#getWlanDevicesHolder()} of the application.
	 */
	public static WlanDevices getAppWlanRouter(Application application) {
		// A non-holder Application throws IllegalArgumentException rather than returning null.
		if (!(application instanceof IWlanDevicesHolder))  {
			throw new IllegalArgumentException("the application should implement IDetailImageDiskCacheHolder interface");
		}
		return ((IWlanDevicesHolder)application).getWlanDevicesHolder();
	}
	
	/**
	 * Implemented by the Application subclass so every caller receives the same instance.
	 */
	public static interface IWlanDevicesHolder {
		public abstract WlanDevices getWlanDevicesHolder();
	}

	public String getTetherPcAddr() {
		return mTetherPcAddr;
	}

	public void setTetherPcAddr(String tetherPcAddr) {
		this.mTetherPcAddr = tetherPcAddr;
	}

	public boolean isTetherUploadRaw() {
		return mTetherUploadRaw;
	}

	public void setTetherUploadRaw(boolean tetherUploadRaw) {
		this.mTetherUploadRaw = tetherUploadRaw;
	}

	public boolean isTetherUploadJPG() {
		return mTetherUploadJPG;
	}

	public void setTetherUploadJPG(boolean tetherUploadJPG) {
		this.mTetherUploadJPG = tetherUploadJPG;
	}

	public boolean isTetherEnable() {
		return mTetherEnable;
	}

	public void setTetherEnable(boolean tetherEnable) {
		this.mTetherEnable = tetherEnable;
	}


}
