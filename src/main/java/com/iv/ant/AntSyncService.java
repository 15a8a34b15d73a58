/*
 * Collects changed data files and, on a worker thread, copies them into an upload folder, zips it
 * and uploads the zip to the route AntServerRoute ranks best. Callers queue paths with
 * notifyFileChanged and start a run with syncFiles; mPaddingFiles is the shared queue guarded by
 * mSync, and mStatus both reports progress and blocks a second run until the thread sets it back
 * to idle. A run goes copy, schedule check, internet ping, server ping and route sort, zip and
 * upload; on success it empties the upload folder, records the time and posts it to AntCoreService
 * as a config event.
 */
package com.iv.ant;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AntSyncService {
    private static final String TAG = "AntSyncService";
    private static boolean DEBUG_ON = true;
    /**
     * 86,400,000 ms, the minimum gap between scheduled uploads.
     */
    private static final long ONE_DAY = 3600 * 24 * 1000;
    private static final long ONE_HOUR = 3600 * 1000;
    /**
     * for debug, upload to server every time when data changed
     */
    private static boolean ANT_UPLOAD_TO_SERVER_IMMEDIATELY = true;

    /**
     * syncFiles sets ST_BUSY before the thread starts, and any value other than ST_IDLE makes
     * syncFiles refuse to start another run.
     */
    public static enum STATUS {
        ST_IDLE,
        ST_COPYING,
        ST_TARING,
        ST_PINGING_INTERNET,
        ST_PINGING_ANT_SERVER,
        ST_UPLOADING,
        ST_SYNCING,
        ST_BUSY,
    };

    private Context mContext;
    private Object mSync;
    private Thread mThread;
    /**
     * Paths queued since the last copy; the whole list is swapped out under mSync rather than
     * cleared.
     */
    private ArrayList<String> mPaddingFiles;
    /**
     * Written by the sync thread and read by syncFiles on callers' threads.
     */
    private volatile STATUS mStatus;
    private AntCoreService mAntCoreService;
    /**
     * Zero means no upload recorded, which lets checkUploadSchedule allow an upload.
     */
    private long mLastUploadTimeMillis;

    public AntSyncService(AntCoreService antCoreService) {
        mContext = antCoreService;
        mAntCoreService = antCoreService;
        mPaddingFiles = new ArrayList<String>();
        mSync = new Object();
        mStatus = STATUS.ST_IDLE;
        mServerRoute = new AntServerRoute(mContext);
    }

    public void notifyFileChanged(String absolutePath) {
        Log.v(TAG, "notifyChanged: " + absolutePath);
        synchronized (mSync) {
            mPaddingFiles.add(absolutePath);
        }
    }

    /**
     * Checking and setting the status under mSync keeps two concurrent callers from both starting
     * a thread; force skips the once-a-day check.
     */
    public void syncFiles(boolean force) {
        Log.d(TAG, "syncFiles");
        synchronized (mSync) {
            if (mStatus != STATUS.ST_IDLE) {
                Log.d(TAG, "SyncThread is runing, just return! mStatus:" + mStatus);
            } else {
                mStatus = STATUS.ST_BUSY;
                mThread = new SyncThread(force);
                mThread.start();
            }
        }
    }

    /**
     * Allows an upload only when more than one full day has passed: 23 hours gives 82,800,000 ms,
     * not after 86,400,000, so false, and exactly 24 hours is also refused.
     */
    private boolean checkUploadSchedule() {
        boolean upload = true;
        if (mLastUploadTimeMillis != 0) {
            long mNow = System.currentTimeMillis();
            Date diff_date = new Date(mNow - mLastUploadTimeMillis);
            Date oneday = new Date(ONE_DAY);
            if (!diff_date.after(oneday)) {
                Log.d(TAG, "no need to upload twice in one day" + diff_date.toGMTString());
                upload = false;
            }
        }
        return upload;
    }

    /**
     * Swapping in a new list lets notifications that arrive while copying go to the next copy
     * instead of being lost; an empty queue returns at once.
     */
    public void copyPaddingFilsToUploadDir() {
        ArrayList<String> list = null;
        synchronized (mSync) {
            if (mPaddingFiles.size() == 0) {
                return;
            }

            list = mPaddingFiles;
            mPaddingFiles = new ArrayList<String>();
        }

        for (String absolutePath : list) {
            if (absolutePath != null) {
                String mFileName = AntFileUtils.fileNameFromUrl(absolutePath);
                String mFilePath = AntFileUtils.folderPathOfFile(absolutePath);
                // Every "data/" in the folder path becomes "upload/", so files land in the
                // mirrored folder that tarUploadData zips.
                String filePath = mFilePath.replace("data/", "upload/");
                AntFileUtils.copyFile(mFilePath, mFileName, filePath, true);
            }
        }
    }

    /**
     * Zips the whole upload folder into JsonData.zip in the app root, the file uploadToServer
     * sends.
     */
    private static void tarUploadData() {
        if (DEBUG_ON) Log.d(TAG, "tarUploadData start");
        String appName = AntFileUtils.buildAbsolutePath(null, null);
        String tarDir = appName + "/upload";
        String tarFile = appName + "/JsonData.zip";

        AntZipUtils.zipFileAtPath(tarDir, tarFile);
        if (DEBUG_ON) Log.d(TAG, "tar " + tarDir);
        if (DEBUG_ON) Log.d(TAG, "tar done: " + tarFile);
    }

    private boolean simplePingServer() {
        String[] urlsPath = mContext.getResources().getStringArray(R.array.nordevik_server);
        if (AntNetUtils.Ping(urlsPath)) {
            if (DEBUG_ON) Log.d(TAG, "data server is responding");
            return true;
        }
        return false;
    }

    private boolean pingInternet() {
        String[] mUrlsPath = mContext.getResources().getStringArray(R.array.internet_top_websites);
        if (!AntNetUtils.Ping(mUrlsPath)) {
            return false;
        } else {
            if (DEBUG_ON) Log.d(TAG, "haha internet ok");
            return true;
        }
    }

    /**
     * Success means exactly HTTP 200; a missing zip file counts as failure.
     */
    private boolean uploadToServer(final String ip, final int port) {
        String appName = AntFileUtils.buildAbsolutePath(null, null);
        String uploadFile = appName + "/JsonData.zip";
        FileInputStream is;
        try {
            is = new FileInputStream(new File(uploadFile));
            int res = AntNetUtils.uploadToServer(ip, port, "JsonData.zip", is, mContext);
            if (res == HttpURLConnection.HTTP_OK) {
                if (DEBUG_ON) Log.d(TAG, "upload done!");
                return true;
            } else {
                if (DEBUG_ON) Log.d(TAG, "upload fail!");
                return false;
            }
        } catch (FileNotFoundException e) {
            if (DEBUG_ON) e.printStackTrace();
            return false;
        }
    }

    /**
     * Lets the owner restore a stored upload time so the one-day schedule holds across restarts.
     */
    public void updateLastUploadTime(long time) {
        Log.d(TAG, "updateLastUploadTime:" + time);
        mLastUploadTimeMillis = time;
    }

    private class SyncThread extends Thread {
        boolean force;

        public SyncThread(boolean force) {
            this.force = force;
            this.setName("AntSyncServiceThread");
        }

        @Override
        public void run() {
            // Each early return below resets the status to ST_IDLE first, so a later syncFiles
            // call can start a new thread.
            super.run();

            Log.d(TAG, "SyncThread run started!");
            // Read mPaddingFiles, copy json to upload folder
            mStatus = STATUS.ST_COPYING;
            copyPaddingFilsToUploadDir();

            // While this flag is true the schedule check is skipped, so the force argument makes
            // no difference.
            if (ANT_UPLOAD_TO_SERVER_IMMEDIATELY) {
                Log.d(TAG, "Hack upload immediately!");
            } else
            // check time
            if (!force &&
                    !checkUploadSchedule()) {
                mStatus = STATUS.ST_IDLE;
                return;
            }

            // tar all files in folder
            if (DEBUG_ON) {
                // Builds the zip early when debugging; it is rebuilt at ST_TARING just before
                // upload.
                tarUploadData();
            }

            // ping internet
            mStatus = STATUS.ST_PINGING_INTERNET;
            boolean bInternetOk = pingInternet();
            if (!bInternetOk) {
                mStatus = STATUS.ST_IDLE;
                if (DEBUG_ON) Log.d(TAG, "SyncThread quit, internet not reachable !");
                return;
            }

            // ping data server
            mStatus = STATUS.ST_PINGING_ANT_SERVER;
            // Besides pinging, this resyncs and reorders the route list, so the best match read
            // below reflects fresh measurements.
            boolean bDataServerOk = mServerRoute.pingServer();
            if (!bDataServerOk) {
                mStatus = STATUS.ST_IDLE;
                if (DEBUG_ON) Log.d(TAG, "SyncThread quit, server not reachable !");
                return;
            }

            mStatus = STATUS.ST_TARING;
            tarUploadData();

            // upload to the best route
            mStatus = STATUS.ST_UPLOADING;
            boolean uploadDone = false;
            String ip = null;
            int port = 0;
            JSONObject route = mServerRoute.getTheBestMatchServer();
            if (route == null) {
                Log.e(TAG, "no route before upload!!");
                Log.e(TAG, "no route before upload!!");
            } else {
                if (DEBUG_ON) Log.d(TAG, "best upload route:" + route.toString());
                try {
                    ip = route.getString(AntServerRoute.EVENT_ROUTE_IP);
                    port = route.getInt(AntServerRoute.EVENT_ROUTE_PORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // ip stays null when there is no route or its fields are missing; the upload is then
            // skipped and the upload folder kept for the next run.
            if (ip != null) {
                uploadDone = uploadToServer(ip, port);
            }

            // The folder is emptied only after a successful upload, so data from a failed run is
            // sent again next time.
            if (uploadDone) {
                // Remove all files/folders in folder
                String appName = AntFileUtils.buildAbsolutePath(null, null);
                String emptyDir = appName + "/upload";
                AntFileUtils.emptyDir(emptyDir);
                mLastUploadTimeMillis = System.currentTimeMillis();
                Log.d(TAG, "mLastUploadTime:" + new Date(mLastUploadTimeMillis).toGMTString());
                // store mLastUploadTime in the config
                mAntCoreService.workerPostConfigEvent(AntCoreService.CONFIG_ATRI_LAST_UPLOAD_TIME,
                        String.valueOf(mLastUploadTimeMillis));
            }

            mStatus = STATUS.ST_BUSY;
            // Copies files queued while this run was working, leaving them in the upload folder
            // for the next run before the status returns to idle.
            copyPaddingFilsToUploadDir();

            mStatus = STATUS.ST_IDLE;
        }
    }

    /**
     * Created in the constructor; until initServerRoute is called on it, pingServer returns false
     * and every run stops at the server ping.
     */
    public AntServerRoute mServerRoute;
}
