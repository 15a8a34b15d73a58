/*
 * Shows a list of camera storage slots for the camera whose IP comes in the launching intent.
 * Tapping a row asks the camera controller for that slot's DCIM folders, then opens a gallery or a
 * folder picker. A controller is created on each resume and closed on each pause. The click
 * handler records the slot and shows the loading indicator. The list callback hides the indicator
 * and branches on the folder count: zero shows a toast, one opens GalleryActivity with that
 * folder's name, and more opens GalleryFolderActivity, passing ip and slot.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.dslrcontroller.CamController;
import com.nordevik.weyefeye.R;

import java.util.ArrayList;
import java.util.Locale;

public class SlotsActivity extends SherlockActivity {
	private Context mContext;
	private String mIp;
	/**
	 * Set on click and read later in the folder-list callback, so the next screen receives the
	 * slot that was tapped.
	 */
	private int mSlotSelected;
	private View mLoadingIndicator;
	private ListView mListView;
	private String[] items = { "DCIM 0", "DCIM 1" };
	private CamController mController;
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mController != null) {
				mSlotSelected = position;
				mLoadingIndicator.setVisibility(View.VISIBLE);
				mController.listDcimFolder(position,
						mOnListDcimFolderCgiListner);
			}
		}
	};
	CamController.OnCgiFinishListener mOnListDcimFolderCgiListner = new CamController.OnCgiFinishListener() {
		@Override
		public void onCgiFiished(int code, Object obj) {
			mLoadingIndicator.setVisibility(View.GONE);
			// A null result or a non-ArrayList result leaves the screen as it is, with the
			// indicator already hidden.
			if (obj != null && obj instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<MediaFolder> folderList = (ArrayList<MediaFolder>) obj;
				if(folderList.size() == 0){
					Toast.makeText(mContext, getString(R.string.storage_msg_camera_contain_no_media_file),Toast.LENGTH_LONG).show();
					return;
				}
				if(folderList.size() == 1) {
					Intent intent = new Intent(mContext, GalleryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("ip", mController.getIp());
					// Only this branch passes a folder name; with several folders the next screen
					// gets only ip and slot.
					intent.putExtra("folder", folderList.get(0).name);
					intent.putExtra("slot", mSlotSelected);
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(mContext, GalleryFolderActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("ip", mController.getIp());
				intent.putExtra("slot", mSlotSelected);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mIp = getIntent().getStringExtra("ip");
		// Without an IP no controller can be built, so the activity closes before any view is set
		// up.
		if (TextUtils.isEmpty(mIp)) {
			this.finish();
			return;
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.title_bg));
		actionBar.setIcon(R.drawable.ic_launcher_title);
		setContentView(R.layout.slots_activity);
		mLoadingIndicator = findViewById(R.id.loading_indicator);
		mLoadingIndicator.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.slot_list);
		// The row position doubles as the slot index handed to listDcimFolder.
		mListView.setAdapter(new SlotsAdapter(2));
		mListView.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mController != null) {
			mController.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with close() in onPause; a tap before this runs finds no controller and is
		// ignored.
		mController = CamController.create(mIp, 8080, this);
	}

	class SlotsAdapter extends BaseAdapter {
		private int nr = 2;
		private ArrayList<String> slots;
		
        /**
         * Evaluated when the adapter is constructed, so mContext must already be set, as onCreate
         * does first.
         */
        private LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		public SlotsAdapter(int nr) {
			this.nr = nr;
			slots = new ArrayList<String>();
			// For nr 2 this yields "DCIM 0" and "DCIM 1"; Locale.US keeps the digits ASCII on any
			// device locale.
			for(int i=0; i< nr; i++) {
				slots.add(String.format(Locale.US, "DCIM %d", i));
			}
		}

		@Override
		public int getCount() {
			return nr;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup container) {
            View v = convertView;
            // Recycled rows are reused; a row is inflated only when none is offered.
            if (v == null) {
               v = mInflater.inflate(
                        R.layout.gallery_dcim_item, null);
            }
            TextView tv = (TextView) v.findViewById(R.id.tv_dcim);
            if(tv != null) {
            	tv.setText(slots.get(pos));
            }
			return v;
		}
	}

}
