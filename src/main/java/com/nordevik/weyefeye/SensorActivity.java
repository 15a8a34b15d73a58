/*
 * Controls one sensor on a networked device whose IP address comes in the launching intent, and
 * shows that sensor's type, on/off state, trigger action, mode, sensitivity, thresholds and live
 * reading. In onResume it creates a new SensorCtrl and CamController on port 8080 and runs
 * performCheckSensorStatus, which asks for the sensor type and then its status and copies the
 * results into fields. Each button, dialog and stepper sends one request; its callback sets
 * fields, clears mNetworkRequesting and calls updateWidget, which redraws every widget from those
 * fields and starts or stops polling of the current value. Stepper presses change the thresholds
 * only locally, and the values go to the device when the stepper is released, falling back to the
 * last confirmed values on failure. Temperatures are integers scaled by 10000 that can be shown in
 * Fahrenheit, while the device is always sent Celsius.
 */
package com.nordevik.weyefeye;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.sensors.SensorCtrl;
import com.nordevik.widget.Stepper;
import com.iv.ant.AntAgent;

/**
 * Every listener, runnable and callback below reads and writes this activity's fields directly, so
 * those fields are the one model that updateWidget draws from.
 */
public class SensorActivity extends SherlockActivity {

    private static final String TAG = "SensorActivity";

    /**
     * Set to this in onCreate and used for toasts, dialogs, string lookups and AntAgent.
     */
    private Context mContext;

    // WiFi eye feye IP address
    private String mIp;

    // objects for weyefeye http request
    private SensorCtrl mSensor;
    /**
     * Created again in each onResume and closed in onPause; supplies camera info and the
     * capability flag that decides which trigger action list is shown.
     */
    private CamController mCamController;
    /**
     * Camera info from the last successful getInfoAsync reply; it stays null until one arrives.
     */
    private Dslr mDslr;

    // UI objects
    private View mRootView;
    /**
     * The mode, sensitivity and threshold containers are shown or hidden by updateWidget based on
     * sensor type and mode.
     */
    private View mModeContainer;
    private View mSensitiveContainer;
    private View mThresholdContainer;

    /**
     * Shows the name of the sensor type that performCheckSensorStatus found.
     */
    private TextView mTvSensorTitle;
    private Button mBtnTriggerAction;
    private Button mBtnSensorEnable;
    private Button mBtnSensorMode;
    private Button mBtnSensitive;
    /**
     * The stepper text is written by the stepper listeners while the user edits, and by
     * updateWidget only when mUiUpdateThreshold is set.
     */
    private Stepper mSteperThresholdHigh;
    private Stepper mSteperThresholdLow;
    /**
     * Visible while mNetworkRequesting is true; updateWidget hides it once no request is pending.
     */
    private ProgressBar mProgressBar;
    private TextView mTvCurrentValue;

    /**
     * Used in place of the progress bar when a sound sensor is enabled or its sensitivity changes;
     * it stays up until updateWidget runs with no request pending.
     */
    private ProgressDialog mSoundNoiceDetectingDialog;
    /**
     * Opens the sensor name picker; its text becomes the chosen name after the device accepts it.
     */
    private Button mDebugSensorSelect;

    /**
     * The help texts start hidden, and updateHelpInfoWidget decides which one to show.
     */
    TextView mDeltaInfo;
    TextView mThresholdInfo;

    // UI global variable
    private String mTriggerAction = "capture";
    /**
     * Flipped at once when the enable button is clicked and flipped back if the request fails;
     * each status reload overwrites it with the device's value.
     */
    private boolean mSensorEnable = false;
    private boolean mSensorModeDelta; // true: delta mode, false: threshold mode
    /**
     * For temperature and humidity this is the device delta divided by SENSOR_DELTA_FACTOR; for
     * light and sound it is the device value as sent.
     */
    private int mSensitive = 1; // 1:high, 2:middle, 3:low
    /**
     * Same units as the device value; for temperature it is scaled by 10000 and held in Fahrenheit
     * when mTemperatureCelsius is false.
     */
    private int mThresholdHigh;
    /**
     * Only when this is set do status reloads overwrite the threshold fields and updateWidget
     * rewrite the stepper texts. updateWidget clears it after one redraw, so later redraws such as
     * polling don't overwrite a value the user is editing; it starts true so the first status
     * fills the steppers.
     */
    private boolean mUiUpdateThreshold = true;
    /**
     * Reset to true in every onResume and toggled after each successful performUpdateSensor.
     */
    private boolean mTemperatureCelsius;
    /**
     * Starts true so the progress bar shows until the first status reply arrives.
     */
    private boolean mNetworkRequesting = true;
    /**
     * The last high and low thresholds the device confirmed. The update runnable sends only values
     * that differ from these, and restores them when a send fails.
     */
    private int mThresholdHighLast;
    private int mThresholdLowLast;

    /**
     * Delay in milliseconds between current-value polls.
     */
    private static final int SENSOR_CURRENT_VALUE_REFRESH = 1500;
    /**
     * One sensitivity level and one stepper step for humidity and Celsius temperature both equal
     * this many device units, which is 0.5 at the 10000 scale.
     */
    private static final int SENSOR_DELTA_FACTOR = 5000;
    private static final int SENSOR_DELTA_CELSIUS_FACTOR = 5556;

