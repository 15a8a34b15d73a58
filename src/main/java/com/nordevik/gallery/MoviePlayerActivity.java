/*
 * Plays the video URL given as the launching intent's data in a VideoView with a MediaController.
 * A buffering indicator shows until the player is prepared and whenever the player reports
 * buffering. The activity closes when playback completes or after an error dialog is dismissed.
 * Pausing saves the playback position and resuming seeks back to it.
 */
package com.nordevik.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.nordevik.weyefeye.R;
import com.iv.ant.AntAgent;

public class MoviePlayerActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
	private static final String TAG = "MoviePlayerActivity";
	
	private VideoView mVideoView;
	private int mCurrentPos;
	private View mProgressBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		String url = intent.getDataString();
		// Finishing from onCreate skips onResume and onPause, and the null check in onDestroy
		// covers the views never being set up.
		if (url == null) {
			finish();
		} else {
			setContentView(R.layout.movie_activity);
			
			mVideoView = (VideoView)findViewById(R.id.video);
			mProgressBar = findViewById(R.id.buffering_indicator);
			
			MediaController controller = new MediaController(this);
			
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnInfoListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnCompletionListener(this);
			
			mVideoView.setVideoPath(url);	
			mVideoView.setMediaController(controller);
			controller.setMediaPlayer(mVideoView);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mProgressBar.setVisibility(View.GONE);
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	/**
	 * Returning true marks the error as handled, so the completion listener is not called and the
	 * activity only closes when the dialog's button is pressed.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_msg_title_error)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.gallery_error_while_playing_stream)
	    .setPositiveButton(getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).create().show();
		return true;
	}

	@Override
	protected void onPause() {
		mVideoView.pause();
		// The position is read after pausing so it matches the frame left on screen. onResume
		// seeks to it, and on the first resume it is still 0.
		mCurrentPos = mVideoView.getCurrentPosition();
		AntAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shown on every resume and hidden again by onPrepared or by the end of buffering in
		// onInfo.
		mProgressBar.setVisibility(View.VISIBLE);
		mVideoView.seekTo(mCurrentPos);
		mVideoView.start();
		AntAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		if (mVideoView != null)
			mVideoView.stopPlayback();
		super.onDestroy();
	}

	@Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {    
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            mProgressBar.setVisibility(View.VISIBLE);
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            mProgressBar.setVisibility(View.GONE);
            break;
        default:
        	Log.i(TAG, "onInfo " + what);
        	break;
        }
        
        // Returning false leaves the event open to any other handling by the player.
        return false;
	}

}
