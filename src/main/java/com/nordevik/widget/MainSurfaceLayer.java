/*
 * Overlays a content view on the activity's content frame at full width and height, and removes it
 * again. The caller sets the view with setContentView before calling show, since show adds
 * whatever view is stored at that moment. The mShowing flag stops the same view being added twice,
 * and dismiss clears it so a later show adds the view again.
 */
package com.nordevik.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.nordevik.weyefeye.MainActivity;

public class MainSurfaceLayer {
	private static final String TAG = "MainActivityLayer";
	protected ViewGroup mRootView;
	protected View mContentView;
	private boolean mShowing;
	private MainActivity mMainActivity;
	
	public void setContentView(View view){
		mContentView = view;
	}
	
	public MainSurfaceLayer(MainActivity activity) {
		mMainActivity = activity;
		// The layer attaches here, so its view sits on top of the layout the activity already
		// placed in its content frame.
		mRootView = (ViewGroup)activity.findViewById(android.R.id.content);
		mShowing = false;
	}
	
	public void show() {
		if(mShowing){
			Log.w(TAG, "No show twice!!");
		} else {
			mRootView.addView(mContentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mShowing = true;
		}
	}
	
	public void dismiss() {
		mRootView.removeView(mContentView);
		mShowing = false;
	}
}
