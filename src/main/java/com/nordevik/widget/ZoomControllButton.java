/*
 * Image button for live-view zoom. Each method shows the image of the opposite action: zoomIn sets
 * the zoom-out image and zoomOut the zoom-in image.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nordevik.weyefeye.R;

public class ZoomControllButton extends ImageView {
	public ZoomControllButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomControllButton(Context context, AttributeSet attrs) {
		// Chained constructors pass 0 as the default style.
		this(context, attrs, 0);
	}

	public ZoomControllButton(Context context) {
		this(context, null);
	}

	public void zoomIn() {
		setImageResource(R.drawable.main_lvzoom_out_btn_state_list);
	}

	public void zoomOut() {
		setImageResource(R.drawable.main_lvzoom_in_btn_state_list);
	}
}
