package com.nordevik.weyefeye;

/**
 * Firmware version rules of the WeyeFeye box. A version is the box's firmware version, the first field of /info
 * (Dslr.version, e.g. "2.0.0"), compared as dotted numbers; mWeyeFeye2 says the box is a WeyeFeye 2 (Dslr.mWf2).
 * <p>
 * The app bundles one firmware file, the asset FIRMWARE_FILE for WeyeFeye 2, whose first line
 * "WEYEFEYE FIRMWARE 2.1.0" names its version, FIRMWARE_VERSION_IN_APP. For WeyeFeye 2:
 * <ul>
 * <li>needUpgrade: the box's firmware is older than the bundled one;</li>
 * <li>forceUpgrade: it is older than MIN_FIRMWARE_VERSION, the oldest this app works with, so the user is told
 * even with the firmware notice turned off in Settings;</li>
 * <li>canDoOnlineUpgrade: from MIN_FIRMWARE_VERSION on, the box takes the bundled file through /uploadfirmware;
 * older firmware is upgraded by hand;</li>
 * <li>supportStationMode: from MIN_FIRMWARE_VERSION on, the box joins a WLAN router (/wpa_ctrl).</li>
 * </ul>
 * The app bundles no firmware for WeyeFeye 1: it is never asked to upgrade, and online upgrade and station mode are
 * WeyeFeye 2 features, so all four rules say no for it.
 */
public class FirmwareCap {
	private static final String FIRMWARE_FILE = "upgrade/wf2_upgrade.bin";
	private static final String FIRMWARE_VERSION_IN_APP = "2.1.0";
	private static final String MIN_FIRMWARE_VERSION = "2.0.0";

	public boolean mWeyeFeye2 = false;

	public boolean needUpgrade(String version) {
		return mWeyeFeye2 && compareVersion(version, FIRMWARE_VERSION_IN_APP) < 0;
	}

	public boolean forceUpgrade(String version) {
		return mWeyeFeye2 && compareVersion(version, MIN_FIRMWARE_VERSION) < 0;
	}

	public boolean canDoOnlineUpgrade(String version) {
		return mWeyeFeye2 && compareVersion(version, MIN_FIRMWARE_VERSION) >= 0;
	}

	public boolean supportStationMode(String version) {
		return mWeyeFeye2 && compareVersion(version, MIN_FIRMWARE_VERSION) >= 0;
	}

	/** The bundled firmware, an asset name (opened with getAssets().open). */
	public String getUpgradeFile() {
		return FIRMWARE_FILE;
	}

	public String getFirmwareVerionInApp() {
		return FIRMWARE_VERSION_IN_APP;
	}

	/** Compares dotted numbers, "2.0.10" after "2.0.9"; a missing or non-numeric part counts as 0. */
	private static int compareVersion(String a, String b) {
		String[] pa = (a == null ? "" : a.trim()).split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int d = Integer.compare(number(pa, i), number(pb, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		if (i >= parts.length) {
			return 0;
		}
		String digits = parts[i].replaceAll("^(\\d{0,9}).*$", "$1");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
