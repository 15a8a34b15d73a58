/*
 * Abstract base for camera script panels that are laid over the activity's content frame. A
 * subclass supplies the layout through setContentView; show attaches it, and dismiss detaches it
 * and then either dismisses a chained earlier panel or tells the listener. The start button calls
 * the subclass's startScript or stopScript depending on mRunning. handleScriptEvent receives the
 * script's "capture" and "script_end" events: at the end it clears mRunning, refreshes the
 * available shot count from the camera controller, and updates the button icon. setContentView
 * must run before show, handleScriptEvent or makeToastAvailableShotLow, because they all use its
 * view and start button.
 */
package com.nordevik.scriptaction;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;

public abstract class ScriptActionPanel {
    private static final String TAG = "ScriptActionPanel";
    private static final boolean DEBUG = false;
    
    protected MainActivity mActivity;
    protected CamController mController;
    protected OnScriptCaptureEventListener mOnScriptCaptureEventListener;
    protected OnScriptActionListener mOnScriptActionListener;
    /**
     * Panel to dismiss after this one is dismissed; dismiss follows this chain, so only the panel
     * at its end, with no earlier panel, reports onActionPanelDismiss to its listener.
     */
    protected ScriptActionPanel mLastActionPanel;
    public interface OnScriptCaptureEventListener {
    	void onActionOneCaptureFinsh(int status);
    	void onActionAllCaptureFinsh();
    }
    public interface OnScriptActionListener {
    	void onActionScriptStarted();
    	void onActionScriptStoped();
    	void onActionPanelDismiss();
    }
    /**
     * While true, the start button stops instead of starting, back is not consumed, and the icon
     * shows stop; it is cleared on "script_end".
     */
    protected boolean mRunning;
    /**
     * Set by show and cleared by dismiss; handleBackKey only dismisses while this is true.
     */
    protected boolean mShowing;
    /**
     * Seeded from the activity in the constructor and refreshed asynchronously after each script
     * end; it becomes 0 when the camera's reply can't be parsed.
     */
    protected int mAvailableShot;
    protected int AVAILABLE_SHOT_THRESHOLD = 4;
    protected int TOAST_DURATION = 2000; // how long a Toast.LENGTH_SHORT shows
    /**
     * Non-null while the low-shot toast is up, so makeToastAvailableShotLow shows at most one
     * toast per TOAST_DURATION window.
     */
    protected Toast mAvailableLowToast;
    /* script type */
    public static final int SCRIPT_TYPE_NO_SCIPRT      = 0;
    public static final int SCRIPT_TYPE_BULB           = 1;
    public static final int SCRIPT_TYPE_SELFTIMER      = 2;
    public static final int SCRIPT_TYPE_TIMELASPE      = 3;
    public static final int SCRIPT_TYPE_FOCUS_STACK    = 4;
    public static final int SCRIPT_TYPE_BRACKET_ISO    = 5;
    public static final int SCRIPT_TYPE_BRACKET_EV     = 6;
    public static final int SCRIPT_TYPE_BRACKET_AV     = 7;
    public static final int SCRIPT_TYPE_BRACKET_TV     = 8;
    public static final int SCRIPT_TYPE_BRACKET_WB     = 9;
    /**
     * Indexed by the SCRIPT_TYPE_* value, so index 3 (SCRIPT_TYPE_TIMELASPE) gives the timelapse
     * title; the order must match those constants.
     */
    public static final int[] mScriptTypeTitleResource = {
    	R.string.action_script_type_00_unknown,
    	R.string.action_script_type_01_bulb,
    	R.string.action_script_type_02_selftimer,
    	R.string.action_script_type_03_timelapse,
    	R.string.action_script_type_04_focus_stack,
    	R.string.action_script_type_05_bracket_iso,
    	R.string.action_script_type_06_bracket_ev,
    	R.string.action_script_type_07_bracket_av,
    	R.string.action_script_type_08_bracket_tv,
    	R.string.action_script_type_09_bracket_wb,
    };
    protected View mContentView;
    protected ViewGroup mRootView;
    private ImageButton mBtnStart;
    private ImageButton mBtnDone;
    
    public ScriptActionPanel(MainActivity act, CamController ctrl) {
    	mActivity   = act;
    	mController = ctrl;
    	mRunning    = false;
    	mLastActionPanel = null;
    	
    	// Panels are added to and removed from the activity's content frame, so at MATCH_PARENT
    	// they overlay the whole screen.
    	mRootView   = (ViewGroup) mActivity.findViewById(android.R.id.content);
    	mAvailableShot = mActivity.getAvalableShotNum();
    }
    
    public void setOnScriptActionListener(OnScriptActionListener listener) {
    	mOnScriptActionListener = listener;
    }
    
