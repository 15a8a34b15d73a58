/*
 * Screen where the user enters a PC address and picks JPG and RAW upload. It needs the WeyeFeye's
 * address in the "ip" extra and closes at once without it. Pressing OK runs CheckTetherTask off
 * the UI thread behind a non-cancelable progress dialog. Only when both PC requests return 200 are
 * the address, both upload choices and tether enabling written to the shared WlanDevices, and the
 * screen then closes. A failed check leaves the stored settings as they were and shows a toast.
 */
package com.nordevik.weyefeye;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.iv.ant.AntAgent;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.wpacontroller.WlanDevices;

/** The PC that photos are uploaded to: its address is kept once the PC answers /tetherping and /tetherinfo. */
public class TetherActivity extends SherlockActivity {

	private static final String TAG = "TetherActivity";
	private static final int TETHER_PORT = 8080;

	private String mIp = null;
	private WlanDevices mWlanDevices;
	private EditText mEtPcAddr;
	private CheckBox mCbJpg;
	private CheckBox mCbRaw;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		ab.setIcon(R.drawable.ic_launcher_title);

		mIp = getIntent().getStringExtra("ip");
		if (mIp == null) {
			Log.e(TAG, "no ip param !");
			finish();
			// Returning here skips the rest of setup, which would otherwise run with no WeyeFeye
			// address to send to the PC.
			return;
		}
		mWlanDevices = WlanDevices.getAppWlanRouter(getApplication());
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);

		setContentView(R.layout.tether_layout);
		mEtPcAddr = (EditText) findViewById(R.id.tether_et_pc_addr);
		mCbJpg = (CheckBox) findViewById(R.id.tether_cb_jpg);
		mCbRaw = (CheckBox) findViewById(R.id.tether_cb_raw);
		// The fields are filled in only when a PC address was kept before; otherwise the layout's
		// defaults stay.
		if (mWlanDevices.getTetherPcAddr() != null) {
			mEtPcAddr.setText(mWlanDevices.getTetherPcAddr());
			mCbJpg.setChecked(mWlanDevices.isTetherUploadJPG());
			mCbRaw.setChecked(mWlanDevices.isTetherUploadRaw());
		}
		findViewById(R.id.tether_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CheckTetherTask().execute(mEtPcAddr.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		AntAgent.onPause(this);
		super.onPause();
	}

	/** Pings the PC, tells it the WeyeFeye's address, and keeps it when both answer OK. */
	class CheckTetherTask extends AsyncTask<String, Void, Boolean> {
		private String mAddr;

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.tether_activity_checking));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mAddr = params[0];
			// The && stops early, so the PC is told the WeyeFeye's address only after the ping
			// returns 200; any other status from either request counts as not found.
			return CommandUtils.pingTether(mAddr, TETHER_PORT) == 200
					&& CommandUtils.infoTether(mAddr, TETHER_PORT, mIp) == 200;
		}

		@Override
		protected void onPostExecute(Boolean found) {
			mProgressDialog.dismiss();
			Log.d(TAG, "PC " + mAddr + " found:" + found);
			if (!found) {
				Toast.makeText(TetherActivity.this, getString(R.string.tether_activity_pc_not_found, mAddr),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Settings are written only after a successful check, and the checkboxes are read now,
			// when the check finishes, not when OK was pressed.
			mWlanDevices.setTetherPcAddr(mAddr);
			mWlanDevices.setTetherUploadJPG(mCbJpg.isChecked());
			mWlanDevices.setTetherUploadRaw(mCbRaw.isChecked());
			mWlanDevices.setTetherEnable(true);
			finish();
		}
	}
}
