/*
 * Controls a networked sensor device through HTTP GET requests. Each public method turns its
 * arguments into a path and query, wraps them in a task, and posts that task to a single
 * background handler thread. The task builds the URL from the stored host and port, performs the
 * request, then posts a CommonSensorRunnable back to the handler created in the constructor, which
 * passes the listener a status code and an optional result object. Tasks run one at a time in
 * posting order, and each call gets its own SensorHelper, so results from different calls never
 * mix. StatusInfo is the result type for status queries and parses single key=value pairs.
 */
package com.nordevik.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * An instance owns a background thread from construction until quit(). The public field
 * mSensorType picks the target path for the sensor* methods, except sensorUpdate and sensorCheck.
 */
public class SensorCtrl {
    /**
     * Gates only the debug logging in StatusInfo.formatUpdate.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "SensorCtrl";

    /**
     * Set once in the constructor and read by every task on the network thread when it builds its
     * URL.
     */
    private String mIp;
    private int mPort;
    private HandlerThread mNetworkThread;
    private Handler mNetworkHandler;
    private Handler mMainHandler;
    // Marks an integer parameter that was not set
    static final int NULL_INT = -999888;

    /**
     * Request paths that the tasks pass to SensorCmdUtils.buildHttpCgi together with the stored
     * host and port, usually followed by a query.
     */
    public static final String CGI_LIGHT = "/light";
    public static final String CGI_TEMPER = "/temper";
    public static final String CGI_HUMIDITY = "/humidity";
    public static final String CGI_PIR = "/pirsensor";
    public static final String CGI_SOUND = "/sound";
    public static final String CGI_SENSOR = "/sensor";
    public static final String CGI_FLASH_LINE = "/flash";

    /**
     * Compared case-insensitively against the one-line reply to the check request in
     * SensorCheckRunnable.
     */
    public static final String SENSOR_NAME_LIGHT = "light";
    public static final String SENSOR_NAME_TEMPER = "temper";
    public static final String SENSOR_NAME_HUMIDITY = "humidity";
    public static final String SENSOR_NAME_PIR = "pir";
    public static final String SENSOR_NAME_SOUND = "sound";

    public static final String SENSOR_MODE_THRESHOLD = "threshold";
    public static final String SENSOR_MODE_DELTA = "delta";

    public static final String SENSOR_ACTION_CAPTURE = "capture";
    public static final String SENSOR_ACTION_FLASH = "flash";
    public static final String SENSOR_ACTION_AFCAPTURE = "afcapture";
    public static final String SENSOR_ACTION_CONTSHOT = "contshot";
    public static final String SENSOR_ACTION_BLINK = "blink";
    public static final String SENSOR_ACTION_SCRIPT = "script";

    /**
     * Type codes used as mSensorType values, as the Integer ctx result of sensorCheck and as
     * StatusInfo.mType.
     */
    public static final int SENSOR_TYPE_TEMPER = 0;
    public static final int SENSOR_TYPE_LIGHT = 0x01;
    public static final int SENSOR_TYPE_HUMIDITY = 0x02;
    public static final int SENSOR_TYPE_PIR = 0x03;
    public static final int SENSOR_TYPE_SOUND = 0x04;
    public static final int SENSOR_TYPE_UNKONWN = 0x05;

    /**
     * Read when a request is queued, not when it runs, so changing it later does not affect
     * requests already posted.
     */
    public int mSensorType = SENSOR_TYPE_TEMPER;

    public static final int SENSOR_DELTA_HIGH = 0x01;
    public static final int SENSOR_DELTA_NORMAL = 0x02;
    public static final int SENSOR_DELTA_LOW = 0x03;

    /**
     * STATUS_OK marks success. doCommonAction produces the bad-request, I/O and server codes, and
     * STATUS_ERROR comes only from a failed sensor check.
     */
    public static final int STATUS_OK = 0xc8;
    public static final int STATUS_ERROR = 0x190;
    public static final int STATUS_IO_ERROR = 0x191;
    public static final int STATUS_BAD_REQUEST_ERROR = 0x192;
    public static final int STATUS_SERVER_ERROR = 0x193;

