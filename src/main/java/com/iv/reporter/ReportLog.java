package com.iv.reporter;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReportLog {
    private static final String TAG = "ReportLog";

    /** The app's log as `logcat -d` prints it; what could be read (maybe nothing) when logcat is missing. */
    public static String getLog() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, "no logcat: " + e);
        }
        return log.toString();
    }
}
