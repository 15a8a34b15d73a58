/*
 * Builds sample analytics events as JSON objects filled with fixed values and hands each one to
 * AntAgent.onEvent together with the caller's Context. Each method covers one event Type (Device,
 * Error, Camera, Firmware, App, Settings, Upgrade, Others, Gps), except the click method, which
 * sends plain string names through the String overload instead. The methods share no state and can
 * be called in any order, since each builds its own objects. Most methods still send a partly
 * filled object when a put fails, while the error and GPS methods log and return without sending
 * anything.
 */
package com.iv.ant;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TestAntAgent {

    /**
     * Log tag used only by the two methods that abort when building their event fails.
     */
    private static final String TAG = "TestAntAgent";
    public TestAntAgent(){
    }
    /**
     * Sends a flat Device event of four string fields; if a put throws, the trace is printed and
     * whatever was added before the failure is still sent.
     */
    public void TestDeviceEvent(Context ctx){
        JSONObject jDeviceEvent = new JSONObject();
        try {
            jDeviceEvent.put("Type", "Device");
            jDeviceEvent.put("Model", "Nexus 5");
            jDeviceEvent.put("OS", "Android");
            jDeviceEvent.put("Version", "2.3");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AntAgent.onEvent(ctx, jDeviceEvent);
    }
    /**
     * Sends an Error event that nests App, Camera and Device objects plus a text log; unlike most
     * methods here, a JSON failure is logged under TAG and the method returns, so no partial error
     * event goes out.
     */
    public void TestErrorEvent(Context ctx){
        JSONObject jErrEvent = new JSONObject();
        JSONObject jApp = new JSONObject();
        JSONObject jCamera = new JSONObject();
        JSONObject jDevice = new JSONObject();

        String sTextLog = "xxxxx";

        try {
            jErrEvent.put("Type", "Error");
            // The children are attached before they receive their fields; the sent event still
            // carries those fields because the same JSONObject instances are held, so the later
            // puts on them are seen.
            jErrEvent.put("App", jApp);
            jErrEvent.put("Camera", jCamera);
            // The Device child never gets any fields, so it is sent as an empty object.
            jErrEvent.put("Device", jDevice);
            jErrEvent.put("Log", sTextLog);

            jApp.put("Type", "App");
            jApp.put("Version", "1.0.4");
            jApp.put("VersionCode", "11");
            jApp.put("Channel", "google");
            jApp.put("Signature", "xxxxxx");
            jApp.put("Package", "com.example.camviewer");

            jCamera.put("Type", "Camera");
            jCamera.put("TBD_xxx", "camera_xxx_info");
            // This value contains a double quote, so it only survives a round trip if the
            // serialized event escapes it.
            jCamera.put("TBD_str_in_str", "camera_str_\"_info");
            jCamera.put("IdVendor", "04b0");
            jCamera.put("IdProduct", "042a");
            jCamera.put("Model", "D800");
            jCamera.put("Manufacturer", "Nikon Corporation");
            jCamera.put("DeviceVersion", "V1.02");
        } catch (JSONException e) {
            Log.e(TAG, "TestErrorEvent failed!");
            e.printStackTrace();
            return;
        }

        AntAgent.onEvent(ctx, jErrEvent);
    }
    /**
     * Carries the same identifying camera fields as the Camera child of the error event, but as a
     * top-level event with its own Type; a failed put still lets the partial object be sent.
     */
    public void TestCameraEvent(Context ctx){
        JSONObject jCameraEvent = new JSONObject();
        try {
            jCameraEvent.put("Type", "Camera");
            jCameraEvent.put("IdVendor", "04b0");
            jCameraEvent.put("IdProduct", "042a");
            jCameraEvent.put("Model", "D800");
            jCameraEvent.put("Manufacturer", "Nikon Corporation");
            jCameraEvent.put("DeviceVersion", "V1.02");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jCameraEvent);
    }
    /**
     * Sends a Firmware event made only of string fields; on failure the partly built object is
     * still sent.
     */
    public void TestFirmwareEvent(Context ctx){
        JSONObject jFirmwareEvent = new JSONObject();
        try {
            jFirmwareEvent.put("Type", "Firmware");
            jFirmwareEvent.put("Version", "0.10.8");
            jFirmwareEvent.put("MacAddr", "11:22:33:44:55:66");
            jFirmwareEvent.put("GitCommit", "8bfccf4");
            jFirmwareEvent.put("TBD_xxx", "wf1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jFirmwareEvent);
    }
    /**
     * Matches the App child of the error event except for the added Platform field.
     */
    public void TestAppEvent(Context ctx){
        JSONObject jAppEvent = new JSONObject();
        try {
            jAppEvent.put("Type", "App");
            jAppEvent.put("Platform", "android");
            jAppEvent.put("Version", "1.0.4");
            jAppEvent.put("VersionCode", "11");
            jAppEvent.put("Channel", "google");
            jAppEvent.put("Signature", "xxxxxx");
            jAppEvent.put("Package", "com.example.camviewer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jAppEvent);
    }
    /**
     * Each flag is stored through String.valueOf, so it goes out as the string "true" rather than
     * a JSON boolean, and a receiver must read these values as text.
     */
    public void TestSettingsEvent(Context ctx){
        JSONObject jSettingsEvent = new JSONObject();
        try {
            jSettingsEvent.put("Type", "Settings");
            jSettingsEvent.put("sound_key_capture_on", String.valueOf(true));
            jSettingsEvent.put("historgam_on", String.valueOf(true));
            jSettingsEvent.put("recording_line_16_9_on", String.valueOf(true));
            jSettingsEvent.put("upgrade_notify_off", String.valueOf(true));
            jSettingsEvent.put("auto_save_off", String.valueOf(true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jSettingsEvent);
    }
    /**
     * Sends three Upgrade events in a row, told apart by SubType (System, Firmware, App); each has
     * its own try block, so a failure while building one still lets the others be sent.
     */
    public void TestUpgradeEvent(Context ctx){
        JSONObject jUpgradeEvent = new JSONObject();
        try {
            jUpgradeEvent.put("Type", "Upgrade");
            jUpgradeEvent.put("SubType", "System");
            jUpgradeEvent.put("Platform", "android");
            jUpgradeEvent.put("From", "6.0");
            jUpgradeEvent.put("To", "7.0");
            jUpgradeEvent.put("FromName", "iPhone 5");
            jUpgradeEvent.put("ToName", "iPhone 5C");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jUpgradeEvent);

        JSONObject jUpgradeFirmwareEvent = new JSONObject();
        try {
            jUpgradeFirmwareEvent.put("Type", "Upgrade");
            jUpgradeFirmwareEvent.put("SubType", "Firmware");
            jUpgradeFirmwareEvent.put("Platform", "android");
            jUpgradeFirmwareEvent.put("From", "0.10.4");
            jUpgradeFirmwareEvent.put("To", "0.10.5");
            jUpgradeFirmwareEvent.put("FromName", "wf1");
            jUpgradeFirmwareEvent.put("ToName", "wf1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jUpgradeFirmwareEvent);

        JSONObject jUpgradeAppEvent = new JSONObject();
        try {
            jUpgradeAppEvent.put("Type", "Upgrade");
            jUpgradeAppEvent.put("Platform", "android");
            jUpgradeAppEvent.put("SubType", "App");
            jUpgradeAppEvent.put("From", "1.0.4");
            jUpgradeAppEvent.put("To", "1.0.5");
            jUpgradeAppEvent.put("FromName", "wf_android_1.0.4");
            jUpgradeAppEvent.put("ToName", "wf_android_1.0.5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jUpgradeAppEvent);
    }
    /**
     * Sends an Others event whose five extra keys all hold "*".
     */
    public void TestOtherEvent(Context ctx){
        JSONObject jOthersEvent = new JSONObject();
        try {
            jOthersEvent.put("Type", "Others");
            jOthersEvent.put("AnyThing0", "*");
            jOthersEvent.put("AnyThing1", "*");
            jOthersEvent.put("AnyThing2", "*");
            jOthersEvent.put("AnyThing3", "*");
            jOthersEvent.put("AnyThing4", "*");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AntAgent.onEvent(ctx, jOthersEvent);
    }
    /**
     * Latitude, longitude and altitude go in as doubles and accuracy as an int, so they serialize
     * as JSON numbers, not strings; put with a double throws JSONException only for NaN or
     * infinite values, none of which occur here, and on failure the method logs and returns
     * without sending.
     */
    public void TesGpsEvent(Context ctx){
        JSONObject jGpsEvent = new JSONObject();
        try {
            jGpsEvent.put("Type", "Gps");
            jGpsEvent.put("Latitude", 22.58737393);
            jGpsEvent.put("Longtitude", 113.94025436);
            jGpsEvent.put("Accuracy", 247);
            jGpsEvent.put("Altitude", -29.0);
            jGpsEvent.put("CorelatedId", "capture");
        } catch (JSONException e) {
            Log.e(TAG, "TestGpsEvent failed!");
            e.printStackTrace();
            return;
        }
        AntAgent.onEvent(ctx, jGpsEvent);
    }

    /**
     * Sends eleven name-only events through the String overload: test.capture seven times and
     * test.av and test.tv twice each, so a counter keyed by name should end at 7, 2 and 2.
     */
    public void TestClickEvent(Context ctx){
        AntAgent.onEvent(ctx, "test.capture");
        AntAgent.onEvent(ctx, "test.av");
        AntAgent.onEvent(ctx, "test.tv");
        AntAgent.onEvent(ctx, "test.capture");
        AntAgent.onEvent(ctx, "test.capture");
        AntAgent.onEvent(ctx, "test.av");
        AntAgent.onEvent(ctx, "test.tv");
        AntAgent.onEvent(ctx, "test.capture");
        AntAgent.onEvent(ctx, "test.capture");
        AntAgent.onEvent(ctx, "test.capture");
        AntAgent.onEvent(ctx, "test.capture");
    }
}
