/*
 * Puts a set of reporting hooks behind one switch: every notify and sync method tests
 * GLOBAL_DISABLE first and, since that flag is a compile-time true, returns before using any
 * argument. Next to those stubs sit fixed event identifier strings, key names and two private
 * helpers that read device data. getCPUInfo builds a text dump from the build's ABI and the
 * kernel's /proc/cpuinfo. getGPUInfo reads stored strings from a private SharedPreferences file
 * that it opens once and keeps in a static field.
 */
package com.nordevik.ant;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.weyefeye.FirmwareCap;
import com.nordevik.weyefeye.ShareReferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

public final class AntWrapper {


    private static final String TAG = "AntWrapper";

    /**
     * Every public method in this class checks this flag first; as a static final true it makes
     * each of them return immediately, so even null arguments cause no error while it stays true.
     */
    public static final boolean GLOBAL_DISABLE = true;
    
    /**
     * Event identifier strings: values starting with ctrl_ name capture-control actions such as
     * exposure, focus steps and mode switches, gallery_ values name tab, view and menu actions,
     * and the two firmware keys name the online upgrade and upload.
     */
    public static final String EV_CTRL_CAPTURE = "ctrl_capture";
    public static final String EV_CTRL_EXPOSURE = "ctrl_exposure";
    public static final String EV_CTRL_ISO = "ctrl_iso";
    public static final String EV_CTRL_AV = "ctrl_aperture";
    public static final String EV_CTRL_TV = "ctrl_shutter_speed";
    public static final String EV_CTRL_WB = "ctrl_white_balance";
    public static final String EV_CTRL_CONT_SHOT = "ctrl_cont_shot";
    public static final String EV_CTRL_ADVANCE_TIMELAPSE = "ctrl_advance_timelapse";
    public static final String EV_CTRL_ADVANCE_SELFCAPTURE = "ctrl_advance_selfcapture";
    public static final String EV_CTRL_ADVANCE_FOCUSSTACKING = "ctrl_advance_focusstacking";
    public static final String EV_CTRL_ADVANCE_BRACKETING_EV = "ctrl_advance_bracketing_ev";
    public static final String EV_CTRL_ADVANCE_BRACKETING_TV = "ctrl_advance_bracketing_tv";
    public static final String EV_CTRL_ADVANCE_BRACKETING_AV = "ctrl_advance_bracketing_av";
    public static final String EV_CTRL_ADVANCE_BRACKETING_ISO = "ctrl_advance_bracketing_iso";
    public static final String EV_CTRL_ADVANCE_BRACKETING_WB = "ctrl_advance_bracketing_wb";
    public static final String EV_CTRL_BULB = "ctrl_bulb";
    public static final String EV_CTRL_TO_MF_FAR3 = "ctrl_mf_far3";
    public static final String EV_CTRL_TO_MF_FAR2 = "ctrl_mf_far2";
    public static final String EV_CTRL_TO_MF_FAR1 = "ctrl_mf_far1";
    public static final String EV_CTRL_TO_MF_NEAR1 = "ctrl_mf_near1";
    public static final String EV_CTRL_TO_MF_NEAR2 = "ctrl_mf_near2";
    public static final String EV_CTRL_TO_MF_NEAR3 = "ctrl_mf_near3";
    public static final String EV_CTRL_DOF = "ctrl_dof";
    public static final String EV_CTRL_TO_MF_AF = "ctrl_afmf";
    public static final String EV_CTRL_TO_VIDEO_MODE = "ctrl_mode_to_video";
    public static final String EV_CTRL_TO_PHOTO_MODE = "ctrl_mode_to_photo";
    public static final String EV_CTRL_RECORDING = "ctrl_recording";
    public static final String EV_CTRL_ZOOM = "ctrl_zoom";
    public static final String EV_CTRL_JUMP_TO_GALLERY = "ctrl_jump_to_gallery";
    public static final String EV_GALLERY_TAB_IMAGE = "gallery_tab_image";
    public static final String EV_GALLERY_TAB_VIDEO = "gallery_tab_video";
    public static final String EV_GALLERY_TAB_RAW = "gallery_tab_raw";
    public static final String EV_GALLERY_VIEW_IMAGE = "gallery_view_image";
    public static final String EV_GALLERY_VIEW_VIDEO = "gallery_view_video";
    public static final String EV_GALLERY_VIEW_RAW = "gallery_view_raw";
    public static final String EV_GALLERY_MENU_DELETE = "gallery_menu_delete";
    public static final String EV_GALLERY_MENU_SHARE = "gallery_menu_share";
    public static final String EV_GALLERY_MENU_DOWNLOAD = "gallery_menu_download";
    public static final String EV_GALLERY_MENU_TETHERING = "gallery_menu_tethering";
    public static final String EV_GALLERY_MENU_SAVE = "gallery_menu_save";
    public static final String WEYEFEYE_FIRMWARE_ONLINE_UPGRADE = "weyefeye_firmware_online_upgrade";
    public static final String WEYEFEYE_FIRMWARE_ONLINE_UPLOAD = "weyefeye_firmware_online_upload";
    
