/*
 * Adapts the value list of one camera setting for a popup grid. A value with a drawable is shown
 * as an image and any other value as converted text. The position stored through setSelection gets
 * the pressed background.
 */
package com.nordevik.weyefeye;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.utils.ResUtils;

/** The popup grid of a camera setting's values. */
public class ConfigAdapter extends BaseAdapter {
	private Context mContext;
	private CommandUtils.Config mConfig;
	/**
	 * -1 means no value is highlighted.
	 */
	private int mSelection = -1;

	public ConfigAdapter(Context context, CommandUtils.Config config) {
		mContext = context;
		mConfig = config;
	}

	public void setSelection(int position) {
		mSelection = position;
	}

	public int getSelection() {
		return mSelection;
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
		String value = mConfig.list.get(position);
		boolean selected = (position == mSelection);
		// 0 means the value has no drawable, so the text view below is used.
		int resId = ResUtils.getResourceDrawableByConfig(mConfig.name, value);
		if (resId != 0) {
			ImageView imgView;
			// The grid can mix image and text cells, so a recycled view is reused only when it is
			// the same kind.
			if (convertView instanceof ImageView) {
				imgView = (ImageView) convertView;
			} else {
				// Inflated without a parent, so the layout's root parameters are not applied.
				imgView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.action_white_balance_image_layout, null);
			}
			imgView.setImageResource(resId);
			imgView.setBackgroundResource(selected ? R.drawable.action_btn_bracketing_press
					: R.drawable.action_btn_bracketing_normal);
			return imgView;
		}
		TextView txtView;
		if (convertView instanceof TextView) {
			txtView = (TextView) convertView;
		} else {
			// A new text view is styled once here. Recycled views keep their styling, and only
			// their text and background change.
			txtView = new TextView(mContext, null, android.R.attr.textAppearanceMedium);
			txtView.setTextColor(Color.WHITE);
			txtView.setGravity(Gravity.CENTER);
		}
		// The raw setting value is turned into display text for the given setting name.
		txtView.setText(ConfigUtils.convertConfigString(mConfig.name, value));
		txtView.setBackgroundResource(selected ? R.drawable.action_btn_bracketing_text_press
				: R.drawable.action_btn_bracketing_text_normal);
		return txtView;
	}
}
