/*
 * An ImageView that swaps between MF and AF images and can hide itself while a separate controller
 * view stays visible. After a delay it hides that controller and shows itself again.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nordevik.weyefeye.R;

public class FocusControllButton extends ImageView {
	private View mMfcontroller;
	public FocusControllButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FocusControllButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FocusControllButton(Context context) {
		this(context, null);
	}

	public void toStateMF() {
		setImageResource(R.drawable.main_focus_mf_btn_state_list);
	}
	public void toStateAF() {
		setImageResource(R.drawable.main_focus_af_btn_state_list);
	}
	
	/**
	 * Must be set to a non-null view before the delayed task in showMfControllGroup runs, since
	 * that task uses it.
	 */
	public void setMfcontroller(View mMfcontroller) {
		this.mMfcontroller = mMfcontroller;
	}

	/**
	 * ms is the delay in milliseconds before the controller is hidden and this button is shown
	 * again; calling this again posts another task without removing the first.
	 */
	public void showMfControllGroup(int ms) {
		setVisibility(View.INVISIBLE);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mMfcontroller.setVisibility(View.INVISIBLE);
				setVisibility(View.VISIBLE);
			}
		}, ms);

	}
}