    // Stepper listener key for threshold value
    // Delta value may handled by drop down menu
    private View.OnClickListener mTriggerActionOnClickListener = new View.OnClickListener() {
        // Opens the trigger action picker, whose choice is passed to performUpdateAction.
        @Override
        public void onClick(View view) {
            showActionDialog();
        }
    };
    /**
     * Same units as mThresholdHigh; the stepper listeners keep it strictly below mThresholdHigh.
     */
    private int mThresholdLow;
    /**
     * Edits mThresholdHigh locally, with no network traffic until release. Raising it has no upper
     * limit; lowering it is refused if it would reach mThresholdLow.
     */
    private Stepper.OnStepperActionListener mSteperHighListener = new Stepper.OnStepperActionListener() {
        @Override
        public void onIncrease(View view) {
            int step = 1;
            // Step size is 1 for light and other sensors, 5000 for humidity and Celsius
            // temperature, and 10000 (one degree) for Fahrenheit temperature.
            if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                    || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
            	if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                    step = 10000;
            	} else {
            		step = SENSOR_DELTA_FACTOR * 1;
            	}
            }
            mThresholdHigh += step;
            mSteperThresholdHigh.getTextView().setText(
                    formatThresholdBySensor(mSensor.mSensorType,
                            mThresholdHigh));
        }

        @Override
        public void onDecrease(View view) {
            int step = 1;
            if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                    || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
            	if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                    step = 10000;
            	} else {
            		step = SENSOR_DELTA_FACTOR * 1;
            	}
            }
            // Example with humidity: high 250000, low 245000 and step 5000 give 245000, which is
            // not above low, so high goes back to 250000 and the text stays as it was.
            mThresholdHigh -= step;

            if (mThresholdLow >= mThresholdHigh) {
                mThresholdHigh += step;
            } else {
                mSteperThresholdHigh.getTextView().setText(
                        formatThresholdBySensor(mSensor.mSensorType,
                                mThresholdHigh));
            }
        }

        @Override
        public void onRelease(View view, boolean increase) {
            // Posting on release sends one device update per press-and-hold rather than one per
            // step.
            mThresholdContainer.post(mUpdateThresholdRunnable);
        }
    };
    /**
     * Mirror of the high listener: raising mThresholdLow is refused if it would reach
     * mThresholdHigh, and lowering it has no limit.
     */
    private Stepper.OnStepperActionListener mSteperLowListener = new Stepper.OnStepperActionListener() {
        @Override
        public void onIncrease(View view) {
            int step = 1;
            if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                    || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
            	if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                    step = 10000;
            	} else {
            		step = SENSOR_DELTA_FACTOR * 1;
            	}
            }
            mThresholdLow += step;
            
            // Example in Fahrenheit: low 760000, high 770000 and step 10000 give 770000, which
            // equals high, so low goes back to 760000 and its text is not touched.
            if (mThresholdLow >= mThresholdHigh) {
                
                mThresholdLow -= step;
            } else {
                mSteperThresholdLow.getTextView().setText(
                        formatThresholdBySensor(mSensor.mSensorType,
                                mThresholdLow));
            }

        }

        @Override
        public void onDecrease(View view) {
            
            int step = 1;
            if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                    || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
            	if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                    step = 10000;
            	} else {
            		step = SENSOR_DELTA_FACTOR * 1;
            	}
            }
            // There is no lower limit, so low can go below zero; formatThresholdBySensor handles
            // negative values.
            mThresholdLow -= step;

            mSteperThresholdLow.getTextView().setText(
                    formatThresholdBySensor(mSensor.mSensorType,
                            mThresholdLow));
        }

        @Override
        public void onRelease(View view, boolean increase) {
            mThresholdContainer.post(mUpdateThresholdRunnable);
        }
    };
    /**
     * Sends each threshold that differs from its last confirmed value, so one run can make up to
     * two separate requests. saveLast holds the value at send time, so only that value is marked
     * confirmed even if the user keeps stepping before the reply.
     */
    private Runnable mUpdateThresholdRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSensor == null)
                return;
            if (mThresholdHigh != mThresholdHighLast) {
                
                // With false this shows the progress bar and sets mNetworkRequesting.
                showNetworkingProgressBar(false);
                String threshold = String.valueOf(mThresholdHigh);
                final int saveLast = mThresholdHigh;
                // The device takes Celsius, so a Fahrenheit value is converted without rounding,
                // e.g. 770000 (77.0 F) becomes (770000 - 320000) * 5 / 9 = 250000 (25.0 C).
                if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                	threshold = String.valueOf(temperatureFahrenheitToCelsius(mThresholdHigh, false));
                }
                mSensor.sensorThresholdUpdate(true, threshold,
                        new SensorCtrl.OnSensorFinishListener() {
                            @Override
                            public void onSensorFinished(int errorCodeOrId,
                                    Object object) {
                                // If the request fails, the field goes back to the confirmed value
                                // and mUiUpdateThreshold is set, so updateWidget puts the restored
                                // value back in the stepper text.
                                if (errorCodeOrId == 200) {
                                    mThresholdHighLast = saveLast;
                                } else {
                                    mThresholdHigh = mThresholdHighLast;
                                    mUiUpdateThreshold = true;
                                    showToastSensorRequestFail();
                                }
                                mNetworkRequesting = false;
                                updateWidget();
                            }
                        });
            }
            // The low threshold follows the same send, convert and roll-back steps as the high
            // one.
            if (mThresholdLow != mThresholdLowLast) {
                
                showNetworkingProgressBar(false);
                String threshold = String.valueOf(mThresholdLow);
                final int saveLast = mThresholdLow;
                if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                	threshold = String.valueOf(temperatureFahrenheitToCelsius(mThresholdLow, false));
                }
                
                mSensor.sensorThresholdUpdate(false, threshold,
                        new SensorCtrl.OnSensorFinishListener() {
                            @Override
                            public void onSensorFinished(int errorCodeOrId,
                                    Object object) {
                                if (errorCodeOrId == 200) {
                                    mThresholdLowLast = saveLast;
                                } else {
                                    mThresholdLow = mThresholdLowLast;
                                    mUiUpdateThreshold = true;
                                    showToastSensorRequestFail();
                                }
                                mNetworkRequesting = false;
                                updateWidget();
                            }
                        });
            }
        }
    };

    
    /**
     * Last polled reading in display units, which is Fahrenheit for temperature when
     * mTemperatureCelsius is false.
     */
    private int mCurrentValue;
    /**
     * Tells the poll callback whether to schedule the next poll; only
     * enableSensorCurrentValueRefresh sets it.
     */
    private boolean mRefreshCurrentValueRunning = false;
    /**
     * Runs one status request. Its callback schedules the next run after
     * SENSOR_CURRENT_VALUE_REFRESH, so each poll starts only after the previous reply arrives.
     */
    private Runnable mRefreshCurrentValueRunnable = new Runnable() {

        public void run() {
            if (mSensor == null)
                return;

            mSensor.sensorGetStatus(new SensorCtrl.OnSensorFinishListener() {

                @Override
                public void onSensorFinished(int errorCodeOrId, Object object) {
                    if (errorCodeOrId == 200 && object != null) {
                        SensorCtrl.StatusInfo as = (SensorCtrl.StatusInfo) object;
                        
                        // Converted without rounding, e.g. 250000 * 9 / 5 + 320000 = 770000, shown
                        // as 77.0.
                        if(mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER && !mTemperatureCelsius) {
                        	mCurrentValue = temperatureCelsiusToFahrenheit(as.mCurrent, false);
                        } else {
                            mCurrentValue = as.mCurrent;
                        }
                        
                        updateWidget();
                    }

                    // The next poll is scheduled whether or not this one succeeded, so a failed
                    // reply does not end polling; only clearing the flag does.
                    if (mRefreshCurrentValueRunning) {
                        mTvCurrentValue.postDelayed(
                                mRefreshCurrentValueRunnable,
                                SENSOR_CURRENT_VALUE_REFRESH);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_bg));
        actionBar.setIcon(R.drawable.ic_launcher_title);
        
        mContext = this;
        // The device address is required; every SensorCtrl and CamController request in onResume
        // goes to it.
        mIp = getIntent().getStringExtra("ip");
        // finish() does not end this method, so setupUi below still runs.
        if (mIp == null) {
            Toast.makeText(mContext, getString(R.string.dialog_msg_title_error),
                    Toast.LENGTH_SHORT).show();
            Log.e(TAG, "not ip address\n");
            finish();
        }

        setupUi();
    }

    /**
     * Inflates the layout and wires the listeners. The controls start disabled, and updateWidget
     * enables them once a known sensor is found.
     */
    private void setupUi() {
        setContentView(R.layout.sensor_layout);

        mRootView = findViewById(R.id.sensor_layout_root);

        // Created once and reused by showNetworkingProgressBar(true) and updateWidget.
        mSoundNoiceDetectingDialog = new ProgressDialog(mContext);
        mSoundNoiceDetectingDialog
                .setMessage(getString(R.string.sensor_msg_sound_noice_detecting));

        mBtnTriggerAction = (Button) findViewById(R.id.btn_trigger_action);
        mBtnTriggerAction.setOnClickListener(mTriggerActionOnClickListener);
        // Stays disabled until updateWidget sees a sensor type other than SENSOR_TYPE_UNKONWN.
        mBtnTriggerAction.setEnabled(false);

        mBtnSensorEnable = (Button) findViewById(R.id.btn_enable);
        mBtnSensorEnable.setEnabled(false);
        // Flips the enable state first, then asks the device; a failure flips it back and shows a
        // toast.
        mBtnSensorEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Notice: if the enable button has clicked, you should wait
                // connection. Enabling the sound sensor shows a blocking dialog

                mSensorEnable = !mSensorEnable;
                // Only enabling a sound sensor uses the blocking dialog; every other case shows
                // the progress bar.
                if (mSensorEnable && mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_SOUND) {
                    showNetworkingProgressBar(true);
                } else {
                    showNetworkingProgressBar(false);
                }

                mSensor.sensorEnable(mSensorEnable,
                        new SensorCtrl.OnSensorFinishListener() {
                            @Override
                            public void onSensorFinished(int errorCodeOrId,
                                    Object object) {
                                if (errorCodeOrId != 200) {
                                    mSensorEnable = !mSensorEnable;
                                    showToastSensorRequestFail();
                                }
                                // Whenever the resulting state is enabled, whether after success
                                // or after a failed disable, a full status reload refreshes mode,
                                // sensitivity and thresholds; otherwise the screen is only
                                // redrawn.
                                if (mSensorEnable) {
                                    performCheckSensorStatus();
                                } else {
                                    mNetworkRequesting = false;
                                    updateWidget();
                                }
                            }
                        });
            }
        });

        mBtnSensorMode = (Button) findViewById(R.id.btn_mode);
        mBtnSensorMode.setEnabled(false);
        // Flips the local mode and asks the device to switch. The callback ignores the result and
        // always reloads status, which overwrites mSensorModeDelta with the device's real mode.
        mBtnSensorMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Notice: if the mode button has clicked, you should wait
                // connection.
                mNetworkRequesting = true;
                // Shows the progress bar right away, since mNetworkRequesting has just been set.
                updateWidget();
                mSensorModeDelta = !mSensorModeDelta;
                mSensor.sensorSwithMode(mSensorModeDelta ? "delta"
                        : "threshold",
                        new SensorCtrl.OnSensorFinishListener() {
                            @Override
                            public void onSensorFinished(int errorCodeOrId,
                                    Object object) {
                                // The reload will fill the threshold fields, which the steppers
                                // need when switching into threshold mode.
                                mUiUpdateThreshold = true;
                                performCheckSensorStatus();
                            }
                        });
            }
        });

        // The three containers are toggled together in updateWidget.
        mModeContainer = findViewById(R.id.mode_container);
        mSensitiveContainer = findViewById(R.id.mode_sensitive_container);
        mThresholdContainer = findViewById(R.id.mode_threshold_container);

        mBtnSensitive = (Button) findViewById(R.id.btn_sensitive);
        mBtnSensitive.setEnabled(false);
        mBtnSensitive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensitiveDialog();
            }
        });

        mTvSensorTitle = (TextView) findViewById(R.id.tv_sensor_headline);
        mSteperThresholdHigh = (Stepper) findViewById(R.id.steper_threshold_high);
        mSteperThresholdLow = (Stepper) findViewById(R.id.steper_threshold_low);
        mSteperThresholdHigh.setStepSpeed(100L);
        mSteperThresholdLow.setStepSpeed(100L);
        // The listeners share the threshold fields, and each one's limit checks read the other
        // field.
        mSteperThresholdHigh.setOnStepperActionListener(mSteperHighListener);
        mSteperThresholdLow.setOnStepperActionListener(mSteperLowListener);
        mProgressBar = (ProgressBar) findViewById(R.id.sensor_progress_bar);
        mTvCurrentValue = (TextView) findViewById(R.id.tv_current_value_now);

        // Lets the user change which sensor the device reports; see performUpdateSensor.
        mDebugSensorSelect = (Button) findViewById(R.id.btn_debug_sensor_select);
        mDebugSensorSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSensorSelectDialog();
            }
        });

        mDeltaInfo = (TextView) findViewById(R.id.tv_delta_info_help);
        // Hidden until updateHelpInfoWidget picks a text for temperature or humidity.
        mDeltaInfo.setVisibility(View.INVISIBLE);
        mThresholdInfo = (TextView) findViewById(R.id.tv_threshold_info_help);
        mThresholdInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops polling, closes the camera controller and ends the sensor controller; onResume creates
     * new ones.
     */
    @Override
    protected void onPause() {
        AntAgent.onPause(mContext);
        
        super.onPause();
        // Removing the posted runnable stops a queued poll; clearing the flag next stops a reply
        // already in flight from scheduling another.
        mTvCurrentValue.removeCallbacks(mRefreshCurrentValueRunnable);
        enableSensorCurrentValueRefresh(false);
        mCamController.close();
        mSensor.quit();
    }

    /**
     * Creates fresh controllers on every resume, resets the unit to Celsius and reloads the
     * sensor's type and settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(mContext);
        
        
        mSensor = new SensorCtrl(mContext, mIp, 8080);
        mCamController = CamController.create(mIp, 8080, mContext);

        // The unit is not kept across pause and resume; only performUpdateSensor toggles it.
        mTemperatureCelsius = true; // default
        
        performCheckSensorStatus();
    }

    /**
     * Marks a request as pending. With true it shows the modal sound dialog instead of the
     * progress bar, and either one is hidden only when updateWidget runs with mNetworkRequesting
     * false.
     */
    private void showNetworkingProgressBar(boolean sound) {
        mNetworkRequesting = true;
        if (sound) {
            mSoundNoiceDetectingDialog.show();
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws every widget from the fields and is called after each request finishes. It is also
     * where current-value polling is turned on or off, so each redraw re-checks whether polling
     * should run.
     */
    void updateWidget() {
        // This is the only place where the sound dialog is dismissed.
        if (mNetworkRequesting) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mSoundNoiceDetectingDialog.dismiss();
        }

        // widget: sensor type
        mTvSensorTitle.setText(getStringSensorTitle(mSensor.mSensorType));

        // widget: action
        mBtnTriggerAction.setText(getStringAction(mTriggerAction));

        // widget: enable
        mBtnSensorEnable.setText(mSensorEnable ? getString(R.string.sensor_enable_on)
                : getString(R.string.sensor_enable_off));

        // widget: mode
        mBtnSensorMode.setText(mSensorModeDelta ? getString(R.string.sensor_mode_delta)
                : getString(R.string.sensor_mode_threshold));

        // widget: sensitive
        mBtnSensitive.setText(getStringSensitive(mSensitive));

        // widget: current value
        mTvCurrentValue.setText(formatThresholdBySensor(mSensor.mSensorType,
                 mCurrentValue));

        // widget: threshold steppers
        if (mUiUpdateThreshold) {
            // Cleared after one write, so later redraws leave the stepper text to the stepper
            // listeners.
            mUiUpdateThreshold = false;

            mSteperThresholdHigh.getTextView().setText(
                    formatThresholdBySensor(mSensor.mSensorType,
                            mThresholdHigh));
            mSteperThresholdLow.getTextView().setText(
                    formatThresholdBySensor(mSensor.mSensorType,
                            mThresholdLow));
        }

        // PIR sensor has no mode, sensitivity or threshold settings
        if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_PIR) {
            // The three containers are hidden because the PIR sensor has no mode, sensitivity or
            // threshold controls.
            mModeContainer.setVisibility(View.INVISIBLE);
            mSensitiveContainer.setVisibility(View.INVISIBLE);
            mThresholdContainer.setVisibility(View.INVISIBLE);
        } else {
            mModeContainer.setVisibility(View.VISIBLE);
            // Delta mode shows the sensitivity picker and threshold mode shows the steppers; only
            // one of them is visible at a time.
            mSensitiveContainer
                    .setVisibility(mSensorModeDelta ? View.VISIBLE
                            : View.INVISIBLE);
            mThresholdContainer.setVisibility(mSensorModeDelta ? View.INVISIBLE
                    : View.VISIBLE);
        }

        // widget: update help info for delta and threshold
        updateHelpInfoWidget();

        // widget: all disabled for Sensor Error
        boolean sensorFound = (mSensor.mSensorType != SensorCtrl.SENSOR_TYPE_UNKONWN);

        // The mode button also needs the sensor enabled, and stays off for light and sound.
        mBtnSensorMode.setEnabled(sensorFound
                && mSensorEnable
                && mSensor.mSensorType != SensorCtrl.SENSOR_TYPE_LIGHT
                && mSensor.mSensorType != SensorCtrl.SENSOR_TYPE_SOUND);
        mBtnSensitive.setEnabled(sensorFound && mSensorEnable);
        mSteperThresholdHigh.setEnable(sensorFound && mSensorEnable);
        mSteperThresholdLow.setEnable(sensorFound && mSensorEnable);
        // The trigger action and enable buttons only need a known sensor, not an enabled one.
        mBtnTriggerAction.setEnabled(sensorFound);
        mBtnSensorEnable.setEnabled(sensorFound);

        // Polling runs only for an enabled temperature, humidity or light sensor in threshold
        // mode; every other state stops it.
        if (mSensorEnable && !mSensorModeDelta) {
            // only for threshold mode
            if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER
                    || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                    || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_LIGHT) {
                enableSensorCurrentValueRefresh(true);
            } else {
                enableSensorCurrentValueRefresh(false);
            }
        } else {
            enableSensorCurrentValueRefresh(false);
        }
    }

    /**
     * Only temperature and humidity have help text. In delta mode the text depends on mSensitive,
     * and a level outside 1 to 3 leaves the previous delta text in place; every other sensor type
     * hides both texts.
     */
    private void updateHelpInfoWidget() {
        if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
            if (mSensorModeDelta) {
                switch (mSensitive) {
                case 1: // high
                    mDeltaInfo
                            .setText(getString(R.string.sensor_delta_info_c_1));
                    break;
                case 2: // normal
                    mDeltaInfo
                            .setText(getString(R.string.sensor_delta_info_c_2));
                    break;
                case 3: // low
                    mDeltaInfo
                            .setText(getString(R.string.sensor_delta_info_c_3));
                    break;
                }
                mDeltaInfo.setVisibility(View.VISIBLE);
                mThresholdInfo.setVisibility(View.INVISIBLE);
            } else {
            	// The threshold help text follows the unit in which the steppers are shown.
            	if(mTemperatureCelsius) {
            		mThresholdInfo.setText(getString(R.string.sensor_threshold_info_help_celsius));
            	} else {
            		mThresholdInfo.setText(getString(R.string.sensor_threshold_info_help_fahrenheit));
            	}
                mDeltaInfo.setVisibility(View.INVISIBLE);
                mThresholdInfo.setVisibility(View.VISIBLE);
            }
        } else if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY) {
            if (mSensorModeDelta) {
                switch (mSensitive) {
                case 1: // high
                    mDeltaInfo
                            .setText(getString(R.string.sensor_delta_info_humidity_1));
                    break;
                case 2: // normal
                    mDeltaInfo
                            .setText(getString(R.string.sensor_delta_info_humidity_2));
                    break;
                case 3: // low
                    mDeltaInfo
                            .setText(getString(R.string.sensor_delta_info_humidity_3));
                    break;
                }
                mDeltaInfo.setVisibility(View.VISIBLE);
                mThresholdInfo.setVisibility(View.INVISIBLE);
            } else {
                mThresholdInfo
                        .setText(getString(R.string.sensor_threshold_info_help_humidity));
                mDeltaInfo.setVisibility(View.INVISIBLE);
                mThresholdInfo.setVisibility(View.VISIBLE);
            }
        } else {
            mDeltaInfo.setVisibility(View.INVISIBLE);
            mThresholdInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs two steps in order: sensorCheck for the sensor type, then sensorGetStatus for its
     * settings. A camera info request runs alongside them, and its reply only updates mDslr.
     */
    private void performCheckSensorStatus() {
        if (mSensor == null)
        	Log.d(TAG, "mSensor null");

        if (mCamController != null) {
            mCamController.getInfoAsync(new CamController.OnCgiFinishListener() {

                @Override
                public void onCgiFiished(int errorCodeOrId, Object object) {
                    if (errorCodeOrId == 200 && object != null) {
                        mDslr = (Dslr) object;
                    }
                }
            });
        }

        // The progress bar stays until one of the callbacks below clears mNetworkRequesting.
        showNetworkingProgressBar(false);
        mSensor.sensorCheck(new SensorCtrl.OnSensorFinishListener() {
            @Override
            public void onSensorFinished(int errorCodeOrId, Object object) {
                if (errorCodeOrId == 200 && object != null) {
                    int sensorId = (Integer) object;

                    // An unknown type is stored so that updateWidget disables every control and
                    // shows the not-found title; the status request is skipped.
                    if (sensorId == SensorCtrl.SENSOR_TYPE_UNKONWN) {
                        mSensor.mSensorType = SensorCtrl.SENSOR_TYPE_UNKONWN;
                        mNetworkRequesting = false;
                        updateWidget();

                        return;
                    }
                    // The type must be stored before the status request, because its callback
                    // branches on mSensor.mSensorType.
                    mSensor.mSensorType = sensorId;
                    // get sensor status
                    mSensor.sensorGetStatus(new SensorCtrl.OnSensorFinishListener() {
                        @Override
                        public void onSensorFinished(int errorCodeOrId,
                                Object object) {
                            if (errorCodeOrId == 200 && object != null) {
                                SensorCtrl.StatusInfo as = (SensorCtrl.StatusInfo) object;

                                // update global variable
                                mSensorEnable = as.mEnable;
                                // The trigger action is taken from the device for every sensor
                                // type, PIR included.
                                mTriggerAction = as.mAction;

                                // Mode and sensitivity are read for light, temperature, humidity
                                // and sound; for PIR the status is only logged.
                                if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_LIGHT
                                        || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER
                                        || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                                        || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_SOUND) {
                                    if (as.mMode
                                            .equals("delta")) {
                                        mSensorModeDelta = true;
                                    } else {
                                        mSensorModeDelta = false;
                                    }

                                    // light and sound report the sensitivity level directly
                                    if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_LIGHT
                                            || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_SOUND) {
                                        // Example for humidity: a device delta of 10000 gives
                                        // 10000 / 5000 = level 2, the reverse of
                                        // performUpdateDelta.
                                        mSensitive = as.mDelta;
                                    } else {
                                        mSensitive = as.mDelta / SENSOR_DELTA_FACTOR;
                                    }

                                    // Thresholds are reloaded only in threshold mode when the flag
                                    // is set, and both confirmed values are then reset so the
                                    // update runnable sees nothing to send.
                                    if (!mSensorModeDelta && mUiUpdateThreshold) {
                                        if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
                                            if(!mTemperatureCelsius) {
                                            	// Rounded to whole degrees, e.g. 252000 (25.2 C)
                                            	// gives 453600 + 320000 = 773600; the remainder 3600
                                            	// is not above 5000, so the value becomes 770000
                                            	// (77.0 F).
                                            	mThresholdHigh = temperatureCelsiusToFahrenheit(as.mHigher, true);
                                            	mThresholdLow = temperatureCelsiusToFahrenheit(as.mLower, true);
                                            } else {
                                            	// Rounded to whole degrees, e.g. 257000 has
                                            	// remainder 7000, which is above 5000, so it becomes
                                            	// 260000.
                                            	mThresholdHigh = temperatureCelsiusRoundUiForUi(as.mHigher);
                                            	mThresholdLow = temperatureCelsiusRoundUiForUi(as.mLower);
                                            }
                                        } else {
                                            mThresholdHigh = as.mHigher;
                                            mThresholdLow = as.mLower;
                                        }
                                        mThresholdHighLast = mThresholdHigh;
                                        mThresholdLowLast = mThresholdLow;
                                    }
                                } else if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_PIR) {
                                    // to do: check the mode
                                    Log.d(TAG, "pir sensor\n");
                                }

                                // Reached after every status reply that carries data, including
                                // PIR, so the progress bar is always cleared here.
                                mNetworkRequesting = false;
                                updateWidget();
                            } else {
                                // A failed status request keeps the old fields but still clears
                                // the pending flag so the screen is usable.
                                Log.e(TAG, "Fail to get sensor status\n");
                                mNetworkRequesting = false;
                                updateWidget();
                            }
                        }
                    });
                } else {
                    // A failed type check leaves the old sensor type in place and only redraws.
                    mNetworkRequesting = false;
                    updateWidget();
                }
            }
        });
    }

    /**
     * Sets the device's trigger action. It is stored locally only if the device accepts it, and a
     * rejected request shows no toast.
     */
    private void performUpdateAction(final String sensorAction) {
        showNetworkingProgressBar(false);

        // When the last camera info names this product, continuous shooting is refused with a
        // toast and no request is sent.
        if (sensorAction == "contshot" && mDslr != null
                && mDslr.idProduct == Dslr.PRODUCT_CANON_40D) {
            Toast.makeText(mContext, R.string.alert_msg_error_server, Toast.LENGTH_SHORT).show();
            mNetworkRequesting = false;
            updateWidget();
            return;
        }

        // Refreshes camera info at the same time; a vendor id of 0 shows the connect-camera toast
        // for every action except flash.
        if (mCamController != null) {
            mCamController.getInfoAsync(new CamController.OnCgiFinishListener() {

                @Override
                public void onCgiFiished(int errorCodeOrId, Object object) {
                    if (errorCodeOrId == 200 && object != null) {
                        mDslr = (Dslr) object;
                        if (mDslr.idVendor == 0
                                && !sensorAction.equals("flash")) {
                            Toast.makeText(mContext,
                                    R.string.sensor_msg_connect_camera,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        // This request does not wait for the camera info above; the two replies may arrive in
        // either order.
        mSensor.sensorActionUpdate(sensorAction,
                new SensorCtrl.OnSensorFinishListener() {
                    @Override
                    public void onSensorFinished(int errorCodeOrId,
                            Object object) {
                        if (errorCodeOrId == 200) {
                            mTriggerAction = sensorAction;
                        }
                        mNetworkRequesting = false;
                        updateWidget();
                    }
                });
    }

    /**
     * Takes a sensitivity level from 1 to 3; for humidity and temperature it is multiplied by
     * SENSOR_DELTA_FACTOR, e.g. 2 becomes 10000, and for other sensors it is sent as is.
     */
    private void performUpdateDelta(final int delta) {
        int value = delta;

        if (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_HUMIDITY
                || mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_TEMPER) {
            value = delta * SENSOR_DELTA_FACTOR;
        }

        // Only the sound sensor shows the blocking dialog while the change is applied.
        boolean sound = (mSensor.mSensorType == SensorCtrl.SENSOR_TYPE_SOUND);

        showNetworkingProgressBar(sound);

        mSensor.sensorDeltaUpdate(value, new SensorCtrl.OnSensorFinishListener() {
            @Override
            public void onSensorFinished(int errorCodeOrId, Object object) {
                if (errorCodeOrId == 200) {
                    // The local level changes only after the device accepts it, so a failure keeps
                    // the old label.
                    mSensitive = delta;
                } else {
                    showToastSensorRequestFail();
                }

                mNetworkRequesting = false;
                updateWidget();
            }
        });
    }

    /**
     * Asks the device to report a different sensor. On success every change toggles
     * mTemperatureCelsius, whatever name was chosen, then sets mUiUpdateThreshold and reloads
     * status so the thresholds appear in the new unit.
     */
    private void performUpdateSensor(final String name) {
        showNetworkingProgressBar(false);

        mSensor.sensorUpdate(name, new SensorCtrl.OnSensorFinishListener() {
            @Override
            public void onSensorFinished(int errorCodeOrId, Object object) {
                if (errorCodeOrId == 200) {
                    mDebugSensorSelect.setText(name);
                    mTemperatureCelsius = !mTemperatureCelsius;
                    Log.d(TAG, "mTemperatureCelsius: " + mTemperatureCelsius);
                    mUiUpdateThreshold = true;
                    
                    performCheckSensorStatus();
                } else {
                    Toast.makeText(mContext, "Failed to update Sensor",
                            Toast.LENGTH_SHORT).show();

                    mNetworkRequesting = false;
                    updateWidget();
                }
            }
        });
    }

    /**
     * Shared failure toast for enable, threshold and sensitivity requests.
     */
    private void showToastSensorRequestFail() {
        Toast.makeText(mContext,
                R.string.sensor_msg_can_not_handle_request,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the longer action list when the camera capabilities allow continuous capture. Index 0
     * to 2 map to capture, afcapture and flash, and index 3 or higher all map to contshot.
     */
    private void showActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        int dialogStringResId = R.array.sensor_trigger_action;
        if (mCamController != null && mCamController.mCap != null && mCamController.mCap.canContCapture) {
        	dialogStringResId = R.array.sensor_trigger_action_high;
        }
        builder.setTitle(R.string.sensor_trigger_action)
                .setItems(dialogStringResId,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The 'which' argument contains the index
                                // position of the selected item
                                switch (which) {
                                case 0:
                                    performUpdateAction("capture");
                                    break;
                        		case 1:
                                    performUpdateAction("afcapture");
                        			break;
                                case 2:
                                    performUpdateAction("flash");
                                    break;
                                case 3:
                                    performUpdateAction("contshot");
                                    break;
                                default:
                                    performUpdateAction("contshot");
                                    break;
                                }
                            }
                        });
        builder.create().show();
    }

    /**
     * Index 0, 1 and 2 map to levels 1 (high), 2 (middle) and 3 (low); any other index does
     * nothing.
     */
    private void showSensitiveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.sensor_sensitive).setItems(
                R.array.sensor_sensitive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                        case 0:
                            performUpdateDelta(1); // high
                            break;
                        case 1:
                            performUpdateDelta(2); // mid
                            break;
                        case 2:
                            performUpdateDelta(3); // low
                            break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Index 0 to 4 map to temper, light, humidity, pir and sound; any other index sends nothing.
     */
    private void showSensorSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.sensor_sensor_title).setItems(
                R.array.sensor_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                        case 0:
                            performUpdateSensor("temper");
                            break;
                        case 1:
                            performUpdateSensor("light");
                            break;
                        case 2:
                            performUpdateSensor("humidity");
                            break;
                        case 3:
                            performUpdateSensor("pir");
                            break;
                        case 4:
                            performUpdateSensor("sound");
                            break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Returns null for any level other than 1, 2 or 3.
     */
    private String getStringSensitive(int delta) {
        String sensitive = null;
        switch (delta) {
        case 1:
            sensitive = getString(R.string.sensor_sensitive_high);
            break;
        case 2:
            sensitive = getString(R.string.sensor_sensitive_normal);
            break;
        case 3:
            sensitive = getString(R.string.sensor_sensitive_low);
            break;
        }
        return sensitive;
    }

    /**
     * Returns null for a null or unrecognised action name.
     */
    private String getStringAction(String action) {
        String actionString = null;
        if (action != null) {
            if (action.equals("capture")) {
                actionString = getString(R.string.sensor_trigger_action_capture);
            } else if (action.equals("afcapture")) {
                actionString = getString(R.string.sensor_trigger_action_capture_af);
            } else if (action.equals("contshot")) {
                actionString = getString(R.string.sensor_trigger_action_contshot);
            } else if (action.equals("flash")) {
                actionString = getString(R.string.sensor_trigger_action_flash);
            }
        }
        return actionString;
    }

    /**
     * Any id without a case, including the unknown type, gets the not-found title.
     */
    private String getStringSensorTitle(int sensorId) {
        String title = null;

        switch (sensorId) {
        case SensorCtrl.SENSOR_TYPE_LIGHT:
            title = getString(R.string.sensor_sensor_title_light);
            break;
        case SensorCtrl.SENSOR_TYPE_TEMPER:
            title = getString(R.string.sensor_sensor_title_temper);
            break;
        case SensorCtrl.SENSOR_TYPE_PIR:
            title = getString(R.string.sensor_sensor_title_pir);
            break;
        case SensorCtrl.SENSOR_TYPE_HUMIDITY:
            title = getString(R.string.sensor_sensor_title_humidity);
            break;
        case SensorCtrl.SENSOR_TYPE_SOUND:
            title = getString(R.string.sensor_sensor_title_sound);
            break;
        default:
            title = getString(R.string.sensor_sensor_title_not_found);
            break;
        }

        return title;
    }

    /**
     * Turns a value scaled by 10000 into text with one decimal for humidity and temperature; other
     * sensors show the raw integer. Humidity cuts digits out of the decimal string, so the extra
     * digits are truncated, not rounded.
     */
    private String formatThresholdBySensor(int sensor, int value) {
        String threshold;

        if (sensor == SensorCtrl.SENSOR_TYPE_HUMIDITY) {
            String l = String.valueOf(value);
            if (value == 0) {
                threshold = "0";
            } else if (value > 0) {
                if (value < 10000) {
                    // Example: 5000 becomes "0.5", while 500 becomes "0.5" as well, because only
                    // the first digit is kept.
                    threshold = "0." + l.substring(0, 1);
                } else if (value < 100000) {
                    threshold = l.substring(0, 1) + "." + l.substring(1, 2);
                } else if (value < 1000000) {
                    // Example: 455000 becomes "45.5".
                    threshold = l.substring(0, 2) + "." + l.substring(2, 3);
                } else {
                    // Values of 1000000 and above keep three whole digits, e.g. 1000000 becomes
                    // "100.0".
                    threshold = l.substring(0, 3) + "." + l.substring(3, 4);
                }
            } else {
                if (value > -10000) {
                    // Example: -5000 has the string "-5000", and index 1 is the 5, so it becomes
                    // "-0.5".
                    threshold = "-0." + l.substring(1, 2);
                } else if (value > -100000) {
                    threshold = l.substring(0, 2) + "." + l.substring(2, 3);
                } else if (value > -1000000) {
                    threshold = l.substring(0, 3) + "." + l.substring(3, 4);
                } else {
                    threshold = l.substring(0, 4) + "." + l.substring(4, 5);
                }
            }
        } else if (sensor == SensorCtrl.SENSOR_TYPE_TEMPER) {
        	// Temperature is divided by 10000, and String.format rounds to one decimal in the
        	// default locale, e.g. 773600 becomes "77.4".
        	double floatV = value / 10000.0;
        	if(value == 0) {
        		threshold = "0";
        	} else {
        		threshold = String.format("%.1f", floatV);
        	}
        } else {
            // Light, sound, PIR and unknown sensors show the integer unchanged.
            threshold = String.valueOf(value);
        }

        return threshold;
    }

    /**
     * Enabling while polling is already running does nothing, so a second poll chain is not
     * started. Disabling only clears the flag, so a poll already queued still runs once and then
     * does not schedule another.
     */
    private void enableSensorCurrentValueRefresh(boolean enable) {
        if (enable) {
            if (mRefreshCurrentValueRunning) {
                return;
            } else {
                mTvCurrentValue.post(mRefreshCurrentValueRunnable);
            }
        }
        
        mRefreshCurrentValueRunning = enable;
    }
    
    // values are scaled by 10000, so 320000 stands for 32 degrees
    private int temperatureFahrenheitToCelsius(int value, boolean RoundUpForUi) {
    	// Integer arithmetic truncates toward zero, e.g. 770000 becomes 450000 * 5 / 9 = 250000.
    	int newValue = (value - 320000) * 5 / 9;

        if(RoundUpForUi) {
        	// In Java the remainder takes the sign of the dividend, so negative values round away
        	// from zero too, e.g. -257000 becomes -260000. A remainder of exactly 5000 rounds
        	// toward zero, e.g. 255000 becomes 250000.
        	int mod = newValue % 10000;
        	newValue = newValue - mod;
        	if(mod > 5000) {
        		newValue += 10000;
        	} else if(mod < -5000) {
        		newValue -= 10000;
        	}
        }
        
        return newValue;
    }

    private int temperatureCelsiusToFahrenheit(int value, boolean RoundUpForUi) {
        // Example: 250000 * 9 / 5 + 320000 = 770000, which is 77.0 at the 10000 scale.
        int newValue = value * 9 / 5 + 320000;
        
        if(RoundUpForUi) {
        	// Rounds to a whole degree with the same remainder rule as
        	// temperatureFahrenheitToCelsius.
        	int mod = newValue % 10000;
        	newValue = newValue - mod;
        	if(mod > 5000) {
        		newValue += 10000;
        	} else if(mod < -5000) {
        		newValue -= 10000;
        	}
        }

        return newValue;
    }
    
    /**
     * Rounds a Celsius value to a whole degree without changing its unit, e.g. 254000 becomes
     * 250000 and 256000 becomes 260000.
     */
    private int temperatureCelsiusRoundUiForUi(int value) {
    	int newValue = value;
    	int mod = newValue % 10000;
    	newValue = newValue - mod;
    	if(mod > 5000) {
    		newValue += 10000;
    	} else if(mod < -5000) {
    		newValue -= 10000;
    	}
        return newValue;
    }
}