	/**
	 * The view must contain both button ids; show adds this view, and updateWidget and
	 * makeToastAvailableShotLow use the start button found here.
	 */
	public void setContentView(View v, int w, int h) {
    	mContentView = v;
    	mBtnStart = (ImageButton) v.findViewById(R.id.action_btn_start);
    	mBtnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mRunning) {
    				// stop script
				    stopScript();
    			} else {
    				// start shots
					startScript();
    			}				
			}
		});
    	mBtnDone = (ImageButton) v.findViewById(R.id.action_btn_done);
    	mBtnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
    }
    
	/**
	 * Returns true, consuming the back key, only when the panel is showing and no script runs;
	 * while a script runs it returns false and the panel stays up.
	 */
	public boolean handleBackKey() {
		if (!mRunning && mShowing) {
			/* running is stopped, dismiss the panel */
			dismiss();
			return true;
		}
		
		return false;
	}
	
	protected void onShow() {}
	public void show(View v) {
		mRootView.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mShowing = true;
		onShow();
	}
	
	protected void onDismiss() {}
	/**
	 * onDismiss runs with the view already detached. If C chains to B and B chains to A,
	 * dismissing C also dismisses B and then A, and only A's listener hears onActionPanelDismiss.
	 */
	public void dismiss() {
		mRootView.removeView(mContentView);
		mShowing = false;
		onDismiss();
		
		if (mLastActionPanel != null) {
			mLastActionPanel.dismiss();
		} else if (mOnScriptActionListener != null) {
			mOnScriptActionListener.onActionPanelDismiss();
		}
	}
	
	public abstract void startScript();
	public abstract void stopScript();
	protected abstract boolean isOverSelected();
	
	/**
	 * scriptCommand must be non-null. "script_end" clears mRunning, starts an asynchronous
	 * shot-count refresh and notifies both listeners; "capture" passes the per-shot result on; any
	 * other command only refreshes the icon.
	 */
	public void handleScriptEvent(String scriptCommand, int scriptResult) {
		if (scriptCommand.equals("script_end")) {
			mRunning = false;
			//Get available shot again when script is end.
			getAvailableShot();
			if (mOnScriptActionListener != null) {
				mOnScriptActionListener.onActionScriptStoped();
			}
			if (mOnScriptCaptureEventListener != null) {
				mOnScriptCaptureEventListener.onActionAllCaptureFinsh();
			}
		}
		else if (scriptCommand.equals("capture")) {
			if (mOnScriptCaptureEventListener != null) {
				mOnScriptCaptureEventListener.onActionOneCaptureFinsh(scriptResult);
			}
		}
		
    	// Runs for every command, so the icon shows start again once a script ends.
    	updateWidget();
    }
	
	protected void updateWidget() {
		if (mRunning) {
			mBtnStart.setImageResource(R.drawable.action_stop_icon);
		} else {
			mBtnStart.setImageResource(R.drawable.action_start_icon);
		}
	}
	
	/**
	 * Asynchronous: mAvailableShot changes later, in the controller callback, not on return; with
	 * no controller nothing happens.
	 */
	protected void getAvailableShot() {
    	if (mController != null) {
            mController.getAvaivableShots(new CamController.OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int resCode, Object retObj) {
                    // Only a 200 reply carrying a Config updates the count; any other reply leaves
                    // the previous value.
                    if (resCode == 200) {
                        if (retObj instanceof CommandUtils.Config) {
                        	CommandUtils.Config config = (CommandUtils.Config) retObj;
                            try {
                            	Log.d(TAG, "available shot low="+ config.current_value);
                            	// For example, current_value "37" gives 37, while "abc" or null
                            	// throws and falls back to 0.
                            	mAvailableShot = Integer.valueOf(config.current_value);
                            } catch (Exception e) {
                            	mAvailableShot = 0;
                            	Log.e(TAG, "available shot low, Integer.valueOf("+ config.current_value +") exception!");
                            }
                        }
                    }
                }
            });
    	}
	}

	protected void makeToastAvailableShotLow() {
		// The field doubles as a guard: calls made while it is set do nothing, and the delayed
		// runnable clears it after TOAST_DURATION (2000 ms) so a later call can show a new toast.
		if (mAvailableLowToast == null) {
			mAvailableLowToast = Toast.makeText(mActivity, R.string.action_msg_available_low,
					Toast.LENGTH_SHORT);
			mAvailableLowToast.setDuration(Toast.LENGTH_SHORT);
			mAvailableLowToast.show();
			// Posting through the button runs the reset on the UI thread.
			mBtnStart.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAvailableLowToast = null;
				}
			}, TOAST_DURATION);
		}
	}
	
	public void setLastActionPanel(ScriptActionPanel last) {
		mLastActionPanel = last;
	}
}
