/*
 * Compound control in which the user drags a seek bar to switch between capture and record modes,
 * and a toggle button that can't be clicked shows the current mode. When the bar is released, the
 * mode is chosen by which side of the midpoint the thumb is on. The listener given to
 * setOnClickListener fires only when that changes the mode. Whether the bar is enabled also
 * depends on enableModeSwitchBtn.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.nordevik.weyefeye.R;

public class OpeartionModeSwitcher extends RelativeLayout implements
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "OpeartionModeSwitcher";
	private boolean DEBUG = false;
	private SeekBar mSeekBar;
	private final int MIN_OFFSET = 30;
	private final int MAX_OFFSET = 100;
	private ToggleButton mStateBtn;
	/**
	 * Starts false, so toRecordMode changes nothing until toCaptureMode has run once.
	 */
	private boolean mIsCaptureMode = false;
	private boolean mCanRecording;

	private View.OnClickListener mListener;

	public OpeartionModeSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.opeartion_mode_switcher_layout,
				this);
		mSeekBar = (SeekBar) view.findViewById(R.id.mode_seekBar);
		mStateBtn = (ToggleButton) view.findViewById(R.id.mode_toggle_btn);

		if (mSeekBar != null) {
			mSeekBar.setOnSeekBarChangeListener(this);
			mSeekBar.setThumbOffset(MIN_OFFSET);

		}
		if (mStateBtn != null) {
			// The button only shows the mode; input comes from the seek bar.
			mStateBtn.setClickable(false);
		}

	}

	public OpeartionModeSwitcher(Context context) {
		this(context, null);
	}

	public void toCaptureMode() {
		if (DEBUG)
			Log.d(TAG, "toCaptureMode");
		// The guard leaves the bar and button alone on a repeated call; onStopTrackingTouch relies
		// on this to tell whether the mode changed.
		if (!mIsCaptureMode) {
			mIsCaptureMode = true;
			mStateBtn.setChecked(true);
			mSeekBar.setProgress(-MIN_OFFSET);
			mSeekBar.setBackgroundResource(R.drawable.main_afmf_seek_bg_left);
		}
	}

	public void toRecordMode() {
		if (DEBUG)
			Log.d(TAG, "toRecordMode");
		if (mIsCaptureMode) {
			mIsCaptureMode = false;
			mStateBtn.setChecked(false);
			mSeekBar.setProgress(MAX_OFFSET);
			mSeekBar.setBackgroundResource(R.drawable.main_afmf_seek_bg_right);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress below 30 snaps to 0.
		if (progress < MIN_OFFSET)
			mSeekBar.setProgress(0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seekBar.setBackgroundResource(R.drawable.main_afmf_seek_blackgroup);
		seekBar.setThumb(getResources().getDrawable(
				R.drawable.main_afmf_seek_thumb));

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (DEBUG)
			Log.d(TAG, "onStopTrackingTouch progress=" + seekBar.getProgress());
		boolean captureMode = mIsCaptureMode;
		// The threshold is (100 - 30) / 2 + 30 = 65: releasing at 64 or less selects capture, 65
		// or more selects record.
		if (seekBar.getProgress() < (MAX_OFFSET - MIN_OFFSET) / 2 + MIN_OFFSET) {
			toCaptureMode();
		} else {
			toRecordMode();
		}

		if (mIsCaptureMode == captureMode) { // let go on the side of its mode: the bar goes back there
			seekBar.setProgress(mIsCaptureMode ? -MIN_OFFSET : MAX_OFFSET);
			seekBar.setBackgroundResource(mIsCaptureMode ? R.drawable.main_afmf_seek_bg_left
					: R.drawable.main_afmf_seek_bg_right);
		} else if (mListener != null)
			mListener.onClick(this);

		// Hides the thumb again after a drag; onStartTrackingTouch shows it.
		seekBar.setThumb(getResources().getDrawable(
				R.drawable.main_afmf_seek_thumb_transparent));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The bar needs both this view enabled and recording allowed; the toggle follows enabled
		// alone.
		mSeekBar.setEnabled(enabled && mCanRecording);
		mStateBtn.setEnabled(enabled);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mListener = l;
	}

	// UI interface
	public void enableModeSwitchBtn(boolean b) {
		// Sets the bar's enabled state directly, without looking at this view's own enabled state.
		mCanRecording = b;
		mSeekBar.setEnabled(mCanRecording);
	}

}
