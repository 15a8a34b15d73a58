/*
 * Checks whether a camera is reachable through a device at a given IP before opening a live
 * monitor view, and keeps three download and auto-save preferences in sync with check boxes.
 * onCreate takes the "ip" extra and builds the UI. Each tap on the start button runs a
 * CheckWeyeFeyeStateTask, which fetches device info in the background and, if the session is busy,
 * tries to verify a session token. Back on the UI thread, the result shows a toast or opens
 * DetailedImageActivity2 with the monitor flag and IP. mPause, which onPause and onResume
 * maintain, stops a result that arrives while the activity is paused from acting.
 */
package com.nordevik.weyefeye;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.gallery.DetailedImageActivity2;
import com.iv.ant.AntAgent;

public class MonitorActivity extends SherlockActivity {

    private static final boolean DEBUG = PackageConfig.DEBUG;

    private static final String TAG = "MonitorActivity";

    /**
     * Filled by CommandUtils.getInfo on the background thread and read by onPostExecute after the
     * task finishes.
     */
    Dslr mDslr;

    WifiManager mWifiManager;

    private Context mContext;
    private ShareReferenceHelper mSharePrefer;

    private String mIp = null;
    /**
     * onPause sets this and onResume clears it, and onPostExecute reads it to skip toasts and
     * navigation.
     */
    private boolean mPause;

    /**
     * Made non-cancelable here and dismissed in onPause.
     */
    ProgressDialog mProgress;