    // meta
	public static final String MANIFEST_ANT_APPKEY = "ANT_APPKEY";
	public static final String MANIFEST_ANT_SIGNATURE = "ANT_SIGNATURE";
	public static final String MANIFEST_ANT_CHANNEL = "ANT_CHANNEL";
	
	public static final String MANIFEST_ANT_CHANNEL_WDJ = "wandoujia";
	public static final String MANIFEST_ANT_CHANNEL_360 = "360";
	public static final String MANIFEST_ANT_CHANNEL_BAIDU = "baidu";
	public static final String MANIFEST_ANT_CHANNEL_UMENG = "umeng";
	public static final String MANIFEST_ANT_CHANNEL_ALIBABA = "alibaba";
	public static final String MANIFEST_ANT_CHANNEL_GOOGLE = "google";

	private static JSONObject _jAppEvent = null;
    private static JSONObject _jDeviceEvent = null;
	
    /**
     * Receives the camera object and a MAC address string, but the guard returns before either is
     * read.
     */
    public static void notifyDslrEvent(Context ctx, Dslr dslr, String macAddr) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}

    public static void notifyDeviceEvent(Context ctx) {
		if (GLOBAL_DISABLE) {
			return;
		}
    }
    
    public static void notifyAppEvent(Context ctx) {
		if (GLOBAL_DISABLE) {
			return;
		}
    }
    
    /**
     * Overload for string setting values; the boolean overload below has the same early return, so
     * neither records anything while the flag is true.
     */
    public static void notifySettingsEvent(Context ctx, String key, String value) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}

    public static void notifySettingsEvent(Context ctx, String key, boolean value) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}
    
    /**
     * Receives the preferences helper but exits at the guard, so no settings are read from it.
     */
    public static void syncSettings(Context ctx, ShareReferenceHelper mShareRef) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}
    
    public static void notifyFirmwareUpgradeEvent(Context ctx, FirmwareCap firmwareCap, Dslr dslr, String mac) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}

    /**
     * Name of the private SharedPreferences file that getGPUInfo opens; the four GPU_ strings
     * after it are the keys looked up inside that file.
     */
    public static final String GPU_PREF_KEY = "AntWapperGpuInfo";
    public static final String GPU_VENDOR = "GPU_VENDOR";
    public static final String GPU_RENDERER = "GPU_RENDERER";
    public static final String GPU_VERSION = "GPU_VERSION";
    public static final String GPU_EXTENSIONS = "GPU_EXTENSIONS";
    /**
     * Opened by getGPUInfo from the first Context passed in and then reused for every later call,
     * whatever Context those later calls pass.
     */
    private static SharedPreferences prefs = null;
    
    /**
     * Returns a text block whose first line is "abi: " plus Build.CPU_ABI, followed by every line
     * of /proc/cpuinfo. If the file does not exist, only the ABI line comes back; if reading
     * throws IOException, the stack trace is printed and the lines read so far are returned.
     */
    private static String getCPUInfo() {
        StringBuffer sb = new StringBuffer();
        //CPU 信息 - BEGIN
        sb.append("abi: ").append(Build.CPU_ABI).append("\n");
        // Checked first so that a device without this file yields just the ABI line instead of a
        // FileNotFoundException from FileReader.
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                	// readLine strips line terminators, so one newline is appended per line to
                	// keep the file's line layout.
                	sb.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //CPU 信息 - END
        return sb.toString();
    }
    
    private static Location _lastLocation = null;
    /**
     * Takes a location and an id string but exits at the guard, leaving _lastLocation as it was.
     */
    public static void notifyGpsEvent(Context ctx, Location location, String coEventId) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}
    
    /**
     * Returns the value stored under gpu_key in the AntWapperGpuInfo file, or the empty default
     * when that key was never stored; for example, passing GPU_VENDOR reads the GPU_VENDOR entry.
     */
    private static String getGPUInfo(Context ctx, String gpu_key) {
        if (prefs == null)
        	prefs = ctx.getSharedPreferences(GPU_PREF_KEY, Context.MODE_PRIVATE);
    	return prefs.getString(gpu_key, "");
	}
    
    /**
     * Six ShareReferenceHelper key names held in one private final array in the listed order; the
     * final reference keeps its length at six.
     */
    private static final String[] settings_boolean_keys = new String[] {
    	ShareReferenceHelper.REF_KEY_FIRMWARE_UPGRADE,
    	ShareReferenceHelper.REF_KEY_VOLUME_CAPTURE,
    	ShareReferenceHelper.REF_KEY_REVIEW_PHOTO,
    	ShareReferenceHelper.REF_KEY_AUTO_SAVE_IMAGE,
    	ShareReferenceHelper.REF_KEY_LIVE_HISTOGRAM,
        ShareReferenceHelper.REF_KEY_RECORDING_OVERLAY,
    };

}
