package com.nordevik.weyefeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/** The app's preferences and the version code of the last launch. */
public class ShareReferenceHelper {
	private static final String TAG = "ShareReferenceHelper";

	private static final String PREF_NAME = "weyefeye_preferences";
	private static final String KEY_LAST_VERSION_CODE = "last_version_code";

	public static final String REF_KEY_FIRMWARE_UPGRADE = "setting_firmware_upgrade";
	public static final String REF_KEY_VOLUME_CAPTURE = "setting_volume_capture";
	public static final String REF_KEY_REVIEW_PHOTO = "setting_review_photo";
	public static final String REF_KEY_AUTO_SAVE_IMAGE = "setting_auto_save_image";
	public static final String REF_KEY_LIVE_HISTOGRAM = "setting_live_histogram";
	public static final String REF_KEY_RECORDING_OVERLAY = "setting_recording_overlay";
	public static final String REF_KEY_MONITOR_DOWN_JPG = "monitor_down_jpg";
	public static final String REF_KEY_MONITOR_DOWN_RAW = "monitor_down_raw";
	public static final String REF_KEY_MONITOR_AUTO_SAVE = "monitor_auto_save";

	private Context mContext;
	private SharedPreferences mPrefs;

	public ShareReferenceHelper(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** Until set, the firmware upgrade notice and the monitor's JPG download are on (one of JPG and RAW stays on). */
	public boolean getAppSharePreferenceBool(String key) {
		return mPrefs.getBoolean(key, REF_KEY_FIRMWARE_UPGRADE.equals(key) || REF_KEY_MONITOR_DOWN_JPG.equals(key));
	}

	public void setAppSharePreference(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	/** True on the first launch of this version of the app (a version code not launched before); remembers it. */
	public boolean isAppNewVersionFirstLauch() {
		int versionCode;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error reading versionCode");
			return false;
		}
		if (mPrefs.getInt(KEY_LAST_VERSION_CODE, 0) == versionCode) {
			return false;
		}
		mPrefs.edit().putInt(KEY_LAST_VERSION_CODE, versionCode).commit();
		return true;
	}
}
