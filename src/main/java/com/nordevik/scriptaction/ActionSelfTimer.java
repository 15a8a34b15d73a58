/*
 * Runs a delayed single capture on the camera, with a stepper for the delay in seconds and a
 * checkbox for autofocus. startScript builds a script that blinks the LED, waits, reaches a dummy
 * marker, captures and turns the LED off. When the dummy event arrives through handleScriptEvent,
 * the activity stops liveview just before the capture. With liveview configured on, the activity
 * takes over the countdown and the panel closes right after the run request. Run and stop replies
 * set mRunning, which locks the controls and makes the back key stop the script.
 */
package com.nordevik.scriptaction;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;
import com.nordevik.widget.Stepper;

import java.util.Locale;

public class ActionSelfTimer extends ScriptActionPanel {

	private final static String TAG = "ActionSelfTimer";

	private final static boolean FLAG_LIVEVIEW_ON = true;

	private final static int MIN_DEALY = 5;
	private final static int MAX_DEALY = 300;

	private Stepper mStepper;
	private CheckBox mCbDoAf;

	private int mSecondsToCapture;
	private boolean mAf;

	public ActionSelfTimer(MainActivity activity, CamController camController) {
		super(activity, camController);
	}

	@Override
	public void setContentView(View contentView, int width, int height) {
		super.setContentView(contentView, width, height);

		mStepper = (Stepper) contentView.findViewById(R.id.action_selftimer_delay);
		mCbDoAf = (CheckBox) contentView.findViewById(R.id.action_selftimer_af);

		// The delay resets to the minimum each time the content view is set, not only at
		// construction.
		mSecondsToCapture = MIN_DEALY;

		mStepper.setStepSpeed(50);
		mStepper.getTextView().setText(String.valueOf(mSecondsToCapture));

		mStepper.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

			@Override
			public void onIncrease(View action) {
				mSecondsToCapture++;
				if (mSecondsToCapture > MAX_DEALY) {
					mSecondsToCapture = MAX_DEALY;
				}
				mStepper.getTextView().setText(String.valueOf(mSecondsToCapture));
			}

			@Override
			public void onDecrease(View action) {
				mSecondsToCapture--;
				if (mSecondsToCapture <= MIN_DEALY) {
					mSecondsToCapture = MIN_DEALY;
				}
				mStepper.getTextView().setText(String.valueOf(mSecondsToCapture));
			}

			@Override
			public void onRelease(View action, boolean launch) {
			}
		});
	}

	@Override
	protected boolean isOverSelected() {
		// This checks only that available shots stay above the threshold, since a self-timer takes
		// one shot.
		if (mAvailableShot <= AVAILABLE_SHOT_THRESHOLD) {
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

		// The box is read at start time, so its state when the script is sent is what counts.
		mAf = mCbDoAf.isChecked();

		if (mSecondsToCapture > 0) {
			StringBuilder sb = new StringBuilder();
			// Without autofocus the viewfinder is switched on first; with autofocus it is left as
			// is.
			if (!mAf)
				sb.append("setconfig viewfinder 1;");
			// The delay is sent in milliseconds, and capture gets 1 for autofocus and 0 otherwise;
			// 10 seconds without autofocus gives "delay 10000;dummy;capture 0;".
			String captureString = String.format(Locale.US, "setconfig capturemode Single;led 1 blink 500;delay %d;dummy;capture %d;led 1 off;script_end;",
					mSecondsToCapture * 1000, mAf ? 1 : 0);
			sb.append(captureString);
			mController.runScript(sb.toString(), SCRIPT_TYPE_SELFTIMER, mOnRunListener);
			
			if (mActivity.isConfigLvOn()) {// hide self timer if liveview on
				// The activity is given the same delay in milliseconds as the script.
				mActivity.startSelfTimerCapturing(mSecondsToCapture*1000);
				dismiss();
			}
		}
	}

	@Override
	public void stopScript() {
		mController.stopScript(mOnStopListener);
		getAvailableShot();
	}

	@Override
	protected void updateWidget() {
		mStepper.setEnable(!mRunning);
		mCbDoAf.setEnabled(!mRunning);
		super.updateWidget();
	}

	@Override
	public void handleScriptEvent(String scriptCommand, int scriptResult) {
		// "dummy" sits between the delay and the capture, so its completion marks the moment just
		// before shooting.
		if (scriptCommand.equals("dummy")) {
			Log.d(TAG, "dummy finish. StopLive now!!");
			mActivity.stopLiveviewBeforeSelfTimerCapture();
		}
		super.handleScriptEvent(scriptCommand, scriptResult);
	}

	@Override
	public boolean handleBackKey() {
		// While running, back stops the script and consumes the key instead of closing the panel.
		if (mRunning) {
			mController.stopScript(mOnStopListener);
			return true;
		} else
			return super.handleBackKey();
	}
}
