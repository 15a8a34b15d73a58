/*
 * Collects usage events from bound clients in memory and saves them as JSON files for an upload
 * helper, AntSyncService. onCreate starts a worker HandlerThread and posts workerInit to it.
 * workerInit restores the long-lived collection from the recovery file, restores upload time,
 * route and country from the config file, then sets mReady. Clients reach the instance through
 * LocalBinder and feed it through the synchronized handleEvent and handleTimeEvent overloads.
 * beforeUnbind posts workerSaveActivityData and a sync to the worker; that save writes the
 * collection, recovery, config and daily files and then resets the per-session lists. A
 * self-rescheduling worker runnable also calls syncFiles(false) once per SYNC_FILE_INTERVAL_MS.
 */
package com.iv.ant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is touched from two threads: the caller of the public methods and the worker looper. Most
 * mutators are synchronized on the instance for that reason.
 */
public class AntCoreService extends Service {
    
    private static final String ThreadName = "AntCoreWorker";
    
    private static final String TAG = "AntCoreService";
    private static final boolean DEBUG = true;
    
    /**
     * Holds the same App, Device, Settings, Camera and Firmware snapshot as the dated collection
     * file. It is rewritten on each save so workerInit can reload that data after a restart.
     */
    private static final String ANT_SERVICE_RECOVER_FILE = "col_last.txt";
    /**
     * Holds last upload time, account date, route flush marker, route and country. It is read once
     * in workerInit and rewritten on each save.
     */
    private static final String ANT_SERVICE_CONFIG_FILE = "config.txt";
    
    public static final String CONFIG_ATRI_LAST_UPLOAD_TIME = "LastUploadTimeMillis";
    public static final String CONFIG_ATRI_ACCOUNT_DATE = "AccountDate";
    public static final String CONFIG_ATRI_COUNTRY = "Country";
    public static final String CONFIG_ATRI_ROUTE = "Route";
    /**
     * The saved Route is reused at startup only when this field equals
     * CONFIG_ATRI_ROUTE_FLUSH_KEY. Each save writes that key back.
     */
    public static final String CONFIG_ATRI_ROUTE_FLUSH = "RouteFlush";
    public static final String CONFIG_ATRI_ROUTE_FLUSH_KEY = AntConfig.AntServerRouteFlush;
    
    // for debug 
    public static final boolean DEBUG_ACCOUNT_DATE_AUTO_ADD = false;
    public static final String DEBUG_ACCOUNT_DATE_BEGIN = "20140918";
    
    private final int SYNC_FILE_INTERVAL_MS = AntConfig.AntSyncFileIntervalMs;
    
    private String CONFIG_TYPE = "Config";
    
    /**
     * Camera entries are matched on IdVendor, IdProduct and SerialNumber, and firmware entries on
     * MacAddr. Neither list is cleared after a save, so they persist through the recovery file.
     */
    private JSONArray mCameraJArray;
    private JSONObject mAppEvent;
    private JSONObject mDeviceEvent;
    private JSONArray mFirmwareJArray;
    private JSONArray mUpgradeJArray;
    private JSONArray mGpsJArray;
    /**
     * Counts per click name. It is cleared after each save, so a daily file holds only the clicks
     * since the previous save.
     */
    private HashMap<String,Integer> mClickEventMap;
    /**
     * Begin events waiting for their end, keyed by eventId. handleTimeEvent removes an entry when
     * its end arrives.
     */
    private HashMap<String, AntActivityCache.TimeEventEntry> mTimeEventMap;
    /**
     * Finished time events with their durations, written to the daily file and then cleared.
     */
    private JSONArray mTimeEventJArray;
    private JSONObject mSettingsEvent;
    
    /**
     * yyyyMMdd, used to name the per-day collection file.
     */
    private String mAccountDate;
    /**
     * yyyyMMdd_HHmmss, used to name daily and error files. forceWrite may append an uptime suffix
     * to it.
     */
    private String mAccountDateTime;
    
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Created inside onCreate, so it is bound to that thread's looper. It carries only the debug
     * ticker.
     */
    private Handler mHandler;
    
    private AntSyncService mSyncService;
    
    /**
     * Stays null until the config file is parsed, a config event arrives or the first save runs.
     */
    private JSONObject mJsonConfig;
    
