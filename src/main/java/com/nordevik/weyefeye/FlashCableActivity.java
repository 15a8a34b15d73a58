/*
 * Screen that sends focus and capture triggers to a sensor service at the address from the "ip"
 * intent extra, on port 8080. Each resume builds fresh SensorCtrl and CamController objects for
 * that address. A button click marks a request in flight, shows the progress bar and calls the
 * sensor. The completion callback clears the flag, refreshes the bar and buttons through
 * updateWidget, and shows a toast on any code other than 200. AntAgent is notified on each pause
 * and resume.
 */
package com.nordevik.weyefeye;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.dslrcontroller.CamController;
import com.nordevik.sensors.SensorCtrl;
import com.iv.ant.AntAgent;

public class FlashCableActivity extends SherlockActivity {

    private static final String TAG = "FlashCableActivity";

    private View mBtnTriggerFocus;
    private View mBtnTriggerCapture;

    private Context mContext;

    private ProgressBar mProgressBar;

    private SensorCtrl mSensor;
    private CamController mCamController;

    /**
     * True while a sensor request is in flight. It starts true and is cleared only in a request's
     * completion callback, after which updateWidget reflects it on screen.
     */
    private boolean mNetworkRequesting = true;

    private View mRootView;
    private String mIp;
    TextView mDeltaInfo;
    TextView mThresholdInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_bg));
        actionBar.setIcon(R.drawable.ic_launcher_title);

        mContext = this;
        // The address comes only from the "ip" extra and is later used for both the sensor and the
        // camera connections.
        mIp = getIntent().getStringExtra("ip");
        if (null == mIp) {
            Toast.makeText(mContext,
                    getString(R.string.dialog_msg_title_error), Toast.LENGTH_SHORT)
                    .show();
            Log.e(TAG, "not ip address\n");
            finish();
        }

        setupUi();

    }

    private void setupUi() {
        setContentView(R.layout.flash_cable_layout);
        mRootView = findViewById(R.id.sensor_layout_root);

        mBtnTriggerFocus = findViewById(R.id.flash_line_focus_container);
        mBtnTriggerFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFlashLineDoFocus();
            }
        });

        mBtnTriggerCapture = findViewById(R.id.flash_line_capture_container);
        mBtnTriggerCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFlashLineDoCapture();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.sensor_progress_bar);

    }

    @Override
    protected void onPause() {
        // AntAgent is told of the pause before the superclass call and of the resume after it, so
        // its calls bracket the period the screen is in front.
        AntAgent.onPause(mContext);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(mContext);
        // Both controllers are rebuilt on every resume, so each one uses the mIp read in onCreate
        // with the fixed port 8080.
        mSensor = new SensorCtrl(mContext, mIp, 8080);
        mCamController = CamController.create(mIp, 8080,
                mContext);
    }

    /**
     * Sets the flag and shows the bar but leaves the buttons as they are; they are disabled only
     * when updateWidget next runs.
     */
    private void showNetworkingProgressBar() {
        mNetworkRequesting = true;
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * All widget state follows mNetworkRequesting. True shows the bar and disables both buttons.
     * False hides the bar (INVISIBLE, so it keeps its layout space) and enables both buttons.
     */
    void updateWidget() {
        if (mNetworkRequesting == true) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        mBtnTriggerFocus.setEnabled(!mNetworkRequesting);
        mBtnTriggerCapture.setEnabled(!mNetworkRequesting);


    }

    private void performFlashLineDoFocus() {
        if (mSensor == null) {
            Log.d(TAG, "mSensor null");
        }
        showNetworkingProgressBar();
        // 200 is the only code treated as success. Any other code, for example 500, still clears
        // the flag and re-enables the buttons, then shows the failure toast.
        mSensor.performFlashLineAf(new SensorCtrl.OnSensorFinishListener() {
            @Override
            public void onSensorFinished(int code, Object object) {
                mNetworkRequesting = false;
                updateWidget();
                if (code != 200) {
                    showToastSensorRequestFail();
                }
            }
        });
    }

    private void performFlashLineDoCapture() {
        if (mSensor == null) {
            Log.d(TAG, "mSensor null");
        }
        showNetworkingProgressBar();
        // Same completion handling as the focus request, so both buttons share one in-flight flag
        // and one progress bar.
        mSensor.performFlashLineCapture(new SensorCtrl.OnSensorFinishListener() {
            @Override
            public void onSensorFinished(int code, Object object) {
                mNetworkRequesting = false;
                updateWidget();
                if (code != 200) {
                    showToastSensorRequestFail();
                }
            }
        });
    }

    private void showToastSensorRequestFail() {
        Toast.makeText(mContext, "Sensor Request fail", Toast.LENGTH_SHORT)
                .show();
    }

}
