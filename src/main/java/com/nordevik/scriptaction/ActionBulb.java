/*
 * Runs a bulb exposure whose delay and duration, in seconds, are chosen on two steppers, and sends
 * a script built from bulbstart and bulbstop. A duration of MIN_DURATION_SPECIAL means manual
 * mode: the script holds the shutter for MAX_DURATION and the user ends it with stopScript, while
 * the delay stepper stays disabled. Once the controller accepts the script, a runnable posted on
 * mTvTime ticks once a second to show elapsed time, and both stop paths remove it. mRunning feeds
 * updateWidget, which locks the steppers during an exposure.
 */
package com.nordevik.scriptaction;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;
import com.nordevik.widget.Stepper;

import java.util.Locale;

public class ActionBulb extends ScriptActionPanel {

    private static final String TAG = "ActionBulb";
    private static final int MIN_DELAY = 0;
    private static final int MAX_DELAY = 10;
    private static final int MIN_DURATION = 5;
    private static final int MIN_DURATION_SPECIAL = 4;
    /**
     * 120 * 150 = 18000 seconds, which is 5 hours.
     */
    private static final int MAX_DURATION = 120 * 150; /* 5 hours */

    private Stepper mStepperBulbDelay;
    private Stepper mStepperBulbDuration;
    private TextView mTvTime;
    private int mTimeCounter;
    /**
     * Delay in seconds before bulbstart, kept within 0..10 by the stepper handlers.
     */
    private int mBulbDelay = MIN_DELAY;
    // MIN_DURATION_SPECIAL = manual bulb, MIN_DURATION ~ MAX_DURATION = timed bulb
    private int mBulbDuration = MIN_DURATION_SPECIAL;

    public ActionBulb(MainActivity activity, CamController cam) {
        super(activity, cam);
    }