    /**
     * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
     * that has one (Android throws otherwise), and every listener callback later runs on that
     * thread.
     */
    public SensorCtrl(Context ctx, String ip, int port) {
        mIp = ip;
        mPort = port;

        mMainHandler = new Handler();
        mNetworkThread = new HandlerThread("sensor_network_thread", Process.THREAD_PRIORITY_DEFAULT);
        mNetworkThread.start();
        mNetworkHandler = new Handler(mNetworkThread.getLooper());
    }

    /**
     * HandlerThread.quit discards tasks still pending. mNetworkHandler keeps pointing at the
     * stopped looper, so later posts are dropped and their listeners are never called. A second
     * quit() does nothing because of the null check.
     */
    public void quit() {
        if (mNetworkThread != null) {
            mNetworkThread.quit();
            mNetworkThread = null;
        }
    }

    /**
     * PIR goes to PirRunnable and other types go to ISensorRunnable with only the enable flag set.
     * Both produce "<path>?enable=1" or "?enable=0", e.g. light with false gives
     * "/light?enable=0".
     */
    public void sensorEnable(boolean enable, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        if (mSensorType == SENSOR_TYPE_PIR) {
            mNetworkHandler.post(new PirRunnable(null, null, NULL_INT, enable, helper));
        } else {
            mNetworkHandler.post(new ISensorRunnable(mSensorType, null, null, null,
                                                     NULL_INT, null, null, NULL_INT, enable, helper));
        }
    }

