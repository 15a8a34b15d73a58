/*
 * Wraps HttpURLConnection calls to the statistics server. Every connection is opened through open,
 * so it shares the timeouts, and is disconnected in finally. Ping probes addresses in turn,
 * httpGetAntServer turns a JSON reply into an AntResponse, and uploadToServer streams a file as a
 * multipart/form-data POST.
 */
package com.iv.ant;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AntNetUtils {
    private static final String TAG = "AntNetUtils";
    private static final boolean DEBUG_ON = true;
    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Sent in the Content-Type header and used again to open and close the multipart body.
     */
    private static final String BOUNDARY = "----AntFormBoundary7MA4YWxkTrZu0gW";

    /** A reply of the statistics server: mCode is its "Code" (0 = OK), or the HTTP status when not 200. */
    public static class AntResponse {
        /**
         * Stays -1 when the reply cannot be parsed or has no "Code".
         */
        public int mCode = -1;
        public JSONObject mJson;
        public String mOriResponse = "";
    }

    public static String buildHttpCgi(String ip, int port, String path) {
        return "http://" + ip + ":" + port + path;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** true when one of the urls answers 200. */
    public static boolean Ping(String[] urls) {
        // URLs are tried in array order and the loop stops at the first 200. An empty array
        // returns false.
        for (String url : urls) {
            HttpURLConnection connection = null;
            try {
                connection = open(url);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (DEBUG_ON) Log.d(TAG, "ping " + url + " OK");
                    return true;
                }
            } catch (IOException e) {
                if (DEBUG_ON) Log.d(TAG, "ping " + url + " failed: " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return false;
    }

    /** GET url; null when the server cannot be reached. */
    public static AntResponse httpGetAntServer(String url) {
        AntResponse response = new AntResponse();
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // A non-200 status is kept as mCode, with mJson left null and mOriResponse left empty.
            response.mCode = connection.getResponseCode();
            if (response.mCode == HttpURLConnection.HTTP_OK) {
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                response.mOriResponse = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                response.mJson = new JSONObject(response.mOriResponse);
                // A reply without "Code" gives -1.
                response.mCode = response.mJson.optInt("Code", -1);
            }
        } catch (IOException e) {
            if (DEBUG_ON) Log.d(TAG, "get " + url + " failed: " + e);
            // Only I/O failures give null. A malformed body still returns a response, with mCode
            // set to -1.
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "bad reply of " + url + ": " + e);
            response.mCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /** Posts in as the multipart field "file"; returns the HTTP status (200 = done), -1 on a network failure. */
    public static int uploadToServer(String ip, int port, String fileName, InputStream in, Context ctx) {
        String url = buildHttpCgi(ip, port, "/service/upload");
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // Part header: opening boundary, the form field "file" with its file name, and a
            // binary content type, followed by the blank line that separates headers from data.
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The trailing "--" after the boundary marks the end of the multipart body.
            out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            // Closing the stream completes the request body before the status is read.
            out.close();
            int status = connection.getResponseCode();
            if (DEBUG_ON) Log.d(TAG, "upload " + fileName + " to " + url + ": " + status);
            return status;
        } catch (IOException e) {
            Log.e(TAG, "upload " + fileName + " to " + url + " failed: " + e);
            return -1;
        } finally {
            try {
                // The stream is closed here in every case, so the caller must not use it
                // afterward.
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
