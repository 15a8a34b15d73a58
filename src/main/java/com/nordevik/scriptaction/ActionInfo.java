/*
 * Shows the title and status of a script already running on the camera and lets the user stop it.
 * It starts in the running state and asks the controller for the running script's type to pick the
 * title. It dismisses itself once a stop completes or the reported type is out of range.
 */
package com.nordevik.scriptaction;

import android.view.View;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;

public class ActionInfo extends ScriptActionPanel {

	private TextView mTvScriptTitle;
	private TextView mTvScriptStatus;
	private int mScriptType;

	public ActionInfo(MainActivity activity, CamController camController) {
		super(activity, camController);
		mScriptType = SCRIPT_TYPE_NO_SCIPRT;
		// The panel is treated as running from the start, since it describes a script that is
		// already in progress.
		mRunning = true;
	}

	@Override
	protected boolean isOverSelected() {
		return false;
	}

	@Override
	public void setContentView(View contentView, int width, int height) {
		super.setContentView(contentView, width, height);

		mTvScriptTitle = (TextView) contentView.findViewById(R.id.action_tv_type);
		mTvScriptStatus = (TextView) contentView.findViewById(R.id.action_tv_status);
		updateWidget();
		updateScriptTypeTitle();
	}

	@Override
	protected void updateWidget() {
		super.updateWidget();
		if (mRunning)
			mTvScriptStatus.setText(R.string.action_info_title_running);
		else {
			mTvScriptStatus.setText(R.string.action_info_title_done);
			// Any non-running refresh closes the panel right after showing the done text.
			dismiss();
		}
	}

	@Override
	public void startScript() {
		// There is nothing to start here, so the start action behaves like the back key.
		mActivity.onBackPressed();
	}

	private CamController.OnCgiFinishListener mOnStopListener = new CamController.OnCgiFinishListener() {

		@Override
		public void onCgiFiished(int responseCode, Object obj) {
			if (mOnScriptActionListener != null)
				mOnScriptActionListener.onActionScriptStoped();
			mRunning = false;
			dismiss();
		}
	};

	@Override
	public void stopScript() {
		// mScriptType keeps its initial constant until the type query succeeds, so a stop issued
		// before that reply is decided on the initial value.
		if (mScriptType == SCRIPT_TYPE_BULB) {
			// stop the script only after bulbstop has finished
			mController.runScript("bulbstop;", SCRIPT_TYPE_BULB, new CamController.OnCgiFinishListener() {

				@Override
				public void onCgiFiished(int responseCode, Object obj) {
					mController.stopScript(mOnStopListener);

				}
			});
		} else
			mController.stopScript(mOnStopListener);
	}

	protected void updateScriptTypeTitle() {
		if (mController != null)
			mController.getScriptType(new CamController.OnCgiFinishListener() {

				@Override
				public void onCgiFiished(int responseCode, Object obj) {
					if (responseCode == 200) {
						// The reply object is cast to Integer, so a 200 reply must carry one;
						// non-200 replies change nothing.
						int scriptType = (Integer) obj;
						if (scriptType >= 0 && scriptType < mScriptTypeTitleResource.length) {
							mTvScriptTitle.setText(mScriptTypeTitleResource[scriptType]);
							mScriptType = scriptType;
						} else {
							// Unexpected script status
							mTvScriptTitle.setText(mScriptTypeTitleResource[0]);
							dismiss();
						}
					}
				}
			});
	}

}
