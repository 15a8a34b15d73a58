/*
 * Builds one camera description as JSON in two ways and saves each result to its own file.
 * hashMapToJson converts a string map into a JSONObject for JSON.txt, then fills a second object
 * key by key, adding a "Type" entry, for JSON2.txt. writeInternalStoragePrivate writes into the
 * folder from AntFileUtils.ensureFolder("json1") and prints I/O errors instead of throwing them.
 */
package com.iv.ant;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestBasic {
    public static void hashMapToJson(){
        Map<String, String> mapCamera = new HashMap<>();
        mapCamera.put("IdVendor", "04b0");
        mapCamera.put("IdProduct", "042a");
        mapCamera.put("Product", "NIKON DSC D800");
        mapCamera.put("Manufacturer", "NIKON");
        mapCamera.put("SerialNumber", "000009046610");
        mapCamera.put("FirstDate", "20140404");
        mapCamera.put("ConnectedDate", "20140404");
        Log.v("DbgMapToString", mapCamera.toString());

        // HashMap has no fixed order, so the key order in the logged and saved JSON can vary.
        JSONObject jCamera = new JSONObject(mapCamera);
        Log.v("DbgJsonToString", jCamera.toString());

        writeInternalStoragePrivate("JSON.txt", jCamera.toString().getBytes());

        JSONObject j2Camera = new JSONObject();
        try {
            j2Camera.put("Type", "camera");
            j2Camera.put("IdVendor", "04b0");
            j2Camera.put("IdProduct", "042a");
            j2Camera.put("Product", "NIKON DSC D800");
            j2Camera.put("Manufacturer", "NIKON");
            j2Camera.put("SerialNumber", "000009046610");
            j2Camera.put("FirstDate", "20140404");
            j2Camera.put("ConnectedDate", "20140404");

            // names() lists the eight keys added above.
            JSONArray aCamera = j2Camera.names();

            Log.v("DbgJsonNames", aCamera.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the catch, so a failed put still writes the entries added before it.
        writeInternalStoragePrivate("JSON2.txt", j2Camera.toString().getBytes());

    }

    public static void writeInternalStoragePrivate(String filename, byte[] content) {
        FileOutputStream outputStream;
        File path;

        try {
            path = AntFileUtils.ensureFolder("json1");
            File of = new File(path, filename);

            // Opening without append replaces any existing file of that name.
            outputStream = new FileOutputStream(of);
            try {
                outputStream.write(content);
            } finally {
                // The finally block closes the stream even when write throws.
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
