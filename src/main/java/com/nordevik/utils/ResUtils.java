/*
 * Maps camera setting strings to drawable resource ids through parallel arrays, where key index i
 * selects drawable index i. An id of 0 means no icon, the same result as an unmatched or null key.
 * White balance matches by substring, so the first key contained in the input wins. Drive mode and
 * metering match the whole string, ignoring case. getResourceDrawableByConfig picks which lookup
 * to use from a config name.
 */
package com.nordevik.utils;

import com.nordevik.weyefeye.R;

import java.util.Locale;

public class ResUtils {
	/**
	 * Order matters because matching is by substring. "Color Temperature" hits "color" at index 8
	 * before it reaches "temperature" at index 9, and both map to the same icon.
	 */
	public static final String[] WHITE_BALANCE_LOWER_KEY = {
		"auto", "dayl", "shade", "cloudy", "tung", "fluore", "flash", "custom", "color", "temperature",
		"preset" };
	
	
	/**
	 * There are 11 entries, which must stay aligned with the 11 white balance keys.
	 */
	public static final int[] WHITE_BALANCE_DRAWABLE_IDS = {
		R.drawable.main_config_wb_awb,               R.drawable.main_config_wb_daylight, 
		R.drawable.main_config_wb_shade,             R.drawable.main_config_wb_cloudy, 
		R.drawable.main_config_wb_tungsten,          R.drawable.main_config_wb_fluorescent,
		R.drawable.main_config_wb_flash,             R.drawable.main_config_wb_custom,            
		R.drawable.main_config_wb_color_temperature, R.drawable.main_config_wb_color_temperature, 
		R.drawable.main_config_wb_preset


	};
	
	
	/**
	 * There are 12 keys, matched as whole strings, so "cont" does not match "cont h".
	 */
	public static final String[] DRIVE_MODE_LOWER_KEY = {
		"single", "cont h", "cont l", "timer", "mirror up", "quiet release", "remote", "timer 2 sec", "timer 10 sec" ,"cont", "single silent", "cont silent"
		};
	
	/**
	 * A 0 entry (timer, mirror up, timed shots) gives callers no icon. "remote" reuses the
	 * single-capture icon.
	 */
	public static final int[] DRIVE_MODE_DRAWABLE_IDS = {
		R.drawable.main_config_drive_capture_single, R.drawable.main_config_drive_cont_shot_hight, R.drawable.main_config_drive_cont_shot_low, 
		0, 
		0,
		R.drawable.main_config_drive_quiet,
		R.drawable.main_config_drive_capture_single,
		0,
		0,
		R.drawable.main_config_drive_cont, R.drawable.main_config_drive_single_silent, R.drawable.main_config_drive_cont_silent
	};
	
	/**
	 * This is the status-list counterpart and uses the same indices as the drive mode keys.
	 */
	public static final int[] DRIVE_MODE_DRAWABLE_LIST_IDS = {
		R.drawable.main_cont_shot_st_single_list, R.drawable.main_cont_shot_st_cont_h_list, R.drawable.main_cont_shot_st_cont_l_list, 
		0, 
		0,
		R.drawable.main_cont_shot_st_quiet_list,
		R.drawable.main_cont_shot_st_single_list,
		0,
		0,
		R.drawable.main_cont_shot_st_cont_list, R.drawable.main_cont_shot_st_single_silent_list, R.drawable.main_cont_shot_st_cont_silent_list
	};
	
	
	public static final String[] METERING_MODE_LOWER_KEY = {
		"evaluative", "partial", "spot", "center-weighted average", "center weighted", "multi spot", "center spot"
		};
	
	/**
	 * There are seven entries aligned with the metering keys. "center spot" reuses the spot icon.
	 */
	private static final int[] METERING_MODE_DRAWABLE_IDS = {
		R.drawable.main_meter_mode_evaluative_icon, R.drawable.main_meter_mode_partial_icon, R.drawable.main_meter_mode_spot_icon, R.drawable.main_meter_mode_center_weighted_icon, 
		R.drawable.main_meter_mode_nikon_center_weighted_icon, R.drawable.main_meter_mode_nikon_multi_spot_icon,
		R.drawable.main_meter_mode_spot_icon
	};
	
