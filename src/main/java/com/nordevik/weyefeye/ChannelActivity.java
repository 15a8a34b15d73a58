/*
 * Lists the Wi-Fi channels from a string array and lets the user set the device's channel through
 * a WpaCtrl client at the address passed as the "ip" extra, on port 8080. onResume creates a fresh
 * controller, requests the station status and the current channel, and checks that channel's row;
 * onPause dismisses the dialogs and closes the controller. Tapping a row calls changeWifiChannel,
 * which refuses the change while the station state is completed or associated. Otherwise it sets
 * the channel and shows a dialog asking the user to reconnect, whose button finishes the activity.
 * The cached station status is cleared on every resume.
 */
package com.nordevik.weyefeye;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.wpacontroller.WpaCtrl;
import com.nordevik.wpacontroller.WpaCtrl.OnWpaFinishListener;
import com.nordevik.wpacontroller.WpaCtrl.StationStatus;
import com.iv.ant.AntAgent;

public class ChannelActivity extends SherlockActivity {

	private static final String TAG = "ChannelActivity";
	private Context mContext;
	/**
	 * The activity finishes if the extra is missing, but onCreate still goes on to build the UI.
	 */
	private String mIp = null;

	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private ListView mListView;
	private ChannelAdapter mAdapter;
	private String[] channels;
	private WpaCtrl mController;
	/**
	 * This flag is true from onPause until onResume, so a reconnect dialog created while paused is
	 * shown on resume instead.
	 */
	private boolean mPause;
	/**
	 * The station status is cached here; null means it is not yet known, so changeWifiChannel
	 * fetches it before deciding.
	 */
	private WpaCtrl.StationStatus mStationStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		Drawable background = getResources().getDrawable( R.drawable.title_bg);
		ab.setBackgroundDrawable(background);
		ab.setIcon(R.drawable.ic_launcher_title);
		mContext = this;
		Intent intent = getIntent();
		mIp = intent.getStringExtra("ip");
		if (mIp == null) {
			Log.e(TAG, "no ip param !");
			finish();
		}
		mProgressDialog = new ProgressDialog(this);
		setupUi();
	}

	private void setupUi() {
		setContentView(R.layout.channel_layout);
		mListView = (ListView)findViewById(R.id.channel_listView);

		Log.d(TAG, "showWebGalleryQrImage addr:" + mIp);

		// Row position i stands for channel i + 1.
		channels = getResources().getStringArray(R.array.wifi_channels);
		mAdapter = new ChannelAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void showReconnectDialog() {
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.setting_wifi_network)
		.setMessage(R.string.channel_activity_reconnect_weyefeye)
		.setPositiveButton(getString(R.string.dialog_confirm_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).create();

		if(!mPause)
			mAlertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		mPause = true;
		if(mAlertDialog != null)
			mAlertDialog.dismiss();
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		if(mController != null)
			mController.close();
		AntAgent.onPause(mContext);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(mContext);
		mPause = false;
		// This re-shows a reconnect dialog that onPause dismissed, so the user still sees it after
		// returning.
		if(mAlertDialog != null)
			mAlertDialog.show();
		// The status is cleared so it is fetched again through the new controller.
		mStationStatus = null;

		mController = new WpaCtrl(mContext, mIp, 8080);
		// The status arrives asynchronously; a tap before the reply sees null and fetches the
		// status itself.
		mController.getStationStatus(mWpaStationStatusListener);

		mController.getChannel(new OnWpaFinishListener() {
			@Override
			public void onWpaFinished(int status, Object result) {
				if(status == 200 && result != null) {
					int channel = (Integer)result;
					// Channel N maps to row N - 1, so channel 6 checks row 5; a value outside the
					// array checks no row.
					mAdapter.select_item(channel - 1);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	class ChannelAdapter extends BaseAdapter {

		/**
		 * The value -1 means no row is checked.
		 */
		private int select_idx = -1;

		public ChannelAdapter() {

		}

		public void select_item(int idx) {
			select_idx = idx;
		}

		@Override
		public int getCount() {
			return channels.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext)
						.inflate(R.layout.channel_item, null);
			}

			// Positions outside the channel array yield a null view.
			if(position>=0 && position < channels.length) {
				String wifi_item = channels[position];
				TextView channel_tv = (TextView) view.findViewById(R.id.channel_tv);
				ImageView iv = (ImageView) view.findViewById(R.id.channel_selected);
				channel_tv.setText(wifi_item);

				if (select_idx == position) {
					iv.setImageResource(R.drawable.wifi_item_checked);
				} else {
					iv.setImageResource(R.drawable.wifi_item_uncheck);
				}
				// The position is stored in the tag so the click handler reads the row from the
				// view itself at click time.
				view.setTag(position);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int wf_idx = (Integer) v.getTag();
						// Row 0 becomes channel 1, and the range check admits only channels 1
						// through channels.length.
						int ch = wf_idx + 1;
						if (ch > 0 && ch <= channels.length)
							changeWifiChannel(ch);
					}
				});
			} else {
				view = null;
			}
 			return view;
		}
	}

	// The channel can't be changed while the device is connected to a station network
	void changeWifiChannel(final int ch) {
		mProgressDialog.setMessage(getString(R.string.channel_activity_to_channel, ch));
		mProgressDialog.show();
		// The status is fetched first, and the decision is then made inside its callback.
		if(mStationStatus == null) {
			mController.getStationStatus(new OnWpaFinishListener() {
				@Override
				public void onWpaFinished(int status, Object result) {
					// If the result is null, the code goes ahead and sets the channel anyway.
					if(result != null) {
						mStationStatus = (StationStatus)result;
						if(mStationStatus.state == StationStatus.NetState.STATION_ST_NET_COMPLETED ||
								mStationStatus.state == StationStatus.NetState.STATION_ST_NET_ASSOCIATED) {
							Toast.makeText(mContext, R.string.channel_activity_channel_cant_change,
									Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							return;
						}
					}

					mController.setChannel(ch, new OnWpaFinishListener() {
							@Override
							public void onWpaFinished(int status, Object result) {
								Log.d(TAG, "Change channel Done! status:"+status);
								// This runs for whatever status setChannel reports; the status is
								// only logged.
								showReconnectDialog();
								mProgressDialog.dismiss();
							}
						});
				}
			});
		} else if(mStationStatus.state == StationStatus.NetState.STATION_ST_NET_COMPLETED ||
				mStationStatus.state == StationStatus.NetState.STATION_ST_NET_ASSOCIATED) {
			Toast.makeText(mContext, R.string.channel_activity_channel_cant_change,
					Toast.LENGTH_SHORT).show();
			mProgressDialog.dismiss();
		}else {
			mController.setChannel(ch, new OnWpaFinishListener() {
					@Override
					public void onWpaFinished(int status, Object result) {
						Log.d(TAG, "Change channel Done! status:"+status);
						showReconnectDialog();
						mProgressDialog.dismiss();
					}
				});
		}
	}

	/**
	 * Stores the status requested in onResume, while a null result keeps the previous value.
	 */
	private OnWpaFinishListener mWpaStationStatusListener = new OnWpaFinishListener() {

		@Override
		public void onWpaFinished(int status, Object result) {
			if(result != null)
				mStationStatus = (StationStatus)result;
		}
	};
}
