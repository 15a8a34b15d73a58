/*
 * Turns a raw camera value into display text: only the shutter speed is rewritten, and any other
 * setting, or any value not matched or parsed, is returned unchanged.
 */
package com.nordevik.weyefeye;

import java.text.DecimalFormat;

public class ConfigUtils {
	private static final String SHUTTER_SPEED = "shutterspeed";

	public static String convertConfigString(String name, String raw) {
		if (!SHUTTER_SPEED.equals(name) || raw == null) {
			return raw;
		}
		if (isBulbString(raw)) {
			return "Bulb";
		} else if (raw.equals("65535/65534")) {
			return "X-sync";
		} else if (raw.equals("65535/65533")) {
			return "Time";
		}
		String[] parts = raw.split("/");
		if (parts.length == 2) {
			try {
				int num = Integer.parseInt(parts[0].trim());
				int den = Integer.parseInt(parts[1].trim());
				if (num > 0 && den > 0) {
					// Whole seconds and tenths are shown as decimals, so 25/10 gives 2.5" and 30/1
					// gives 30"; shorter times fall to the 1/n case, where 2/250 gives 1/125,
					// while 3/250 divides unevenly and stays raw.
					if (num >= den || den == 10) {
						return new DecimalFormat("#.#").format((double) num / den) + "\"";
					} else if (den % num == 0) {
						return "1/" + (den / num);
					}
				}
			} catch (NumberFormatException e) {
				// not a fraction: shown as it is
			}
		}
		return raw;
	}

	public static boolean isBulbString(String raw) {
		return "bulb".equalsIgnoreCase(raw) || "65535/65535".equals(raw);
	}
}