	public static final int [] METERING_MODE_DRAWABLE_LIST_IDS = {
		R.drawable.main_meter_mode_evaluative_list, R.drawable.main_meter_mode_partial_list, R.drawable.main_meter_mode_spot_list, R.drawable.main_meter_mode_center_weighted_list, 
		R.drawable.main_meter_mode_nikon_center_weighted_list, R.drawable.main_meter_mode_nikon_multi_spot_list,
		R.drawable.main_meter_mode_spot_list
	};

	/**
	 * An example match: "Daylight" lowercases to "daylight", which contains "dayl" at index 1 and
	 * returns the daylight drawable.
	 */
	public static int getWbResourceDrawable(String key) {
		
		int res = 0;
		if ( key != null) {
			// Locale.US keeps lowercasing the same on every device locale.
			String temp = key.toLowerCase(Locale.US);
			int index = 0;
			for (String wb:WHITE_BALANCE_LOWER_KEY) {
				if (temp.contains(wb)) {
					return WHITE_BALANCE_DRAWABLE_IDS[index];
				}
				index++;
			}
		}
		return res;
	}
	
	/**
	 * Returns the first key equal to the input, ignoring case. For example, "Cont H" matches index
	 * 1.
	 */
	public static int getDriveModeResDrawable(String key) {
		int res = 0;
		if (key != null) {
			String temp = key.toLowerCase(Locale.US);
			int index = 0;
			for (String str:DRIVE_MODE_LOWER_KEY) {
				if (temp.equalsIgnoreCase(str)) {
					return DRIVE_MODE_DRAWABLE_IDS[index];
				}
				index++;
			}
		}
		return res;
	}
	
	/**
	 * This is the same lookup as getDriveModeResDrawable, but it reads the status-list array.
	 */
	public static int getDriveModeDrawableStatusList(String key) {
		int res = 0;
		if (key != null) {
			String temp = key.toLowerCase(Locale.US);
			int index = 0;
			for (String str:DRIVE_MODE_LOWER_KEY) {
				if (temp.equalsIgnoreCase(str)) {
					return DRIVE_MODE_DRAWABLE_LIST_IDS[index];
				}
				index++;
			}
		}
		return res;
	}
	
	
	public static int getMeterModeResDrawable(String key) {
		int res = 0;
		if (key != null) {
			String temp = key.toLowerCase(Locale.US);
			int index = 0;
			for(String str:METERING_MODE_LOWER_KEY) {
				if (temp.equalsIgnoreCase(str)) {
					return METERING_MODE_DRAWABLE_IDS[index];
				}
				index++;
			}
		}
		return res;
	}
	
	/**
	 * This is the same lookup as getMeterModeResDrawable, but it returns the list drawable.
	 */
	public static int getMeterModeDrawableStatusList(String key) {
		int res = 0;
		if (key != null) {
			String temp = key.toLowerCase(Locale.US);
			int index = 0;
			for (String str:METERING_MODE_LOWER_KEY) {
				if (temp.equalsIgnoreCase(str)) {
					return METERING_MODE_DRAWABLE_LIST_IDS[index];
				}
				index++;
			}
		}
		return res;
	}
	
	/**
	 * configName must not be null. An unknown name returns 0, and drive mode is reached through
	 * "capturemode".
	 */
	public static int getResourceDrawableByConfig(String configName, String key) {
		int res = 0;
		if (configName.equals("whitebalance")) {
			res = getWbResourceDrawable(key);
		} else if (configName.equals("capturemode")) {
			res = getDriveModeResDrawable(key);
		} else if (configName.equals("meteringmode")) {
			res = getMeterModeResDrawable(key);
		}
		return res;
	}

}
