/*
 * Builds and runs a focus-stacking script on the connected camera from two stepper settings: a
 * focus step size and an odd shot count. The steppers in setContentView update mStep and
 * mNrOfShoot. startScript turns them into a script that first drives focus toward far by half the
 * shot count, then captures and drives toward near once per shot, so the sequence sweeps across
 * the starting focus point. Run and stop replies arrive through the two CamController listeners,
 * which set mRunning and call updateWidget to lock or unlock the steppers while a script runs.
 */
package com.nordevik.scriptaction;

import android.util.Log;
import android.view.View;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;
import com.nordevik.widget.Stepper;

import java.util.HashMap;
import java.util.Locale;

public class ActionFocusStack extends ScriptActionPanel {

	private final static String TAG = "ActionFocusStack";

	/**
	 * The shot count moves in steps of two between these bounds, so starting from 3 it stays odd:
	 * 3, 5, 7 or 9.
	 */
	private final static int MIN_SHOTS = 3;
	private final static int MAX_SHOTS = 9;
	/**
	 * Step sizes index sSteps for the label and pick the "1", "2" or "3" map key in getNearKey and
	 * getFarKey.
	 */
	private final static int STEP_SMALL = 0;
	private final static int STEP_MEDIUM = 1;
	private final static int STEP_LARGE = 2;

	private Stepper mStepperStep;
	private Stepper mStepperNrOfShot;

	/**
	 * This is static, so each new panel's constructor replaces the labels for all instances.
	 */
	private static String[] sSteps;

	private int mStep;
	private int mNrOfShoot;
	/**
	 * Both maps share the same six keys. The string map's values are quoted into the command, and
	 * the integer map's signed values are appended bare, with negative values for the near
	 * direction.
	 */
	private HashMap<String, String> mCanonMfMap;
	private HashMap<String, Integer> mNikonMfMap;

	public ActionFocusStack(MainActivity activity, CamController camController) {
		super(activity, camController);

		mStep = STEP_LARGE; // initial value
		mNrOfShoot = MIN_SHOTS; // initial value

		mCanonMfMap = new HashMap<String, String>();
		mCanonMfMap.put("Far 1", "Far 1");
		mCanonMfMap.put("Far 2", "Far 2");
		mCanonMfMap.put("Far 3", "Far 3");
		mCanonMfMap.put("Near 1", "Near 1");
		mCanonMfMap.put("Near 2", "Near 2");
		mCanonMfMap.put("Near 3", "Near 3");

		mNikonMfMap = new HashMap<String, Integer>();
		mNikonMfMap.put("Far 1", 10);
		mNikonMfMap.put("Far 2", 64);
		mNikonMfMap.put("Far 3", 500);
		mNikonMfMap.put("Near 1", -10);
		mNikonMfMap.put("Near 2", -64);
		mNikonMfMap.put("Near 3", -500);

		// The resource array must hold at least three labels, since mStep indexes it from 0 to 2.
		sSteps = activity.getResources().getStringArray(R.array.focus_step_list);
	}

