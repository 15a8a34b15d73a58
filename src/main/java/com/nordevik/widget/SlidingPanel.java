package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/** The drawer of the script actions on the remote-control screen (handle and content set in its layout). */
public class SlidingPanel extends SlidingDrawer {
	public SlidingPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