    private final IBinder mBinder = new LocalBinder();
    /**
     * Gives in-process clients the service object itself, so they call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        AntCoreService getService() {
            Log.d(TAG, "getService");
            return AntCoreService.this;
        }
    }
    
    public IBinder onBind (Intent intent){
        Log.d(TAG, "onBind");   
        return mBinder;
    }   
    
    public void onCreate (){
        Log.d(TAG, "onCreate");
        
        super.onCreate();
        
        mCameraJArray = new JSONArray();
        mFirmwareJArray = new JSONArray();
        mUpgradeJArray = new JSONArray();
        mGpsJArray = new JSONArray();
        mTimeEventJArray = new JSONArray();
        
        mClickEventMap = new HashMap<String,Integer>();

        mTimeEventMap = new HashMap<String, AntActivityCache.TimeEventEntry>();
        
        mSettingsEvent = new JSONObject();
        
        // The thread must be started before getLooper is used for mWorkerHandler.
        mWorkerThread = new HandlerThread(ThreadName);
        mWorkerThread.start();

        mHandler = new Handler();
        mHandler.post(mTestTimerRunnable);
        
        // Sets the account date strings before any save can use them to build file names.
        updateServiceTime();
        
        // Built before the worker posts, because workerInit, the periodic sync and saves all call
        // into it.
        mSyncService = new AntSyncService(this);
        
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        
        // run workerInit() on the worker thread instead of calling it directly in onCreate()
        mWorkerHandler.post(new Runnable(){  
            @Override   
            public void run() {  
                workerInit();  
            }  
        });
        
        // The runnable reposts itself after each sync finishes, so the gap between syncs is the
        // interval plus the time syncFiles takes. Quitting the worker looper in onDestroy drops
        // the pending repost.
        mWorkerTimerSyncRunnable = new Runnable(){
            @Override
            public void run() {
                mSyncService.syncFiles(false);
                
                mWorkerHandler.postDelayed(this, SYNC_FILE_INTERVAL_MS);
            }        
        };
       
        mWorkerHandler.postDelayed(mWorkerTimerSyncRunnable, SYNC_FILE_INTERVAL_MS);
    }

    /**
     * False until workerInit finishes. beforeUnbind also clears it while a queued save and sync
     * are pending.
     */
    private boolean mReady = false;
    
    public boolean IsReady(){
        return mReady;
    };
    
