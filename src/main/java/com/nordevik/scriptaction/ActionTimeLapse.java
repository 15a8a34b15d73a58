/*
 * Runs a time-lapse on the camera: a number of single captures separated by a fixed interval, set
 * with two steppers, with optional autofocus on each shot. startScript builds a loop script and
 * resets the progress counter. The panel registers itself as the capture event listener, so each
 * finished capture advances the "current of total" text. Run and stop replies set mRunning, which
 * locks the steppers and checkbox through updateWidget.
 */
package com.nordevik.scriptaction;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;
import com.nordevik.widget.Stepper;

import java.util.Locale;

public class ActionTimeLapse extends ScriptActionPanel implements ScriptActionPanel.OnScriptCaptureEventListener {

	private final static String TAG = "ActionTimeLapse";

	/**
	 * Total shots range from 2 to 500 in steps of one, and the interval ranges from 1 to 300
	 * seconds.
	 */
	private final static int MIN_SHOTS = 2;
	private final static int MAX_SHOTS = 500;
	private final static int MIN_DELAY = 1;
	private final static int MAX_DELAY = 300;

	private TextView mProgressTv;

	private Stepper mStepperTotalShots;
	private Stepper mStepperInterval;
	private CheckBox mCbAf;

	private int mTotalShots;
	private int mInterval;
	/**
	 * This counts the captures reported finished in the current run; startScript resets it to 0.
	 */
	private int mCurShot;
	private boolean mAf;

	public ActionTimeLapse(MainActivity activity, CamController camController) {
		super(activity, camController);

		mTotalShots = MIN_SHOTS; // initial value
		mInterval = MIN_DELAY; // initial value
	}

	@Override
	public void setContentView(View contentView, int width, int height) {
		super.setContentView(contentView, width, height);
		mStepperTotalShots = (Stepper) contentView.findViewById(R.id.action_tl_nr);
		mStepperTotalShots.getTextView().setText(String.valueOf(mTotalShots));
		mStepperTotalShots.setStepSpeed(50);

		mStepperTotalShots.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

			@Override
			public void onIncrease(View action) {
				mTotalShots++;
				// The increase is tested against available shots and undone when too few would
				// remain, which also shows the low-shot toast.
				if (isOverSelected())
					mTotalShots--;
				if (mTotalShots > MAX_SHOTS) {
					mTotalShots = MAX_SHOTS;
				}
				mStepperTotalShots.getTextView().setText(String.valueOf(mTotalShots));
			}

			@Override
			public void onDecrease(View action) {
				mTotalShots--;
				if (mTotalShots < MIN_SHOTS)
					mTotalShots = MIN_SHOTS;
				mStepperTotalShots.getTextView().setText(String.valueOf(mTotalShots));
			}

			@Override
			public void onRelease(View action, boolean launch) {
			}
		});

		mStepperInterval = (Stepper) contentView.findViewById(R.id.action_tl_interval);
		mStepperInterval.getTextView().setText(String.valueOf(mInterval));
		mStepperInterval.setStepSpeed(50);
		mStepperInterval.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

			@Override
			public void onIncrease(View action) {
				mInterval++;
				if (mInterval > MAX_DELAY) {
					mInterval = MAX_DELAY;
				}
				mStepperInterval.getTextView().setText(String.valueOf(mInterval));
			}

			@Override
			public void onDecrease(View action) {
				mInterval--;
				if (mInterval < MIN_DELAY) {
					mInterval = MIN_DELAY;
				}
				mStepperInterval.getTextView().setText(String.valueOf(mInterval));
			}

			@Override
			public void onRelease(View action, boolean launch) {
			}
		});

		mCbAf = (CheckBox) contentView.findViewById(R.id.action_tl_af);

		mProgressTv = (TextView) contentView.findViewById(R.id.action_progress_tv);

		// The panel registers for capture callbacks only here, so progress updates need
		// setContentView to have run.
		mOnScriptCaptureEventListener = this;
	}

	@Override
	protected boolean isOverSelected() {
		// Example: 100 shots available and 90 selected leave 10, and the selection is rejected
		// when 10 is at or below AVAILABLE_SHOT_THRESHOLD.
		if (mAvailableShot - mTotalShots <= AVAILABLE_SHOT_THRESHOLD) {
			makeToastAvailableShotLow();
			Log.w(TAG, "OverSelected; mAvailableShot:" + mAvailableShot);
			return true;
		} else
			return false;
	}

	private CamController.OnCgiFinishListener mOnRunListener = new CamController.OnCgiFinishListener() {

		@Override
		public void onCgiFiished(int responseCode, Object obj) {
			if (responseCode == 200) {
				if (mOnScriptActionListener != null)
					mOnScriptActionListener.onActionScriptStarted();

				mRunning = true;
			} else {
				mRunning = false;
			}
			updateWidget();
		}
	};

	private CamController.OnCgiFinishListener mOnStopListener = new CamController.OnCgiFinishListener() {

		@Override
		public void onCgiFiished(int responseCode, Object obj) {
			if (mOnScriptActionListener != null)
				mOnScriptActionListener.onActionScriptStoped();
			mRunning = false;
			updateWidget();
		}
	};

	@Override
	public void startScript() {

		if (isOverSelected())
			return;

		String script;
		mAf = mCbAf.isChecked();

		if (mTotalShots > 0) {
			if (mAf) {
				// The loop runs one fewer time than the shot count, and a last capture follows it,
				// so no delay trails the final shot: 3 shots at 2 seconds gives loop_begin 2 with
				// delay 2000, then one more capture.
				script = String.format(Locale.US, "setconfig capturemode Single;loop_begin %d;capture 1;delay %d;loop_end;capture 1;script_end;",
						mTotalShots - 1, mInterval * 1000);
			} else {
				// Without autofocus, capture gets 0 and the viewfinder is switched back on after
				// each shot, inside the loop before the delay.
				script = String.format(Locale.US, "setconfig capturemode Single;loop_begin %d;capture 0;setconfig viewfinder 1;delay %d;loop_end;capture 0;script_end;",
						mTotalShots - 1, mInterval * 1000);
			}
			// The counter is reset before sending so the progress starts at 0 of the total.
			mCurShot = 0;
			mController.runScript(script, SCRIPT_TYPE_TIMELASPE, mOnRunListener);
			updateProgress();
		}
	}

	@Override
	public void stopScript() {
		mController.stopScript(mOnStopListener);
		getAvailableShot();
	}

	@Override
	protected void updateWidget() {
		mStepperTotalShots.setEnable(!mRunning);
		mStepperInterval.setEnable(!mRunning);
		mCbAf.setEnabled(!mRunning);
		super.updateWidget();
	}

	@Override
	public void onActionOneCaptureFinsh(int status) {
		Log.d(TAG, "onActionOneCaptureFinsh");
		// Each capture callback counts one shot; the count is not capped at mTotalShots.
		mCurShot++;
		updateProgress();
	}

	@Override
	public void onActionAllCaptureFinsh() {
		Log.d(TAG, "onActionAllCaptureFinsh");

	}

	private void updateProgress() {
		// The resource string must take two integer arguments in order: the current shot, then the
		// total.
		mProgressTv.setText(String.format(mActivity.getString(R.string.action_tl_progress), mCurShot, mTotalShots));
		mProgressTv.setVisibility(View.VISIBLE);
	}
}
