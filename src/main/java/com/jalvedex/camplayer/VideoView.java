/*
 * Shows a live camera stream on a SurfaceView by owning a CamPlayer bound to the view's surface.
 * The surface callback keeps mSurfaceHolder current, and openVideo needs both that holder and a
 * URL from setBossUrl before it builds a player, so startLiveView can only succeed after the
 * surface exists. Player events reach this view through the CamPlayer listener interfaces and are
 * forwarded to whichever listeners the caller set on the view.
 */
package com.jalvedex.camplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoView extends SurfaceView implements CamPlayer.OnEventListener,  CamPlayer.OnVideoSizeChangedListener {
    public static final String TAG = "VideoView";
    
    /**
     * Null until surfaceCreated or surfaceChanged, and reset to null on surfaceDestroyed;
     * openVideo will not build a player while it is null.
     */
    private SurfaceHolder mSurfaceHolder;
    private CamPlayer mPlayer;
    private String mUrl;
    private OnStreamEventListener mOnStreamEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    /**
     * Only read when openVideo builds a player, so setting it after startLiveView has no effect on
     * the player already running.
     */
    private CamPlayer.HistogramCallback mHistogramCallback;
    
    public VideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
         initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
         initVideoView();
    }

    public VideoView(Context context)
    {
        super(context);
         initVideoView();
    }

    public void setOnStreamEventListener(OnStreamEventListener l)
    {
        mOnStreamEventListener = l;
    }
    
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l)
    {
        mOnVideoSizeChangedListener = l;
    }

    public void setHistogramCallback(CamPlayer.HistogramCallback cb)
    {
        mHistogramCallback = cb;
    }

    private void initVideoView()
    {
        getHolder().addCallback(mSHCallback);
    }
    
    public void setBossUrl(String url)
    {
        mUrl = url;
    }

    /**
     * Returns true only when openVideo succeeds and start returns a non-negative code; for
     * example, before the surface exists openVideo gives -1 and this returns false without
     * starting anything.
     */
    public boolean startLiveView() {
        boolean ret = false;
        if (openVideo() >= 0) {
            int ret2 = 0;
            if (mPlayer != null)
                ret2 = mPlayer.start();              
            ret = ret2 >= 0;
        }
        return ret;
    }

    public void stopLiveView()
    {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
    }
        
    /**
     * Returns -1 without touching any player when the URL or the surface is missing; otherwise it
     * releases any earlier player, builds and wires a new one, and returns the result of
     * prepareUrl.
     */
    private int openVideo()
    {
        int ret = -1;
        if (mUrl != null && mSurfaceHolder != null) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            
            mPlayer = new CamPlayer();            
            mPlayer.setDisplay(mSurfaceHolder);
            mPlayer.setScreenOnWhilePlaying(true);
            // Registering this view as the player's event listener is how onEos and
            // onResourceUnavailable below get called.
            mPlayer.setOnEosListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setHistogramCallback(mHistogramCallback);
            ret = mPlayer.prepareUrl(mUrl);
        }
        return ret;
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
    {
        // Playback stops because the surface it drew to is gone; the player object is kept, so a
        // later surfaceCreated rebinds the display to it but does not restart it.
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            mSurfaceHolder = null;
            if (mPlayer != null) {
              mPlayer.stop();
            }
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
            mSurfaceHolder = holder;
            if (mPlayer != null) {
                mPlayer.setDisplay(holder);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            mSurfaceHolder = holder;
            if (mPlayer != null) {
                mPlayer.setDisplay(holder);
            }
       
        }
    };
    
    public interface OnStreamEventListener {
        public void onEos();
        public void onResourceUnavailable();
    }

    @Override
    public void onEos() {
        if (mOnStreamEventListener != null)
            mOnStreamEventListener.onEos();
    }

    @Override
    public void onResourceUnavailable() {
        if (mOnStreamEventListener != null)
            mOnStreamEventListener.onResourceUnavailable();
    }
    
    public interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(int w, int h);
    }
    /**
     * Logs the new size and passes it on unchanged to the caller's listener, if one is set.
     */
    @Override
    public void onVideoSizeChanged(int w, int h) {
        Log.d(TAG, "size changed " + w + " " + h);
        if (mOnVideoSizeChangedListener != null)
            mOnVideoSizeChangedListener.onVideoSizeChanged(w, h);
    }
}