    @Override
    public void setContentView(View contentView, int width, int height) {
        super.setContentView(contentView, width, height);

        mStepperBulbDelay = (Stepper) contentView.findViewById(R.id.action_bulb_delay);
        mStepperBulbDuration = (Stepper) contentView.findViewById(R.id.action_bulb_duration);

        mStepperBulbDelay.setStepSpeed(50);
        mStepperBulbDelay.getTextView().setText(String.valueOf(mBulbDelay));
        // The duration starts in manual mode, where the delay is not used, so the delay stepper
        // starts disabled.
        mStepperBulbDelay.setEnable(false);
        mStepperBulbDuration.setStepSpeed(50);
        mStepperBulbDuration.getTextView().setText(mActivity.getResources().getString(R.string.actino_bulb_manual));
        mTvTime = (TextView) contentView.findViewById(R.id.action_bulb_tv);
        mTvTime.setVisibility(View.INVISIBLE);

        mStepperBulbDelay.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

            @Override
            public void onRelease(View view, boolean status) { }

            @Override
            public void onIncrease(View view) {
                mBulbDelay ++;
                if (mBulbDelay > 120) {
                    mStepperBulbDelay.setStepSpeed(10); /* faster */
                } else if (mBulbDelay > 600){
                    mStepperBulbDelay.setStepSpeed(1); /* faster */
                }
                // The clamp runs after the increment, so holding the button stays at 10.
                if (mBulbDelay > MAX_DELAY) mBulbDelay = MAX_DELAY;
                mStepperBulbDelay.getTextView().setText(String.valueOf(mBulbDelay));
            }

            @Override
            public void onDecrease(View view) {
                mBulbDelay --;
                if (mBulbDelay < MIN_DELAY) mBulbDelay = MIN_DELAY;
                mStepperBulbDelay.getTextView().setText(String.valueOf(mBulbDelay));
            }
        });

        mStepperBulbDuration.setOnStepperActionListener(new Stepper.OnStepperActionListener() {

            @Override
            public void onRelease(View view, boolean status) { }

            @Override
            public void onIncrease(View view) {
                mBulbDuration ++;
                // From 121 to 600 the step speed becomes 10 and above 600 it becomes 1, both
                // marked faster; any increase also leaves manual mode, so the delay stepper is
                // enabled (4 -> 5 shows "5").
                if (mBulbDuration > 120 && mBulbDuration <= 600) {
                    mStepperBulbDuration.setStepSpeed(10); /* faster */
                } else if (mBulbDuration > 600){
                    mStepperBulbDuration.setStepSpeed(1); /* faster */
                }
                if (mBulbDuration > MAX_DURATION) mBulbDuration = MAX_DURATION;
                mStepperBulbDuration.getTextView().setText(String.valueOf(mBulbDuration));
                mStepperBulbDelay.setEnable(true);
            }

            @Override
            public void onDecrease(View view) {
                mBulbDuration --;
                // Values below 5 snap to 4, which is manual mode: 5 -> 4 switches to the manual
                // label and disables the delay, and decreasing from 4 gives 3, which snaps back to
                // 4.
                if (mBulbDuration < MIN_DURATION) mBulbDuration = MIN_DURATION_SPECIAL;
                if (mBulbDuration == MIN_DURATION_SPECIAL) {
                    mStepperBulbDuration.getTextView().setText(mActivity.getResources().getString(R.string.actino_bulb_manual));
                    mStepperBulbDelay.setEnable(false);
                } else {
                    mStepperBulbDuration.getTextView().setText(String.valueOf(mBulbDuration));
                }
            }
        });
    }

    @Override
    protected boolean isOverSelected() {
        // Only the remaining shot count is checked, because a bulb run takes a single frame.
        if (mAvailableShot <= AVAILABLE_SHOT_THRESHOLD) {
            makeToastAvailableShotLow();
            Log.w(TAG, "OverSelected; mAvailableShot:" + mAvailableShot);
            return true;
        }
        return false;
    }

    public void startScript() {
        if (isOverSelected()) {
            return;
        }

        if (mBulbDuration <= 0) return;

        String script = null;
        // Manual mode skips the leading delay, ignores mBulbDelay, and holds for MAX_DURATION*1000
        // (18,000,000).
        if (mBulbDuration == MIN_DURATION_SPECIAL) {
            script =  String.format(Locale.US,
                    "setconfig capturemode Single;bulbstart;delay %d;bulbstop;script_end;",
                    MAX_DURATION*1000);
        } else {
            // Timed mode multiplies seconds by 1000; for a delay of 3 and a duration of 30 the
            // script is delay 3000, bulbstart, delay 30000, bulbstop.
            script =  String.format(Locale.US,
                    "setconfig capturemode Single;delay %d;bulbstart;delay %d;bulbstop;script_end;",
                    mBulbDelay*1000,
                    mBulbDuration*1000);
        }
        mController.runScript(script, SCRIPT_TYPE_BULB, mOnRunListener );
    }

    public void stopScript() {
        // bulbstop goes out as its own script first; only in its reply, whatever the result, are
        // the counter, the script and the shot count dealt with.
        String script =  String.format(Locale.US, "bulbstop;");
        mController.runScript(script, SCRIPT_TYPE_BULB, new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int result, Object obj) {
                mTvTime.removeCallbacks(mCounterRunnable);
                mController.stopScript(mOnStopListener);
                getAvailableShot();
            }
        });
    }

    private CamController.OnCgiFinishListener mOnRunListener = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int result, Object obj) {
            if (200 == result) {
                if (mOnScriptActionListener != null) {
                    mOnScriptActionListener.onActionScriptStarted();
                }
                mRunning = true;
                // The counter restarts from zero and the first tick is shown one second later.
                mTimeCounter = 0;
                mTvTime.postDelayed(mCounterRunnable, 1000);
            } else {
                mRunning = false;
            }
            updateWidget();

        }
    };

    private CamController.OnCgiFinishListener mOnStopListener = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int resp, Object obj) {
            if (mOnScriptActionListener != null) {
                mOnScriptActionListener.onActionScriptStoped();
            }
            // Removing the callback ends the tick chain, which in manual mode would otherwise
            // repost forever.
            mTvTime.removeCallbacks(mCounterRunnable);
            mRunning = false;
            updateWidget();
        }
    };

    private Runnable mCounterRunnable = new Runnable() {

        @Override
        public void run() {
            mTimeCounter++;
            // For 3725 seconds: s = 5, m = 3720/60 % 60 = 2, h = (3725-5-120)/3600 = 1, giving
            // "01:02:05"; leading hours and minutes are omitted while zero, so 42 shows "42".
            int s = mTimeCounter%60;
            int m = (mTimeCounter - s)/60%60;
            int h = (mTimeCounter - s - m*60)/3600;

            StringBuilder sb = new StringBuilder();
            if (h > 0) {
                sb.append(String.format(Locale.US, "%02d:", h));
            }
            if(m > 0 || h > 0) {
                sb.append(String.format(Locale.US, "%02d:", m));
            }
            sb.append(String.format(Locale.US, "%02d", s));
            mTvTime.setText(String.format(mActivity.getString(R.string.action_bulb_time_lapse), sb.toString()));
            mTvTime.setVisibility(View.VISIBLE);
            boolean continueCount = false;
            // In timed mode the ticks stop once the counter reaches delay plus duration (for 3 +
            // 30 the last tick shows 33); in manual mode they go on until a stop removes the
            // callback.
            if (mBulbDuration != MIN_DURATION_SPECIAL) {
                if (mTimeCounter < (mBulbDuration + mBulbDelay)) {
                    continueCount = true;
                }
            } else if (mBulbDuration == MIN_DURATION_SPECIAL) {
                continueCount = true;
            }
            if (continueCount) {
                mTvTime.postDelayed(mCounterRunnable, 1000);
            }
        }
    };

    @Override
    protected void updateWidget() {
        // Both steppers are locked while running and unlocked when stopped, before the base class
        // refreshes its own widgets.
        mStepperBulbDelay.setEnable(!mRunning);
        mStepperBulbDuration.setEnable(!mRunning);
        super.updateWidget();
    }
}