	@Override
	public void setContentView(View contentView, int width, int height) {
		super.setContentView(contentView, width, height);

		mStepperStep = (Stepper) contentView.findViewById(R.id.action_focus_stack_step);
		mStepperStep.setStepSpeed(50);
		mStepperStep.getTextView().setText(sSteps[mStep]);

		mStepperStep.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

			@Override
			public void onIncrease(View action) {
				mStep++;
				if (mStep > STEP_LARGE)
					mStep = STEP_LARGE;
				mStepperStep.getTextView().setText(sSteps[mStep]);
			}

			@Override
			public void onDecrease(View action) {
				mStep--;
				if (mStep < STEP_SMALL)
					mStep = STEP_SMALL;
				mStepperStep.getTextView().setText(sSteps[mStep]);
			}

			@Override
			public void onRelease(View action, boolean launch) {
			}
		});

		mStepperNrOfShot = (Stepper) contentView.findViewById(R.id.action_focus_stack_nr_of_shot);
		mStepperNrOfShot.setStepSpeed(50);
		mStepperNrOfShot.getTextView().setText(String.valueOf(mNrOfShoot));
		mStepperNrOfShot.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

			@Override
			public void onIncrease(View action) {
				mNrOfShoot = mNrOfShoot + 2;
				// Availability is checked with the already increased count; if too few shots would
				// remain, the increase is undone and a low-shot toast is shown.
				if (isOverSelected())
					mNrOfShoot = mNrOfShoot - 2;
				if (mNrOfShoot > MAX_SHOTS) {
					mNrOfShoot = MAX_SHOTS;
				}
				mStepperNrOfShot.getTextView().setText(String.valueOf(mNrOfShoot));
			}

			@Override
			public void onDecrease(View action) {
				mNrOfShoot = mNrOfShoot - 2;
				if (mNrOfShoot < MIN_SHOTS)
					mNrOfShoot = MIN_SHOTS;
				mStepperNrOfShot.getTextView().setText(String.valueOf(mNrOfShoot));
			}

			@Override
			public void onRelease(View action, boolean launch) {
			}
		});
	}

	@Override
	protected boolean isOverSelected() {
		// Example: with 20 shots available and 7 selected, 13 remain, and the selection is
		// rejected if 13 is at or below AVAILABLE_SHOT_THRESHOLD.
		if (mAvailableShot - mNrOfShoot <= AVAILABLE_SHOT_THRESHOLD) {
			makeToastAvailableShotLow();
			Log.w(TAG, "OverSelected; mAvailableShot:" + mAvailableShot);
			return true;
		} else
			return false;
	}

	private CamController.OnCgiFinishListener mOnRunListener = new CamController.OnCgiFinishListener() {

		@Override
		public void onCgiFiished(int responseCode, Object obj) {
			// Only a 200 reply counts as started; any other code leaves the panel idle so the
			// steppers are re-enabled.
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

	/**
	 * Any value other than medium or large, including out-of-range ones, falls back to the
	 * smallest step.
	 */
	private String getNearKey(int step) {
		if (step == STEP_MEDIUM)
			return "Near 2";
		else if(step == STEP_LARGE)
			return "Near 3";
		else
			return "Near 1";
	}

	private String getFarKey(int step) {
		if (step == STEP_MEDIUM)
			return "Far 2";
		else if(step == STEP_LARGE)
			return "Far 3";
		else
			return "Far 1";
	}

	@Override
	public void startScript() {
		if (isOverSelected()) {
			return;
		}

		String farCmd = "";
		String nearCmd = "";

		// The camera vendor id selects the command form; for any other vendor both commands stay
		// empty, and the script's focus setconfig lines get an empty argument.
		if (mController.getDslr().idVendor == 0x4A9) {
			farCmd = "manualfocusdrive \"" + mCanonMfMap.get(getFarKey(mStep)) + "\"";
			nearCmd = "manualfocusdrive \"" + mCanonMfMap.get(getNearKey(mStep)) + "\"";
		} else if (mController.getDslr().idVendor == 0x4B0) {
			farCmd = "manualfocusdrive " + String.valueOf(mNikonMfMap.get(getFarKey(mStep)));
			nearCmd = "manualfocusdrive " + String.valueOf(mNikonMfMap.get(getNearKey(mStep)));
		}
		// This uses integer division: 5 shots gives loop_begin 2, moving focus two steps toward
		// far before the first capture.
		String putItToFarestString = String.format(Locale.US, "setconfig viewfinder 1;loop_begin %d;setconfig %s;loop_end;",
				(mNrOfShoot / 2), farCmd);
		// Each iteration captures with argument 0, the value the self-timer panel sends when
		// autofocus is off. It then re-enables the viewfinder and steps toward near, so 5 shots
		// end two steps nearer than the start.
		String captureString = String.format(Locale.US, "loop_begin %d;capture 0;setconfig viewfinder 1;setconfig %s;loop_end;",
				mNrOfShoot, nearCmd);

		String script = "script_begin;" 
				+ "setconfig capturemode Single;" 
				+ putItToFarestString
				+ captureString 
				+ "script_end;";
		mController.runScript(script, SCRIPT_TYPE_FOCUS_STACK, mOnRunListener);
	}

	@Override
	public void stopScript() {
		mController.stopScript(mOnStopListener);
		// This is called right after the stop request, without waiting for mOnStopListener.
		getAvailableShot();
	}

	@Override
	protected void updateWidget() {
		// The steppers are locked while a script runs so the settings cannot change mid-run.
		mStepperNrOfShot.setEnable(!mRunning);
		mStepperStep.setEnable(!mRunning);
		super.updateWidget();
	}

}