    private void workerInit(){
        // read event from recovery file
        String recoverPath = AntFileUtils.buildAbsolutePath(null, ANT_SERVICE_RECOVER_FILE);
        Log.d(TAG, "recovery file: " + recoverPath);
        // If the file cannot be parsed, the fields keep their onCreate defaults. mAppEvent and
        // mDeviceEvent then stay null.
        AntJsonFileParser fileParser = new AntJsonFileParser(recoverPath);     
        if (fileParser.ready) {
            mCameraJArray = fileParser.getJsonArray("Camera");
            mFirmwareJArray = fileParser.getJsonArray("Firmware");
            mAppEvent = fileParser.getJsonObject("App");
            mDeviceEvent = fileParser.getJsonObject("Device");
            mSettingsEvent = fileParser.getJsonObject("Settings");
        }
        
        // read event from config file
        String configPath = AntFileUtils.buildAbsolutePath(null, ANT_SERVICE_CONFIG_FILE);
        Log.d(TAG, "config file: " + configPath);
        AntJsonFileParser fileParser2 = new AntJsonFileParser(configPath);     
        if (fileParser2.ready) {
            mJsonConfig = fileParser2.getSelf();
            
            String millis;
            // Stays 0 when the config has no upload time. 0 is still passed to
            // updateLastUploadTime.
            long millisLong = 0;
            try {
                millis = mJsonConfig.getString(CONFIG_ATRI_LAST_UPLOAD_TIME);
                millisLong = Long.parseLong(millis);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSyncService.updateLastUploadTime(millisLong);
            
            String flush = null;
            JSONArray route = null;
            try {
                flush = mJsonConfig.getString(CONFIG_ATRI_ROUTE_FLUSH);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Without the matching marker, route stays null and initServerRoute receives null for
            // it.
            if(flush!=null && flush.equals(CONFIG_ATRI_ROUTE_FLUSH_KEY)){
                try {
                    route = mJsonConfig.getJSONArray(CONFIG_ATRI_ROUTE);
                } catch (JSONException e) {
                    Log.d(TAG, "no route in config.txt !");
                    e.printStackTrace();
                }                
            }else{
                Log.d(TAG, "ignore route in config.txt !");
            }

            String country = null;
            try {
                country = mJsonConfig.getString(CONFIG_ATRI_COUNTRY);
            } catch (JSONException e) {
                    Log.d(TAG, "no country in config.txt !");
                e.printStackTrace();
            }
                        
            // route and country may each be null here when their keys are absent.
            mSyncService.mServerRoute.initServerRoute(route, country);
        } else {
            // No parsable config, so both arguments are null.
            mSyncService.mServerRoute.initServerRoute(null, null); // first run: default routes
        }
        
        mReady=true;
        Log.d(TAG, "asyncInitialize done");
    }
    
    /**
     * Runs on the worker from beforeUnbind, or on the caller's thread from forceWrite. It writes
     * the collection, recovery, config, optional error and daily files, notifying the sync service
     * of each new data file. Afterwards it resets only the per-session lists. With jError non-null
     * it also embeds the collection in the error object and asks the sync service to copy pending
     * files for upload.
     */
    private synchronized void workerSaveActivityData( JSONObject jError){
        Log.d(TAG, "asyncSaveActivityData start");
        
        JSONObject jCol = new JSONObject();
        try {
            jCol.put("App", mAppEvent);
            jCol.put("Device", mDeviceEvent);
            jCol.put("Settings", mSettingsEvent);
            jCol.put("Camera", mCameraJArray);
            jCol.put("Firmware", mFirmwareJArray);
        } catch (JSONException e) {
            Log.e(TAG,"failed to format json data!");
            e.printStackTrace();
        }
        
        // Example: mAccountDate "20150301" gives data/Collection/col_20150301.txt. Saves on the
        // same day overwrite that one file.
        String colName = "col_"+mAccountDate + ".txt";
        AntFileUtils.writeDisk("data/Collection", colName, jCol.toString().getBytes());
        AntFileUtils.writeDisk(null, ANT_SERVICE_RECOVER_FILE, jCol.toString().getBytes());

        // On a first run there is no config yet, so one is created here and written below.
        if(mJsonConfig == null){
            mJsonConfig = new JSONObject();
        }
        try {
            mJsonConfig.put(CONFIG_ATRI_ACCOUNT_DATE, mAccountDate);
            // Writing the marker makes the next workerInit reuse the route saved here.
            mJsonConfig.put(CONFIG_ATRI_ROUTE_FLUSH,CONFIG_ATRI_ROUTE_FLUSH_KEY);
            mJsonConfig.put(CONFIG_ATRI_ROUTE, mSyncService.mServerRoute.getUpdatedRoute());
            mJsonConfig.put(CONFIG_ATRI_COUNTRY, mSyncService.mServerRoute.getCountry());            
        } catch (JSONException e) {
            e.printStackTrace();
        }            
        AntFileUtils.writeDisk(null, ANT_SERVICE_CONFIG_FILE, mJsonConfig.toString().getBytes());
        
        mSyncService.notifyFileChanged("data/Collection/" + colName);
                
        // with error
        if(jError != null){
            try {                
                Log.d(TAG,"log error adb with all infomation!!!");

                jError.put("Collection", jCol);
                
                // The error file name uses the full date-time, so separate errors do not share one
                // file unless their times are equal.
                String errName = "err_"+mAccountDateTime + ".txt";
                AntFileUtils.writeDisk("data/Error", errName, jError.toString().getBytes());
                mSyncService.notifyFileChanged("data/Error/" + errName);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }            
        }
        
        JSONObject jDaily = new JSONObject();
        
        JSONObject jClick = new JSONObject();
        
        // Converts the counter map into a JSON object of name to count for the daily file.
        Iterator<String> iterator = mClickEventMap.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                jClick.put(key, mClickEventMap.get(key).intValue());
            } catch (JSONException e) {
                Log.e(TAG,"failed to format json click event!");
                e.printStackTrace();
            }
        }
        
        try {
            jDaily.put("Click", jClick);
            jDaily.put("Now", mAccountDateTime);
            jDaily.put("TimeEvent", mTimeEventJArray);
            jDaily.put("Gps", mGpsJArray);
            jDaily.put("Upgrade", mUpgradeJArray);
        } catch (JSONException e) {
            Log.e(TAG,"failed to format json data!");
            e.printStackTrace();
        }
        
        // Example: "20150301_143005" gives data/Daily/act_20150301_143005.txt. Two saves within
        // the same second would reuse that name.
        String actName = "act_"+mAccountDateTime+".txt";
        AntFileUtils.writeDisk("data/Daily", actName, jDaily.toString().getBytes());        
        mSyncService.notifyFileChanged("data/Daily/" + actName);
        
        // with error
        if(jError != null){
            // An error triggers an immediate copy of pending files to the upload area rather than
            // waiting for the next sync.
            mSyncService.copyPaddingFilsToUploadDir();
        }
        
        // Only per-session data is reset. App, Device, Settings, Camera and Firmware keep
        // accumulating across saves.
        mGpsJArray = new JSONArray();
        mUpgradeJArray = new JSONArray();
        mTimeEventJArray = new JSONArray();
        mTimeEventMap.clear();
        mClickEventMap.clear();
        
    }
    