    Button mBtnStartMonitor;
    CheckBox mCbRaw;
    CheckBox mCbJpeg;
    CheckBox mCbAutoSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_bg));
        actionBar.setIcon(R.drawable.ic_launcher_title);

        mContext = this;
        mIp = getIntent().getStringExtra("ip");
        // finish only asks for the activity to close, so the rest of onCreate still runs when the
        // extra is missing.
        if (mIp == null) {
            Log.e(TAG, "no ip param !");
            finish();
        }

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mProgress = new ProgressDialog(mContext);
        mProgress.setCancelable(false);

        mSharePrefer = new ShareReferenceHelper(mContext);
        mDslr = new Dslr();

        setupUi();
    }

    private void setupUi() {
        setContentView(R.layout.monitor_layout);
        mCbJpeg = (CheckBox) findViewById(R.id.monitor_cb_down_jpg);
        mCbJpeg.setChecked(mSharePrefer
                .getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_MONITOR_DOWN_JPG));
        mCbJpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharePrefer.setAppSharePreference(
                        ShareReferenceHelper.REF_KEY_MONITOR_DOWN_JPG,
                        mCbJpeg.isChecked());
                // Keeps at least one format selected. If RAW is already off and the user unchecks
                // JPEG, RAW is checked again and saved as true. mCbRaw is assigned further down in
                // setupUi, but a click can only arrive after setupUi returns.
                if (!mCbRaw.isChecked() && !mCbJpeg.isChecked()) {
                    mCbRaw.setChecked(true);
                    mSharePrefer.setAppSharePreference(
                            ShareReferenceHelper.REF_KEY_MONITOR_DOWN_RAW, true);
                }
            }
        });
        mCbRaw = (CheckBox) findViewById(R.id.monitor_cb_down_raw);
        mCbRaw.setChecked(mSharePrefer
                .getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_MONITOR_DOWN_RAW));
        mCbRaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharePrefer.setAppSharePreference(
                        ShareReferenceHelper.REF_KEY_MONITOR_DOWN_RAW,
                        mCbRaw.isChecked());
                // The mirror rule: if both boxes end up unchecked, JPEG is turned back on and
                // saved.
                if (!mCbRaw.isChecked() && !mCbJpeg.isChecked()) {
                    mCbJpeg.setChecked(true);
                    mSharePrefer.setAppSharePreference(
                            ShareReferenceHelper.REF_KEY_MONITOR_DOWN_JPG, true);
                }
            }
        });
        mCbAutoSave = (CheckBox) findViewById(R.id.monitor_cb_auto_save);
        mCbAutoSave
                .setChecked(mSharePrefer
                        .getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_MONITOR_AUTO_SAVE));
        mCbAutoSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharePrefer.setAppSharePreference(
                        ShareReferenceHelper.REF_KEY_MONITOR_AUTO_SAVE,
                        mCbAutoSave.isChecked());
            }
        });
        mBtnStartMonitor = (Button) findViewById(R.id.monitor_cb_start);
        mBtnStartMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask can run only once, so each tap makes a new one.
                CheckWeyeFeyeStateTask task = new CheckWeyeFeyeStateTask();
                task.execute();

            }
        });
    }

    @Override
    protected void onPause() {
        mPause = true;
        if (mProgress != null) {
            mProgress.dismiss();
        }
        AntAgent.onPause(mContext);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so a task finishing during resume already sees the
        // activity as active.
        mPause = false;
        super.onResume();
        AntAgent.onResume(mContext);
    }

    private void startGalleryWithMonitor() {
        Log.w(TAG, "startGalleryWithMonitor");
        Intent intent = new Intent(this, DetailedImageActivity2.class);
        // The gallery gets the monitor flag and the same IP this activity was started with.
        intent.putExtra("monitor", true);
        intent.putExtra("ip", mIp);
        startActivity(intent);
    }

    /**
     * onPreExecute disables the start button, doInBackground queries the device, and onPostExecute
     * enables the button again and picks the outcome.
     */
    class CheckWeyeFeyeStateTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Stays false unless the busy status bit was set and session verification did not return
         * 200.
         */
        boolean mBusy = false;

        @Override
        protected void onPostExecute(Integer result) {
            Log.d(TAG, "onPostExecute");
            super.onPostExecute(result);
            // The button is enabled again even while paused, so it is usable when the user
            // returns.
            mBtnStartMonitor.setEnabled(true);
            if (!mPause) {
                // Checks run in order: not found, then mWfs, then no camera vendor, then busy, and
                // only then is the monitor opened. For example, a reply of 200 with a nonzero
                // idVendor, the busy bit set and a verifySession result of 403 ends at the busy
                // toast.
                if (result == -1) {
                    Toast.makeText(mContext,
                            R.string.monitor_weyefeye_not_found,
                            Toast.LENGTH_SHORT).show();
                } else if (mDslr.mWfs) {
                    Toast.makeText(mContext,
                            R.string.monitor_weyefeyes_not_support,
                            Toast.LENGTH_SHORT).show();
                } else if (mDslr.idVendor == 0) {
                    Toast.makeText(mContext,
                            R.string.monitor_connect_dslr_to_wf,
                            Toast.LENGTH_SHORT).show();
                } else if (mBusy) {
                    Toast.makeText(mContext,
                            R.string.monitor_weyefeye_busy,
                            Toast.LENGTH_SHORT).show();
                } else {
                    startGalleryWithMonitor();
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.d(TAG, "doing>>>");
            // Any value other than 200 turns into -1, which onPostExecute reports as not found.
            int ret = CommandUtils.getInfo(mIp, mDslr);
            if (ret == 200) {
                // The mask test is true only when every bit of DSLR_STATUS_SESSION_BUSY is set in
                // status. In that case the token from makeToken is checked, passing 5000, and only
                // a 200 reply counts as not busy.
                if ((mDslr.status & Dslr.DSLR_STATUS_SESSION_BUSY) == Dslr.DSLR_STATUS_SESSION_BUSY) {
                    int s = CommandUtils.verifySession(mIp,
                            CommandUtils.makeToken(mContext), 5000);
                    if (s == 200) {
                        mBusy = false;
                    } else {
                        mBusy = true;
                    }
                }
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button first stops a second task from starting while this one is
            // running.
            mBtnStartMonitor.setEnabled(false);
            super.onPreExecute();
        }
    }
}
