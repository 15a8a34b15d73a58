/*
 * Wires a container's advanced-capture buttons (timelapse, self-timer, Lv, focus stack and five
 * bracket kinds) to an ActionDelegate, and enables or disables them from MainActivity state. The
 * constructor looks up each button and attaches a listener. Each listener forwards its click to
 * the delegate only once setActionDelegate has supplied one; until then clicks do nothing. The
 * owner calls notifyStateChaned whenever recording mode, bulb mode or the mCCCS capability flags
 * may have changed.
 */
package com.nordevik.weyefeye;

import android.view.View;
import android.view.ViewGroup;

public class AdvanceActionGroup {
	/**
	 * While false, the recording-or-bulb test in notifyStateChaned decides which branch runs; if
	 * true, the else branch would always run.
	 */
	private static final boolean GLOBAL_ENABLE = false;
	private MainActivity mMainActivity;
	private ViewGroup mViewContainer;
	private View mBtnTimelaspe;
	private View mBtnSelfTimer;
	private View mBtnLv;
	private View mBtnEvBracket;
	private View mBtnApertureBracket;
	private View mBtnShutterSpeedBracket;
	private View mBtnIsoBracket;
	private View mBtnWBBracket;
	private View mBtnFocusStack;
	private ActionDelegate mDelegate;

	/**
	 * Every findViewById result is used at once, so the container must hold all nine button ids.
	 */
	public AdvanceActionGroup(MainActivity mainActivity, ViewGroup container) {
		mMainActivity = mainActivity;
		mViewContainer = container;

		mBtnTimelaspe = mViewContainer.findViewById(R.id.btn_op_timelapse);
		// The listener fields are initialized before this constructor body runs, so non-null
		// listeners are attached here.
		mBtnTimelaspe.setOnClickListener(mTimelaspeOnClickListener);
		mBtnSelfTimer = mViewContainer.findViewById(R.id.btn_op_selftimer);
		mBtnSelfTimer.setOnClickListener(mSeftTimerOnClickListener);
		mBtnLv = mViewContainer.findViewById(R.id.btn_op_lv);
		mBtnLv.setOnClickListener(mLvOnClicListener);

		// The five bracket buttons share one listener and differ only by these String tags, which
		// are passed unchanged to requestBraket.
		mBtnEvBracket = mViewContainer.findViewById(R.id.btn_op_ev_brk);
		mBtnEvBracket.setTag("exposurecompensation");
		mBtnEvBracket.setOnClickListener(mBrkOnClickListener);
		mBtnApertureBracket = mViewContainer.findViewById(R.id.btn_op_aperture_brk);
		mBtnApertureBracket.setTag("aperture");
		mBtnApertureBracket.setOnClickListener(mBrkOnClickListener);
		mBtnShutterSpeedBracket = mViewContainer.findViewById(R.id.btn_op_shutter_speed_brk);
		mBtnShutterSpeedBracket.setTag("shutterspeed");
		mBtnShutterSpeedBracket.setOnClickListener(mBrkOnClickListener);
		mBtnIsoBracket = mViewContainer.findViewById(R.id.btn_op_iso_brk);
		mBtnIsoBracket.setTag("iso");
		mBtnIsoBracket.setOnClickListener(mBrkOnClickListener);
		mBtnWBBracket = mViewContainer.findViewById(R.id.btn_op_wb_brk);
		mBtnWBBracket.setTag("whitebalance");
		mBtnWBBracket.setOnClickListener(mBrkOnClickListener);

		mBtnFocusStack = mViewContainer.findViewById(R.id.btn_op_focus_stack);
		mBtnFocusStack.setOnClickListener(mFocusStackOnClicListener);
	}

	/**
	 * Passing null stops all clicks from being forwarded.
	 */
	public void setActionDelegate(ActionDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * In recording or bulb mode all nine buttons are disabled; otherwise the four non-bracket
	 * buttons are enabled and each bracket button follows its own mCCCS flag, e.g. canISO false
	 * leaves only the ISO bracket button disabled.
	 */
	public void notifyStateChaned() {
		if((mMainActivity.mInRecordingMode || mMainActivity.isBulb())&& !GLOBAL_ENABLE) {
			mBtnTimelaspe.setEnabled(false);
			mBtnSelfTimer.setEnabled(false);
			mBtnLv.setEnabled(false);
			mBtnEvBracket.setEnabled(false);
			mBtnApertureBracket.setEnabled(false);
			mBtnFocusStack.setEnabled(false);
			mBtnIsoBracket.setEnabled(false);
			mBtnShutterSpeedBracket.setEnabled(false);
			mBtnWBBracket.setEnabled(false);
		} else {
			mBtnTimelaspe.setEnabled(true);
			mBtnSelfTimer.setEnabled(true);
			mBtnLv.setEnabled(true);
			mBtnFocusStack.setEnabled(true);
			if(mMainActivity.mCCCS.canEV)
				mBtnEvBracket.setEnabled(true);
			else
				mBtnEvBracket.setEnabled(false);
			if(mMainActivity.mCCCS.canAV)
				mBtnApertureBracket.setEnabled(true);
			else
				mBtnApertureBracket.setEnabled(false);
			if(mMainActivity.mCCCS.canISO)
				mBtnIsoBracket.setEnabled(true);
			else
				mBtnIsoBracket.setEnabled(false);
			if(mMainActivity.mCCCS.canTV)
				mBtnShutterSpeedBracket.setEnabled(true);
			else
				mBtnShutterSpeedBracket.setEnabled(false);
			if(mMainActivity.mCCCS.canWB)
				mBtnWBBracket.setEnabled(true);
			else
				mBtnWBBracket.setEnabled(false);
		}
		// The Lv button is hidden after each update whichever branch ran, while its enabled state
		// still follows that branch.
		mBtnLv.setVisibility(View.INVISIBLE);
	}

	/**
	 * Callbacks for the button clicks; requestBraket receives the clicked button's tag.
	 */
	public interface ActionDelegate {
		void requestTimeLapse();
		void requestSelfTimer();
		void requestToggleLv();
		void requestFocusStack();
		void requestBraket(String tag);
	}

	private View.OnClickListener mBrkOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mDelegate != null) {
				// A clicked view with no String tag is ignored rather than forwarded.
				if((v.getTag() != null) && (v.getTag() instanceof String)) {
					mDelegate.requestBraket((String) v.getTag());
				}
			}
		}
	};

	private View.OnClickListener mTimelaspeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mDelegate != null) {
				mDelegate.requestTimeLapse();
			}
		}
	};

	private View.OnClickListener mSeftTimerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mDelegate != null) {
				mDelegate.requestSelfTimer();
			}
		}
	};

	private View.OnClickListener mFocusStackOnClicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mDelegate != null) {
				mDelegate.requestFocusStack();
			}
		}
	};

	private View.OnClickListener mLvOnClicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mDelegate != null) {
				mDelegate.requestToggleLv();
			}
		}
	};
}
