package com.jalvedex.camplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CamPlayer {
    public static final String TAG = "CamPlayer";
    
    private static boolean sSupportNeon = false;
    private static boolean sSupportVFPv3 = false;
    private static boolean sSupportVFP = true;
    // pick the native library matching the CPU features listed in /proc/cpuinfo
    static {
        File file = new File("/proc/cpuinfo");
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while(true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    
                    if (line.startsWith("Features")) {
                        if (line.contains("neon")) {
                            sSupportNeon = true;
                            Log.d(TAG,  "neon supported");
                            System.loadLibrary("jniBossPlayer");
                            continue;
                        } else if (line.contains("vfpv3")) {
                            sSupportVFPv3 = true;
                            Log.d(TAG,  "vfpv3 supported");
                            System.loadLibrary("jniBossPlayer_vfpv3");
                        }                        
                    }
                }
                if (br != null) {
                    br.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        nativeInit();
    }
    
    // keep track whether or not the caller is holding a lock to stay awake
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mStayAwake;
    private boolean mScreenOnWhilePlaying;
    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;

    private int mNativeContext; // accessed by native methods
    private EventHandler mEventHandler;
    private OnEventListener mOnEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private HistogramCallback mHistogramCallback;
  
    public CamPlayer() {
        // set up event handler
        Looper looper;
        if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        /*
         * Native setup requires a weak reference to our object.
         */
        nativeSetup(new WeakReference<CamPlayer>(this));
    }

    /**
     * Sets the SurfaceHolder to use for displaying the video.
     *
     * @param holder the SurfaceHolder to use for video display
     */
 
    public void setDisplay(SurfaceHolder holder) {
        if (holder != null) {
            mSurface = holder.getSurface();
        } else {
            mSurface = null;
        }
        mSurfaceHolder = holder;
        nativeSetSurface(mSurface);
        updateSurfaceScreenOn();
    }

    public void setOnEosListener(OnEventListener l)
    {
        mOnEventListener = l;
    }
    
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l)
    {
        mOnVideoSizeChangedListener = l;
    }
    
    public void setHistogramCallback(HistogramCallback cb) {
        mHistogramCallback = cb;
        setHasHistogramCallback(cb != null, false);
    }

    /**
     * Prepares the specified url for playback.
     *
     * @param url url of server streaming to reading.
     *
     * @return int indicating success of failure
     */
    public int prepareUrl(String url) {
        synchronized (this) {
            return nativePrepare(url);
        }
    }

    /**
     * Starts playback
     *
     * @return int indicating success of failure
     */
    public int start() {
        synchronized (this) {
            stayAwake(true);
            return nativeStart();
        }
    }

    /**
     * Stops playback
     *
     * @return int indicating success of failure
     */
    public int stop() {
        synchronized (this) {
            stayAwake(false);
            return nativeStop();
        }
    }

    /**
     * Releases resources associated with this player.
     */
    public int release() {
        Log.w(TAG, "release");
        synchronized (this) {
            stayAwake(false);
            updateSurfaceScreenOn();
            return nativeDeinit();
        }
    }

    /**
     * Sets the wake lock for this player.
     * <p>
     * Note that this method only works when your application holds the
     * {@link android.Manifest.permission#WAKE_LOCK} permission.
     *
     * @param context the Context to use
     * @param mode  the power/wake mode to set
     */
    public void setWakeMode(Context context, int mode)
    {
        boolean washeld = false;
        
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        
        PowerManager pm =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, CamPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log.w(TAG, "finalize");
        super.finalize();
    }

    private class EventHandler extends Handler {
        private CamPlayer mPlayer;
        
        public EventHandler(CamPlayer player, Looper looper) {
            super(looper);
            mPlayer = player;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mPlayer.mNativeContext == 0) {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }
            switch(msg.what) {
            case MEDIA_RESOURCE_UNAVAILABLE:
                 if (mOnEventListener != null)
                     mOnEventListener.onResourceUnavailable();
                 break;
            case MEDIA_EOS:
                Log.i(TAG, "end of stream");
                if (mOnEventListener != null)
                    mOnEventListener.onEos();
                break;
            case MEDIA_VIDO_SIZE_CHANGED:
                if (mOnVideoSizeChangedListener != null)
                    mOnVideoSizeChangedListener.onVideoSizeChanged(msg.arg1, msg.arg2);
                break;
            case PREVIEW_HISTOGRAM:
                if (mHistogramCallback != null)
                    mHistogramCallback.onHistogram((byte[])msg.obj);
                break;
            default:
                Log.e(TAG, "Unknown message type " + msg.what);
            }
            return;
        }
    }

    private static final int MEDIA_RESOURCE_UNAVAILABLE = 1;
    private static final int MEDIA_EOS = 2;
    private static final int MEDIA_VIDO_SIZE_CHANGED = 3;
    private static final int PREVIEW_HISTOGRAM = 4;
    
    /*
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * We use a weak reference to the original player object so that the native
     * code is safe from the object disappearing from underneath it.  (This is
     * the cookie passed to nativeSetup().)
     */
    private static void postEventFromNative(Object player_ref, int what, int arg1 , int arg2, Object obj)
    {
        CamPlayer player = (CamPlayer)((WeakReference)player_ref).get();
        if (player == null) {
            return;
        }

        if(player.mEventHandler != null){
            Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            player.mEventHandler.sendMessage(m);
        }
    }

    private native static int nativeInit();
    private native int nativeSetup(Object arg);
    private native int nativeDeinit();
    private native int nativePrepare(String url);
    private native int nativeStart();
    private native int nativeStop();
    private native int nativeSetSurface(Object surface);
    private final native void setHasHistogramCallback(boolean has, boolean update) ;

    public interface OnEventListener {
        public void onEos();
        public void onResourceUnavailable();
    }

    public interface OnVideoSizeChangedListener {
        
        /**
         * Called to indicate the video size is changed after stream being prepared. 
         * @param w
         * @param h
         */
        public void onVideoSizeChanged(int w, int h);
    }
    
    public interface HistogramCallback {
        public void onHistogram(byte[]buf);
    }
}
