/*
 * Loads a whole file as one JSON object once, in the constructor. Callers check ready and then
 * read keys through getters that return empty values instead of null.
 */
package com.iv.ant;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object file of the agent; a missing key gives an empty value. */
public class AntJsonFileParser {
    private static final String TAG = "AntJsonFileParser";

    /**
     * Set only after the file is read and parsed. A null path, a missing file or bad JSON leave
     * mJson as an empty object.
     */
    public boolean ready = false;
    private JSONObject mJson = new JSONObject();

    public AntJsonFileParser(String path) {
        if (path == null) {
            return;
        }
        Scanner scanner = null;
        try {
            // The "\\A" delimiter makes next() return the entire file as a single token.
            scanner = new Scanner(new File(path), "UTF-8").useDelimiter("\\A");
            // An empty file gives "", which JSONObject rejects with a JSONException, so ready
            // stays false.
            mJson = new JSONObject(scanner.hasNext() ? scanner.next() : "");
            ready = true;
        } catch (IOException e) {
            Log.d(TAG, "no file " + path);
        } catch (JSONException e) {
            Log.e(TAG, "bad json in " + path + ": " + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    public JSONObject getSelf() {
        return mJson;
    }

    public JSONArray getJsonArray(String key) {
        JSONArray array = mJson.optJSONArray(key);
        // A missing or non-array value yields a fresh empty array that is not stored in mJson.
        return array != null ? array : new JSONArray();
    }

    public JSONObject getJsonObject(String key) {
        JSONObject object = mJson.optJSONObject(key);
        return object != null ? object : new JSONObject();
    }
}
