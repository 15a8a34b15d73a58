package com.nordevik.weyefeye;

/** Firmware version rules of the WeyeFeye 2; none of them applies to a WeyeFeye 1. */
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