    /**
     * Has no PIR branch, but ISensorRunnable maps PIR to CGI_PIR, so interval 30 on a PIR sensor
     * gives "/pirsensor?interval=30", the same URL as pirInterval.
     */
    public void sensorInterval(int interval, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new ISensorRunnable(mSensorType, null, null, null,
                             NULL_INT, null, null, interval, false, helper));
    }

    /**
     * The action string goes into the query unchanged, e.g. SENSOR_ACTION_BLINK on the sound
     * sensor gives "/sound?action=blink".
     */
    public void sensorActionUpdate(String action, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        if (mSensorType == SENSOR_TYPE_PIR) {
            mNetworkHandler.post(new PirRunnable(null, action, NULL_INT, false,  helper));
        } else {
            mNetworkHandler.post(new ISensorRunnable(mSensorType, null, null, null,
                             NULL_INT, null, action, NULL_INT, false, helper));
        }
    }

    /**
     * The script text is concatenated without encoding. doCommonAction's URI rebuild later quotes
     * characters that are illegal in a query.
     */
    public void sensorScriptUpdate(String sctipt, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new ISensorRunnable(mSensorType, null, null, null,
                                                 NULL_INT, sctipt, null, NULL_INT, false, helper));
    }

    /**
     * Only the mode slot is set, so the request becomes "<path>?mode=<mode>".
     */
    public void sensorSwithMode(String mode, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new ISensorRunnable(mSensorType, null, null, mode,
                             NULL_INT, null, null, NULL_INT, false, helper));
    }

    /**
     * delta 2 on the humidity sensor gives "/humidity?delta=2".
     */
    public void sensorDeltaUpdate(int delta, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new ISensorRunnable(mSensorType, null, null, null,
                             delta, null, null, NULL_INT, false, helper));
    }

    /**
     * gt picks the gt slot, otherwise the ls slot. The thresholds string is sent verbatim, e.g. gt
     * false with "20" on temper gives "/temper?ls=20".
     */
    public void sensorThresholdUpdate(boolean gt, String thresholds, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        if (gt) {
            mNetworkHandler.post(new ISensorRunnable(mSensorType, thresholds, null, null,
                                 NULL_INT, null, null, NULL_INT, false, helper));
        } else {
            mNetworkHandler.post(new ISensorRunnable(mSensorType, null, thresholds, null,
                                 NULL_INT, null, null, NULL_INT, false, helper));
        }
    }

    /**
     * Ignores mSensorType, e.g. sensorName "pir" gives "/sensor?action=set&name=pir".
     */
    public void sensorUpdate(String sensorName, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new CommonCommandRunnable(CGI_SENSOR + "?action=set&name=" + sensorName, helper));
    }

    /**
     * The path is chosen at queue time. A type that matches no branch, such as
     * SENSOR_TYPE_UNKONWN, leaves cgiFlag null, and that null is passed on to buildHttpCgi.
     */
    public void sensorGetStatus(OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        String cgiFlag = null;
        if (mSensorType == SENSOR_TYPE_TEMPER) {
            cgiFlag = CGI_TEMPER;
        } else if (mSensorType == SENSOR_TYPE_HUMIDITY) {
            cgiFlag = CGI_HUMIDITY;
        } else if (mSensorType == SENSOR_TYPE_LIGHT) {
            cgiFlag = CGI_LIGHT;
        } else if (mSensorType == SENSOR_TYPE_PIR) {
            cgiFlag = CGI_PIR;
        } else if (mSensorType == SENSOR_TYPE_SOUND) {
            cgiFlag = CGI_SOUND;
        }

        mNetworkHandler.post(new GetStatusRunnable(cgiFlag, helper));
    }

    /**
     * The detected type arrives in the listener's ctx as an Integer type code.
     */
    public void sensorCheck (OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new SensorCheckRunnable(helper));
    }

    /**
     * The pir* methods always target CGI_PIR, whatever mSensorType holds.
     */
    public void pirEnable(boolean enable, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new PirRunnable(null, null, NULL_INT, enable, helper));
    }

    public void pirInterval(int interval, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new PirRunnable(null, null, interval, false,  helper));
    }

    public void pirActionUpdate(String action, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new PirRunnable(null, action, NULL_INT, false,  helper));
    }

    /**
     * The script is PirRunnable's first argument and takes priority over every other option in its
     * if-chain.
     */
    public void pirScriptUpdate(String script, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new PirRunnable(script, null, NULL_INT, false,  helper));
    }

    public void pirGetStatus(OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new GetStatusRunnable(CGI_PIR, helper));
    }

    /**
     * Sends "/flash?action=af", while performFlashLineCapture sends "/flash?action=capture".
     */
    public void performFlashLineAf(OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new FlashLineRunnable(false,  helper));
    }

    public void performFlashLineCapture(OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new FlashLineRunnable(true,  helper));
    }

    /**
     * action must be the whole path plus query, e.g. CGI_SENSOR + "?action=check". It reaches
     * buildHttpCgi unchanged and succeeds only if the reply body contains "OK".
     */
    public void performCameraCommand(String action, OnSensorFinishListener l) {
        SensorHelper helper = new SensorHelper();
        helper.l = l;

        mNetworkHandler.post(new CommonCommandRunnable(action,  helper));
    }

    /**
     * Called on the constructor's thread. ctx is a StatusInfo for status queries, an Integer type
     * code for sensorCheck, and null otherwise.
     */
    public interface OnSensorFinishListener {    
        void onSensorFinished(int status, Object ctx);
    }

    /**
     * Always posted to mMainHandler, so the listener runs on the constructor's thread. A null
     * listener is skipped, which makes the listener optional while the request itself still runs.
     */
    class CommonSensorRunnable implements Runnable {
        private int mStatus;
        private SensorHelper mHelper;

        public CommonSensorRunnable(int status, SensorHelper helper) {
            mHelper = helper;
            mStatus = status;
        }

        @Override
        public void run() {
            if (mHelper.l != null) {
                mHelper.l.onSensorFinished(mStatus, mHelper.ctx);
            }
        }
    }

    /**
     * One instance per request. The network task writes ctx before posting the callback, and the
     * handler post makes that write visible to the callback's thread.
     */
    private class SensorHelper {
        String command = null;
        OnSensorFinishListener l = null;
        Object ctx = null;

        public SensorHelper() {
        }
    }

    /**
     * Sends its path unchanged and never sets ctx, so the listener receives null.
     */
    private class CommonCommandRunnable implements Runnable {
        private SensorHelper mHelper;
        private String mCgi;

        public CommonCommandRunnable(String cgi, SensorHelper helper) {
            mHelper = helper;
            mCgi = cgi;
        }

        @Override
        public void run() {
            String httpReqUrl = SensorCmdUtils.buildHttpCgi(mIp, mPort, mCgi);
            int responseCode = SensorCtrl.this.doCommonAction(httpReqUrl);

            mMainHandler.post(new CommonSensorRunnable(responseCode, mHelper));
        }
    }

    /**
     * Builds a single-option query on CGI_PIR. Only the first option set counts, in the order
     * script, action, interval, then enable.
     */
    private class PirRunnable implements Runnable {
        private SensorHelper mHelper;
        private String mAction;
        private String mScript;
        private int mInterval;
        private boolean mEnablePir;

        public PirRunnable(String script, String action, int interval, boolean enable, SensorHelper helper) {
            mHelper = helper;
            mEnablePir = enable;
            mScript = script;
            mAction = action;
            mInterval = interval;
        }

        @Override
        public void run() {
            String command = null;

            // PirRunnable(null, "capture", 10, true, h) gives "/pirsensor?action=capture", and the
            // interval and enable values are ignored.
            if (mScript != null) {
                command = CGI_PIR + "?script=" + mScript;
            } else if (mAction != null) {
                command = CGI_PIR + "?action=" + mAction;
            } else if (mInterval != NULL_INT) {
                command = CGI_PIR + "?interval=" + mInterval;
            } else if (mEnablePir) {
                command = CGI_PIR + "?enable=1";
            } else {
                command = CGI_PIR + "?enable=0";
            }

            String httpReqUrl = SensorCmdUtils.buildHttpCgi(mIp, mPort, command);
            int responseCode = SensorCtrl.this.doCommonAction(httpReqUrl);
            // Command requests return no result object, only the status code.
            mHelper.ctx = null;

            mMainHandler.post(new CommonSensorRunnable(responseCode, mHelper));
        }
    }

    /**
     * Fetches and parses a status page. The result goes back through ctx, not through the status
     * code.
     */
    private class GetStatusRunnable implements Runnable {
        private SensorHelper mHelper;
        private String mCgiPrefix;

        public GetStatusRunnable(String cgiPrefix, SensorHelper helper) {
            mHelper = helper;
            mCgiPrefix = cgiPrefix;
        }

        @Override
        public void run() {
            String httpReqUrl = SensorCmdUtils.buildHttpCgi(mIp, mPort, mCgiPrefix);
            StatusInfo info = SensorCmdUtils.httpGetStatus(httpReqUrl);
            mHelper.ctx = info;
            // STATUS_OK is sent whatever httpGetStatus returned, so the caller has to judge the
            // outcome from ctx.
            mMainHandler.post(new CommonSensorRunnable(STATUS_OK, mHelper));
        }
    }

    /**
     * Keeps its own copy of the sensor type, taken at queue time, which shadows the outer field.
     */
    private class ISensorRunnable implements Runnable {
        private SensorHelper mHelper;
        private String mLs;
        private String mGt;
        private String mMode;
        private int mSensorType;
        private int mDelta;
        private String mScript;
        private String mAction;
        private int mInterval;
        private boolean mEnable;

        public ISensorRunnable(int sensorType, String gt, String ls, String mode, int delta,
                               String script, String action, int interval, boolean enable, SensorHelper helper) {
            mHelper = helper;

            mSensorType = sensorType;
            mGt = gt;
            mLs = ls;
            mMode = mode;
            mDelta = delta;
            mScript = script;
            mAction = action;
            mInterval = interval;
            mEnable = enable;
        }

        @Override
        public void run() {
            String command = null;
            String sensor = null;

            // Any type not matched here, including LIGHT and UNKONWN, falls through to CGI_LIGHT.
            if (mSensorType == SENSOR_TYPE_TEMPER) {
                sensor = CGI_TEMPER;
            } else if (mSensorType == SENSOR_TYPE_HUMIDITY) {
                sensor = CGI_HUMIDITY;
            } else if (mSensorType == SENSOR_TYPE_SOUND) {
                sensor = CGI_SOUND;
            } else if (mSensorType == SENSOR_TYPE_PIR) {
                sensor = CGI_PIR;
            } else {
                sensor = CGI_LIGHT;
            }

            // Only one option is sent, in the order script, action, interval, delta, gt, ls, mode,
            // enable. For example, delta 3 with mode "delta" gives "?delta=3".
            if (mScript != null) {
                command = sensor + "?script=" + mScript;
            } else if (mAction != null) {
                command = sensor + "?action=" + mAction;
            } else if (mInterval != NULL_INT) {
                command = sensor + "?interval=" + mInterval;
            } else if (mDelta != NULL_INT) {
                command = sensor + "?delta=" + mDelta;
            } else if (mGt != null) {
                command = sensor + "?gt=" + mGt;
            } else if (mLs != null) {
                command = sensor + "?ls=" + mLs;
            } else if (mMode != null) {
                command = sensor + "?mode=" + mMode;
            } else if (mEnable) {
                command = sensor + "?enable=1";
            } else {
                command = sensor + "?enable=0";
            }

            String httpReqUrl = SensorCmdUtils.buildHttpCgi(mIp, mPort, command);
            int responseCode = SensorCtrl.this.doCommonAction(httpReqUrl);
            mHelper.ctx = null;

            mMainHandler.post(new CommonSensorRunnable(responseCode, mHelper));
        }
    }

    /**
     * Asks the device which sensor is fitted and returns the matching type code in ctx.
     */
    private class SensorCheckRunnable implements Runnable {
        private SensorHelper mHelper;

        public SensorCheckRunnable(SensorHelper helper) {
            mHelper = helper;
        }

        @Override
        public void run() {
            String httpReqUrl = SensorCmdUtils.buildHttpCgi(mIp, mPort, CGI_SENSOR + "?action=check");
            String sensor = SensorCmdUtils.httpGetOneLine(httpReqUrl);

            // No reply line gives STATUS_ERROR, and ctx stays null because the helper is fresh.
            if (sensor == null) {
                mMainHandler.post(new CommonSensorRunnable(STATUS_ERROR, mHelper));
                return;
            }

            // Matching ignores case, e.g. "PIR" gives Integer 3, the value of SENSOR_TYPE_PIR.
            if (sensor.equalsIgnoreCase(SENSOR_NAME_TEMPER)) {
                mHelper.ctx = SENSOR_TYPE_TEMPER;
            } else if (sensor.equalsIgnoreCase(SENSOR_NAME_HUMIDITY)) {
                mHelper.ctx = SENSOR_TYPE_HUMIDITY;
            } else if (sensor.equalsIgnoreCase(SENSOR_NAME_LIGHT)) {
                mHelper.ctx = SENSOR_TYPE_LIGHT;
            } else if (sensor.equalsIgnoreCase(SENSOR_NAME_PIR)) {
                mHelper.ctx = SENSOR_TYPE_PIR;
            } else if (sensor.equalsIgnoreCase(SENSOR_NAME_SOUND)) {
                mHelper.ctx = SENSOR_TYPE_SOUND;
            } else {
                // An unrecognised name still reports STATUS_OK, with SENSOR_TYPE_UNKONWN as the
                // result.
                mHelper.ctx = SENSOR_TYPE_UNKONWN;
            }

            mMainHandler.post(new CommonSensorRunnable(STATUS_OK, mHelper));
        }
    }

    /**
     * Triggers the flash line with either an autofocus action or a capture action.
     */
    private class FlashLineRunnable implements Runnable {
        private SensorHelper mHelper;
        private boolean mCaptureAction;

        public FlashLineRunnable(boolean captureAction, SensorHelper helper) {
            mHelper = helper;
            mCaptureAction = captureAction;
        }

        @Override
        public void run() {
            String command = null;

            if (mCaptureAction) {
                command = CGI_FLASH_LINE + "?action=capture";
            } else {
                command = CGI_FLASH_LINE + "?action=af";
            }

            String httpReqUrl = SensorCmdUtils.buildHttpCgi(mIp, mPort, command);
            int responseCode = SensorCtrl.this.doCommonAction(httpReqUrl);
            mHelper.ctx = null;

            mMainHandler.post(new CommonSensorRunnable(responseCode, mHelper));
        }
    }

    // Success only when the response body contains "OK"
    private int doCommonAction(String httpReqUrl) {
        HttpURLConnection connection = null;
        // This starting value is what a non-200 response, a body without "OK", or a
        // URISyntaxException returns.
        int responseCode = STATUS_SERVER_ERROR;

        try {
            URL url = new URL(httpReqUrl);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so a space in a script value is sent as %20. A string that still cannot
            // be parsed raises URISyntaxException.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                              url.getPath(), url.getQuery(), url.getRef());
            connection = (HttpURLConnection) uri.toURL().openConnection();  
            // Each timeout is 3000 ms. Because every task shares one thread, a stalled device
            // delays all requests queued after this one.
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);

            // getResponseCode sends the request. Any status other than 200 skips the body and
            // keeps STATUS_SERVER_ERROR.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine = null;
                // Reads the whole body. Any line containing "OK" (case-sensitive) marks success,
                // e.g. a body "result: OK" gives STATUS_OK.
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.contains("OK")) {
                        responseCode = STATUS_OK;
                    }
                }
                in.close();
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so its catch has to come before
            // the IOException catch to produce the bad-request code.
            responseCode = STATUS_BAD_REQUEST_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            responseCode = STATUS_IO_ERROR;
            e.printStackTrace();
        } catch (URISyntaxException e) {
            // A URISyntaxException leaves the starting STATUS_SERVER_ERROR in place.
            e.printStackTrace();
        } finally{
            // Runs on every path, including the exception paths, so the connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return responseCode;
    }

    /**
     * Holds a sensor's parsed status. formatUpdate fills it one key=value pair at a time.
     */
    public static class StatusInfo {
        public int mType = SENSOR_TYPE_TEMPER;
        public String mMode;
        public String mAction;
        public int mInterval;
        public boolean mEnable;
        public int mDelta;
        public String mOriInfo;
        public int mCurrent;
        public int mHigher;
        public int mLower;

        /**
         * Only the type is set here. The other fields stay zero, null or false until formatUpdate
         * assigns them.
         */
        public StatusInfo(int type) {
            mType = type;
        }

        /**
         * Handles one pair per call. An empty string changes nothing, a null one throws
         * NullPointerException, and unknown keys are ignored.
         */
        public void formatUpdate (String keyValue) {
            if (keyValue.length() > 0) {
                // split drops trailing empty strings, so "mode=" yields one part and is ignored,
                // and "a=b=c" yields three parts and is also ignored.
                String[] items = keyValue.split("=");
                if (items.length == 2) {
                    if (items[0].equals("mode")) {
                        mMode = items[1];
                    } else if (items[0].equals("action")) {
                        mAction = items[1];
                    } else if (items[0].equals("enable")) {
                        // Any value other than "0" counts as enabled, e.g. "enable=yes" sets
                        // mEnable to true.
                        if (items[1].equals("0")) {
                            mEnable = false;
                        } else {
                            mEnable = true;
                        }
                    } else if (items[0].equals("interval")) {
                        try {
                            // Integer.valueOf throws on input such as "12.5". The field then keeps
                            // its previous value and the failure is logged only when DEBUG is set.
                            mInterval = Integer.valueOf(items[1]);
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.d(TAG, "invalid keyvalue:" + keyValue);
                            }
                        }
                    } else if (items[0].equals("now")) {
                        try {
                            mCurrent = Integer.valueOf(items[1]);
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.d(TAG, "invalid keyvalue:" + keyValue);
                            }
                        }
                    } else if (items[0].equals("info_higher")) {
                        try {
                            mHigher = Integer.valueOf(items[1]);
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.d(TAG, "invalid keyvalue:" + keyValue);
                            }
                        }
                    } else if (items[0].equals("info_lower")) {
                        try {
                            mLower = Integer.valueOf(items[1]);
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.d(TAG, "invalid keyvalue:" + keyValue);
                            }
                        }
                    } else if (items[0].equals("delta")) {
                        try {
                            mDelta = Integer.valueOf(items[1]);
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.d(TAG, "invalid keyvalue:" + keyValue);
                            }
                        }
                    }
                }
            }
        }
    }
}
