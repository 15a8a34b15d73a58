package com.nordevik.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.weyefeye.ConfigUtils;

/** The values of a camera setting for the VerticalGallery wheel, each a TextView with its display text. */
public class VerticalGalleryDataAdapter extends BaseAdapter {
	private Context mContext;
	private CommandUtils.Config mConfig;

	public VerticalGalleryDataAdapter(Context context, CommandUtils.Config config) {
		mContext = context;
		mConfig = config;
	}

	/** Index of the setting's current value, -1 when it is not in the list. */
	public int getmOrignalSelection() {
		return mConfig.list.indexOf(mConfig.current_value);
	}

	@Override
	public int getCount() {
		return mConfig.list.size();
	}

	@Override
	public Object getItem(int position) {
		return mConfig.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txtView;
		if (convertView != null) {
			txtView = (TextView) convertView;
		} else {
			txtView = new TextView(mContext);
			txtView.setTextColor(Color.WHITE);
			txtView.setGravity(Gravity.CENTER);
		}
		txtView.setText(ConfigUtils.convertConfigString(mConfig.name, mConfig.list.get(position)));
		return txtView;
	}
}
