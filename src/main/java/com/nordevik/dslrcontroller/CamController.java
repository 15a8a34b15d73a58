/*
 * Drives a networked camera bridge by sending CGI-style commands and config strings through
 * CommandUtils, keeping every blocking call off the caller's thread. Each public async method
 * wraps its listener in a CgiHelper and posts a Runnable to the single network HandlerThread, so
 * commands run one at a time in the order they were posted. Each Runnable stores any result in
 * helper.ctx and posts a CommonCgiRespondRunnable to the handler of the thread that built the
 * controller. A connect call must come first: it fills the shared mDslr, mCap, mStandardConnection
 * and mRecording that later commands branch on, opens a session, starts a one-minute heartbeat and
 * launches a separate event-monitor thread. That thread holds a long-lived /event stream, splits
 * it into lines and turns them into IEventNotify callbacks.
 */
package com.nordevik.dslrcontroller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.nordevik.gallery.MediaFolder;
import com.jalvedex.camplayer.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CamController {

	private static final String TAG = "CamController";
	private static final boolean DEBUG = false;

	/**
	 * Optional; live-view start and stop only touch the player when it is set, and setVideoUrl
	 * throws without it.
	 */
	private VideoView mVideoView;

	/**
	 * Runs every command Runnable and the heartbeat on mNetworkThread, one after another.
	 */
	private Handler mNetworkHandler;
	/**
	 * Bound to the looper of the thread that calls create; every listener reply is delivered on
	 * that thread.
	 */
	private Handler mMainHandler;
	private HandlerThread mNetworkThread;

	private String mIp;
	
	private boolean mStandardConnection;
	
	/**
	 * Used only for the event socket; the command calls go through CommandUtils with mIp alone.
	 */
	private int mPort;
	private Context mContext;
	/**
	 * Set by connect or monitorConnect from the camera info; most vendor branches read it without
	 * a null check, so a connect must have completed before they run.
	 */
	private Dslr mDslr;
	/**
	 * Filled only by connect; fixupInit reads canRecording to decide whether to end in video mode.
	 */
	public DslrCap mCap;
	/**
	 * Atomic because the network thread writes it while the event-monitor thread reads it in
	 * parse.
	 */
	public AtomicBoolean mRecording;

	/**
	 * Replaced by each startEventMonitor and cleared by stopEventMonitor.
	 */
	private EventMonitor mEventMonitor;
	
	/**
	 * 60 * 1000 ms, so one heartbeat per minute.
	 */
	private static final int sHeartBeatInterval = 60 * 1000;

	/**
	 * A single shared instance, so removeCallbacks in DisconnectRunnable can find and cancel the
	 * pending repost.
	 */
	private SessionHeartBeat mHeartBeatRunnable;

	public final static int STATUS_OK = 200;
	public final static int STATUS_SERVER_ERROR = 403;
	public final static int STATUS_ERROR = 400;
	public final static int STATUS_IO_ERROR = 401;
	public final static int STATUS_BAD_REQUEST_ERROR = 402;
	public final static int STATUS_SERVER_BUSY = 501;
	public final static int STATUS_RECORD_STARTED = 202;
	public final static int STATUS_RECORD_STOPPED = 203;
	
	public static final int EVENT_STORAGE_ADD = 1;
	public static final int EVENT_STORAGE_REMOVE = 2;
	public static final int EVENT_STORAGE_FULL = 3;
	public static final int EVENT_BATTERY_CHANGED = 4;
	public static final int EVENT_PROP_CHANGED = 5;
	public static final int EVENT_APERTURE_CHANGED = 6;
	public static final int EVENT_SHUTTER_SPEED_CHANGED = 7;
	public static final int EVENT_EXPOSURE_MODE_CHANGED = 8;
	public static final int EVENT_AVAILABLE_SHOTS_CHANGED = 9;
	public static final int EVENT_CAPTURE_IMAGE = 10;
	public static final int EVENT_DSLR_PLUG_IN = 11;
	public static final int EVENT_DSLR_PLUG_OUT = 12;

	public static final int MODE_OUT_OF_SERVICE = 0;
	public static final int MODE_NO_CAM = 1;
	public static final int MODE_DV = 16;
	/**
	 * 17, one above MODE_DV.
	 */
	public static final int MODE_DV_RECORDING = (MODE_DV+1);
	public static final int MODE_DSC = 32;
	public static final int MODE_MSC = 64;
	
	/**
	 * Step labels accepted by mfDrive; each one is a key in both focus maps.
	 */
	public static final String FAR_1 = "Far 1";
	public static final String FAR_2 = "Far 2";
	public static final String FAR_3 = "Far 3";
	public static final String NEAR_1 = "Near 1";
	public static final String NEAR_2 = "Near 2";
	public static final String NEAR_3 = "Near 3";
	
	/**
	 * Canon gets the label itself as the drive value.
	 */
	private HashMap<String, String> mCanonMfMap;
	/**
	 * Nikon gets a signed step count for each label: positive for the far steps, negative for the
	 * near ones.
	 */
	private HashMap<String, Integer> mNikonMfMap;
	
	/**
	 * Called on mMainHandler's thread; obj is whatever the Runnable left in CgiHelper.ctx, which
	 * is often null.
	 */
	public interface OnCgiFinishListener {
		void onCgiFiished(int status, final Object obj);
	}
	
	/**
	 * Called directly from the event-monitor thread, and from the network thread after a capture
	 * or a continuous-shot stop, never through mMainHandler; implementations must move any UI work
	 * to the UI thread themselves.
	 */
	public interface IEventNotify {
		void onDslrChanged(final int event, final Object ctx);
		
		/**
		 * From an SCR line, value is the text of its second field and status is its third field
		 * parsed as a decimal.
		 */
		void onDslrScriptExecuted(final String value, final int status);
	}

	private  IEventNotify mEventNotify;
	
	/**
	 * The last step shared by every Runnable: it runs on mMainHandler's thread and forwards the
	 * status and ctx, and a null listener turns it into a no-op.
	 */
	class CommonCgiRespondRunnable implements Runnable {
		private int mStatus;
		private CgiHelper mHelper;

		public CommonCgiRespondRunnable(final int status, final CgiHelper helper) {
			mHelper = helper;
			mStatus = status;
		}

		@Override
		public void run() {
			if (mHelper.l != null) {
				mHelper.l.onCgiFiished(mStatus, mHelper.ctx);
			}
		}
	}

	class GetBatteryRunnable implements Runnable {
		CgiHelper mHelper;
		
		public GetBatteryRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			// Whatever getBatteryLevel returns is passed on as the status argument; ctx stays
			// null.
			final int status = CommandUtils.getBatteryLevel(mIp);
			mMainHandler
					.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}
	
	/**
	 * Full-control connect on the network thread; the Dslr filled by connect is handed back as ctx
	 * even when the connect fails.
	 */
	class ConnectRunnable implements Runnable {
		private CgiHelper mHelper;
		private boolean mToVideoMode;

		public ConnectRunnable(final boolean toVideoMode, final CgiHelper helper) {
			mToVideoMode = toVideoMode;
			mHelper = helper;
		}

		@Override
		public void run() {
			final Dslr dslr = new Dslr();
			final int status = connect(dslr, mToVideoMode);

			mHelper.ctx = dslr;

			mMainHandler
					.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	/**
	 * Same flow as ConnectRunnable but through monitorConnect, which changes no camera settings
	 * apart from turning the Canon viewfinder off.
	 */
	class MonitorConnectRunnable implements Runnable {
		private CgiHelper mHelper;

		public MonitorConnectRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			final Dslr dslr = new Dslr();
			final int status = monitorConnect(dslr);

			mHelper.ctx = dslr;
			
			mMainHandler
					.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class DisconnectRunnable implements Runnable {
		private CgiHelper mHelper;

		public DisconnectRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			// The reported status comes only from the stop-recording call, or stays STATUS_OK; the
			// outcome of closeSession is not reported.
			int status = STATUS_OK;
			
			// Only a full connect ends an active recording and hands Nikon control back;
			// nk_ctrl_mode=0 undoes the nk_ctrl_mode=1 that fixupInit sets.
			if (mStandardConnection) {
				if (mRecording.get()) { //in recording
					status = CommandUtils.processCommonCommand(mIp, "/recording?a=stop", 15000);
					if (status == STATUS_OK) {
						mRecording.set(false);
					}
				}
				
				if (mDslr.idVendor == Dslr.VENDOR_NIKON) { //Nikon
					CommandUtils.setConfigs(mIp, "nk_ctrl_mode=0");
				}
			}

			// The heartbeat is cancelled only after the session is closed; the event monitor keeps
			// running until stopEventMonitor or close is called.
			CommandUtils.closeSession(mIp, mToken, 5000);
			mNetworkHandler.removeCallbacks(mHeartBeatRunnable); // stop the heart beat

			mMainHandler
					.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	/**
	 * Runs any CGI path with the given timeout; the reply reaches the listener mDelayMs after the
	 * command returns.
	 */
	class CommonCgiRunnable implements Runnable {
		CgiHelper mHelper;
		int mDelayMs;
		int mTimeoutMs;

		public CommonCgiRunnable(final CgiHelper helper, final int delayMs,
				final int timeoutMs) {
			mHelper = helper;
			mDelayMs = delayMs;
			mTimeoutMs = timeoutMs;
		}

		@Override
		public void run() {
			final int status = CommandUtils.processCommonCommand(mIp,
					mHelper.cgi, mTimeoutMs);
			mMainHandler.postDelayed(new CommonCgiRespondRunnable(status,
					mHelper), mDelayMs);
		}
	}

	class ListDcimFolderRunnable implements Runnable {
		private CgiHelper mHelper;
		private int mSlot;

		public ListDcimFolderRunnable(final int slot, final CgiHelper helper) {
			mHelper = helper;
			mSlot = slot;
		}

		@Override
		public void run() {
			final ArrayList<MediaFolder> mediaFolders = CommandUtils
					.listDCIMfolder(mIp, mSlot, 10 * 1000, true);

			mHelper.ctx = mediaFolders;

			// Always reports STATUS_OK; the folder list in ctx is the only result, so callers must
			// inspect it themselves.
			mMainHandler.post(new CommonCgiRespondRunnable(STATUS_OK,
					mHelper));
		}
	}

	class GetStorageInfoRunnable implements Runnable {
		private CgiHelper mHelper;

		public GetStorageInfoRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			final ArrayList<CommandUtils.StorageInfo> storages = CommandUtils
					.getStorageInfo(mIp);

			mHelper.ctx = storages;

			// Always STATUS_OK; an empty or missing storage list shows up only in ctx.
			mMainHandler.post(new CommonCgiRespondRunnable(STATUS_OK, mHelper));
		}
	}

	class RunScriptRunnable implements Runnable {
		private final String mScript;
		private final int mType;
		private CgiHelper mHelper;

		public RunScriptRunnable(final String script, final int type, final CgiHelper helper) {
			mScript = script;
			mType = type;
			mHelper = helper;
		}

		@Override
		public void run() {
			// The return value of postScript is used directly as the status.
			final int ret = CommandUtils.postScript(mIp, mScript, mType);
			mMainHandler.post(new CommonCgiRespondRunnable(ret, mHelper));
		}
	}
	
	class GetScriptTypeRunnable implements Runnable {
		private CgiHelper mHelper;
		public GetScriptTypeRunnable(final CgiHelper helper) {
			mHelper = helper;
		}
		
		@Override
		public void run() {
			int type = CommandUtils.getScriptType(mIp);
			mHelper.ctx = type;
			mMainHandler.post(new CommonCgiRespondRunnable(STATUS_OK, mHelper));
		}
	}

	class VerifySessionRunnable implements Runnable {
		CgiHelper mHelper;

		public VerifySessionRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			final int status = CommandUtils
					.verifySession(mIp, mToken, 5 * 1000);

			mMainHandler
					.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class StartRecRunnable implements Runnable {
		private CgiHelper mHelper;

		public StartRecRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			// mRecording mirrors the start result, so a failed start also clears an earlier true.
			final int status = CommandUtils.processCommonCommand(mIp,
					"/recording?a=start", 15000);

			if (status == STATUS_OK) {
				mRecording.set(true);
			} else {
				mRecording.set(false);
			}
			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class StopRecRunnable implements Runnable {
		private CgiHelper mHelper;

		public StopRecRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			final CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();

			final int status = CommandUtils.stopRecording(mIp, info, 15000);

			// On failure both mRecording and ctx are left untouched, so the listener gets no file
			// name.
			if (status == STATUS_OK) {
				mRecording.set(false);
				mHelper.ctx = info.mFileName;
			}
			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class CaptureRunnable implements Runnable {
		private boolean mWithAf;
		private int mTimeoutMs;
		private CgiHelper mHelper;

		public CaptureRunnable(final boolean withAf, final int timeoutMs, final CgiHelper helper) {
			mWithAf = withAf;
			mTimeoutMs = timeoutMs;
			mHelper = helper;
		}

		@Override
		public void run() {
			final CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
			int status;

			// Only the Nikon D600 has a separate no-AF capture path; every other model, and every
			// AF capture, goes through capture with the mWithAf flag.
			if (mWithAf){//if need we capture with focus
				status = CommandUtils.capture(mIp, mWithAf, mTimeoutMs, info);
			}else{//let's try no af capture
				if (mDslr.idProduct == Dslr.PRODUCT_NIKON_D600) {
					status = CommandUtils.nikon_nonaf_capture(mIp, 0x0, mTimeoutMs, info);
				}else {
					status = CommandUtils.capture(mIp, mWithAf, mTimeoutMs, info);
				}
			}
			
			// The shot count is fetched synchronously and reported on this network thread before
			// the capture reply is posted to the listener.
			if (mEventNotify != null) {
				
				CommandUtils.Config config = new GetAvailableShots(null).action();
				if (config != null) {
					mEventNotify.onDslrChanged(EVENT_AVAILABLE_SHOTS_CHANGED, config);
				}
			}
			
			// Set whatever the capture status was; callers should check the status before using
			// the name.
			mHelper.ctx = info.mFileName;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class PreviewRunnable implements Runnable {
		private boolean mStart;
		private boolean mViewfinderOff;
		private CgiHelper mHelper;

		public PreviewRunnable(final boolean start, final boolean viewfinderOff, final CgiHelper helper) {
			mStart = start;
			mViewfinderOff = viewfinderOff;
			mHelper = helper;
		}

		@Override
		public void run() {

			// The viewfinder is enabled before live view starts.
			if (mStart) {
				CommandUtils.setConfigs(mIp, "viewfinder=1");
			}

			// processPreviewCmd also starts or stops the local VideoView around the camera
			// command.
			final int status = processPreviewCmd(mStart);
			// Only on a stop, and only when asked, is the viewfinder turned off after the stop
			// command, and the recording medium is reset to Card.
			if (!mStart && mViewfinderOff) {
				CommandUtils.setConfigs(mIp, "viewfinder=0");
				CommandUtils.setConfigs(mIp, "recordingmedia=Card");
			}

			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class SetConfigsRunnable implements Runnable {
		private String mConfigs;
		private CgiHelper mHelper;

		public SetConfigsRunnable(final String configs, final CgiHelper helper) {
			mConfigs = configs;
			mHelper = helper;
		}

		@Override
		public void run() {
			final int status = CommandUtils.setConfigs(mIp, mConfigs);

			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class SetViewFinder implements Runnable {
		private boolean mViewfinderOff;
		private CgiHelper mHelper;

		public SetViewFinder(final boolean viewfinderOff, final CgiHelper helper) {
			mHelper = helper;
			mViewfinderOff = viewfinderOff;
		}

		@Override
		public void run() {
			int status;

			if (mViewfinderOff) {
				status = CommandUtils.setConfigs(mIp, "viewfinder=0");
			} else {
				status = CommandUtils.setConfigs(mIp, "viewfinder=1");
			}

			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class GetConfigRunnable implements Runnable {
		private String mKey;
		private CgiHelper mHelper;

		public GetConfigRunnable(final String key, final CgiHelper helper) {
			mKey = key;
			mHelper = helper;
		}

		@Override
		public void run() {
			final CommandUtils.Config config = CommandUtils.getConfig(mIp, mKey);

			mHelper.ctx = config;

			mMainHandler.post(new CommonCgiRespondRunnable(STATUS_OK, mHelper));
		}
	}

	class FocusModeRunnable implements Runnable {
		private boolean mMf;
		private CgiHelper mHelper;

		public FocusModeRunnable(final boolean mf, final CgiHelper helper) {
			mMf = mf;
			mHelper = helper;
		}

		@Override
		public void run() {
			int status = STATUS_ERROR;
			// Vendor 0 and any vendor other than Canon or Nikon report STATUS_ERROR without
			// sending anything.
			if (mDslr.idVendor == 0) {
				//no camera, nothing to set
			} else if (mDslr.idVendor == Dslr.VENDOR_CANON) { //Canon
				// The two vendors name their focus modes differently, so the same request maps to
				// different config strings.
				if (mMf) {
					status = CommandUtils.setConfigs(mIp, "focusmode=Manual");
				} else {
					status = CommandUtils.setConfigs(mIp, "focusmode=One Shot");
				}
			} else if (mDslr.idVendor == Dslr.VENDOR_NIKON) { //Nikon
				if (mMf) {
					status = CommandUtils.setConfigs(mIp, "focusmode=MF (selection)");
				} else {
					status = CommandUtils.setConfigs(mIp, "focusmode=AF-S");
				}
			}
			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class MfDriveRunnable implements Runnable {
		private String mStep;
		private CgiHelper mHelper;

		public MfDriveRunnable(final String step, final CgiHelper helper) {
			mStep = step;
			mHelper = helper;
		}

		@Override
		public void run() {
			int status = STATUS_ERROR;
			if (mDslr.idVendor == 0) {
				//no camera, nothing to drive
			} else if (mDslr.idVendor == Dslr.VENDOR_CANON) { //Canon
				// A label that is missing from the map gives null, and the string concatenation
				// then sends the word null as the value.
				status = CommandUtils.setConfigs(mIp, "manualfocusdrive="
						+ mCanonMfMap.get(mStep));
			} else if (mDslr.idVendor == Dslr.VENDOR_NIKON) { //Nikon
				status = CommandUtils.setConfigs(mIp, "manualfocusdrive="
						+ mNikonMfMap.get(mStep));
			}

			mMainHandler.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class GetInfoRunnable implements Runnable {
		CgiHelper mHelper;

		public GetInfoRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			final Dslr dslr = new Dslr();
			// Only ctx receives the refreshed info; mDslr is not updated.
			final int status = CommandUtils.getInfo(mIp, dslr);

			mHelper.ctx = dslr;
			mMainHandler
					.post(new CommonCgiRespondRunnable(status, mHelper));
		}
	}

	class GetAvailableShots implements Runnable {
		private CgiHelper mHelper;

		public GetAvailableShots(final CgiHelper helper) {
			mHelper = helper;
		}
		
		/**
		 * Also called synchronously with a null helper from CaptureRunnable and
		 * EOSStopContCapRunnable; action never touches mHelper.
		 */
		public CommandUtils.Config action() {
			CommandUtils.Config config = new CommandUtils.Config();
			// This preset is what comes back when the Nikon storage query yields no list.
			config.current_value = "0";
			// these models report free images per storage instead of a single counter
			if (mDslr != null && (mDslr.idProduct == Dslr.PRODUCT_NIKON_D300 || 
					mDslr.idProduct == Dslr.PRODUCT_NIKON_D90 ||
					mDslr.idProduct == Dslr.PRODUCT_NIKON_D300s ||
					mDslr.idProduct == Dslr.PRODUCT_NIKON_D700)) {
				// For these four Nikon models the count is the sum of freeimages over all
				// storages; for example, cards with 120 and 35 free give "155".
				ArrayList<CommandUtils.StorageInfo> infos = CommandUtils.getStorageInfo(mIp);
				if (infos != null) {
					int count = 0 ;
					for (CommandUtils.StorageInfo info : infos) {
						count += info.freeimages;
					}
					config.current_value = String.valueOf(count);
					return config;
				}
			} else {
				// Other models read availableshots directly; the result, which may be null,
				// replaces the preset.
				config = CommandUtils.getConfig(mIp, "availableshots");
			}
			return config;
		}

		@Override
		public void run() {
			final CommandUtils.Config config = action();
			
			mHelper.ctx = config;
			mMainHandler.post(new CommonCgiRespondRunnable(STATUS_OK, mHelper));
		}
	}

	class ZoomRunnable implements Runnable {
		public static final int ZOOM_IN = 0;
		public static final int ZOOM_OUT = 1;

		private int mDirection;
		private CgiHelper mHelper;

		public ZoomRunnable(final int direction, final CgiHelper helper) {
			mDirection = direction;
			mHelper = helper;
		}
		
		/**
		 * connect calls this directly with a null helper to reset the zoom; vendor 0 and unknown
		 * vendors get STATUS_ERROR without any request.
		 */
		public int action() {
			int status = STATUS_ERROR;
			if (mDslr.idVendor == 0) {
				//no camera, nothing to zoom
			} else if (mDslr.idVendor == Dslr.VENDOR_CANON) { //Canon
				status = CommandUtils.setConfigs(mIp, "eoszoom=" + (mDirection == ZOOM_IN ? "5" : "1"));
			} else if (mDslr.idVendor == Dslr.VENDOR_NIKON) { //Nikon
				status = CommandUtils.setConfigs(mIp, "nkzoom=" + (mDirection == ZOOM_IN ? "4" : "0"));
			}
			return status;
		}

		@Override
		public void run() {
			int status = action();
			// The reply is held back 500 ms after the zoom command.
			mMainHandler.postDelayed(new CommonCgiRespondRunnable(status,
					mHelper), 500);
		}
	}

	class SwitchToVideoMode implements Runnable {
		private CgiHelper mHelper;

		public SwitchToVideoMode(final CgiHelper helper) {
			mHelper = helper;
		}
		
		/**
		 * On PRODUCT_CANON_5DII the switch is two config writes, and STATUS_OK is reported
		 * whatever they return; all other models report the result of /to_videomode.
		 */
		public int action() {
			int status = STATUS_OK;
			if (mDslr != null && mDslr.idProduct == Dslr.PRODUCT_CANON_5DII) {
				CommandUtils.setConfigs(mIp, "evfmode=2");
				CommandUtils.setConfigs(mIp, "lvtype=2");
			} else if (mDslr != null && mDslr.idProduct == Dslr.PRODUCT_CANON_100D){
				CommandUtils.setConfigs(mIp, "viewfinder=1");
				status = CommandUtils.processCommonCommand(mIp,
						"/to_videomode", 5000);
			} else {
				status = CommandUtils.processCommonCommand(mIp,
						"/to_videomode", 5000);
				CommandUtils.setConfigs(mIp, "viewfinder=1");
			}
			return status;
		}
		
		@Override
		public void run() {
			int status = action();
			
			// A zero delay still queues the reply behind anything already posted to the main
			// handler.
			mMainHandler.postDelayed(new CommonCgiRespondRunnable(status,
					mHelper), 0);
		}
	}

	class SwitchToPhotoMode implements Runnable {
		private CgiHelper mHelper;

		public SwitchToPhotoMode(final CgiHelper helper) {
			mHelper = helper;
		}
		
		public int action() {
			int status = STATUS_OK;
			// PRODUCT_CANON_5DII again uses config writes with a fixed STATUS_OK; every other
			// model reports the /to_photomode result.
			if (mDslr != null && mDslr.idProduct == Dslr.PRODUCT_CANON_5DII) {
				CommandUtils.setConfigs(mIp, "evfmode=1");
				CommandUtils.setConfigs(mIp, "lvtype=1");
			} else {
				status = CommandUtils.processCommonCommand(mIp,
						"/to_photomode", 5000);
				CommandUtils.setConfigs(mIp, "viewfinder=1");
			}
			return status;
		}

		@Override
		public void run() {
			int status = action();

			mMainHandler.postDelayed(new CommonCgiRespondRunnable(status,
					mHelper), 0);
		}
	}

	class UploadFirmwareRunnable implements Runnable {
		CgiHelper mHelper;
		String mUpgradeFile;

		public UploadFirmwareRunnable(final String upgradeFile,
				final CgiHelper helper) {
			mHelper = helper;
			mUpgradeFile = upgradeFile;
		}

		@Override
		public void run() {
			try {
				// The asset is uploaded under the fixed remote name upgrade.bin whatever
				// mUpgradeFile is called; failing to open the asset reports STATUS_ERROR.
				final InputStream is = mContext.getAssets().open(mUpgradeFile);
				final int status = CommandUtils.uploadFirmware(mIp, "upgrade.bin", is);

				mMainHandler.post(new CommonCgiRespondRunnable(status,
						mHelper));
			} catch (final IOException e) {
				Log.e(TAG, "open firmware failed");

				mMainHandler.post(new CommonCgiRespondRunnable(STATUS_ERROR,
						mHelper));
			}
		}
	}
	
	/**
	 * Runs on its own thread and keeps one socket open on mIp:mPort after a GET /event request. A
	 * Selector waits for either socket data or pipe readiness, and stop() uses the pipe to wake
	 * the loop and end it.
	 */
	class EventMonitor implements Runnable {
		
		SocketChannel mSocketChannel;
		Pipe.SinkChannel mPipeSink;
		Pipe.SourceChannel mPipeSource;
		private String mLastStr;
		private StringBuilder mStringBuilder;

		public EventMonitor() {
			mLastStr = "";
			
			try {
				// If the pipe cannot be opened, both pipe ends stay null.
				final Pipe pipe = Pipe.open();
				mPipeSink = pipe.sink();
				mPipeSource = pipe.source();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			
			mStringBuilder = new StringBuilder(256);
		}
		
		/**
		 * Closing the sink makes the source readable at end of stream, so the selector wakes and
		 * run() exits and closes the rest.
		 */
		public void stop() {
			try {
				mPipeSink.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void parse(byte data[], int offset, int len) {
			// mLastStr carries an unfinished line from the previous read, so a line split across
			// two reads is joined again before splitting.
			mStringBuilder.delete(0, mStringBuilder.length()); //clear
			mStringBuilder.append(mLastStr);
			
			//parse the stream
			for (int i = offset; i < len; ++i) {
				// Each byte becomes one char, so only single-byte text comes through intact; len
				// serves as the end index, which equals the byte count because the only caller
				// passes offset 0.
				mStringBuilder.append((char)data[i]);
			}
			
			String lines = mStringBuilder.toString();
			
			String eventItems[];
			
			//split the log to tokens seperated by '\n', keep an unfinished line for the next read
			if (lines.endsWith("\n")) {
				eventItems = lines.split("\n");
				mLastStr = "";
			}
			else {				
				// Example: carried "EV" plus new bytes "T 4004\nEVT 40" gives "EVT 4004\nEVT 40";
				// the last newline is at 8, so "EVT 40" is kept for the next read and only "EVT
				// 4004" is parsed now.
				int index = lines.lastIndexOf("\n");
				
				mLastStr = lines.substring(index+1);
				
				// With no newline at all, the whole text is carried over, and index 0 makes the
				// parsed part empty, giving one empty item that matches no event.
				if (index < 0) {
					index = 0;
				}
				
				eventItems = lines.substring(0, index).split("\n");
			}

			for (int i = 0; i < eventItems.length; ++i) {
				// Fields are separated by single spaces; items[0] is the line kind: EVT, SCR, or a
				// bare DSLRIN or DSLROUT.
				String items[] = eventItems[i].split(" ");
				
				//event format
				/*
				 * 1 events
				 	 2 EVT
				     3 0x4006: profile id
				     4 0x5081: profile changed
				     5 0x0/0xffffffff: hex
				     6 0x0/0xffffffff: hex

				2 if script excuted
					2 SCR
					3 0/1: id of script number excuted
					4 0/1: result of script number excuted 
				
				3 dslr in and out
				 	event example: DSLRIN 

				 */
				
				if (items.length > 1) {
					//event detect
					try {
						if (items[0].equals("EVT")) {
							// For EVT, items[1] is the event code as hex text; code 4006 carries a
							// property profile in items[2].
							if (items[1].equals("4006")) {
								// Only exactly four hex digits are parsed, for example "D102"
								// becomes 0xD102; a malformed value throws NumberFormatException,
								// which the catch below swallows, so the line is dropped.
								if (items.length > 2 && items[2].length() == 4) {
									//we got a event
									int profile = Integer.valueOf(items[2], 16);
									
									if (mEventNotify != null) {
										// The battery, exposure-mode and available-shots branches
										// fire only on a full connect, while the shutter and
										// aperture branches fire in either mode; profiles are
										// matched per vendor, so a value that means something for
										// one vendor falls through for the other.
										if ((mStandardConnection && profile == 0xD111 && mDslr.idVendor == Dslr.VENDOR_CANON) || 
												(mStandardConnection && profile == 0x5001 && mDslr.idVendor == Dslr.VENDOR_NIKON)) { //battery changed
											// The new value is fetched synchronously on this event
											// thread before notifying; a null config sends
											// nothing.
											final CommandUtils.Config config = CommandUtils.getConfig(mIp, "batterylevel");
											if (config != null) {
												mEventNotify.onDslrChanged(EVENT_BATTERY_CHANGED, config);
											}
										} else if ((profile == 0xD100 && mDslr.idVendor == Dslr.VENDOR_NIKON) || 
												(profile == 0xD102 && mDslr.idVendor == Dslr.VENDOR_CANON)){ //exposure changed
											mEventNotify.onDslrChanged(EVENT_SHUTTER_SPEED_CHANGED, null);
										} else if ((profile == 0xD101 && mDslr.idVendor == Dslr.VENDOR_CANON) || 
												profile == 0x5007){ //aperture changed
											mEventNotify.onDslrChanged(EVENT_APERTURE_CHANGED, null);
										} else if ((profile == 0xD1B1 && mDslr.idVendor == Dslr.VENDOR_NIKON)){
											//ignored
										} else if ((mStandardConnection && profile == 0xD105 && mDslr.idVendor == Dslr.VENDOR_CANON) ||
												(mStandardConnection && profile == 0x500e && mDslr.idVendor == Dslr.VENDOR_NIKON)) { //expprogram, camera mode changed
											final CommandUtils.Config config = CommandUtils.getConfig(mIp, "expprogram");
											if (config != null) {
												mEventNotify.onDslrChanged(EVENT_EXPOSURE_MODE_CHANGED, config);
											}
										} else if ((mStandardConnection && profile == 0xD1F1 && mDslr.idVendor == Dslr.VENDOR_NIKON) ||
												(mStandardConnection && profile == 0xD11B && mDslr.idVendor == Dslr.VENDOR_CANON)){ //available shots	
											//when recording I need to check current counter
											if (mRecording.get()) {
												// Shot counts are forwarded only while mRecording is
												// true; otherwise the event is consumed without a
												// callback.
												final CommandUtils.Config config = CommandUtils.getConfig(mIp, "availableshots");
												if (config != null) {
													mEventNotify.onDslrChanged(EVENT_AVAILABLE_SHOTS_CHANGED, config);
												}
											}
										} else {
											// Any other profile, including the battery, mode and
											// shots profiles seen on a monitor connection, is
											// reported as a raw Integer in ctx.
											mEventNotify.onDslrChanged(EVENT_PROP_CHANGED, profile);
										}
									}
								}
							} else if (items[1].equals("4004") || (items[1].equals("c192") && mDslr.idVendor == Dslr.VENDOR_CANON)) {
								//storage added
								if (mEventNotify != null) {
									// Reached for code 4004 from any vendor, or for c192 from
									// Canon.
									mEventNotify.onDslrChanged(EVENT_STORAGE_ADD, null);
								}
							} else if (items[1].equals("4005") || (items[1].equals("c193") && mDslr.idVendor == Dslr.VENDOR_CANON)) {
								//storage removed
								if (mEventNotify != null) {
									mEventNotify.onDslrChanged(EVENT_STORAGE_REMOVE, null);
								}
							} else if (items[1].equals("400a")) {
								//storage full
								if (mEventNotify != null) {
									mEventNotify.onDslrChanged(EVENT_STORAGE_FULL, null);
								}
							} else if (items[1].equals("4002") || items[1].equals("0001")) {
								//capture complete
								if (mEventNotify != null) {
									// items[2] is taken as the new file name; codes 4002 and 0001
									// are both treated as a finished capture.
									final String newFileName = items[2];
									mEventNotify.onDslrChanged(EVENT_CAPTURE_IMAGE, newFileName);
								}
							}
							
						} else if (items[0].equals("SCR")) {
							if (mEventNotify != null && items.length > 2) {
								// A non-numeric status field throws NumberFormatException, which
								// is swallowed with the rest of the line.
								mEventNotify.onDslrScriptExecuted(items[1], Integer.valueOf(items[2]));
							}
						}
					} catch(NumberFormatException e) {
					}
				} else if (items.length == 1) {
					// Single-word lines report the camera being unplugged or plugged in.
					if (items[0].equals("DSLROUT")) {
						Log.d(TAG, ">>" + items[0]);
						if (mEventNotify != null) {
							mEventNotify.onDslrChanged(EVENT_DSLR_PLUG_OUT, null);
						}
					} else if (items[0].equals("DSLRIN")) {
						Log.d(TAG, ">>" + items[0]);
						if (mEventNotify != null) {
							mEventNotify.onDslrChanged(EVENT_DSLR_PLUG_IN, null);
						}
					}
				}
			}
		}
		
		@Override
		public void run() {
			Selector selector = null;
			try {
				// A bare request line with no Host header; both the reply headers and the body are
				// fed to parse, where lines that match no pattern are ignored.
				final String request = "GET /event HTTP/1.1\r\n\r\n";
				final ByteBuffer respond = ByteBuffer.allocate(256);
				boolean running = true;
				
				selector = Selector.open();
				
				// connect and write block, and the socket is switched to non-blocking mode only
				// afterwards for the select loop.
				mSocketChannel = SocketChannel.open();
				//1 connect to camera 
				mSocketChannel.connect(new InetSocketAddress(mIp, mPort));
				//2 send event request
				mSocketChannel.write(ByteBuffer.wrap(request.getBytes()));
				//3 read back event
				mSocketChannel.configureBlocking(false);
				mPipeSource.configureBlocking(false);
				
				while(running) {
					// Registering on every pass does no harm: an already registered channel just
					// gets its interest set refreshed.
					mPipeSource.register(selector, SelectionKey.OP_READ);
					mSocketChannel.register(selector, SelectionKey.OP_READ);
					
					int count = selector.keys().size();
					
					// Blocks until the socket or the pipe is readable.
					count = selector.select();
					
					if (count > 0) {
						Set<SelectionKey> seletionKey = selector.selectedKeys();
						Iterator<SelectionKey> iter = seletionKey.iterator();
						
						while(iter.hasNext()) {
							SelectionKey key = iter.next();
							
							if (key.channel().equals(mSocketChannel)) {
								if (key.isReadable()) {
									//event here
									respond.clear();
									int ret = mSocketChannel.read(respond);
									// A read of 0 or -1 (end of stream) ends the loop, and the
									// finally block then closes everything.
									if (ret > 0){
										parse(respond.array(), 0, ret);
									} else {
										running = false;
									}
								}
							} else if (key.channel().equals(mPipeSource)) {
								// Any readiness on the pipe, including end of stream after stop()
								// closes the sink, ends the monitor.
								if (key.isReadable()) {
									//stop here
									running = false;
									break;
								}
							}
						}
						
						iter.remove();
					} else {
						// A select that returns 0 also ends the loop.
						running = false;
						break;
					}
				}
			} catch (final IOException e) {
				e.printStackTrace();
			} finally { // the pipe's sink is closed by stop()
				try {
					if (mSocketChannel != null) {
						mSocketChannel.close();
					}
					mPipeSource.close();
					if (selector != null) {
						selector.close();
					}
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Pings the session and then reposts itself, so once connect starts it, one heartbeat runs
	 * every sHeartBeatInterval until DisconnectRunnable removes it.
	 */
	class SessionHeartBeat implements Runnable {

		@Override
		public void run() {
			CommandUtils.heartBeat(mIp, mToken, 5 * 1000);
			mNetworkHandler.postDelayed(mHeartBeatRunnable, sHeartBeatInterval);
		}
	}
	
	/**
	 * Session token from makeToken, used by the create, verify, heartbeat and close session calls.
	 */
	private String mToken;
	
	private CamController(final String ip, final int port, final Context context) {
	    // This is process-wide: it turns off persistent connections for every HttpURLConnection in
	    // the app, not just for this controller.
	    System.setProperty("http.keepAlive", "false");	    

		mIp = ip;
		mPort = port;
		mContext = context;
		mToken = CommandUtils.makeToken(mContext);
		mHeartBeatRunnable = new SessionHeartBeat();
		// Handler() binds to the calling thread's Looper, so create must be called on a thread
		// that has one, normally the main thread.
		mMainHandler = new Handler();
		// Each controller owns this thread until close() quits its looper.
		mNetworkThread = new HandlerThread("network_thread", Process.THREAD_PRIORITY_DEFAULT);
		mNetworkThread.start();
		mNetworkHandler = new Handler(mNetworkThread.getLooper());
		mRecording = new AtomicBoolean(false);
		
		mCanonMfMap = new HashMap<String, String>();
		mCanonMfMap.put(FAR_1, FAR_1);
		mCanonMfMap.put(FAR_2, FAR_2);
		mCanonMfMap.put(FAR_3, FAR_3);
		mCanonMfMap.put(NEAR_1, NEAR_1);
		mCanonMfMap.put(NEAR_2, NEAR_2);
		mCanonMfMap.put(NEAR_3, NEAR_3);
		
		mNikonMfMap = new HashMap<String, Integer>();
		mNikonMfMap.put(FAR_1, 10);
		mNikonMfMap.put(FAR_2, 64);
		mNikonMfMap.put(FAR_3, 500);
		mNikonMfMap.put(NEAR_1, -10);
		mNikonMfMap.put(NEAR_2, -64);
		mNikonMfMap.put(NEAR_3, -500);
	}

	public static CamController create(final String ip, final int port, final Context context) {
		return new CamController(ip, port, context);
	}
	
	public void setVideoView(final VideoView videoView) {
		mVideoView = videoView;
	}
	
	public void setEventNotify(final IEventNotify notify) {
		mEventNotify = notify;
	}
	
	/**
	 * setVideoView must be called first; otherwise this throws.
	 */
	public void setVideoUrl(final String url) throws IllegalStateException {
		if (mVideoView != null) {
			mVideoView.setBossUrl(url);
		} else {
			throw new IllegalStateException("the video view is empty");
		}
	}
	
	public String getIp() {
		return mIp;
	}

	public Dslr getDslr() {
		return mDslr;
	}
	
	public void startEventMonitor() {
		// Any running monitor is told to stop before the new one opens its own socket.
		stopEventMonitor();
		
		mEventMonitor = new EventMonitor();
		final Thread th = new Thread(mEventMonitor);
		th.setName("event_monitor");
		th.start();
	}

	public void stopEventMonitor() {
		if (mEventMonitor != null) {
			// stop only signals the monitor; its thread closes the socket on its own time.
			mEventMonitor.stop();
			mEventMonitor = null;
		}
	}

	public void connectAync(final boolean toVideoMode, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new ConnectRunnable(toVideoMode, helper));
	}

	public void monitorConnectAync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new MonitorConnectRunnable(helper));
	}

	public void disconnectAync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new DisconnectRunnable(helper));
	}

	public void close() {
		mStandardConnection = true;
		stopEventMonitor();
		// Quitting the looper drops commands still queued on the network thread, along with the
		// next heartbeat; no session is closed here.
		mNetworkThread.quit();
	}

	public void getStorageInfo(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new GetStorageInfoRunnable(helper));
	}

	public void getAvaivableShots(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new GetAvailableShots(helper));
	}

	public void switchToVideoModeAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new SwitchToVideoMode(helper));
	}

	public void switchToPhotoModeAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new SwitchToPhotoMode(helper));
	}
	
	public void switchToSigleShotMode(final OnCgiFinishListener l) {
		// Reads mDslr on the caller's thread; Canon uses drivemode and every other vendor uses
		// capturemode.
		if (mDslr.idVendor == Dslr.VENDOR_CANON) { //Canon
			setConfigAsync("drivemode", "Single", l);
		} else {
			setConfigAsync("capturemode", "Single", l);
		}
	}
	
	public void switchToContinueShotMode(final OnCgiFinishListener l) {
		// Continuous for Canon, Burst for the other vendors.
		if (mDslr.idVendor == Dslr.VENDOR_CANON) { //Canon
			setConfigAsync("drivemode", "Continuous", l);
		} else {
			setConfigAsync("capturemode", "Burst", l);
		}
	}
	
	public void setCanonDof(boolean on , final OnCgiFinishListener l) {
		setConfigAsync("dof", on ? "1" : "0", l);
	}
	
	public void startEOSContinueShot(final OnCgiFinishListener l) {
		// Goes through the generic CGI path with no reply delay; the stop has its own Runnable so
		// the shot count can be refreshed.
		doCommonCgiAsync("/contcap?action=start", 0, l);
	}
	class EOSStopContCapRunnable implements Runnable {
		private CgiHelper mHelper;

		public EOSStopContCapRunnable(final CgiHelper helper) {
			mHelper = helper;
		}

		@Override
		public void run() {
			
			// The stop gets a 60 s timeout, and the shot count is refreshed only after it returns.
			final int status = CommandUtils.processCommonCommand(mIp,
					"/contcap?action=stop", 60000);
			
			//now, query the available shots
			if (mEventNotify != null) {
				
				CommandUtils.Config config = new GetAvailableShots(null).action();
				if (config != null) {
					mEventNotify.onDslrChanged(EVENT_AVAILABLE_SHOTS_CHANGED, config);
				}
			}
			
			mMainHandler.post(new CommonCgiRespondRunnable(status,
					mHelper));
		}
	}
	
	public void stopEOSContinueShot(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new EOSStopContCapRunnable(helper));
	}

	public void startRecordingAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new StartRecRunnable(helper));
	}

	public void stopRecordingAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new StopRecRunnable(helper));
	}

	public void captureAsync(final boolean withAf, final int timeoutMs,
			final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new CaptureRunnable(withAf, timeoutMs, helper));
	}

	public void zoomIn(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new ZoomRunnable(ZoomRunnable.ZOOM_IN, helper));
	}

	public void zoomOut(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new ZoomRunnable(ZoomRunnable.ZOOM_OUT, helper));
	}

	public void getConfig(final String key, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new GetConfigRunnable(key, helper));
	}

	public void setConfigAsync(final String key, final String value, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		// Sent as one key=value string; for example, drivemode and Single give drivemode=Single.
		mNetworkHandler.post(new SetConfigsRunnable(new String(key + "=" + value), helper));	
	}

	public void doCommonCgiAsync(final String cgi, final int delayAfterCgi,
			final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.cgi = cgi;
		helper.l = l;
		// delayAfterCgi only holds back the reply; the command timeout is fixed at 30 s.
		mNetworkHandler.post(new CommonCgiRunnable(helper, delayAfterCgi,
				30000));
	}

	public void startLiveViewAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new PreviewRunnable(true, false, helper));
	}

	public void stopLiveViewAsync(final boolean viewfinderOff, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		// When viewfinderOff is set, the recording medium is also reset to Card after the stop.
		mNetworkHandler
				.post(new PreviewRunnable(false, viewfinderOff, helper));
	}

	public void setViewFinderOffAsync(final boolean viewfinderOff,
			final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new SetViewFinder(viewfinderOff, helper));
	}

	public void setFocusModeMfAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new FocusModeRunnable(true, helper));
	}

	public void setFocusModeAfSAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new FocusModeRunnable(false, helper));
	}

	public void mfDrive(final String step, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new MfDriveRunnable(step, helper));
	}
	
	public void getBattery(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new GetBatteryRunnable(helper));
	}

	public void checkUpgradeAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.cgi = "/upgrade?action=check";
		helper.l = l;

		mNetworkHandler.post(new CommonCgiRunnable(helper, 0, 30000));
	}

	public void cleanupUpgradeAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.cgi = "/upgrade?action=cleanup";
		helper.l = l;

		mNetworkHandler.post(new CommonCgiRunnable(helper, 0, 30000));
	}

	public void uploadFirmware(final String upgradeFile,
			final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new UploadFirmwareRunnable(upgradeFile, helper));
	}

	public void runUpgradeAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.cgi = "/upgrade?action=run";
		helper.l = l;

		// the upgrade run gets a longer timeout than the other cgis
		mNetworkHandler.post(new CommonCgiRunnable(helper, 0, 120000));
	}

	public void getInfoAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		final Dslr dslr = new Dslr();
		// This Dslr is replaced in ctx by the one GetInfoRunnable fills.
		helper.ctx = dslr;
		helper.l = l;

		mNetworkHandler.post(new GetInfoRunnable(helper));
	}

	public void VerifySessionAsync(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;

		mNetworkHandler.post(new VerifySessionRunnable(helper));
	}

	public void runScript(final String script, final int type, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		
		mNetworkHandler.post(new RunScriptRunnable(script, type, helper));
	}
	
	public void stopScript(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.cgi = "/stopscript";
		helper.l = l;

		mNetworkHandler.post(new CommonCgiRunnable(helper, 0, 30000));
	}
	
	public void listDcimFolder(final int slot, final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		mNetworkHandler.post(new ListDcimFolderRunnable(slot, helper));
	}

	private int connect(final Dslr dslr, final boolean initToVideoMode) {
		int status;

		// mDslr, mStandardConnection and mCap are overwritten even when getInfo fails, so queryCap
		// sees whatever fields getInfo managed to fill.
		status = CommandUtils.getInfo(mIp, dslr);

		//fix the global variable
		mDslr = dslr;
		mStandardConnection = true;
		//get dslr cap after dslr connect
		mCap = DslrCap.queryCap(mIp, dslr.model, dslr.idVendor, dslr.idProduct);
		
		// An empty vendor counts as no camera: no session is opened, and the getInfo status,
		// possibly STATUS_OK, is returned unchanged.
		if (status == STATUS_OK && !TextUtils.isEmpty(dslr.vendor)) {
			status = CommandUtils.createSession(mIp, mToken, 5 * 1000);

			// Any session failure is reported as STATUS_SERVER_BUSY, and neither the heartbeat nor
			// the monitor is started.
			if (status == STATUS_OK) {
				mNetworkHandler.postDelayed(mHeartBeatRunnable, sHeartBeatInterval);
				
				// A camera that is already recording or running a script keeps its settings; only
				// an idle camera is zoomed out and given the defaults from fixupInit.
				if ((dslr.status & Dslr.DSLR_STATUS_RECORING) == Dslr.DSLR_STATUS_RECORING) {//recording
					mRecording.set(true);
				} else {
					mRecording.set(false);
					
					if ((dslr.status & Dslr.DSLR_STATUS_SCRIPTING) != Dslr.DSLR_STATUS_SCRIPTING) { //need init
						// Only action() runs here, so the null helper is never touched.
						new ZoomRunnable(ZoomRunnable.ZOOM_OUT, null).action();
						fixupInit(dslr, initToVideoMode);
					}					
				}
				
				// The event monitor starts only after a successful session.
				startEventMonitor();
			} else {
				status = STATUS_SERVER_BUSY;
			}
		} else {
			mRecording.set(false);
		}
		
		return status;
	}
	
	private int monitorConnect(final Dslr dslr) {
		// Same handshake as connect, but it leaves mCap as it was and applies no defaults beyond
		// turning the Canon viewfinder off.
		int status = CommandUtils.getInfo(mIp, dslr);
		
		//fix the global variable
		mDslr = dslr;	
		mStandardConnection = false;
		
		if (status == STATUS_OK && !TextUtils.isEmpty(dslr.vendor)) {
			status = CommandUtils.createSession(mIp, mToken, 5 * 1000);

			if (status == STATUS_OK) {
				mNetworkHandler.postDelayed(mHeartBeatRunnable, sHeartBeatInterval);
				
				if ((dslr.status & Dslr.DSLR_STATUS_RECORING) == Dslr.DSLR_STATUS_RECORING) {//recording
					mRecording.set(true);
				} else {
					mRecording.set(false);
				}
				
				//canon: turn the viewfinder off
				if (dslr.idVendor == Dslr.VENDOR_CANON) {
					CommandUtils.setConfigs(mIp, "viewfinder=0");
				}
				
				startEventMonitor();
			} else {
				status = STATUS_SERVER_BUSY;
			}
		} else {
			mRecording.set(false);
		}
		
		return status;
	}
	
	private void fixupInit(final Dslr dslr, final boolean initToVideoMode) {
		
		// Nikon takes control with nk_ctrl_mode=1, which disconnect undoes, switches to photo
		// mode, and then forces single-shot capture and AF-S; Canon gets the photo live-view type,
		// single capture, FlexiZoneAf and no review. Both vendors then end in video mode only when
		// asked and when mCap says recording is possible.
		if (dslr.idVendor == Dslr.VENDOR_NIKON) { //Nikon
			CommandUtils.setConfigs(mIp, "nk_ctrl_mode=1");
			
			new SwitchToPhotoMode(null).action();
			CommandUtils.setConfigs(mIp, "lvdrivemode=Single");
			CommandUtils.setConfigs(mIp, "capturemode=Single");
			CommandUtils.setConfigs(mIp, "focusmode=AF-S");
			
		} else if (dslr.idVendor == Dslr.VENDOR_CANON) { //Canon
			CommandUtils.setConfigs(mIp, "evfmode=1");
			CommandUtils.setConfigs(mIp, "lvtype=1");
			CommandUtils.setConfigs(mIp, "capturemode=Single");

			CommandUtils.setConfigs(mIp, "lvafsystem=FlexiZoneAf");
			
			CommandUtils.setConfigs(mIp, "reviewtime=None");
			CommandUtils.setConfigs(mIp, "lvcontaf=Off");
		}
		
		if (initToVideoMode && mCap.canRecording) {
			new SwitchToVideoMode(null).action();
		} else {
			new SwitchToPhotoMode(null).action();
		}
	}

	private int processPreviewCmd(final boolean start) {
		// The local player stops before the camera is asked to stop, and starts only after the
		// camera confirms a start.
		if (!start && mVideoView != null) {
			mVideoView.stopLiveView();
		}

		final int status = CommandUtils.processCommonCommand(mIp,
				(start ? "/liveview?cmd=start" : "/liveview?cmd=stop"), 60000);

		if (status == STATUS_OK && start && mVideoView != null) {
			mVideoView.startLiveView();
		}

		return status;
	}
	
	public void getScriptType(final OnCgiFinishListener l) {
		final CgiHelper helper = new CgiHelper();
		helper.l = l;
		
		mNetworkHandler.post(new GetScriptTypeRunnable(helper));
	}

	/**
	 * Carries one request: cgi for generic commands, l for the reply and ctx for the result handed
	 * back; each call builds a new one, so replies never share state.
	 */
	private class CgiHelper {
		String cgi = null;
		OnCgiFinishListener l = null;
		Object ctx = null;
	}
}
