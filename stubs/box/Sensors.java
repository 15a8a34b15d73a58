/*
 * Part of the stand-in for the WeyeFeye box (a device that cannot be had here): its sensor port, with the one sensor
 * plugged in (temper, humidity, light, pir or sound) and the settings of each: mode, action, enable, interval, delta and
 * thresholds, as /sensor, /temper, /humidity, /light, /sound and /pirsensor read and change them. Temperature and
 * humidity are in ten-thousandths (235000 is 23.5 degrees), as SensorActivity reads them.
 */
package box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Sensors {
    static final List<String> NAMES = Arrays.asList("temper", "humidity", "light", "pir", "sound");
    private static final List<String> ACTIONS = Arrays.asList("capture", "flash", "afcapture", "contshot", "blink",
            "script");
    // reading, upper and lower threshold, delta of each sensor
    private static final int[][] START = {
        {235000, 300000, 100000, 10000}, {450000, 700000, 300000, 10000}, {320, 800, 100, 2}, {0, 0, 0, 0},
        {40, 80, 20, 2}};

    private String mPlugged = "temper";
    private final Map<String, Map<String, String>> mSettings = new LinkedHashMap<>();
    private final Map<String, String> mScripts = new LinkedHashMap<>();

    Sensors() {
        for (int i = 0; i < NAMES.size(); i++) {
            Map<String, String> settings = new LinkedHashMap<>();
            boolean pir = NAMES.get(i).equals("pir");
            if (!pir) {
                settings.put("mode", "threshold");
            }
            settings.put("action", "capture");
            settings.put("enable", "0");
            settings.put("interval", "10");
            settings.put("now", String.valueOf(START[i][0]));
            if (!pir) {
                settings.put("info_higher", String.valueOf(START[i][1]));
                settings.put("info_lower", String.valueOf(START[i][2]));
                settings.put("delta", String.valueOf(START[i][3]));
            }
            mSettings.put(NAMES.get(i), settings);
        }
    }

    synchronized String plugged() {
        return mPlugged;
    }

    synchronized boolean plug(String name) {
        if (!NAMES.contains(name)) {
            return false;
        }
        mPlugged = name;
        return true;
    }

    synchronized void read(int value) {
        mSettings.get(mPlugged).put("now", String.valueOf(value));
    }

    /** The status lines of the plugged sensor; null for another. */
    synchronized List<String> status(String name) {
        if (!name.equals(mPlugged)) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> setting : mSettings.get(name).entrySet()) {
            lines.add(setting.getKey() + "=" + setting.getValue());
        }
        return lines;
    }

    /** One setting a request, to the plugged sensor only. */
    synchronized boolean command(String name, Map<String, String> query) {
        if (!name.equals(mPlugged) || query.size() != 1) {
            return false;
        }
        Map<String, String> settings = mSettings.get(name);
        String key = query.keySet().iterator().next(), value = query.get(key);
        boolean pir = name.equals("pir");
        switch (key) {
        case "enable":
            return (value.equals("0") || value.equals("1")) && put(settings, key, value);
        case "interval":
            return number(value) >= 1 && put(settings, key, value);
        case "delta":
            return !pir && number(value) >= 0 && put(settings, key, value);
        case "gt":
            return !pir && number(value) > Integer.MIN_VALUE && put(settings, "info_higher", value);
        case "ls":
            return !pir && number(value) > Integer.MIN_VALUE && put(settings, "info_lower", value);
        case "mode":
            return !pir && (value.equals("threshold") || value.equals("delta")) && put(settings, key, value);
        case "action":
            return ACTIONS.contains(value) && put(settings, key, value);
        case "script":
            return !value.isEmpty() && put(mScripts, name, value);
        default:
            return false;
        }
    }

    private static boolean put(Map<String, String> settings, String key, String value) {
        settings.put(key, value);
        return true;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