    public void onDestroy (){
        Log.d(TAG, "onDestroy");
        // Stops the debug ticker. quit() also discards queued worker messages, including the
        // periodic sync and any save not yet run.
        mHandler.removeCallbacks(mTestTimerRunnable);
        mWorkerThread.quit();
        super.onDestroy();
    }
    
    public void onRebind (Intent intent){
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }
    
    /**
     * Limits the extra ticker post in onStart to the first start.
     */
    private boolean mOnce = false;
    public void onStart (Intent intent, int startId){
        Log.d(TAG, "onStart startId:"+startId);
        super.onStart(intent, startId);
        if(!mOnce){
            mHandler.post(mTestTimerRunnable);
            mOnce = true;
        }
    }
    
    public int onStartCommand (Intent intent, int flags, int startId){
        Log.d(TAG, "onStartCommand flags:"+flags+" startId:"+startId);
        // Returns START_STICKY so the system recreates the service if it is killed while started.
        super.onStartCommand(intent, START_STICKY, startId);
        return START_STICKY;
    }
    
    public boolean onUnbind (Intent intent){
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    

    /**
     * Both strings are formatted from one Date, so the date and date-time always name the same
     * moment.
     */
    private synchronized void updateServiceTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        mAccountDateTime = sdf.format(date);
        mAccountDate = sdf2.format(date);
        
        // Keeps the account date in an already loaded config in step with the clock before the
        // next write.
        if(mJsonConfig != null){
            try {
                mJsonConfig.put(CONFIG_ATRI_ACCOUNT_DATE, mAccountDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        Log.d(TAG, "mAccountDate:"+mAccountDate);
    }
    
    private Runnable mWorkerTimerSyncRunnable;
    
    /**
     * Debug heartbeat that logs a counter and reposts itself every 5000 ms on mHandler.
     */
    private Runnable mTestTimerRunnable = new Runnable(){
        int times = 0;
        @Override
        public void run() {
            if(DEBUG)
                Log.v(TAG, "mTestTimerRunnable, times:"+times++);
            mHandler.postDelayed(this, 5000);
        }
    };
    
    /**
     * Set by the AntUploadToServerOnPause click event. The next beforeUnbind consumes it, asks for
     * a forced syncFiles(true), then clears it.
     */
    private boolean mUploadToServerOnPause = false;
    /**
     * Refreshes the time strings on the caller's thread, so the queued save names its files with
     * the moment of unbinding. mReady is cleared until the worker has saved and synced.
     */
    public void beforeUnbind( String activityName){
        Log.d(TAG, "beforeUnbind");  
                        
        updateServiceTime();
        
        mReady = false;
        // run workerSaveActivityData() on the worker thread instead of calling it directly in beforeUnbind()
        mWorkerHandler.post(new Runnable(){  
            @Override   
            public void run() { 
                workerSaveActivityData(null);
                
                if(mUploadToServerOnPause){
                    Log.d(TAG, "mUploadToServerOnPause!");  
                    
                    mSyncService.syncFiles(true);  
                    mUploadToServerOnPause = false;
                }else{
                    mSyncService.syncFiles(false);   
                }
                
                mReady = true;
            }  
        });
        
    }
    
    /**
     * Saves synchronously on the calling thread instead of posting to the worker. It always
     * returns true.
     */
    public synchronized boolean forceWrite(JSONObject jError){
        boolean ret = true;
        
        if(DEBUG) Log.i(TAG, "forceWrite! " +jError.toString());
        
        // append uptime to the service time (yyyyMMdd_HHmmss) to avoid overwriting earlier files
        mAccountDateTime = mAccountDateTime.substring(0, 15) + SystemClock.uptimeMillis();

        workerSaveActivityData(jError);
        
        return ret;
    }
    
    // for main ui event
    public synchronized int handleEvent(JSONObject jEvent){
        int ret = 0;
        
        if(jEvent != null){
            String itemType;
            try {
                itemType = jEvent.getString("Type");
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
            
            if (DEBUG) Log.v(TAG, "handle: jEvent type: "+itemType+"\n>>>" + jEvent.toString());
            
            if (itemType.equals("Camera")){
                handleCameraEvent(jEvent);
            }else if(itemType.equals("App")){
                mAppEvent = jEvent;
            }else if(itemType.equals("Device")){
                mDeviceEvent = jEvent;
            }else if(itemType.equals("Firmware")){
                handleFirmwareEvent(jEvent);
            }else if(itemType.equals("Settings")){
                handleSettingsEvent(jEvent);
            }else if(itemType.equals("Upgrade")){
                handleUpgradeEvent(jEvent);
            }else if(itemType.equals("Gps")){
                handleGpsEvent(jEvent);
            }else if(itemType.equals("Others")){
                Log.w(TAG, "unhandle: not implement others event: "+ jEvent.toString());
            }else{
                Log.w(TAG, "unhandle: not implement event type:"+itemType);
                ret = -1;
            }        
        }

        return ret;
    }
    
    // for record:activity: click event
    public synchronized int handleEvent(String clickEvent){
        int ret = 0;
        
        if(clickEvent != null){
            if(DEBUG) Log.v(TAG, "handle clickEvent: "+ clickEvent);
            
            if(clickEvent.equals(AntAgent.AntUploadToServerOnPause)){
                mUploadToServerOnPause = true;
            }else if(mClickEventMap.containsKey(clickEvent)){
                Integer number = mClickEventMap.get(clickEvent);
                number++;
                mClickEventMap.put(clickEvent, number);                
            }else{
                mClickEventMap.put(clickEvent, 1);
            }
        }
        return ret;
    }
    
    // for record:activity: duration events
    public synchronized int handleTimeEvent(AntActivityCache.TimeEventEntry timeEvent){
        int ret = 0;
        
        if(DEBUG) Log.v(TAG, "handle timeEvent: "+ timeEvent.eventId);
        if(timeEvent.begin){
            if(mTimeEventMap.containsKey(timeEvent.eventId)){
                Log.e(TAG, "time event begin twice. id:"+timeEvent.toString());
            }else{
                mTimeEventMap.put(timeEvent.eventId, timeEvent);
            }
        }else{
            if(!mTimeEventMap.containsKey(timeEvent.eventId)){
                Log.w(TAG, "time event no begin. id:"+timeEvent.toString());
            }else{
                // pair the end event with its begin event
                AntActivityCache.TimeEventEntry beginEvent = mTimeEventMap.remove(timeEvent.eventId);
                
                JSONObject jEvent = new JSONObject();
                try {
                    // Duration uses integer division, so it truncates. Example: begin uptime 10000
                    // and end 73500 give 63 seconds.
                    int seconds = (int) ((timeEvent.uptime - beginEvent.uptime) / 1000);
                    jEvent.put("Seconds", seconds);
                    jEvent.put("EventId", timeEvent.eventId);
                    jEvent.put("Now", new Date(timeEvent.uptime).toGMTString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
                mTimeEventJArray.put(jEvent);
            }
        }

        return ret;
    }
    
    /**
     * Replaces the entry whose MacAddr matches, otherwise appends. When no match is found the loop
     * leaves i equal to the length, which triggers the append. An empty list skips the loop,
     * leaving i at 0, so the event is appended without its MacAddr being read. If a JSONException
     * occurs while scanning, the event is dropped.
     */
    private void handleFirmwareEvent(JSONObject jFirmware){

        // override firmware
        int i=0;
        if(mFirmwareJArray.length() >0){
            try {
                String jMac = jFirmware.getString("MacAddr");
                for(i=0;i<mFirmwareJArray.length();i++){
                    JSONObject subItem = mFirmwareJArray.getJSONObject(i);
                    String cameraMac = subItem.getString("MacAddr");

                    if(jMac.equals(cameraMac)){
                        if(DEBUG) Log.d(TAG,"override jFirmware:"+jFirmware.toString());
                        mFirmwareJArray.put(i, jFirmware);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(DEBUG) Log.d(TAG,"skiped jFirmware:"+jFirmware.toString());
                return;
            }       
        }
 
        if( i == mFirmwareJArray.length()){
            if(DEBUG) Log.d(TAG,"insert jFirmware:"+jFirmware.toString());
            mFirmwareJArray.put(jFirmware); 
        }
        
    }
    
    /**
     * Same replace-or-append scheme as firmware, keyed on IdVendor, IdProduct and SerialNumber
     * together. A non-empty list drops an event if any of these fields is missing from it or from
     * an entry read before a match.
     */
    private void handleCameraEvent(JSONObject jCamera){

        int i=0;
        if(mCameraJArray.length() >0){
            try {
                String vendorId = jCamera.getString("IdVendor");
                String productId = jCamera.getString("IdProduct");
                String serialNum = jCamera.getString("SerialNumber");
                
                for(i=0;i<mCameraJArray.length();i++){
                    JSONObject subItem = mCameraJArray.getJSONObject(i);
                    String loop_vendorId = subItem.getString("IdVendor");
                    String loop_productId = subItem.getString("IdProduct");
                    String loop_serialNum = subItem.getString("SerialNumber");

                    if(vendorId.equals(loop_vendorId) &&
                            productId.equals(loop_productId) &&
                            serialNum.equals(loop_serialNum) ){

                        if(DEBUG) Log.d(TAG,"force update jCamera:"+jCamera.toString());
                        mCameraJArray.put(i, jCamera);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(DEBUG) Log.d(TAG,"skiped jCamera:"+jCamera.toString());
                return;
            }       
        }
 
        if( i == mCameraJArray.length()){
            if(DEBUG) Log.d(TAG,"insert jCamera:"+jCamera.toString());
            mCameraJArray.put(jCamera); 
        }
        
    }
    
    /**
     * Merges key by key into mSettingsEvent and stores values as strings. Keys that are absent
     * from the event keep their earlier values.
     */
    private void handleSettingsEvent(JSONObject jSettings){
        Iterator itor = jSettings.keys();
        while(itor.hasNext()){
            String key = itor.next().toString();
            String value_new = null;
            try {
                value_new = jSettings.getString(key);
                mSettingsEvent.put(key, value_new);
            } catch (JSONException e) {                
                Log.d(TAG,"update jSettings failed key:"+key+" value:"+value_new);
                e.printStackTrace();
            }
        }
        
        if(DEBUG) Log.d(TAG,"update jSettings:"+mSettingsEvent.toString());
    }
    
    /**
     * Appended as received and cleared after the next save.
     */
    private void handleUpgradeEvent(JSONObject jUpgrade){
        
        if(DEBUG) Log.d(TAG,"handleUpgradeEvent:"+jUpgrade.toString());
   
        mUpgradeJArray.put(jUpgrade);        
        
    }
    
    /**
     * Appended as received and cleared after the next save.
     */
    private void handleGpsEvent(JSONObject jGps){
        
        if(DEBUG) Log.d(TAG,"handleGpsEvent:"+jGps.toString());
   
        mGpsJArray.put(jGps);  
    }
    
    /**
     * Posts a config update to the worker, so it runs in order with the worker's queued saves. A
     * null value is ignored. The key then goes to disk with the next config write in
     * workerSaveActivityData.
     */
    public void workerPostConfigEvent(final String eventKey, final String eventValue){
    	if(eventValue != null){
    		if(DEBUG) Log.v(TAG, "handle handleConfigEvent: "+ eventKey +":"+eventValue);
    		mWorkerHandler.post(new Runnable(){

				@Override
				public void run() {
					if(mJsonConfig == null){
						mJsonConfig = new JSONObject();
					}
					try {
						mJsonConfig.put(eventKey, eventValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    			
    		});
    	}
    }
}
