/*
 * Lets the user rename the WeyeFeye's own network and, on a WeyeFeye 2, set its password, then
 * asks the box to reboot. The target comes from the "ip" and "wf2" extras. Input is checked
 * against WpaCmdUtils.SPECIAL_CHARS before SetWifiTask makes the calls off the UI thread. On
 * success a reconnect dialog ends the screen. mPause and mAlertDialog keep that dialog off screen
 * while paused and bring it back in onResume.
 */
package com.nordevik.weyefeye;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.iv.ant.AntAgent;
import com.nordevik.wpacontroller.WpaCmdUtils;

/** The WeyeFeye's own network name (on a WeyeFeye 2 with its password), then a reboot. */
public class SecurityWifiActivity extends SherlockActivity {

	private static final String TAG = "SecurityWifiActivity";
	private static final int PORT = 8080;

	private String mIp = null;
	private boolean mWeyeFeye2;
	/**
	 * True from onPause to onResume, so the reconnect dialog is only shown while the screen is in
	 * front.
	 */
	private boolean mPause;
	private EditText mEtSsid;
	private EditText mEtPassword;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept so onResume can show the reconnect dialog again after onPause dismissed it; null until
	 * a change succeeded.
	 */
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		ab.setIcon(R.drawable.ic_launcher_title);

		mIp = getIntent().getStringExtra("ip");
		mWeyeFeye2 = getIntent().getBooleanExtra("wf2", false);
		// Without an address nothing can be sent, so the screen closes at once.
		if (mIp == null) {
			Log.e(TAG, "no ip param !");
			finish();
			return;
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);

		setContentView(R.layout.security_layout);
		mEtSsid = (EditText) findViewById(R.id.security_et_ssid);
		mEtPassword = (EditText) findViewById(R.id.security_et_password);
		// Only the WeyeFeye 2 branch of SetWifiTask sends a password, so the field is hidden for
		// other boxes.
		mEtPassword.setVisibility(mWeyeFeye2 ? View.VISIBLE : View.GONE);
		findViewById(R.id.security_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ssid = mEtSsid.getText().toString().trim();
				// Unlike the name, the password is not trimmed, so leading and trailing spaces are
				// kept.
				String password = mEtPassword.getText().toString();
				if (ssid.length() == 0 || hasSpecialChar(ssid) || hasSpecialChar(password)) {
					Toast.makeText(SecurityWifiActivity.this, getString(R.string.security_activity_invalid,
							WpaCmdUtils.SPECIAL_CHARS), Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty password goes as null, meaning none.
				new SetWifiTask().execute(ssid, password.length() > 0 ? password : null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		mPause = false;
		if (mAlertDialog != null)
			mAlertDialog.show();
	}

	@Override
	protected void onPause() {
		mPause = true;
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		AntAgent.onPause(this);
		super.onPause();
	}

	/**
	 * True when s holds any one character of SPECIAL_CHARS; for example, a single such character
	 * anywhere in the password rejects it.
	 */
	private static boolean hasSpecialChar(String s) {
		for (char c : WpaCmdUtils.SPECIAL_CHARS.toCharArray()) {
			if (s.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	private void showReconnectDialog() {
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.setting_wifi_network)
		.setMessage(R.string.security_activity_reconnect_weyefeye)
		.setPositiveButton(getString(R.string.dialog_confirm_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).create();

		if (!mPause)
			mAlertDialog.show();
	}

	/** params: the new name and the password (null: none); the reboot follows when the box took them. */
	class SetWifiTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.security_activity_setting));
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int status;
			if (mWeyeFeye2) {
				status = WpaCmdUtils.setArConfig(mIp, PORT, params[0], params[1]);
			} else {
				status = WpaCmdUtils.setWifiSsid(mIp, PORT, params[0]);
			}
			// 200 is HTTP OK. The reboot is only requested once the box has accepted the settings,
			// and the reboot's own result is not checked.
			if (status == 200) {
				WpaCmdUtils.rebootWeyeFeye(mIp, PORT);
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			mProgressDialog.dismiss();
			Log.d(TAG, "set wifi status:" + status);
			// Any status other than 200 gives the failure toast and leaves the form open for
			// another try.
			if (status == 200) {
				showReconnectDialog();
			} else {
				Toast.makeText(SecurityWifiActivity.this, R.string.security_activity_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
