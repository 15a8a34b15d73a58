package com.iv.ant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.iv.reporter.ReportLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AntAgent {
	private static final String TAG = "AntAgent";
	public static boolean DEBUG_ON =  true;
	
	/** When true, all public reporting methods return immediately. */
	public static final boolean GLOBAL_DISABLE = true;
	
	// public service method //
	public static void onEvent(Context con, String eventId) {
		if (GLOBAL_DISABLE) {
			return;
		}
		
		if (con != null && eventId != null) {
			AntActivityCache am = getActivitycache(con);
			am.handleEvent(eventId);
		} else {
			if (DEBUG_ON) {
				Log.w(TAG, "onEvent params null!");
			}
		}
	}

	// public service method //
	public static void onEvent(Context con, JSONObject jevent) {
		if (GLOBAL_DISABLE) {
			return;
		}
		
		if (con != null && jevent != null) {
			AntActivityCache am = getActivitycache(con);
			am.handleEvent(jevent);
		} else {
			if (DEBUG_ON) {
				Log.w(TAG, "onEvent params null!");
			}
		}
	}

	public static void onResume(Context con) {
		if (GLOBAL_DISABLE) {
			return;
		}
		
		AntActivityCache am = getActivitycache(con);
		if (DEBUG_ON) {
			Log.v(TAG, "onResume call, activity:" + am.mActivityName);
		}
		am.bindService(con);		
	}

	public static void onPause(Context con) {
		if (GLOBAL_DISABLE) {
			return;
		}
		
		final AntActivityCache am = getActivitycache(con);
		if (DEBUG_ON) {
			Log.v(TAG, "onPause call, activity:" + am.mActivityName);
		}
		
		// AgentStub is not bind 
		if (!am.mIsBound && !am.mIsBinding) {
			Log.w(TAG, "this activity " + am.mActivityName + " is not bound to AgentService " );			
			return;
		}
	}
	
	/** Identifier for the "Other" event type */
	public static final String EVENT_TYPE_OTHERS = "Others";
	
	/** Identifier for the "App status" event type, reserved */
	public static final String EVENT_TYPE_APP = "App";
	
	/** Identifier for the "App upgraded" event type, reserved */
	public static final String EVENT_TYPE_UPGRADE_APP = "App";
	
	/** Identifier for the "Firmware upgraded" event type, reserved */
	public static final String EVENT_TYPE_UPGRADE_FIRMWARE = "Firmware";
	
	/** Identifier for the "System upgraded" event type, reserved */
	public static final String EVENT_TYPE_UPGRADE_SYSTEM = "System";
	
	/** Identifier for the "Upgrade" event type, reserved */
	public static final String EVENT_TYPE_UPGRADE = "Upgrade";
			
	/** Identifier for the "Error event" type, reserved */
	public static final String EVENT_TYPE_ERR = "Error";
	
	/** Identifier for the "Device status" event type, reserved */
	public static final String EVENT_TYPE_DEVICE = "Device";
	
	/** Identifier for the "user account changed" event type, reserved */
	public static final String EVENT_TYPE_USER = "User";
	
	/** Identifier for the "Firmware status" event type, reserved */
	public static final String EVENT_TYPE_FIRMWARE = "Firmware";
	
	/** Identifier for the "Settings status" event type, reserved */
	public static final String EVENT_TYPE_SETTINGS = "Settings";
	
	/** Identifier for the "camera setting status" event type, reserved */
	public static final String EVENT_TYPE_CAMERA = "Camera";
	
	/** Identifier for the "GPS location event" type, reserved */
	public static final String EVENT_TYPE_GPS = "Gps";
	
	/** Identifier for the "Picture collection event" type, reserved */
	public static final String EVENT_TYPE_COLLECTION = "Collection";

	/** Name of the reserved type for log message event. */
	public static final String EVENT_ATTRI_LOG = "Log";
	
	/** Identifier for the Latitude in gps event. */
	public static final String EVENT_ATTRI_GPS_LATITUDE = "Latitude";
	
	/** Identifier for the Longtitude in gps event. */
	public static final String EVENT_ATTRI_GPS_LONGITUDE = "Longtitude";
	
	/** Identifier for the altitude in gps event. */
	public static final String EVENT_ATTRI_GPS_ALTITUDE = "Altitude";
	
	/** Identifier for the accuracy in gps event. */
	public static final String EVENT_ATTRI_GPS_ACCURACY = "Accuracy";
	
	/** Identifier for an corelatedId attribute in gps event. */
	public static final String EVENT_ATTRI_GPS_CORELATED = "CorelatedId";
	
	/** Identifier for a Platform attribute in each json event. */
	public static final String EVENT_ATTRI_PLATFORM = "Platform";
	
	/** An attribute value for Platform attribute on Android */
	public static final String EVENT_VALUE_PLATFORM_ANDROID = "android";
	
	/** An attribute value for Platform attribute on iOS */
	public static final String EVENT_VALUE_PLATFORM_IOS = "ios";
	
	/** An attribute value for Platform attribute on win-phone */
	public static final String EVENT_VALUE_PLATFORM_WIN_PHONE = "win phone";
	
	/** An attribute value for Platform attribute on firefox */
	public static final String EVENT_VALUE_PLATFORM_FIREFOX = "firefox phone";
	
	/** An attribute value for Platform attribute on ubuntu-phone */
	public static final String EVENT_VALUE_PLATFORM_UBUNTU = "ubuntu phone";
	
	/** Identifier for a Now attribute in json event. time GMT. */
	public static final String EVENT_ATTRI_NOW = "Now";
	
	/** Identifier for a Type attribute in json event. */
	public static final String EVENT_ATTRI_TYPE = "Type";
	
	/** Identifier for a EventId attribute in json event. */
	public static final String EVENT_ATTRI_EVENT_ID = "EventId";
	
	/** Identifier for a Activity attribute in json event. */
	public static final String EVENT_ATTRI_ACTIVITY ="Activity";
	
	/** Identifier for a TimeEvent attribute in json event. */
	public static final String EVENT_ATTRI_TIME_EVENT ="TimeEvent";

	/** Identifier for a Seconds attribute in json event. */
	public static final String EVENT_ATTRI_SECONDS ="Seconds";

	/** Identifier for a Click attribute in json event. */
	public static final String EVENT_ATTRI_CLICK = "Click";
	
	/** Identifier for mobile device OS-Android */
	public static final String ANT_OS_ANDROID = "android";
	
	/** Identifier for mobile phone OS-ios */
	public static final String ANT_OS_IOS = "ios";
	
	/** Key for the upload-to-server-on-pause setting. */
	public static final String AntUploadToServerOnPause ="AntUploadToServerOnPause";
	
	/** Character in metadata key names and its replacement. */
	public static final String ANT_SPECIAL_KEY_CHARS = ".";
	public static final String ANT_SPECIAL_KEY_CHARS_REPLACEMENT = "_";
	
	
	// private  //
	private static HashMap<String, AntActivityCache> sActivityCache;
	private static Thread.UncaughtExceptionHandler sDefaultUEH;
	
	public static void onEventBegin(Context context, String eventId) {
		if (GLOBAL_DISABLE) {
			return;
		}
		
		onTimeEvent(context, eventId, true);	
	}

	public static void onEventEnd(Context context, String eventId) {
		if (GLOBAL_DISABLE) {
			return;
		}
		
		onTimeEvent(context, eventId, false);	
	}

	private static void onTimeEvent(Context context, String eventId, boolean begin) {
		if (context != null && eventId != null) {
			AntActivityCache am = getActivitycache(context);
			am.handleTimeEvent(eventId, begin);
		} else {
			if (DEBUG_ON) {
				Log.w(TAG, "onTimeEvent params null!");
			}
		}
	}
	
	private static void ensureInit() {
		if (sActivityCache == null) {
			sActivityCache = new HashMap<String, AntActivityCache>();
		}
			
		if (sDefaultUEH == null) {
			sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					thread.getStackTrace().toString();
					Log.d(TAG, "Thread.DefaultUncaughtExceptionHandler, threadId: " + thread.getId());
					ex.printStackTrace();
					
					handleErrorEvent();
					// let the system default-handler deal the exception
					sDefaultUEH.uncaughtException(thread, ex);
					System.exit(10);
				}	
			});
		}
	}
	
	private static AntActivityCache getActivitycache(Context con) {
		ensureInit();
		
		String activity = con.getClass().toString();
		AntActivityCache am = sActivityCache.get(activity);
		if (am == null) {
			// ServiceBinder via Activity Context
			am = new AntActivityCache(activity);
			sActivityCache.put(activity, am);
		}
		
		return am;
	}
	
	private static void handleErrorEvent() {
		JSONObject jerror = new JSONObject();
		
		try {
			jerror.put(EVENT_ATTRI_TYPE, EVENT_TYPE_ERR);
			jerror.put(EVENT_ATTRI_LOG, ReportLog.getLog());
			Date now = new Date(System.currentTimeMillis());
			jerror.put(EVENT_ATTRI_NOW, now.toGMTString());
			
		} catch (JSONException e) {
			if (DEBUG_ON) {
				e.printStackTrace();
			}
			return;
		}

		Set<String> kset = sActivityCache.keySet();
		Iterator<String> ki = kset.iterator();
		while (ki.hasNext()) {
			String activity = ki.next();
			AntActivityCache am = sActivityCache.get(activity);
			// handle the padding events
			am.handleEvent((JSONObject)null);
			am.forceWrite(jerror);
			break;
		}
	}
	
	private static final String ANRDOID_UPGRADE_PREF_KEY = "AntAndroidUpgradePreferenceKey";
	private static boolean sHasCheckSystemUpgrade = false;
	private static boolean sHasCheckAppUpgrade = false;
	private static SharedPreferences sUpgradePrefs;
	private static boolean checkAndroidAppUpgrade(Context context) {
		/*
		 * Checks installed and last recorded App version.
		 * If different, saves the new version to preferences and
		 * reports an upgrade event when a previous version was recorded.
		 * */
		if (sUpgradePrefs == null) {
			sUpgradePrefs = context.getSharedPreferences(ANRDOID_UPGRADE_PREF_KEY, Context.MODE_PRIVATE);
		}
		try {
			int curVersionCode = 0;
			String curVersionName = "";
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			curVersionName = pkgInfo.versionName;
			curVersionCode = pkgInfo.versionCode;
			long lastVersionCode = sUpgradePrefs.getLong("lastVersionCode", 0);
			Log.d(TAG, "lastVersionCode:" + lastVersionCode);
			if (lastVersionCode != curVersionCode) {
				String lastVersionName = sUpgradePrefs.getString("lastVersionName", "");
				SharedPreferences.Editor editor = sUpgradePrefs.edit();
				editor.putLong("lastVersionCode", curVersionCode);
				editor.putString("lastVersionName", curVersionName);
				editor.commit();
				if (lastVersionCode != 0) {
					JSONObject jUpgradeAppEvent = new JSONObject();
					try {
						jUpgradeAppEvent.put(EVENT_ATTRI_TYPE, EVENT_TYPE_UPGRADE);
						jUpgradeAppEvent.put(EVENT_ATTRI_PLATFORM, ANT_OS_ANDROID);
						jUpgradeAppEvent.put("SubType", EVENT_TYPE_UPGRADE_APP);
						String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						if (imei==null) {
							WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInf = wifiMan.getConnectionInfo();
							String macAddr =  wifiInf.getMacAddress();
							imei = "mac:" + macAddr;
						}
						jUpgradeAppEvent.put("Imei", imei);
						jUpgradeAppEvent.put("MacAddr", "");
						jUpgradeAppEvent.put("From", String.valueOf(lastVersionCode));
						jUpgradeAppEvent.put("To", String.valueOf(curVersionCode));
						jUpgradeAppEvent.put("FromName", lastVersionName);
						jUpgradeAppEvent.put("ToName", curVersionName);
						
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
					Log.d(TAG, context.getClass().toString() + "jUpgradeAppEvent");
					onEvent(context, jUpgradeAppEvent);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error reading versionCode");
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}

	private static boolean checkAndroidSdkUpgrade(Context context) {
		if (sUpgradePrefs == null) {
			sUpgradePrefs = context.getSharedPreferences(ANRDOID_UPGRADE_PREF_KEY, Context.MODE_PRIVATE);
		}
		
		long lastSdk_int = sUpgradePrefs.getLong("lastSDK_INT", 0);
		Log.d(TAG, "lastSDK_INT:" + lastSdk_int);
		if (lastSdk_int != Build.VERSION.SDK_INT) {
			String lastSdk_rel = sUpgradePrefs.getString("lastSDK_REL", "");
			SharedPreferences.Editor editor = sUpgradePrefs.edit();
			editor.putLong("lastSDK_INT", Build.VERSION.SDK_INT);
			editor.putString("lastSDK_REL", Build.VERSION.RELEASE);
			editor.commit();
			if (lastSdk_int != 0) {
				JSONObject jSystemUpgradeEvent = new JSONObject();
				try {
					jSystemUpgradeEvent.put(EVENT_ATTRI_TYPE, EVENT_TYPE_UPGRADE);
					jSystemUpgradeEvent.put(EVENT_ATTRI_PLATFORM, ANT_OS_ANDROID);
					jSystemUpgradeEvent.put("SubType", EVENT_TYPE_UPGRADE_SYSTEM);
					
					String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					if (imei==null) {
						WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInf = wifiMan.getConnectionInfo();
						String macAddr =  wifiInf.getMacAddress();
						imei = "mac:" + macAddr;
					}
					jSystemUpgradeEvent.put("Imei", imei);
					jSystemUpgradeEvent.put("MacAddr", "");
					jSystemUpgradeEvent.put("From", lastSdk_rel);
					jSystemUpgradeEvent.put("To", Build.VERSION.RELEASE);
					jSystemUpgradeEvent.put("FromSDK_INT", lastSdk_int);
					jSystemUpgradeEvent.put("ToSDK_INT", Build.VERSION.SDK_INT);
					
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				Log.d(TAG, context.getClass().toString() + "jSystemUpgradeEvent");
				onEvent(context, jSystemUpgradeEvent);
			}
		}
		return true;
	}
}
