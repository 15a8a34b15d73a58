package com.nordevik.weyefeye;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButton;

import com.nordevik.ant.AntTesting;
import com.nordevik.ant.AntWrapper;
import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.CamController.OnCgiFinishListener;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.CommandUtils.Config;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.gallery.DetailedImageActivity2;
import com.nordevik.gallery.GalleryActivity;
import com.nordevik.gallery.GalleryFolderActivity;
import com.nordevik.gallery.MediaFolder;
import com.nordevik.gallery.SlotsActivity;
import com.nordevik.scriptaction.ActionBraket;
import com.nordevik.scriptaction.ActionBulb;
import com.nordevik.scriptaction.ActionFocusStack;
import com.nordevik.scriptaction.ActionInfo;
import com.nordevik.scriptaction.ActionSelfTimer;
import com.nordevik.scriptaction.ActionTimeLapse;
import com.nordevik.scriptaction.ScriptActionPanel;
import com.nordevik.utils.ResUtils;
import com.nordevik.widget.ActionButton;
import com.nordevik.widget.BatteryImage;
import com.nordevik.widget.DofButton;
import com.nordevik.widget.FocusControllButton;
import com.nordevik.widget.HistogramView;
import com.nordevik.widget.MainSurfaceLayer;
import com.nordevik.widget.OpeartionModeSwitcher;
import com.nordevik.widget.RecordingTimerLayer;
import com.nordevik.widget.SelfTimerLayer;
import com.nordevik.widget.SlidingPanel;
import com.nordevik.widget.VerticalGallery;
import com.nordevik.widget.VerticalGalleryDataAdapter;
import com.nordevik.widget.VerticalGalleryWheelAnimationer;
import com.nordevik.widget.ZoomControllButton;
import com.iv.ant.AntAgent;
import com.jalvedex.camplayer.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the stream, focus-frame, advance-action, camera-event and script-panel callbacks
 * itself, so each of those components reports straight into the shared state fields below instead
 * of through separate listener objects.
 */
public class MainActivity extends Activity implements VideoView.OnStreamEventListener,
		RectFrame.OnPositionChangeListener, VideoView.OnVideoSizeChangedListener,
		AdvanceActionGroup.ActionDelegate, CamController.IEventNotify, ScriptActionPanel.OnScriptActionListener {

    private static final String TAG = "MainActivity";
    static final int SETTING_REQUEST = 1;
    static final int GALLERY_REQUEST = 1;

    //
    // switch for enable advance feature
    //
    private boolean ADVANCED_USER_FEATURE_MODE = true;

    //
    private boolean HIDE_BOTTOM_BAR_IN_RECORDING = true;

    //
    //Frame Rate
    // every 3 secs to check network status by using framerate comparation
    //
    static final int FRAME_RATE_INTERVAL = 3 * 1000;
    static final int FRAME_RATE_FACTOR = 3;  /* n fps in 3 seconds */
    /**
     * mFrameRateRunnable compares the frame count gathered over one FRAME_RATE_INTERVAL with this
     * value: a count of 30 hides the network warning, while a count of 24 or less shows it.
     */
    static final int FRAME_RATE_NETWORK_BAD = 24; /* 24fps or below means a bad network */

    //
    // activity full or partially status flag
    //
    private boolean mActivityPauseFlag = false;
    /**
     * Global lock on the controls. While true, updateWidget disables nearly every button; while
     * false, updateWidget also dismisses mProgressDialog. So setting this flag and calling
     * updateWidget starts a busy state, and clearing it and calling updateWidget again is how each
     * asynchronous action ends that state.
     */
    private boolean mGlobalWidgetDisable = false;

    //
    // values read from the shared preferences
    //
    private boolean mEnableVolumeKeyCapture;
    /**
     * When set, onCapture opens the captured image in DetailedImageActivity2 instead of restarting
     * live view. Like the other three preference values here, it is read once in onCreate.
     */
    private boolean mImageReviewAfterCapture;
    /**
     * Decides in uiSetup whether the histogram view is visible and parses frames; the view is
     * registered as the histogram callback either way.
     */
    private boolean mEnableHistogram;
    /**
     * Only read by updateFocusRect, which turns on the focus frame's video-view frame while the
     * camera is in recording mode.
     */
    private boolean mEnableRecordingOverlay;

    //
    private String mExpProgramMode = "";

    //
    // Low memory indicator
    //
	private final int LOW_AVAILABLE_SHOT = 4;

    //
    // Nikon control of continue shoting
    //
    private int mNikonBurstNumber = 5;
    /**
     * Upper bound for mNikonBurstNumber, enforced by the plus button of the capture-mode panel;
     * the minus button keeps the count at 2 or more, so the burst count stays within 2..10,
     * starting at 5.
     */
    private final int NIKON_BURST_NUM_MAX = 10;
    /**
     * Filtered copy of the camera's capturemode config, rebuilt each time the capture-mode panel
     * opens. For the PRODUCT_NIKON_D300 and PRODUCT_NIKON_D700 models, its current_value holds the
     * chosen mode locally and is sent to the camera only when a burst starts in
     * cameraActionNikonContShotStart.
     */
    private CommandUtils.Config captureModeConfig;


    //
    // UI displays
    //
    private VideoView mVideoView;
    /**
     * Touch focus frame drawn over the live view. Its confirmed positions arrive in
     * onPositionConfirm and become /af requests; updateFocusRect decides whether it is shown.
     */
    private RectFrame mFocusRect;
    private FocusControllButton mFocusControllerBtn;
    private OpeartionModeSwitcher mOpeartionModeSwitcher;
    private ZoomControllButton mLvZoomBtn;
    /**
     * Container of the Near and Far manual-focus step buttons. updateMfControllWidgetVisibility
     * shows it only while live viewing in MF mode outside an advance operation.
     */
    private View mMfControll;
    View mTopSideBar;
    View mBottomSideBar;
    /**
     * Kept invisible until a battery level arrives, either from a batterylevel fetch or from an
     * EVENT_BATTERY_CHANGED notification.
     */
    private BatteryImage mWeyeFeyeBatteryImage;

    // generic
    private TextView mWhiteBalanceBtn;
    private ImageButton mWbToggleBtn;
    private ImageButton mIsoToggleBtn;
    private DofButton mDofBtn;
    private View mEvBtn;
    private ImageButton mAvBtn;
    private ImageButton mTvBtn;
    private ImageButton mConfirmFocusStack;
    private ProgressDialog mProgressDialog;
    private TextView mApertureTv;
    private TextView mIsoTv;
    private TextView mShutterSpeedTv;
    private TextView mExposureModeTv;
    private View mGalleryBtn;
    private ImageView mRecordingIndicator;
    private ImageView mStorageCardIndicator;
    private ImageView mNetworkIndicator;
    private View mMeteringbtn;
    private View mCaptureModeBtn;
    /**
     * Maps a config name (iso, shutterspeed, aperture) to the label that shows its value, so that
     * a successful set from either popup can refresh the right text. Config names without an
     * entry, such as whitebalance, are skipped.
     */
    private HashMap<String, TextView> mConfigWidgetMap;

    // select btn [AV, TV, ISO and WB config panel]
    private ViewGroup mAdvanceActionView;
    /**
     * Lazily built popups reused for every grid selection (mConfigPanel) and every wheel selection
     * (mConfigGalleryPanel). Each use replaces the content view and the dismiss listener.
     */
    private PopupWindow mConfigPanel;
    private PopupWindow mConfigGalleryPanel;
    private ActionButton mCaptureBtn;
    private SlidingPanel mSlidingPanel;
    /**
     * The advance-operation panel currently shown (bracket, bulb, self timer, time lapse, focus
     * stack or info). The back key and camera script events are routed to it; onActionPanelDismiss
     * and onPause clear it.
     */
    private ScriptActionPanel mScriptPanel;
    Context mContext;
    private AlertDialog mAlertDialog;

    // advance
    private boolean mStorageCardAnimating;
    /**
     * Content of the sliding panel. notifyStateChaned is called after settings or modes change, so
     * the group can refresh against the new state.
     */
    private AdvanceActionGroup mAdvanceAction;

    //right and bottom
    View mCentreSideBarContainer;
    View mRightSideBarContainer;
    View mRightSideBar4FocusStack;
    View mRightSideBar4Capture;

    /**
     * The single overlay layer shown at a time, either the recording timer or the self-timer
     * countdown. Starting either overlay dismisses the previous one first.
     */
    MainSurfaceLayer mSurfaceLayer;
    WifiManager mWifiManager;
    private LocationManager mlocationManager;
    private LocationListener mlocationListener;

    //connect object
    CamController mController;
    /**
     * Set in mOnConnectCgiListener whatever the connect status, and cleared in onPause. Nearly
     * every camera call checks it first.
     */
    boolean mControllerConnected = false;

    //
    // Preferences variables
    //
    ShareReferenceHelper mShareRef;

    //
    // root view
    private View mRootView;

    //
    // network related: connect parameters and change networks
    //
    String mIp;
    /**
     * Defaults to 8080 when the intent carries no port extra.
     */
    int mPort;

    //
    // wake
	//
    private PowerManager.WakeLock mWakeLock;
    /**
     * Both locks are created in onCreate, acquired in onResume and released in onPause. They keep
     * the screen bright and Wi-Fi in full mode while this screen is in front.
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * True when the camera reports LOW_AVAILABLE_SHOT shots or fewer, or a count that cannot be
     * parsed. It disables capture, hides the sliding panel, blinks the storage icon and stops a
     * running recording.
     */
    private boolean mAvailableShotLow;
    /**
     * False until the first available-shot reading after each resume. updateWidget keeps the
     * capture button disabled until then.
     */
    private boolean mAvailableShotUpdated;
    private int mAvailableShotNum;
    /**
     * Records which input drives a continuous burst on Dslr.VENDOR_CANON cameras: the on-screen
     * button or a volume or camera key. While either flag is set, updateWidget takes its locked
     * branch. When the button drives the burst, the capture button stays enabled so that its
     * release can still arrive.
     */
    private boolean mCanonContShotingWithActionButton;
    private boolean mCanonContShotingWithVolumnKey;
    /**
     * Set as soon as the start command is sent and cleared when stop is sent. onPause uses it to
     * stop a burst that is still running.
     */
    private boolean mCanonContinueShotStarted;
    private boolean mRecording;
    /**
     * True while a script runs on the camera, either reported in dslr.status at connect time or
     * signalled by onActionScriptStarted. While it is set, live view is not restarted
     * automatically.
     */
    private boolean mScripting;
    private boolean mLiveViewing;
    private boolean mUseMf;
    /**
     * Camera is in video mode rather than photo mode. mRecording, above, tells whether a recording
     * is actually running.
     */
    boolean mInRecordingMode;
    private boolean mDOFing;
    /**
     * Continuous drive mode is selected. It decides whether a capture-button release takes a
     * single shot or starts or stops a burst.
     */
    private boolean mContinueCaptureMode;
    private boolean mEnableFocusRect;
    /**
     * Live view is magnified. Manual focus is forced on while zoomed, and the gallery button,
     * sliding panel and focus frame are withheld.
     */
    private boolean mLvZooming;
    /**
     * True between requestFocusStack and the end of focus-stack selection, while the focus-stack
     * side bar replaces the capture bar and the top and bottom bars are hidden.
     */
    private boolean mFocusStackSelecting;
    /**
     * Set while a self-timer countdown started by startSelfTimerCapturing is running. It hides the
     * focus frame and makes onActionPanelDismiss leave cleanup to onActionScriptStoped.
     */
    private boolean mScriptingWithSelfTimerCapturing;
    private boolean mInAdvanceOperation;
    /**
     * Camera-side path of the last photo or recording, kept across recreation via
     * onSaveInstanceState. When it is set, the gallery opens straight at its folder.
     */
    private String mLastCaptureFileName;

    /**
     * The user's choice of live view on or off, toggled from the sliding panel. Paths that end an
     * operation restart live view only while this is true and no script runs.
     */
    private boolean mConfigLvOn;

    /**
     * Records which settings the current exposure program and camera allow changing.
     * updateSimpleConfig and fetchConfigAndUpdateUi fill it, and updateWidget reads it. Only canWB
     * starts as true.
     */
    class CanCameraChangeState {
        public boolean canISO = false;
        public boolean canTV = false;
        public boolean canAV = false;
        public boolean canEV = false;
        public boolean canAFMF = false;
        public boolean canWB = true;
        public boolean canDOF = false;
        public boolean canMeteringMode = false;
    }

    CanCameraChangeState mCCCS = new CanCameraChangeState();


	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
    public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
        // The starting activity passes the camera address as intent extras. Without the ip extra,
        // ensureCameraConnected creates no controller.
        Intent intent = this.getIntent();
        mIp = intent.getStringExtra("ip");
        mPort = intent.getIntExtra("port", 8080);
        mContext = this;

        mShareRef = new ShareReferenceHelper(mContext);
        // fetch preference value
        mEnableVolumeKeyCapture = mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_VOLUME_CAPTURE);
        mImageReviewAfterCapture = mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_REVIEW_PHOTO);
        mEnableHistogram = mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_LIVE_HISTOGRAM);
        mEnableRecordingOverlay = mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_RECORDING_OVERLAY);

        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists only from API 12, so older systems get WIFI_MODE_FULL.
        if (Build.VERSION.SDK_INT > 11) {
        	mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MainActivity");
        }
        else {
        	mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MainActivity");
        }
        PowerManager powerMgr = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ScreenOnWakeLock");

        // Only the last capture path survives recreation. All other state is rebuilt from the
        // camera on the next connect.
        if (savedInstanceState != null)
        	mLastCaptureFileName = savedInstanceState.getString(STATE_KEY_LAST_CAPTURE_FILE_NAME);

        // State flags are reset before uiSetup, so the first updateWidget and visibility updates
        // see idle defaults. onConnected runs the same reset again for each connection.
        initOnCreateAndOnConnect();

        uiSetup();

        mGlobalWidgetDisable = false;
        // Runs before any connection exists. The capture button therefore stays disabled, because
        // mAvailableShotUpdated is still false.
        updateWidget();

        mWifiManager = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        mlocationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // Without a location manager, no listener is created, and onResume and onPause skip all
        // location calls.
        if (mlocationManager == null) {
            Log.d(TAG, "failed to get LOCATION_SERVICE!");
        } else {
            mlocationListener = new GpsLocationListener();
        }
    }

	/**
	 * Inflates the controller layout, looks up every widget and wires it to the listeners defined
	 * in this class. It makes no camera calls, so it can run before connecting. The tags set on
	 * config buttons are the config names later passed to getConfig.
	 */
	private void uiSetup() {
    	
        setContentView(R.layout.controller_page);
        mRootView = findViewById(R.id.root_view);
        mVideoView = (VideoView) findViewById(R.id.videoview);
        mVideoView.setOnStreamEventListener(this);
        mVideoView.setOnVideoSizeChangedListener(this);
        mHistogramView = (HistogramView)findViewById(R.id.main_histogram_view);
        // mFrameRateRunnable also reads its frame count from this view, so the view is looked up
        // and registered in both branches.
        if (mEnableHistogram) {
        	mVideoView.setHistogramCallback(mHistogramView);
        	mHistogramView.setVisibility(View.VISIBLE);
        	mHistogramView.setParseHistogram(true);
        }
        else {
        	mVideoView.setHistogramCallback(mHistogramView);
        	mHistogramView.setVisibility(View.INVISIBLE);
        	mHistogramView.setParseHistogram(false);
        }
        
        // side bar
        mRightSideBarContainer = findViewById(R.id.main_right_sidebar_frame_container);
        mRightSideBar4FocusStack = findViewById(R.id.main_right_sidebar_4_focus_stack);
        mRightSideBar4Capture = findViewById(R.id.main_right_sidebar_4_capture);
        mCentreSideBarContainer = findViewById(R.id.main_centre_sidebar_container);
        mTopSideBar = findViewById(R.id.main_top_bar_relative_container);
        mBottomSideBar = findViewById(R.id.main_bottom_bar_relative_container);

        // sliding panel
        mSlidingPanel = (SlidingPanel) findViewById(R.id.sliding_panel);
        // The focus frame is hidden while the sliding drawer is open and restored when it closes,
        // by flipping mEnableFocusRect and recomputing in updateFocusRect.
        mSlidingPanel.setOnDrawerCloseListener(new SlidingPanel.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                mEnableFocusRect = true;
                updateFocusRect();
            }
        });
        mSlidingPanel.setOnDrawerOpenListener(new SlidingPanel.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                mEnableFocusRect = false;
                updateFocusRect();
            }
        });

        //BatteryImage
        mWeyeFeyeBatteryImage = (BatteryImage)findViewById(R.id.img_battery);
        mWeyeFeyeBatteryImage.setVisibility(View.INVISIBLE);
        
        mAdvanceActionView = (ViewGroup) findViewById(R.id.sliding_content);
        mAdvanceAction = new AdvanceActionGroup(this, mAdvanceActionView);
        mAdvanceAction.setActionDelegate(this);

        // sdcard and recordering hintor
        mRecordingIndicator = (ImageView)findViewById(R.id.recording_status);
        mStorageCardIndicator = (ImageView)findViewById(R.id.storageCard);
        mNetworkIndicator = (ImageView)findViewById(R.id.network_status);

        //two of widgets need to be updated dynamically
        mAvBtn = (ImageButton) findViewById(R.id.btn_av);
        // The listener set here is replaced by the ADVANCED_USER_FEATURE_MODE branch on the next
        // lines. In that mode both AV and TV open the grid popup; otherwise they open the wheel
        // popup.
        mAvBtn.setOnClickListener(mAvTvBtnOnClickListener); 
        mAvBtn.setTag("aperture");
        if (ADVANCED_USER_FEATURE_MODE) mAvBtn.setOnClickListener(mSimpleConfigBtnOnClickListener);
        else mAvBtn.setOnClickListener(mAvTvBtnOnClickListener);
        mTvBtn = (ImageButton) findViewById(R.id.btn_tv);
        mTvBtn.setTag("shutterspeed");
        if (ADVANCED_USER_FEATURE_MODE) mTvBtn.setOnClickListener(mSimpleConfigBtnOnClickListener);
        else mTvBtn.setOnClickListener(mAvTvBtnOnClickListener);
        
        mCaptureBtn = (ActionButton) findViewById(R.id.btn_cap);
        // Down, up-outside and cancel only matter for continuous shooting on Dslr.VENDOR_CANON
        // cameras. Up-inside is the trigger for a normal shot, a recording start or stop, a bulb
        // exposure or a burst.
        mCaptureBtn.setButtonDownKeyListener(mCaptureBtnOnKeyDownListener);
        mCaptureBtn.setButtonUpOutsideKeyListener(mCaptureBtnOnKeyUpOutsideListener);
        mCaptureBtn.setButtonCancelKeyListener(mCaptureBtnOnKeyCancelListener);
        mCaptureBtn.setButtonUpInsideKeyListener(mCaptureBtnOnKeyUpInsideListener);
        mGalleryBtn = findViewById(R.id.btn_b_gallery);
        mGalleryBtn.setOnClickListener(mGalleryBtnOnClickListener);

        mFocusRect = (RectFrame) findViewById(R.id.af_frame);
        mFocusRect.setOnPositionChangeListener(this);
        updateFocusRect();

        mProgressDialog = new ProgressDialog(this);
        mConfigWidgetMap = new HashMap<String, TextView>();
        mIsoTv = (TextView) findViewById(R.id.btn_iso);
        mIsoTv.setTag("iso");
        // Only the three value labels are registered in mConfigWidgetMap; whitebalance and
        // exposurecompensation have no label to refresh after a set.
        mConfigWidgetMap.put("iso", mIsoTv);
        
        mIsoToggleBtn = (ImageButton)findViewById(R.id.toggle_btn_iso);
        mIsoToggleBtn.setTag("iso");
        mIsoToggleBtn.setOnClickListener(mSimpleConfigBtnOnClickListener);
        
        mMeteringbtn = findViewById(R.id.btn_b_meter_mode);
        mMeteringbtn.setTag("meteringmode");
        mMeteringbtn.setOnClickListener(mSimpleConfigBtnOnClickListener);
        
        mShutterSpeedTv = (TextView) findViewById(R.id.btn_shutter);
        mShutterSpeedTv.setTag("shutterspeed");
        mConfigWidgetMap.put("shutterspeed", mShutterSpeedTv);
        
        mApertureTv = (TextView) findViewById(R.id.btn_aperture);
        mApertureTv.setTag("aperture");
        mConfigWidgetMap.put("aperture", mApertureTv);
        
        mExposureModeTv = (TextView) findViewById(R.id.btn_camera_mode);
        mExposureModeTv.setText("");
        
        // On API 17 and below, the four value labels load the font file bundled in assets.
        if (Build.VERSION.SDK_INT <= 17) {
            Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/CALIBRIB.TTF");
            mShutterSpeedTv.setTypeface(tface);
            mApertureTv.setTypeface(tface);
            mIsoTv.setTypeface(tface);
            mExposureModeTv.setTypeface(tface);
        }

        mEvBtn = findViewById(R.id.btn_b_ev);
        mEvBtn.setTag("exposurecompensation");
        mEvBtn.setOnClickListener(mSimpleConfigBtnOnClickListener);

        mWhiteBalanceBtn = (TextView) findViewById(R.id.btn_wb);
        mWhiteBalanceBtn.setTag("whitebalance");
        
        mWbToggleBtn = (ImageButton)findViewById(R.id.toggle_btn_wb);
        mWbToggleBtn.setTag("whitebalance");
        mWbToggleBtn.setOnClickListener(mSimpleConfigBtnOnClickListener);
        
        mDofBtn = (DofButton) findViewById(R.id.btn_dof);
        mDofBtn.setOnDownClickListener(mDofOnDownListener);
        mDofBtn.setOnUpClickListener(mDofOnUpListener);

        mCaptureModeBtn = findViewById(R.id.btn_b_capturemode);
        mCaptureModeBtn.setTag("capturemode");
        mCaptureModeBtn
                .setOnClickListener(mCaptureModeBtnOnClickListener);

        mLvZoomBtn = (ZoomControllButton) findViewById(R.id.btn_b_lvzoom);
        mLvZoomBtn.setOnClickListener(mLvZoomBtnOnClickListener);
        mLvZooming = false;

        mMfControll = findViewById(R.id.mf_controll);
        mOpeartionModeSwitcher = (OpeartionModeSwitcher)findViewById(R.id.opeartion_mode_switcher);
        mOpeartionModeSwitcher.setOnClickListener(mOpeartionModeOnClickListener);
        
        mFocusControllerBtn = (FocusControllButton)findViewById(R.id.btn_b_focus_btn);
        mFocusControllerBtn.setOnClickListener(mMfBtnOnClickListener);
        
        // Each MF step button's tag is the step name that is sent to mController.mfDrive and
        // matched in notifyMfButtonEvent.
        mNear1 = (ImageView)findViewById(R.id.near1);
        mNear1.setTag("Near 1");
        mNear1.setOnClickListener(mMfControllOnClickListener);
        
        mNear2 = (ImageView)findViewById(R.id.near2);
        mNear2.setTag("Near 2");
        mNear2.setOnClickListener(mMfControllOnClickListener);
        
        mNear3 = (ImageView)findViewById(R.id.near3);
        mNear3.setTag("Near 3");
        mNear3.setOnClickListener(mMfControllOnClickListener);

        mFar1 = (ImageView)findViewById(R.id.far1);
        mFar1.setTag("Far 1");
        mFar1.setOnClickListener(mMfControllOnClickListener);
        
        mFar2 = (ImageView)findViewById(R.id.far2);
        mFar2.setTag("Far 2");
        mFar2.setOnClickListener(mMfControllOnClickListener);
        
        mFar3 = (ImageView)findViewById(R.id.far3);
        mFar3.setTag("Far 3");
        mFar3.setOnClickListener(mMfControllOnClickListener);

        mConfirmFocusStack = (ImageButton)findViewById(R.id.focus_stack_confirm_btn);
        // Confirms the focus-stack selection. It enters advance-operation mode, leaves the
        // selection layout and opens the focus-stack action panel sized to the root view. Without
        // a connection, only the UI is prepared.
        mConfirmFocusStack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				AntAgent.onEvent(mContext, "ctrl_advance_focusstacking");

                prepareUiForAdvanceOperation();

                if (mControllerConnected) {
                    // switchFocusStackMode(true) restores the normal bars but leaves the global
                    // lock on; finishUiForAdvanceOperation releases it when the advance operation
                    // ends.
                    switchFocusStackMode(true);
                    ActionFocusStack action = new ActionFocusStack(MainActivity.this, mController);
                    action.setContentView(LayoutInflater.from(mContext).inflate(R.layout.action_focus_stack, null),
                            mRootView.getWidth(), mRootView.getHeight());
                    action.setOnScriptActionListener(MainActivity.this);
                    helperShowActionSafe(action, mRootView);
                    mScriptPanel = action;
                }
            }
        });

        updateMfControllWidgetVisibility();
        updateSdCardAndRecordingIndicatorVisibility();
    }

	/**
	 * Sets the button image for the given config value.
	 *
	 * @param key
	 *            'capturemode' or 'meteringmode'
	 * @param mode
	 *            the config value, e.g. 'Single'
	 */
	private void updateBtnBackgroundByConfigKey(String key, String mode) {
		// ResUtils returns 0 when it has no drawable for the mode. In that case no view is picked
		// and the button keeps its current image. An unknown key leaves item null and does
		// nothing.
		int drawable_res_state = 0;
		View item = null;
		if (key.equalsIgnoreCase("capturemode")) {
			drawable_res_state = ResUtils.getDriveModeDrawableStatusList(mode);
			if (drawable_res_state != 0)
				item = mCaptureModeBtn;
		}
		if (key.equalsIgnoreCase("meteringmode")) {
			drawable_res_state = ResUtils.getMeterModeDrawableStatusList(mode);
			if (drawable_res_state != 0)
				item = mMeteringbtn;
		}

		if (item != null && drawable_res_state != 0) {
			ImageView v = (ImageView) item;
			v.setImageResource(drawable_res_state);
		}
	}


	/**
	 * Reports the step and then sends it. mMfDriveFinishListener ignores the result, so a failed
	 * step shows nothing.
	 */
	OnClickListener mMfControllOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            notifyMfButtonEvent(v.getTag().toString());
			mController.mfDrive(v.getTag().toString(), mMfDriveFinishListener);
		}
	};
	OnCgiFinishListener mMfDriveFinishListener = new OnCgiFinishListener() {
		@Override
		public void onCgiFiished(int status, Object obj) {
		}
	};

	OnCgiFinishListener mDoneSimpleConfig = new OnCgiFinishListener() {
		@Override
		public void onCgiFiished(int status, Object obj) {
		}
	};

    /**
     * Blinks the storage icon by flipping its visibility and reposting itself every 400 ms. It
     * runs until updateSdCardAndRecordingIndicatorVisibility removes the callback.
     */
    Runnable mLowStorageRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStorageCardIndicator.getVisibility() == View.VISIBLE) {
				mStorageCardIndicator.setVisibility(View.INVISIBLE);
			} else {
				mStorageCardIndicator.setVisibility(View.VISIBLE);
			}
			mStorageCardIndicator.postDelayed(mLowStorageRunnable, 400);
		}
	};

	/**
	 * Every FRAME_RATE_INTERVAL (3000 ms) it reads and clears the histogram view's frame count.
	 * While live viewing, it shows the network warning when the count is FRAME_RATE_NETWORK_BAD or
	 * lower. Once mActivityPauseFlag is set it stops reposting, and onResume posts it again.
	 */
	Runnable mFrameRateRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mActivityPauseFlag) {
                int fps_3s = mHistogramView.getFrameRate();
                mHistogramView.clearFrameRate();
                if (mLiveViewing) {
                    if (fps_3s > FRAME_RATE_NETWORK_BAD) {
                        mNetworkIndicator.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mNetworkIndicator.setVisibility(View.VISIBLE);
                    }
                }
				mNetworkIndicator.postDelayed(mFrameRateRunnable, FRAME_RATE_INTERVAL);
			}
		}
	};

    /**
     * DSLR Instance
     *
     * @return the camera controller
     */
    public CamController getCamController() {
    	return this.mController;
    }

    /**
     * Back goes to the open script panel first. If the panel consumes the key, or focus-stack
     * selection is active, the activity stays and only focus-stack mode is left; otherwise the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if ((mScriptPanel != null && mScriptPanel.handleBackKey()) || mFocusStackSelecting) {
            if (mFocusStackSelecting) {
                switchFocusStackMode(true);
                // switchFocusStackMode(true) leaves the global lock on, so the lock is cleared
                // here.
                mGlobalWidgetDisable = false;
                updateWidget();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Tears down in a fixed order: dialogs and overlays, the advance state, the locks, live view,
     * any running burst, then the connection. mActivityPauseFlag and mControllerConnected are set
     * only afterwards, because stopLiveView, stopCanonContShot and disconnectCamera all return
     * early once the controller is marked disconnected.
     */
    @Override
	protected void onPause() {
        AntAgent.onPause(mContext);

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        if (mSurfaceLayer != null) {
            mSurfaceLayer.dismiss();
        }
        if (mScriptPanel != null) {
        	mScriptPanel.dismiss();
        	mScriptPanel = null;
        }

        mInAdvanceOperation = false;
        mWakeLock.release();
		mWifiLock.release();
        mProgressDialog.dismiss();
		this.stopLiveView(true, new OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
				onLiveViewStop(status);
			}
		});
        if (mCanonContinueShotStarted) {
        	stopCanonContShot(null);
        }
        this.disconnectCamera();
        mActivityPauseFlag = true;
        mControllerConnected = false;
        // Stops the frame-rate check at once; mActivityPauseFlag alone would only stop it at its
        // next run.
        mNetworkIndicator.removeCallbacks(mFrameRateRunnable);

        if (mlocationManager != null) {
            mlocationManager.removeUpdates(mlocationListener);
        }
        super.onPause();
	}

    private static final String STATE_KEY_LAST_CAPTURE_FILE_NAME = "lastCaptureFileName";
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the last capture path is saved; onCreate reads it back under the same key.
        savedInstanceState.putString(STATE_KEY_LAST_CAPTURE_FILE_NAME, mLastCaptureFileName);
    }
    
	/**
	 * The pause flag is cleared first, so the connecting dialog shown by ensureCameraConnected is
	 * not suppressed. The shot count is marked stale, so capture stays disabled until the new
	 * connection reports one.
	 */
	@Override
    protected void onResume() {
		super.onResume();

        AntAgent.onResume(mContext);

        AntTesting.TestMainActivityClickEvent(mContext);

        mActivityPauseFlag = false;
        mAvailableShotUpdated = false;

        
    	mWakeLock.acquire();
		mWifiLock.acquire();
		if (mAlertDialog != null){
			mAlertDialog.dismiss();
        }

        // A new controller is created and connected on every resume; the reply reaches onConnected
        // through mOnConnectCgiListener.
        this.ensureCameraConnected();

        if (mWifiManager != null) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            if (info != null) {
                Log.i(TAG, "Wi-Fi SSID onResume: " + info.getSSID());
            }
        }

        mNetworkIndicator.postDelayed(mFrameRateRunnable, FRAME_RATE_INTERVAL);
        // GPS and network providers are requested only when present, and the passive provider
        // always. Updates are limited to one per GEO_UPDATE_TIME ms and GEO_UPDATE_METER metres.
        // Any exception, such as one for a missing location permission, is only logged.
        if (mlocationManager != null) {
            try {
                if (mlocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
                    mlocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, GEO_UPDATE_TIME,
                            GEO_UPDATE_METER, mlocationListener);
                if (mlocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
                    mlocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, GEO_UPDATE_TIME,
                            GEO_UPDATE_METER, mlocationListener);
                mlocationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, GEO_UPDATE_TIME,
                        GEO_UPDATE_METER, mlocationListener);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, "mlocationManager.requestLocationUpdates failed!");
            }
        }
    }    

	/**
	 * Recomputes the enabled state of every control from the state flags. Callers change the flags
	 * first and then call this method. With the global lock off, it also dismisses
	 * mProgressDialog.
	 */
	private void updateWidget() {
        if (!mGlobalWidgetDisable) {
        	mProgressDialog.dismiss();
        }

        // The global lock, an advance operation or a continuous burst on Dslr.VENDOR_CANON cameras
        // sends control to the else branch, which disables all controls.
        if (!mGlobalWidgetDisable && !mInAdvanceOperation && !mCanonContShotingWithActionButton && !mCanonContShotingWithVolumnKey) {
            // av, tv
            if (!mRecording && !mFocusStackSelecting && !mInAdvanceOperation) {
                mAvBtn.setEnabled(mCCCS.canAV);
            }
            else {
                mAvBtn.setEnabled(false);
            }
            if (!mRecording && !mFocusStackSelecting && !mInAdvanceOperation) {
                mTvBtn.setEnabled(mCCCS.canTV);
            }
            else {
                mTvBtn.setEnabled(false);
            }
            if (mRecording) {
                mIsoToggleBtn.setEnabled(false);
                mWbToggleBtn.setEnabled(false);
                mDofBtn.setEnabled(false);
            }
            else {
                mIsoToggleBtn.setEnabled(mCCCS.canISO);
                mWbToggleBtn.setEnabled(true);
                mDofBtn.setEnabled(mCCCS.canDOF);
            }
            mFocusControllerBtn.setEnabled(mLiveViewing);
            if (mUseMf) {
            	mFocusControllerBtn.toStateMF();
            }
            else {
            	mFocusControllerBtn.toStateAF();
            }
            mNear1.setEnabled(mLiveViewing);
            mNear2.setEnabled(mLiveViewing);
            mNear3.setEnabled(mLiveViewing);
            mFar1.setEnabled(mLiveViewing);
            mFar2.setEnabled(mLiveViewing);
            mFar3.setEnabled(mLiveViewing);
            // Capture needs enough free shots, no focus-stack selection, and a shot count received
            // since the last resume.
            mCaptureBtn.setEnabled(!mAvailableShotLow && !mFocusStackSelecting && mAvailableShotUpdated);
            // In recording mode, the capture button becomes the record and stop button, and the
            // mode switcher is locked while a recording runs.
            if (mInRecordingMode) {
                mCaptureBtn.toRecordMode(mRecording);
                mOpeartionModeSwitcher.toRecordMode();
                if (mRecording) {
                    mOpeartionModeSwitcher.setEnabled(false);
                }
                else {
                    mOpeartionModeSwitcher.setEnabled(true);
                }
            }
            else {
                if (mContinueCaptureMode) {
                    mCaptureBtn.toContinuousCaptureMode();
                }
                else {
                    mCaptureBtn.toSingleCaptureMode();
                }
                mOpeartionModeSwitcher.toCaptureMode();
                mOpeartionModeSwitcher.setEnabled(true);
            }
            if (!mRecording && !mLvZooming && !mFocusStackSelecting && !mInAdvanceOperation) {
                mGalleryBtn.setEnabled(true);
            }
            else {
                mGalleryBtn.setEnabled(false);
            }
            if (!mRecording && !mFocusStackSelecting && !mInAdvanceOperation) {
                mEvBtn.setEnabled(mCCCS.canEV);
                mLvZoomBtn.setEnabled(true);
            }
            else {
                mEvBtn.setEnabled(false);
                mLvZoomBtn.setEnabled(false);
            }
            if (!mRecording && !mFocusStackSelecting && !mInAdvanceOperation) {
                mMeteringbtn.setEnabled(mCCCS.canMeteringMode);
            }
            else {
                mMeteringbtn.setEnabled(false);
            }
            // This check runs after the EV block, so it decides mLvZoomBtn's final state: zoom
            // also needs live view and photo mode.
            if (mLiveViewing && !mRecording && !mFocusStackSelecting && !mInAdvanceOperation && !mInRecordingMode) {
                mLvZoomBtn.setEnabled(true);
            }
            else {
                mLvZoomBtn.setEnabled(false);
            }
            if (!mRecording && !mInRecordingMode && !mFocusStackSelecting && !mInAdvanceOperation) {
                mCaptureModeBtn.setEnabled(true);
            }
            else {
                mCaptureModeBtn.setEnabled(false);
            }
        }
        else {
            mAvBtn.setEnabled(false);
            mTvBtn.setEnabled(false);
            // keep the capture button active while a continuous shot runs from it
            if (!mCanonContShotingWithActionButton) {
                mCaptureBtn.setEnabled(false);
            }
            mIsoToggleBtn.setEnabled(false);
            mWbToggleBtn.setEnabled(false);
            mDofBtn.setEnabled(false);
            mOpeartionModeSwitcher.setEnabled(false);
            mFocusControllerBtn.setEnabled(false);
            mNear1.setEnabled(false);
            mNear2.setEnabled(false);
            mNear3.setEnabled(false);
            mFar1.setEnabled(false);
            mFar2.setEnabled(false);
            mFar3.setEnabled(false);
            mGalleryBtn.setEnabled(false);
            mMeteringbtn.setEnabled(false);
            mEvBtn.setEnabled(false);
            mCaptureModeBtn.setEnabled(false);
            mLvZoomBtn.setEnabled(false);
        }
	}

    /**
     * Config bottom panel
     *
     * @return the config popup window
     */
    private PopupWindow configPanel() {
        // Built once. Width and height come from the video view's size at the first call (0.75 and
        // 0.65 of it), for example 960 by 468 for a 1280 by 720 view, and they are not recomputed
        // afterwards.
        if (mConfigPanel == null) {
            mConfigPanel = new PopupWindow(mContext);
            mConfigPanel
                    .setWidth((int) (((float)mVideoView.getWidth()) * POPUP_WINDOW_WIDTH_RATIO));
            mConfigPanel.setHeight((int) (((float)mVideoView.getHeight()) * POPUP_WINDOW_HEIGTH_RATIO));
            mConfigPanel.setFocusable(true);
            mConfigPanel.setBackgroundDrawable(new ColorDrawable(
                    android.R.color.transparent));
        }
        return mConfigPanel;
    }

    static final float POPUP_WINDOW_WIDTH_RATIO = 0.75f;
    static final float POPUP_WINDOW_HEIGTH_RATIO = 0.65f;

	private PopupWindow getConfigGalleryPanel() {
        // Same lazy build as configPanel, but sized from the root view at 0.80 by 0.70, for
        // example 1024 by 504 for a 1280 by 720 root view.
        if (mConfigGalleryPanel == null) {
            mConfigGalleryPanel = new PopupWindow(mContext);
            mConfigGalleryPanel
                    .setWidth((int) (((float)mRootView.getWidth()) * POPUP_WINDOW_GALLERY_WIDTH_RATIO));
            mConfigGalleryPanel.setHeight((int) (((float)mRootView.getHeight()) * POPUP_WINDOW_GALLERY_HEIGTH_RATIO));
            mConfigGalleryPanel.setFocusable(true);
            mConfigGalleryPanel.setBackgroundDrawable(new ColorDrawable(
                    android.R.color.transparent));
        }
        return mConfigGalleryPanel;
    }

    
    static final float POPUP_WINDOW_GALLERY_WIDTH_RATIO = 0.80f;
    static final float POPUP_WINDOW_GALLERY_HEIGTH_RATIO = 0.70f;

    /**
     * Ends the depth-of-field preview, but only when the down press managed to start it.
     */
    OnClickListener mDofOnUpListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectRelativeConfigBtn(null);
			if (mDOFing)
				mController.setCanonDof(false, null);
		}
	};

	/**
	 * Opens the depth-of-field preview while the button is held. The state is tracked in mDOFing
	 * so that the up listener knows whether there is anything to close.
	 */
	OnClickListener mDofOnDownListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectRelativeConfigBtn(null);
            AntAgent.onEvent(mContext,"ctrl_dof");
			mController.setCanonDof(true, new OnCgiFinishListener() {

				@Override
				public void onCgiFiished(int status, Object obj) {
					// The camera's reply may arrive after the finger is lifted. In that case the
					// preview is closed at once through the up listener, because the earlier up
					// press found mDOFing still false.
					if (status == 200) {
						mDOFing = true;

						// inside check, if the dof key still pressed,
						//  the dof should keep open. This just make sure finger "physically" press event.
						if (!mDofBtn.isPressed())
							mDofOnUpListener.onClick(v);
					}
					else {
						mDOFing = false;
					}
				}
			});
		}
	};

	/**
	 * Fetches capturemode; mCaptureModeConfigCgiListener filters the reply and builds the
	 * drive-mode popup.
	 */
	OnClickListener mCaptureModeBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectRelativeConfigBtn(null);
			mController.getConfig("capturemode",
					mCaptureModeConfigCgiListener);
		}
	};

    /**
     * Fetches the config named by the view's tag. mSimpleConfigCgiListener builds the grid popup
     * from the reply, and the button is marked selected until the popup closes.
     */
    OnClickListener mSimpleConfigBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final String key = (String) v.getTag();
            selectRelativeConfigBtn(v);

            mController.getConfig(key, mSimpleConfigCgiListener);

            notifyButtonEventByConfigName(key);
		}
	};

    /**
     * Reports one AntAgent event per known config name. Other names, and null, report nothing. The
     * two methods below follow the same pattern for bracketing keys and MF step tags.
     */
    private void notifyButtonEventByConfigName(String key) {
        if (key != null) {
            if (key.equals("aperture")) {
                AntAgent.onEvent(mContext,"ctrl_aperture");
            }
            else if (key.equals("shutterspeed")) {
                AntAgent.onEvent(mContext,"ctrl_shutter_speed");
            }
            else if (key.equals("iso")) {
                AntAgent.onEvent(mContext,"ctrl_iso");
            }
            else if (key.equals("exposurecompensation")) {
                AntAgent.onEvent(mContext,"ctrl_exposure");
            }
            else if (key.equals("whitebalance")) {
                AntAgent.onEvent(mContext,"ctrl_white_balance");
            }
        }
    }

    private void notifyBracketingByConfigName(String key) {
        if (key != null) {
            if (key.equals("aperture")) {
                AntAgent.onEvent(mContext,"ctrl_advance_bracketing_av");
            }
            else if (key.equals("shutterspeed")) {
                AntAgent.onEvent(mContext,"ctrl_advance_bracketing_tv");
            }
            else if (key.equals("iso")) {
                AntAgent.onEvent(mContext,"ctrl_advance_bracketing_iso");
            }
            else if (key.equals("exposurecompensation")) {
                AntAgent.onEvent(mContext,"ctrl_advance_bracketing_ev");
            }
            else if (key.equals("whitebalance")) {
                AntAgent.onEvent(mContext,"ctrl_advance_bracketing_wb");
            }
        }
    }

    private void notifyMfButtonEvent(String key) {
        if (key != null) {
            if (key.equals("Far 1")) {
                AntAgent.onEvent(mContext,"ctrl_mf_far1");
            }
            else if (key.equals("Far 2")) {
                AntAgent.onEvent(mContext,"ctrl_mf_far2");
            }
            else if (key.equals("Far 3")) {
                AntAgent.onEvent(mContext,"ctrl_mf_far3");
            }
            else if (key.equals("Near 1")) {
                AntAgent.onEvent(mContext,"ctrl_mf_near1");
            }
            else if (key.equals("Near 2")) {
                AntAgent.onEvent(mContext,"ctrl_mf_near2");
            }
            else if (key.equals("Near 3")) {
                AntAgent.onEvent(mContext,"ctrl_mf_near3");
            }
        }
    }

    /**
     * Bulb applies when the exposure program is B, or when shutter speed is changeable and its
     * label reads bulb in any case. Because && binds tighter than ||, canTV only qualifies the
     * second test.
     */
    boolean isBulb() {
        return (mExpProgramMode.equalsIgnoreCase("B") ||
                mCCCS.canTV && mShutterSpeedTv.getText().toString().equalsIgnoreCase("bulb"));
    }

    /**
     * Walks the list backwards so that removing an entry does not shift indices still to be
     * visited. For example, [1/60, Unknown, Unknown] loses index 2 and then index 1.
     */
    private static void removeUnknownConfigValue(Config conf)
    {
        for (int i = conf.list.size() - 1; i >= 0; i--) {
    		if (conf.list.get(i).toLowerCase(Locale.US).equalsIgnoreCase("unknown")) {
    			conf.list.remove(i);
    			Log.e(TAG, "Config:" + conf.name + " remove 'Unknown' at index: " + i);
    		}
    	}
    }

    /**
     * Builds a grid popup for any simple config reply. Replies that are not a Config, including
     * failures, show nothing.
     */
    OnCgiFinishListener mSimpleConfigCgiListener = new OnCgiFinishListener() {
		@Override
        public void onCgiFiished(int status, Object obj) {
            if (obj != null && (obj instanceof Config)) {
                final Config config = (Config) obj;

    			removeUnknownConfigValue(config);
                final ArrayList<String> list = config.list;
                PopupWindow panel = configPanel();
                // The panel is shared, so an open one is closed before its content and dismiss
                // listener are replaced.
                if (panel.isShowing()) {
                    panel.dismiss();
                }
                
                final ConfigAdapter adapter = new ConfigAdapter(MainActivity.this, config);
                final RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(mContext)
                        .inflate(R.layout.config_grid_relative_layout, null);
                final GridView contentGridView = (GridView) contentView
                        .findViewById(R.id.confGridGrid);
                TextView titleView = (TextView) contentView
                        .findViewById(R.id.confGridTitle);
                
    			contentGridView.setVerticalScrollBarEnabled(false);
                
                // indexOf returns -1 when the current value is not in the list, for example when
                // it was an Unknown entry just removed.
                adapter.setSelection(list.indexOf(config.current_value));
                contentGridView.setAdapter(adapter);

                // Whitebalance, aperture and meteringmode use 5 columns, and everything else uses
                // 4. Whitebalance also gets three times the top padding.
                if (config.name.equals("whitebalance") ||
                	config.name.equals("aperture") ||
			        config.name.equals("meteringmode")) {
                    contentGridView.setNumColumns(5);
                    if (config.name.equals("whitebalance"))
                        contentGridView.setPadding(contentGridView.getPaddingLeft(), contentGridView.getPaddingTop() * 3, contentGridView.getPaddingRight(), contentGridView.getPaddingBottom());
                }
                else {
                    contentGridView.setNumColumns(4);
                }
                contentGridView.smoothScrollToPosition(list.indexOf(config.current_value));

                contentGridView
                        .setOnItemClickListener(new OnItemClickListener() {
	
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, final int position, long id) {
								// Picking bulb as a shutter speed on a camera without canBulb only
								// shows a toast and keeps the panel open; any other choice closes
								// it.
								if (mControllerConnected) {
									if (config.name.equals("shutterspeed")
											&& ConfigUtils
													.isBulbString(list
															.get(position))
											&& !mController.mCap.canBulb) {
										helperMakeAndShowToastSafe(getString(R.string.main_msg_not_support_bulb), false);
									} else {
										// Reselecting the current cell sends nothing. A new choice
										// is marked in the grid at once, before the camera
										// answers. The label, button image, sliding panel and
										// advance group update only after a 200 reply.
										if (adapter.getSelection() != position) {
	                                		mController
												.setConfigAsync(
														config.name,
														list.get(position),
														new OnCgiFinishListener() {
	
															@Override
															public void onCgiFiished(
																	int status,
																	Object obj) {
																if (status == 200) {
		                                                            TextView t = mConfigWidgetMap.get(config.name);
																	if (t != null)
	                                                                    t.setText(ConfigUtils
																					.convertConfigString(
																							config.name,
																							list.get(position)));

	                                                                    updateBtnBackgroundByConfigKey(config.name,list.get(position));
	                                                                    updateSlidingPanelVisibility();
	                                                                    mAdvanceAction.notifyStateChaned();
																}
															}
	                                                        });
	                                    adapter.setSelection(position);
	                                    adapter.notifyDataSetChanged();
	                                }
	                                panel.dismiss();
								}
								}
	                        }
                        });
                // translateTitle returns null for names it does not know.
                titleView.setText(translateTitle(config.name));

                panel.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        selectRelativeConfigBtn(null);
                    }
                });
                panel.setContentView(contentView);
                // x is half the width left over by a 0.75-wide panel, for example 160 for a
                // 1280-wide root view. This centres the panel when the video and root views share
                // a width.
                helperShowPanelAtLocationSafe(panel, mRootView, Gravity.LEFT,
                        (int) (mRootView.getWidth()
                                * (1.0f - POPUP_WINDOW_WIDTH_RATIO) / 2f),
                        0);
            }
        }
	};

	/**
	 * Wheel popup used for AV and TV when ADVANCED_USER_FEATURE_MODE is false. The value is
	 * applied once when the popup is dismissed, not on each scroll.
	 */
	OnCgiFinishListener mAvTvConfigCgiListener = new OnCgiFinishListener() {
		@Override
		public void onCgiFiished(int status, Object obj) {
			if (obj != null && (obj instanceof Config)) {
        		final Config config = (Config) obj;

				removeUnknownConfigValue(config);
                final ArrayList<String> list = config.list;
                PopupWindow panel = getConfigGalleryPanel();
                if (panel.isShowing()) {
                    panel.dismiss();
                }

                final VerticalGalleryDataAdapter adapter = new VerticalGalleryDataAdapter(
                        mContext, config);
                final VerticalGalleryWheelAnimationer wheel = new VerticalGalleryWheelAnimationer(
                        mContext);
                final VerticalGallery  confGallery = (VerticalGallery) wheel.findViewById(R.id.vertialGallery);
                confGallery.setmDataAdapter(adapter);
                wheel.setmFlingGallry(confGallery);

                panel.setContentView(wheel);

                panel.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        int pos = confGallery.getmCurrentSel();
                        final int finalPos = pos;
                        // Only a changed position is sent; on success, just the value label is
                        // refreshed.
                        if (adapter.getmOrignalSelection() != pos) {
                        	mController.setConfigAsync(config.name, list.get(finalPos),
                        			new OnCgiFinishListener() {
										
										@Override
										public void onCgiFiished(int status, Object obj) {
											if (status == 200) {
                                                TextView t = mConfigWidgetMap.get(config.name);
												if (t != null)
	                                                t.setText(ConfigUtils
	                                                        .convertConfigString(
	                                                                config.name,
	                                                                list.get(finalPos)));
											}
											
										}
									});
                        }
                        selectRelativeConfigBtn(null);
                    }
                });

                helperShowPanelAtLocationSafe(panel, mRootView, Gravity.LEFT,
						(int) (mRootView.getWidth()
								* (1.0f - POPUP_WINDOW_GALLERY_WIDTH_RATIO) / 2f), 0);
            }
        }
    };

    private void updateFocusRect() {
        // Without a connection or capability data, the frame is hidden. Otherwise it shows only
        // while live viewing unzoomed with the drawer closed. AF must also be allowed during
        // recording when recording, and the camera must be able to AF or MF must be chosen. No
        // self-timer capture may run, and focus stacking must not be combined with MF.
        if (!mControllerConnected || mController.mCap == null) {
            mFocusRect.showFrame(false);
        }
        else {
            if (!mLvZooming && mLiveViewing && mEnableFocusRect &&
				(!mRecording || mController.mCap.canAfInRecording) &&
                (mUseMf || mController.mCap.canAf) &&
                !mScriptingWithSelfTimerCapturing &&
                (!mFocusStackSelecting || !mUseMf)) {
				mFocusRect.showFrame(true);
			}
            else {
				mFocusRect.showFrame(false);
            }

            // The zoom button is hidden for cameras without AF while AF is chosen.
            if (!mController.mCap.canAf && !mUseMf) {
            	mLvZoomBtn.setVisibility(View.INVISIBLE);
            }
            else {
            	mLvZoomBtn.setVisibility(View.VISIBLE);
            }

            if (mEnableRecordingOverlay && mInRecordingMode) {
                mFocusRect.enableVideoViewFrame(true);
            }
            else {
                mFocusRect.enableVideoViewFrame(false);
            }
        }
    }

    /**
     * Syncs the capture button with mContinueCaptureMode. When the camera lacks canContCapture, it
     * shows a toast and falls back to single mode.
     */
    public void onCaptureModeChanged() {
        if (mControllerConnected) {
            Dslr dslr = mController.getDslr();
            if (dslr != null) {
                if (mContinueCaptureMode) {
                	if (!mController.mCap.canContCapture) {
                		helperMakeAndShowToastSafe(getString(R.string.main_msg_not_support_cont_shot_in_remote_control), false);
	                	mContinueCaptureMode = false;
	                    mCaptureBtn.toSingleCaptureMode();
                	}
                	else {
	                    mCaptureBtn.toContinuousCaptureMode();
                	}
                }
                else {
                    mCaptureBtn.toSingleCaptureMode();
                }
            }
        }
    }

    /**
     * Builds the drive-mode popup from a filtered copy of the camera's capturemode list, plus a
     * burst-number row for continuous modes on Dslr.VENDOR_NIKON cameras. Nothing is shown when
     * the reply is not a Config or no camera is connected.
     */
    OnCgiFinishListener mCaptureModeConfigCgiListener = new OnCgiFinishListener() {
		@Override
		public void onCgiFiished(int status, Object obj) {
			if (obj != null && (obj instanceof Config)) {
			    final Config config = (Config) obj;
			    final ArrayList<String> list;
			    PopupWindow panel = configPanel();
			    if (panel.isShowing()) {
			        panel.dismiss();
			    }
			    
				captureModeConfig = new CommandUtils.Config();
				captureModeConfig.list = new ArrayList<String>();
				captureModeConfig.current_value = config.current_value;
				captureModeConfig.label = config.label;
				captureModeConfig.name = config.name;
				captureModeConfig.ro = config.ro;
				captureModeConfig.type = config.type;
				if (mControllerConnected) {
                     final Dslr dslr = mController.getDslr();
                     // For PRODUCT_NIKON_D300 and PRODUCT_NIKON_D700, only continuous and remote
                     // entries are offered. Other cameras get single, remote and quiet release,
                     // plus continuous entries when canContCapture. For example, [Single,
                     // Continuous H, Remote] becomes [Continuous H, Remote] on those two models,
                     // and [Single, Remote] on a camera without canContCapture.
                     if (dslr.idProduct == Dslr.PRODUCT_NIKON_D300 || dslr.idProduct == Dslr.PRODUCT_NIKON_D700) {
                         for (String item : config.list) {
                             final String s = item.toLowerCase(Locale.US);
                             if (s.contains("cont") || s.equals("remote")) {
                            	 captureModeConfig.list.add(item);
                             }
                         }
                     }
                     else {
                         for (String item : config.list) {
                             final String s = item.toLowerCase(Locale.US);
                             if (s.contains("single") || s.equals("remote") || s.equals("quiet release")) {
                            	 captureModeConfig.list.add(item);
                             }
                             if (s.contains("cont")) {
                                 if (mController.mCap.canContCapture) {
                                	 captureModeConfig.list.add(item);
                                 }
                             }
                         }
                     }
				     list = captureModeConfig.list;
				     final ConfigAdapter adapter = new ConfigAdapter(MainActivity.this, captureModeConfig);
			        
			        final RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(mContext)
			                .inflate(R.layout.config_grid_cont_shot_layout, null);
			        final RelativeLayout contextContainer = (RelativeLayout) contentView.findViewById(R.id.contextContainer);
			        final GridView contentGridView = (GridView) contentView
			                .findViewById(R.id.confGridGrid);
			         final RelativeLayout contShotContainer = (RelativeLayout) contentView.findViewById(R.id.cont_shot_container);
			         final TextView titleView = (TextView) contentView.findViewById(R.id.confGridTitle);
			         final ZoomButton btnAdd = (ZoomButton) contentView.findViewById(R.id.confGrid_contShotAdd);
			         final ZoomButton btnSub = (ZoomButton) contentView.findViewById(R.id.confGrid_contShotSub);
			         final TextView numShot = (TextView) contentView.findViewById(R.id.confGrid_num_of_shot);
			         // The row shows the burst count kept in mNikonBurstNumber, so it persists
			         // between openings of the panel.
			         numShot.setText(String.valueOf(mNikonBurstNumber));
			        contentGridView.setVerticalScrollBarEnabled(false);
			        adapter.setSelection(list.indexOf(config.current_value));
			        showContinueCaptureOption(contextContainer, contentGridView, contShotContainer, config.current_value);
			        contentGridView.setAdapter(adapter);
			        contentGridView.setNumColumns(5);
			        contentGridView
			                .setOnItemClickListener(new OnItemClickListener() {
			                    @Override
			                    public void onItemClick(AdapterView<?> parent,
			                            View view, final int position, long id) {
			                        if (adapter.getSelection() != position) {
			                            String mode = list.get(position);
			                            // The chosen mode is stored in captureModeConfig before
			                            // any reply. For the two models handled in the else branch
			                            // below, this is where it stays until a burst starts.
			                            captureModeConfig.current_value = mode;
			                            final boolean selectContShotMode =
			                            		mode.toLowerCase(Locale.US).contains("cont");
                                        if (mControllerConnected) {
                                            Dslr dslr = mController.getDslr();
                                            // Cameras other than the two models set the mode on
                                            // the camera and apply the choice only after a 200
                                            // reply.
                                            if (dslr.idProduct != Dslr.PRODUCT_NIKON_D300 && dslr.idProduct != Dslr.PRODUCT_NIKON_D700) {
                                                final boolean isCanon = (dslr.idVendor == Dslr.VENDOR_CANON);
			                            	        	mController.setConfigAsync("capturemode",
			                            	        			mode,
			                            	        			new OnCgiFinishListener() {
				    						                    	    @Override
					    						                    public void onCgiFiished(int status, Object obj) {
																			if (status == 200) {
                                                            if (selectContShotMode) {
                                                                mContinueCaptureMode = true;
                                                            }
                                                            else {
                                                                mContinueCaptureMode = false;
                                                            }
                                                            onCaptureModeChanged();
                                                            adapter.setSelection(position);
                                                            adapter.notifyDataSetChanged();
                                                            
                                                            showContinueCaptureOption(contextContainer, contentGridView, contShotContainer,
                                                                mode);
                                                            updateBtnBackgroundByConfigKey("capturemode", mode);
                                                            // The panel stays open after choosing a continuous
                                                            // mode, except on Dslr.VENDOR_CANON cameras, so the
                                                            // burst-number row shown by
                                                            // showContinueCaptureOption can still be used.
                                                            if (isCanon ||
                                                            	!mContinueCaptureMode) {
                                                            	
                                                            	panel.dismiss();
                                                            }
                                                                }
									        		          }
									        				});

                                            } else {
				                            	// The two models skip the camera round trip and
				                            	// apply the choice locally at once.
				                            	if (selectContShotMode) {
				                            		mContinueCaptureMode = true;
				                            	}
				                            	else {
				                            		mContinueCaptureMode = false;
				                            	}
			                            		onCaptureModeChanged();
			                            		
			                            		adapter.setSelection(position);
			                            		adapter.notifyDataSetChanged();
			                            		
			                            		showContinueCaptureOption(contextContainer, contentGridView, contShotContainer,
			                            				mode);
			                            		updateBtnBackgroundByConfigKey("capturemode", mode);
			                            		if (!mContinueCaptureMode)
			                                        panel.dismiss();
			                            	}
                                        }
			                        }
			                    }
			                });
			        titleView.setText(translateTitle(config.name));
			        
			        // setZoomSpeed makes a held button repeat its click every 70 ms, so holding
			        // plus or minus steps the count quickly.
			        btnAdd.setZoomSpeed(70);
			        btnAdd.setOnClickListener(new OnClickListener() {
				          @Override
				          public void onClick(View v) {
				              mNikonBurstNumber++;
				              if (mNikonBurstNumber > NIKON_BURST_NUM_MAX) {
				                  mNikonBurstNumber=NIKON_BURST_NUM_MAX;
				              }
				              numShot.setText(String.valueOf(mNikonBurstNumber));
				        }
			        });
			        btnSub.setZoomSpeed(70);
			        btnSub.setOnClickListener(new OnClickListener() {
				          @Override
				          public void onClick(View v) {
				              mNikonBurstNumber--;
				              // Floors at 2: from 2, a press goes to 1 and is reset to 2.
				              if (mNikonBurstNumber <= 1) {
				                  mNikonBurstNumber = 2;
				              }
				              numShot.setText(String.valueOf(mNikonBurstNumber));
				         }
			        });

			        panel.setContentView(contentView);

	                helperShowPanelAtLocationSafe(panel, mRootView, Gravity.LEFT,
			                    (int) (mRootView.getWidth() * (1.0f - POPUP_WINDOW_WIDTH_RATIO) / 2f),
			                    0);
			    }
			}
		}
	};
    
    /**
     * To support continue shot on 1200 NIKON
     * 
     * @param suContainer
     * @param grid
     * @param container
     * @param mode
     */
    private void showContinueCaptureOption(View suContainer, View grid, View container, String mode) {
        // For Dslr.VENDOR_NIKON cameras in a continuous mode, the burst-number row is shown and
        // the popup background moves from the grid to the outer container. Otherwise the row is
        // gone and the grid keeps the background. Without a connected camera or any of the three
        // views, it does nothing.
        if (mControllerConnected && mController.getDslr() != null
                && suContainer != null && grid != null && container != null) {
            if (mController.getDslr().idVendor == Dslr.VENDOR_NIKON && mode.toLowerCase(Locale.US).contains("cont")) {
		suContainer.setBackgroundResource(R.drawable.main_popup_content_bg);
		grid.setBackgroundColor(0);
		container.setVisibility(View.VISIBLE);
            }
            else {
		suContainer.setBackgroundColor(0);
                grid.setBackgroundResource(R.drawable.main_popup_content_bg);
                container.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * select which button should be 'pressed'
	 * @param v
	 */
	private void selectRelativeConfigBtn(View v) {
		// Clears the selected state of the four config buttons, marks v if given, and closes an
		// open sliding panel. Passing null is how actions that open no popup reset the selection.
		mAvBtn.setSelected(false);
		mTvBtn.setSelected(false);
		mIsoToggleBtn.setSelected(false);
		mWbToggleBtn.setSelected(false);
		if (v != null)
			v.setSelected(true);
        if (mSlidingPanel != null && mSlidingPanel.isOpened())
        	mSlidingPanel.animateClose();
	}

	/**
	 * Switches live view between normal and magnified, only while connected and not recording. The
	 * global lock is held across the stop, zoom and restart steps.
	 */
	private void toggleLvZoom() {
        if (mControllerConnected && !mRecording) {
            AntAgent.onEvent(mContext,"ctrl_zoom");
        	selectRelativeConfigBtn(null);
            if (!mLvZooming) {
        		mGlobalWidgetDisable = true;
        		updateWidget();

                mEnableFocusRect = false;
                updateFocusRect();
				// The current AF point is sent as an /af position first, without waiting for its
				// reply, before live view stops.
				mController.doCommonCgiAsync("/af?position="+mFocusRect.getCurrentAFPoint().x +","+mFocusRect.getCurrentAFPoint().y, 0, null);
				// The controller is called directly instead of through stopLiveView and
				// startLiveView. As a result mLiveViewing stays true through the zoom change, and
				// the guards in those wrappers do not apply.
				mController.stopLiveViewAsync(false, new OnCgiFinishListener() {
					@Override
					public void onCgiFiished(int status, Object obj) {
						mController.zoomIn(new OnCgiFinishListener() {
							@Override
							public void onCgiFiished(int status, Object obj) {
								if (status == 200) {
									mLvZooming = true;
			                        mLvZoomBtn.zoomIn();
			                        updateFocusRect();
			                        // While zoomed, the focus mode is forced to MF; zooming out
			                        // returns to AF only on cameras with canAf.
			                        mUseMf = true;
				    			}
								// Whether or not the zoom succeeded, the lock is released and live
								// view is restarted.
								updateMfControllWidgetVisibility();
								updateSlidingPanelVisibility();

				        		mGlobalWidgetDisable = false;
				        		updateWidget();
				        		
								mController.startLiveViewAsync(null);
							}
						});
					}
				});
            } else {
        		mGlobalWidgetDisable = true;
        		updateWidget();

				mController.stopLiveViewAsync(false, new OnCgiFinishListener() {
					@Override
					public void onCgiFiished(int status, Object obj) {
						mController.zoomOut(new OnCgiFinishListener() {
							@Override
							public void onCgiFiished(int status, Object obj) {
								if (status == 200) {
									mLvZooming = false;
			                        mEnableFocusRect = true;
			                        mLvZoomBtn.zoomOut();

			                        if (mControllerConnected && mController.mCap != null && mController.mCap.canAf) {
			                            mUseMf = false;
			        				}
                                    updateMfControllWidgetVisibility();
                                    updateSlidingPanelVisibility();
			                        updateFocusRect();
			                    }

								mGlobalWidgetDisable = false;
								updateWidget();

								mController.startLiveViewAsync(null);
							}
						});
					}
				});
            }
        }
	}

    /**
     * Shows the Near and Far steps only while live viewing in MF outside an advance operation. The
     * AF/MF switch is hidden for cameras without AF. It ends by recomputing the focus frame, since
     * mUseMf also affects it.
     */
    private void updateMfControllWidgetVisibility() {
        if (mLiveViewing && !mInAdvanceOperation) {
        	if (mUseMf) {
                // the AF/MF switch is only shown when the camera supports AF
                if (mController.mCap.canAf) {
                    mFocusControllerBtn.setVisibility(View.VISIBLE);
                } else {
                    mFocusControllerBtn.setVisibility(View.INVISIBLE);
                }
	        	mMfControll.setVisibility(View.VISIBLE);
	        	mFocusControllerBtn.toStateMF();
        	}
        	else {
	        	mMfControll.setVisibility(View.GONE);
	        	mFocusControllerBtn.toStateAF();
        	}
        }
        else {
        	mMfControll.setVisibility(View.GONE);
        }
        updateFocusRect();
    }
    /**
     * Toggles between AF and MF on cameras with canAf; other cameras are held in MF.
     */
    OnClickListener mMfBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectRelativeConfigBtn(null);
            AntAgent.onEvent(mContext, "ctrl_afmf");
            if (mControllerConnected && mController.mCap != null) {
            	if (mController.mCap.canAf) {
                    mUseMf = !mUseMf;
            	}
            	else {
            		mUseMf = true;
            	}
            }
			updateMfControllWidgetVisibility();
		}
	};
    
    /**
     * Switches the camera between photo and video mode behind a non-cancelable progress dialog.
     * Live view is stopped, the switch is sent, and mSwitchModeListener finishes the job. Cameras
     * without canRecording only get their widgets refreshed.
     */
    OnClickListener mOpeartionModeOnClickListener = new OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            selectRelativeConfigBtn(null);
    	            if (mController.mCap.canRecording) {
    	                mGlobalWidgetDisable = true;
					    mProgressDialog.setMessage(mInRecordingMode ? getText(R.string.alert_msg_switch_to_photo_mode) :
    					                                                  getText(R.string.alert_msg_switch_to_video_mode));
    					mProgressDialog.setCancelable(false);
    					helperShowDialogSafe(mProgressDialog);
    					stopLiveView(false, new OnCgiFinishListener() {
    						@Override
    						public void onCgiFiished(int status, Object obj) {
    							onLiveViewStop(status);
                            }
    					});
    					if (mInRecordingMode) {
    					    AntAgent.onEvent(mContext, "ctrl_mode_to_photo");
    					    mController.switchToPhotoModeAsync(mSwitchModeListener);
    					} else {
    						AntAgent.onEvent(mContext, "ctrl_mode_to_video");
    						// Leaving a zoomed live view before switching to video is done only
    						// for Dslr.VENDOR_CANON cameras. The zoom-out and the mode switch are
    						// sent without waiting for each other.
    						if (mLvZooming) {
    							Dslr dslr = mController.getDslr();
    							if (dslr != null && dslr.idVendor == Dslr.VENDOR_CANON) {
    								mController.zoomOut(new OnCgiFinishListener() {
    									@Override
    									public void onCgiFiished(int status,
    											Object obj) {
    										if (status == 200) {
    											mLvZooming = false;
    											mEnableFocusRect = true;
    											mLvZoomBtn.zoomOut();
    											if (mControllerConnected
    													&& mController.mCap != null
    													&& mController.mCap.canAf) {
    												mUseMf = false;
    											}
    											updateMfControllWidgetVisibility();
    											updateFocusRect();
    										}
    									}
    								});
    							}
    						}
    						mController.switchToVideoModeAsync(mSwitchModeListener);
    					}
    				}
    				else {
    				    updateWidget();
    				}
                }
            };

    /**
     * Flips mInRecordingMode only on a 200 reply. Widgets are re-enabled, settings reloaded and
     * the dialog dismissed only inside the live-view start callback, so they depend on
     * startLiveView sending a request.
     */
    private OnCgiFinishListener mSwitchModeListener = new OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int status, Object obj) {
            if (status == 200) {
                mInRecordingMode = !mInRecordingMode;
            }
            else {
                handleCommonError(status);
            }
            startLiveView(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object obj) {
                    onLiveViewStart(status);
                    mGlobalWidgetDisable = false;
                    updateWidget();
                    updateSimpleConfig();
                    updateSlidingPanelVisibility();
                    mAdvanceAction.notifyStateChaned();
                    mProgressDialog.dismiss();
                }
            });
        }
    };
    
	OnClickListener mLvZoomBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            toggleLvZoom();
		}
	};
	
    /**
     * Opens settings only while connected, and after live view has stopped with a 200 reply when
     * it was running.
     */
    OnClickListener mSettingBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mControllerConnected) {
				if (mLiveViewing == false) {
				    startSettingActivity();
				}
				else {
					stopLiveView(false, new OnCgiFinishListener() {
						@Override
						public void onCgiFiished(int status, Object obj) {
							onLiveViewStop(status);
							if (status == 200) {
							    startSettingActivity();
							}
						}
					});
				}
			}
		}
	};

	/**
	 * Opens the gallery after live view stops with status 200. If stopping fails, the widgets are
	 * re-enabled instead.
	 */
	OnClickListener mGalleryBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

            AntAgent.onEvent(mContext,"ctrl_jump_to_gallery");

			if (mLiveViewing) {
				stopLiveView(true, new OnCgiFinishListener() {

					@Override
					public void onCgiFiished(int status, Object obj) {
						onLiveViewStop(status);
						if (status == 200) {
							startGalleryActivity();
						}
						else {
			        		mGlobalWidgetDisable = false;
			        		updateWidget();
						}
					}
				});
			}
			else {
				// With live view already off, the viewfinder is turned off and the gallery opens
				// whatever the reply status.
				mController.setViewFinderOffAsync(true, new OnCgiFinishListener() {

					@Override
					public void onCgiFiished(int status, Object obj) {
						startGalleryActivity();
					}
				});
			}
		}
	};

	OnClickListener mAvTvBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mControllerConnected) {
	    		final String tag = (String) v.getTag();
                selectRelativeConfigBtn(v);
	    		mController.getConfig(tag, mAvTvConfigCgiListener);
                notifyButtonEventByConfigName(tag);
	    	}

		}
	};

	/**
	 * The sliding panel of advance actions is hidden whenever any operation, zoom, low storage,
	 * video mode, continuous burst or bulb exposure program would conflict with it.
	 */
	private void updateSlidingPanelVisibility() {
	    if (mRecording || mFocusStackSelecting || mInAdvanceOperation || mAvailableShotLow || mLvZooming ||
			mCanonContShotingWithActionButton || mInRecordingMode || mCanonContShotingWithVolumnKey || isBulb()) {
	    	mSlidingPanel.setVisibility(View.INVISIBLE);
	    }
	    else {
	    	mSlidingPanel.setVisibility(View.VISIBLE);
	    }
	}

    private void updateBottomSideBarVisibility() {
        // The bottom bar is hidden during focus-stack selection, during advance operations, and
        // while recording because HIDE_BOTTOM_BAR_IN_RECORDING is set.
        if ((HIDE_BOTTOM_BAR_IN_RECORDING && mRecording) || mFocusStackSelecting || mInAdvanceOperation) {
            mBottomSideBar.setVisibility(View.INVISIBLE);
        }
        else {
            mBottomSideBar.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * The recording dot shows only while recording with enough storage. Low storage starts the
	 * blinking storage icon, and the mStorageCardAnimating guard makes sure only one blink loop is
	 * posted.
	 */
	private void updateSdCardAndRecordingIndicatorVisibility() {
        if (mRecording && !mAvailableShotLow) {
            mRecordingIndicator.setVisibility(View.VISIBLE);
		}
        else {
            mRecordingIndicator.setVisibility(View.INVISIBLE);
		}
		
        if (mAvailableShotLow) {
            // post the blinking only once
            if (!mStorageCardAnimating) {
            	mStorageCardIndicator.post(mLowStorageRunnable);
            }
			mStorageCardAnimating = true;
        }
        else {
            mStorageCardIndicator.removeCallbacks(mLowStorageRunnable);
			mStorageCardIndicator.setVisibility(View.INVISIBLE);
            mStorageCardAnimating = false;
        }
    }

    /**
     * Ends a burst. For the two models, continuous mode is dropped, so the next release takes a
     * single shot, and the drive-mode image is reset from a fixed entry of
     * ResUtils.DRIVE_MODE_LOWER_KEY. It then handles the result like any capture.
     */
    OnCgiFinishListener mNikonContCaptureEndListener = new OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int status, Object obj) {
            // force the capture mode back to single after the burst
            if (mControllerConnected) {
                final Dslr dslr = mController.getDslr();
                if (dslr != null && ((dslr.idProduct == Dslr.PRODUCT_NIKON_D300) || (dslr.idProduct == Dslr.PRODUCT_NIKON_D700))) {
                    mContinueCaptureMode = false;
                    updateBtnBackgroundByConfigKey("capturemode", ResUtils.DRIVE_MODE_LOWER_KEY[6]);
                    onCaptureModeChanged();
                }
            }
            onCapture(status, (String) obj);
        }
    };

	OnCgiFinishListener mCaptureListener = new OnCgiFinishListener() {
		@Override
		public void onCgiFiished(int status, Object obj) {
			onCapture(status, (String) obj);
		}
	};

	/**
	 * Press-and-hold starts a burst only for continuous mode on Dslr.VENDOR_CANON cameras in photo
	 * mode, and not in bulb.
	 */
	OnClickListener mCaptureBtnOnKeyDownListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mControllerConnected && !mInRecordingMode && mContinueCaptureMode &&
					mController.getDslr().idVendor == Dslr.VENDOR_CANON && !isBulb()) {
				cameraActionCanonContShotStart();
			}
		}
	};
	
	/**
	 * Cancel and release outside the button both end a held burst, under the same conditions as
	 * the press that started it.
	 */
	OnClickListener mCaptureBtnOnKeyCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mControllerConnected &&
				!mInRecordingMode && mContinueCaptureMode &&
				mController.getDslr().idVendor == Dslr.VENDOR_CANON && !isBulb()) {
				cameraActionCanonContShotStop();
			}
		}
	};
	
	OnClickListener mCaptureBtnOnKeyUpOutsideListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mControllerConnected && !mInRecordingMode && mContinueCaptureMode &&
				mController.getDslr().idVendor == Dslr.VENDOR_CANON && !isBulb()) {
				cameraActionCanonContShotStop();
			}
		}
	};
	
	/**
	 * Release inside the button triggers the main action: record start or stop in video mode, the
	 * bulb panel in bulb, ending a held burst on Dslr.VENDOR_CANON, starting a burst on other
	 * continuous cameras, or a single shot.
	 */
	OnClickListener mCaptureBtnOnKeyUpInsideListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mControllerConnected) {
			  if (mInRecordingMode) {
				  cameraActionStartStopRecord();
			  }
			  else {
					if (isBulb()) {
                        if (mController.mCap.canBulb) {
                            requestBulb();
                        }
                        else {
                            helperMakeAndShowToastSafe(getString(R.string.main_msg_not_support_bulb), false);
                        }
                    }
					else {
						if (mContinueCaptureMode) {
							if (mController.getDslr().idVendor == Dslr.VENDOR_CANON) {
								cameraActionCanonContShotStop();
							}
							else {
								cameraActionNikonContShotStart();
							}

                            AntAgent.onEvent(mContext, "ctrl_cont_shot");
                            AntWrapper.notifyGpsEvent(mContext, null, "ctrl_cont_shot");
						}
						else {
							cameraActionStartSingleCapture();

                            AntAgent.onEvent(mContext, "ctrl_capture");
                            AntWrapper.notifyGpsEvent(mContext, null, "ctrl_capture");
                        }
					}
			  }
			}
		}
	};

    /**
     * Single shot: lock the widgets, show the taking-picture dialog, stop live view if it runs,
     * then capture. The lock is released in onCapture or, if stopping fails, right here.
     */
    private void cameraActionStartSingleCapture() {
        if (mControllerConnected) {
            selectRelativeConfigBtn(null);
            if (!mInRecordingMode) {
                mGlobalWidgetDisable = true;
                updateWidget();

                mProgressDialog.setMessage(getText(R.string.taking_picture));
                helperShowDialogSafe(mProgressDialog);
                if (mLiveViewing) {
                        stopLiveView(false, new OnCgiFinishListener() {
							@Override
							public void onCgiFiished(int status, Object obj) {
								if (status == 200)
									mController.captureAsync(false, 1000*100, mCaptureListener);
								else {
			                        mGlobalWidgetDisable = false;
			                        updateWidget();
								}
								onLiveViewStop(status);
							}
					});
                }
                else {
                    mController.captureAsync(true, 1000*100, mCaptureListener);
                }
            }
        }
    }

    private void cameraActionNikonContShotStart() {
        if (mControllerConnected) {
            selectRelativeConfigBtn(null);
            Dslr dslr = mController.getDslr();
            if (!mInRecordingMode) {
                mGlobalWidgetDisable = true;
                updateWidget();

                mProgressDialog.setMessage(getText(R.string.taking_picture));
                helperShowDialogSafe(mProgressDialog);
                if (mLiveViewing) {
                    // The stop argument is true only for PRODUCT_NIKON_D300 and
                    // PRODUCT_NIKON_D700.
                    stopLiveView((dslr != null && ((dslr.idProduct == Dslr.PRODUCT_NIKON_D300) || (dslr.idProduct == Dslr.PRODUCT_NIKON_D700))), new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            if (status == 200) {
	                            // restore the selected capture mode first
	                            if (dslr != null && ((dslr.idProduct == Dslr.PRODUCT_NIKON_D300) || (dslr.idProduct == Dslr.PRODUCT_NIKON_D700))) {
	                                // Those two models apply the drive mode that was stored
	                                // locally in the panel before the burst number is set.
	                                if (captureModeConfig != null) {
	                                	mController.setConfigAsync(captureModeConfig.name, captureModeConfig.current_value, null);
	                                }
	                            }

                                mController.setConfigAsync("burstnumber", String.valueOf(mNikonBurstNumber), null);
                                // The value passed to captureAsync grows with the burst: 1000 *
                                // (100 + 60 * 5) = 400000 for the default 5 shots, against 100000
                                // for a single shot.
                                mController.captureAsync(false, 1000 * (100 + 60 * mNikonBurstNumber), mNikonContCaptureEndListener);
                            }
                            else {
		                        mGlobalWidgetDisable = false;
		                        updateWidget();
                            }
                            onLiveViewStop(status);
                        }
                    });
                } else {
                    mController.captureAsync(true, 1000 * 100, mNikonContCaptureEndListener);
                }
            }
        }
    }

    /**
     * Marks the burst as button-driven unless a key already drives it, withholds the other
     * controls, and stops live view according to mCap.turnoffLiveviewInContinue before starting to
     * shoot.
     */
    private void cameraActionCanonContShotStart() {
		if (mControllerConnected) {
			Dslr dslr = mController.getDslr();
			if (dslr != null) {
				selectRelativeConfigBtn(null);
				if (!mCanonContShotingWithVolumnKey)
					mCanonContShotingWithActionButton = true;
                updateWidget();
                updateSlidingPanelVisibility();
				stopLiveView(mController.mCap.turnoffLiveviewInContinue, new OnCgiFinishListener() {
					@Override
					public void onCgiFiished(int status, Object obj) {
						onLiveViewStop(status);
						if (status == 200) {
							// only start shooting if the button or key is still held down
							if (mCaptureBtn.isPressed() ||
								mCanonContShotingWithVolumnKey) {
								startCanonContShot(null);
							}
							else {
								// If the button was released while live view was stopping, live
								// view is restarted and the burst flag cleared, with no shooting.
								startLiveView(new OnCgiFinishListener() {
									@Override
									public void onCgiFiished(int status, Object obj) {
										onLiveViewStart(status);
										mCanonContShotingWithActionButton = false;
									}
								});
							}
		        		}
					}
				});
			}
		}
    }

    /**
     * Clears both burst flags before stopping, so updateWidget can leave the locked branch once
     * the stop reply arrives. Live view is then restarted.
     */
    private void cameraActionCanonContShotStop() {
		selectRelativeConfigBtn(null);
                
        mGlobalWidgetDisable = true;
        mCanonContShotingWithActionButton = false;
        mCanonContShotingWithVolumnKey = false;
        updateWidget();
        updateSlidingPanelVisibility();

        mProgressDialog.setMessage(getText(R.string.stop_eos_cont_cap));
        helperShowDialogSafe(mProgressDialog);

        stopCanonContShot(new OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
	    		mGlobalWidgetDisable = false;
                updateWidget();
                mProgressDialog.dismiss();

                startLiveView(new OnCgiFinishListener() {
                    @Override
                    public void onCgiFiished(int status, Object obj) {
                        onLiveViewStart(status);
                    }
                });
			}
		});
    }

    /**
     * Starts or stops video recording, keeping the widgets locked until the camera replies. The
     * recording timer overlay and indicators follow the result.
     */
    private void cameraActionStartStopRecord() {
        if (mControllerConnected) {
            selectRelativeConfigBtn(null);
            final Dslr dslr = mController.getDslr();
            if (dslr != null) {
                mGlobalWidgetDisable = true;
                updateWidget();
                if (mRecording) {
                    mProgressDialog.setMessage(getText(R.string.stopping_recording));
                    helperShowDialogSafe(mProgressDialog);
                    // Stopping live view and stopping the recording are sent back to back, without
                    // waiting on each other.
                    stopLiveView(false, new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            onLiveViewStop(status);
                        }
                    });
                    mController.stopRecordingAsync(new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            if (status != 200) {
                                handleCommonError(status);
                            } else {
                                mRecording = false;
                                if ((obj != null) && (obj instanceof String)) {
                                    mLastCaptureFileName = (String) obj;
                                }
                            }
    				        stopRecordingTimer();
                            updateSlidingPanelVisibility();
                            updateBottomSideBarVisibility();
                            updateSdCardAndRecordingIndicatorVisibility();
                            mGlobalWidgetDisable = false;
                            updateWidget();
                            updateFocusRect();
                            if (mControllerConnected)
                                mController.setVideoUrl("mjpeg://" + mIp);
                            startLiveView(new OnCgiFinishListener() {
                                @Override
                                public void onCgiFiished(int status, Object obj) {
                                    onLiveViewStart(status);
                                }
                            });
                        }
                    });
                } else {
                    AntAgent.onEvent(mContext, "ctrl_recording");

                    mProgressDialog.setMessage(getText(R.string.prepare_recording));
                    helperShowDialogSafe(mProgressDialog);
                    if (mController.mCap.rawLiveviewInRecording) {
                        stopLiveView(false, new OnCgiFinishListener() {
                            @Override
                            public void onCgiFiished(int status, Object obj) {
                                onLiveViewStop(status);
                            }
                        });
                    }
                    mController.startRecordingAsync(new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            if (status != 200) {
                                handleCommonError(status);
                            } else {
                                mRecording = true;
    				            startRecordingTimer();
                            }
							mGlobalWidgetDisable = false;
							updateWidget();
							updateSlidingPanelVisibility();
							updateBottomSideBarVisibility();
							updateSdCardAndRecordingIndicatorVisibility();
							updateFocusRect();

                            if (mController.mCap.rawLiveviewInRecording) {
                                if (mControllerConnected)
                                    mController.setVideoUrl((status == 200 ? mController.mCap.rawLiveviewPrefix : "mjpeg://") + mIp);
                                startLiveView(new OnCgiFinishListener() {
                                    @Override
                                    public void onCgiFiished(int status, Object obj) {
                                        onLiveViewStart(status);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

	/**
	 * Splits seconds into hours, minutes and seconds with a three-digit hour field. For example,
	 * 3725 gives 5 seconds, then 62 % 60 = 2 minutes, then 1 hour, producing "001:02:05".
	 */
	static String formatSecondsToString(long time) {
        int seconds = (int) (time % 60);
        time = time / 60;
        int minutes = (int) (time % 60);
        time = time / 60;
        int hours = (int) (time);
        return String.format(Locale.US, "%03d:%02d:%02d", hours, minutes, seconds);

    }

	/**
	 * Opens the gallery at the last capture's folder when one is known, and at the top level
	 * otherwise.
	 */
	private void startGalleryActivity() {
		if (TextUtils.isEmpty(mLastCaptureFileName)) {
			startGalleryActivityHome();
		}
		else {
			startGalleryActivityByFileName();
		}
	}
	
	private void startGalleryActivityHome() {
		if (mControllerConnected) {
			// Lists the DCIM folders with argument 1 first. A null reply falls back to listing
			// with argument 0 through mOnListDcimFolderCgiListner; any other reply opens
			// SlotsActivity.
			mController.listDcimFolder(1, new OnCgiFinishListener() {

				@Override
				public void onCgiFiished(int status, Object obj) {
					if (obj == null) {
					    mController.listDcimFolder(0, mOnListDcimFolderCgiListner);
					}
					else {
						Intent intent = new Intent(mContext, SlotsActivity.class);
						intent.putExtra("ip", mController.getIp());
						startActivity(intent);
					}
				}
			});
		}
	}
	
	private void startGalleryActivityByFileName() {
		if (mControllerConnected && !TextUtils.isEmpty(mLastCaptureFileName)) {
			// Takes the folder between the last two slashes, with slot 1 only for paths under
			// /slot1/. For example, /slot1/DIR/A.JPG gives slot 1 and folder DIR. With a single
			// slash, i2 is -1 and the folder runs from the start.
			int slot = 0;
			if (mLastCaptureFileName.startsWith("/slot1/"))
				slot = 1;
			int i1 = mLastCaptureFileName.lastIndexOf('/');
			int i2 = mLastCaptureFileName.lastIndexOf('/', i1 - 1);
			
			String folder = mLastCaptureFileName.substring(i2 + 1,  i1);
			Intent intent = new Intent(mContext, GalleryActivity.class);
			intent.putExtra("ip", mController.getIp());
			intent.putExtra("folder", folder);
			intent.putExtra("slot", slot);
			if (mInRecordingMode)
				intent.putExtra("content",  "video");
			startActivity(intent);
		}
	}

	OnCgiFinishListener mOnListDcimFolderCgiListner = new OnCgiFinishListener() {

		@Override
		public void onCgiFiished(int status, Object obj) {
			// An empty list shows a toast and resumes live view. More than one folder opens the
			// folder chooser. Exactly one opens that folder directly. A null reply does nothing.
			if (obj != null) {
				ArrayList<MediaFolder> list = (ArrayList<MediaFolder>) obj;
				if (list.size() == 0) {
					helperMakeAndShowToastSafe(getString(R.string.storage_msg_camera_contain_no_media_file), true);
					startLiveView(new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            onLiveViewStart(status);
                        }
                    });
				}
				else if (list.size() > 1) {
					Intent intent = new Intent(mContext, GalleryFolderActivity.class);
					intent.putExtra("ip", mController.getIp());
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(mContext, GalleryActivity.class);
					intent.putExtra("ip", mController.getIp());
					intent.putExtra("folder",list.get(0).name);
					startActivity(intent);
				}
			}

		}
	};

	private void startCapturedImageActivity(String filepath) {
		if (mControllerConnected) {
	        Intent intent = new Intent(this, DetailedImageActivity2.class);
	        intent.setData(Uri.parse(filepath));
	        // The RAW extra is CR2 for Dslr.VENDOR_CANON cameras and NEF for all others.
	        if (mController.getDslr().idVendor == Dslr.VENDOR_CANON) {
				intent.putExtra("RAW", "CR2");
	        }
	        else {
	        	intent.putExtra("RAW", "NEF");
	        }
	        startActivity(intent);
		}
	}

	private void startSettingActivity() {
		if (mControllerConnected) {
		    Intent intent = new Intent(this, SettingActivity.class);
		    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing settings screen forward instead of
		    // stacking a second one.
		    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		    intent.putExtra("ip", mController.getIp());
		    startActivity(intent);
		}
	}

	private String getIp() {
		return mIp;
	}

	private void stopLiveView(boolean emptyViewfiner, OnCgiFinishListener lis) {
		// Sends the stop only when live view is on and the camera is connected. Otherwise the
		// listener is never called, so callers that wait for it get no callback.
		if (mLiveViewing && mControllerConnected)
			mController.stopLiveViewAsync(emptyViewfiner, lis);
	}

	private void startLiveView(OnCgiFinishListener lis) {
        Log.d(TAG, "shit " + mLiveViewing + mControllerConnected);
		// Mirrors stopLiveView: the request is sent only while live view is off and connected, and
		// otherwise the listener never runs.
		if (!mLiveViewing && mControllerConnected)
			mController.startLiveViewAsync(lis);
	}

	private void startCanonContShot(OnCgiFinishListener lis) {
		if (mControllerConnected) {
			mController.startEOSContinueShot(lis);
			// The flag is set as soon as the command is sent, not on reply; stopCanonContShot
			// clears it the same way.
			mCanonContinueShotStarted = true;
		}
	}

	private void stopCanonContShot(OnCgiFinishListener lis) {
		if (mControllerConnected) {
			mController.stopEOSContinueShot(lis);
			mCanonContinueShotStarted = false;
		}
	}

	/**
	 * Creates a new controller for the intent's address, wires the video view and event callbacks,
	 * and starts the asynchronous connect behind a non-cancelable dialog. Without an ip it returns
	 * the previous controller unchanged.
	 */
	private CamController ensureCameraConnected() {
		String ip = getIp();
		if (ip != null) {
			mController = CamController.create(ip, mPort, mContext);
			mProgressDialog.setMessage(getText(R.string.connecting));
			mProgressDialog.setCancelable(false);
			helperShowDialogSafe(mProgressDialog);
			mController.setVideoView(mVideoView);
			mController.setEventNotify(this);
			Log.w(TAG, "to video mode :" + mInRecordingMode);
			// Always connects in photo mode, unlike onEos, which reconnects in the current mode.
			mInRecordingMode = false;
			mController.connectAync(mInRecordingMode, mOnConnectCgiListener);
			mController.setVideoUrl("mjpeg://" + mIp);
		}
		return mController;
	}

	private void disconnectCamera() {
        if (mControllerConnected) {
            // Captures the current controller, so the close in the reply applies to that instance
            // even if mController has been replaced in the meantime.
            final CamController con = mController;
            mController.disconnectAync(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object obj) {
                    if (con != null)
                        con.close();
                }
            });
        }
	}

    private void handleCommonError(int status) {
        // Maps the status to a string resource by reusing the same int. Every status except IO and
        // server errors becomes the unknown-error message.
        if (status == CamController.STATUS_IO_ERROR) {
            status = R.string.alert_msg_error_io;
        } else if (status == CamController.STATUS_SERVER_ERROR) {
            status = R.string.alert_msg_error_server;
        } else {
            status = R.string.alert_msg_error_unknown;
        }
        helperMakeAndShowToastSafe(getResources().getString(status), true);
        // The exception is only created to print the calling path to the log.
        final Exception e = new Exception();
        e.printStackTrace();
    }

    /**
     * Non-cancelable dialog. Confirming runs the upgrade behind a progress dialog and then shows
     * alertReboot with the outcome; declining finishes the activity.
     */
    private void alertDslrUpgradeAvailable() {
        mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.alert_msg_upgrade_firmware_q).setMessage(R.string.alert_msg_upgrade_charge_while_upgrading)
				.setPositiveButton(getString(R.string.dialog_confirm_upgrade), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.setMessage(getText(R.string.alert_msg_upgrading));
                        mProgressDialog.setCancelable(false);
                        helperShowDialogSafe(mProgressDialog);
                        mController
								.runUpgradeAsync(new OnCgiFinishListener() {
									@Override
									public void onCgiFiished(int status, Object obj) {
                                        if (status == 200) {
                                            alertReboot(getString(R.string.alert_msg_upgrade_done));
										} else {
                                            alertReboot(getString(R.string.alert_msg_upgrade_fail));
										}
									}
								});
                    }
				})
				.setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false).create();
        helperShowDialogSafe(mAlertDialog);
    }

	OnCgiFinishListener mOnConnectCgiListener = new OnCgiFinishListener() {

		@Override
		public void onCgiFiished(int status, Object obj) {
            // Set before onConnected whatever the status; this is what lets the error branch's
            // disconnectCamera send the disconnect.
            mControllerConnected = true;
			onConnected(status, (Dslr) obj);
		}
    };

    /**
     * Every outcome of the upgrade ends the activity when OK is pressed.
     */
    private void alertReboot(String msg) {
        mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.alert_msg_upgrade_reboot).setMessage(msg)
				.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).create();
        helperShowDialogSafe(mAlertDialog);
    }

	/**
	 * Handles the connect reply. It loads camera state and capabilities, starts live view, and
	 * either resumes a running script in an info panel or loads the exposure settings. A busy
	 * server finishes the activity, and other failures show a quit dialog.
	 */
	public void onConnected(int status, Dslr dslr) {
		if (status == 200) {
			// A camera reported with idProduct 0 goes to the upgrade check instead of normal
			// setup; a failed check finishes the activity.
			if (dslr.idProduct == 0) {
				mController.checkUpgradeAsync(new OnCgiFinishListener() {
					@Override
					public void onCgiFiished(int status, Object obj) {
						if (status == 200) {
							alertDslrUpgradeAvailable();
						}
						else {
							finish();
						}
					}
				});
			}
			else {
                // Each connection, including reconnects from onEos, starts from the same idle
                // flags before the camera's own state is applied.
                initOnCreateAndOnConnect();

                // take over the recording state from the camera
                int isRecording = dslr.status & Dslr.DSLR_STATUS_RECORING;
                if (isRecording == Dslr.DSLR_STATUS_RECORING) {
                    mRecording = true;
                }
                else {
                    mRecording = false;
                }

                // take over the scripting state from the camera
                if ((dslr.status & Dslr.DSLR_STATUS_SCRIPTING) == Dslr.DSLR_STATUS_SCRIPTING) {
                    mScripting = true;
                }

                if (mConfigLvOn && !mScripting) {
                    startLiveView(new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            onLiveViewStart(status);
                        }
                    });
                }

                if (mControllerConnected) {
                    if (mController.mCap != null) {
						mFocusRect.setAfArea(mController.mCap.afAreaRect, mController.mCap.afAreaStep, mController.mCap.afOffsetX, mController.mCap.afOffsetY);
					
						boolean canRecording = mController.mCap.canRecording;
						
						mCCCS.canDOF = mController.mCap.canDof;
	
					    // set config capture pannel visibility
						mOpeartionModeSwitcher.enableModeSwitchBtn(canRecording);
                        // The drive-mode display and capture button are reset to single for every
                        // new connection.
                        updateBtnBackgroundByConfigKey("capturemode", "Single"); //reset
                        mContinueCaptureMode = false;
                        mCaptureBtn.toSingleCaptureMode();
	
                        if (mController.mCap.canAf) {
							mUseMf = false;
	                    }
                    }
                }
            }
			mGlobalWidgetDisable = false;
			updateWidget();
			
			// A script already running on the camera is shown in an ActionInfo panel linked to any
			// previous panel, instead of loading the normal controls.
			if (mScripting) {
			    prepareUiForAdvanceOperation();
                if (mControllerConnected) {
                    ActionInfo action = new ActionInfo(this, mController);
                    action.setContentView(LayoutInflater.from(mContext).inflate(R.layout.action_info, null),
                            mRootView.getWidth(), mRootView.getHeight());
                    action.setOnScriptActionListener(this);
                    helperShowActionSafe(action, mRootView);
                    if (mScriptPanel != null) {
            	        action.setLastActionPanel(mScriptPanel);
                    }
            	    mScriptPanel = action;
                }
			}
			else {
			    updateSimpleConfig();
                canonDoAfOnFirstConnected();
			    updateSlidingPanelVisibility();
			    updateBottomSideBarVisibility();
            	mAdvanceAction.notifyStateChaned();
			}
		} else if (status == CamController.STATUS_SERVER_BUSY) {
            finish();
		} else {
			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_msg_title_error).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.main_msg_cannot_connect_to_weyefeye).setPositiveButton(getString(R.string.dialog_confirm_quit),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setCancelable(false).create();
            helperShowDialogSafe(mAlertDialog);
			disconnectCamera();
		}
	}

	/**
	 * Finishes a capture. On success it either opens the image for review or resumes live view,
	 * and remembers a non-empty file path. On failure it shows a toast and resumes live view. The
	 * global lock is released in every case.
	 */
	public void onCapture(int status, String file) {
		if (mControllerConnected && status == 200) {
			if (mImageReviewAfterCapture) {
				startCapturedImageActivity(CommandUtils.buildHttpCgi(
						mController.getIp(), file));
			}
			else {
				if (mConfigLvOn && !mScripting) {
					startLiveView(new OnCgiFinishListener() {
						@Override
						public void onCgiFiished(int status, Object obj) {
							onLiveViewStart(status);
						}
					});
				}
			}
            if (!TextUtils.isEmpty(file))
            {
                mLastCaptureFileName = file;
            }
		} 
		else {
			helperMakeAndShowToastSafe(getString(R.string.main_msg_fail_to_capture), true);
			if (mConfigLvOn && !mScripting) {
				startLiveView(new OnCgiFinishListener() {
					@Override
					public void onCgiFiished(int status, Object obj) {
						onLiveViewStart(status);
					}
				});

			}
		}

		mGlobalWidgetDisable = false;
		updateWidget();
	}

	/**
	 * Reconnects in the current recording mode behind the connecting dialog, with widgets locked
	 * and live view stopped, whenever the controller reports onEos.
	 */
	@Override
	public void onEos() {
		mProgressDialog.setMessage(getText(R.string.connecting));
		mProgressDialog.setCancelable(false);
		helperShowDialogSafe(mProgressDialog);

		mGlobalWidgetDisable = true;
		updateWidget();
		
		stopLiveView(false, new OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
				onLiveViewStop(status);
			}
		});
		if (mControllerConnected)
			mController.connectAync(mInRecordingMode, mOnConnectCgiListener);
	}

	/**
	 * Only stops live view; nothing restarts it here.
	 */
	@Override
	public void onResourceUnavailable() {
		stopLiveView(false, new OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
				onLiveViewStop(status);
			}
		});
	}

	/**
	 * On success, resets zoom and focus-frame state, marks live view on and refreshes every
	 * dependent control. A failure, or a reply while disconnected, goes to handleCommonError.
	 */
	public void onLiveViewStart(int status) {
        if (mControllerConnected && status == 200) {
			mLvZooming = false;
			mEnableFocusRect = true;
			mLiveViewing = true;
			
            updateMfControllWidgetVisibility();
			updateSlidingPanelVisibility();
			updateBottomSideBarVisibility();
            mLvZoomBtn.zoomOut();
			updateFocusRect();
			
			updateWidget();
		}
		else {
			handleCommonError(status);
		}
	}

	/**
	 * On success, marks live view off and hides the focus frame and MF steps; otherwise it reports
	 * the error and leaves the flags untouched.
	 */
	public void onLiveViewStop(int status) {
		if (status == 200) {
			mLiveViewing = false;
			updateFocusRect();
			updateMfControllWidgetVisibility();
		}
		else {
			handleCommonError(status);
		}
	}

	public MainActivity() {
        super();
	}

    //
	// implements for OnPositionChangeListener
	//
	@Override
	public void onPositionChanged(View view, float x, float y) {
	}

	/**
	 * Tap-to-focus, only in AF mode and when AF is allowed during any running recording. The
	 * position is sent first and the AF itself second, with the frame and widgets locked until the
	 * last reply.
	 */
	@Override
	public void onPositionConfirm(View view, float x, float y) {
        if (mControllerConnected && !mUseMf && (!mRecording || mController.mCap.canAfInRecording)) {
			mFocusRect.enableInteract(false);
        	//
        	// set lock
        	//
    		mGlobalWidgetDisable = true;
    		updateWidget();
    		//
			// do af
			//
            mController.doCommonCgiAsync("/af?position=" + (int) x + "," + (int) y, 0, new OnCgiFinishListener() {
				@Override
				public void onCgiFiished(int status, Object obj) {
		    		if (status == 200) {
		    			// mUseMf may have changed while the position request was in flight; in
		    			// that case only the lock is released.
		    			if (mUseMf) {
                			mFocusRect.enableInteract(true);
                    		mGlobalWidgetDisable = false;
                    		updateWidget();
                        }
                        else {
                    		// position set, now trigger the af itself
                    		mGlobalWidgetDisable = true;
                    		updateWidget();
                            mController.doCommonCgiAsync("/af", 0, new OnCgiFinishListener() {
        						@Override
                                public void onCgiFiished(int status, Object obj) {
                    				mGlobalWidgetDisable = false;
                                    updateWidget();
                                    mFocusRect.enableInteract(true);
                                    if (status != 200) {
	                                    handleCommonError(status);
	                                }
                                }
        					});
                        }
				    }
				    else {
        				mFocusRect.enableInteract(true);
        				mGlobalWidgetDisable = false;
                        updateWidget();
        				handleCommonError(status);
				    }
				}
            });
        }
    }

    /**
     * Forwards each location fix to AntWrapper.notifyGpsEvent; provider changes are ignored.
     */
    public class GpsLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            AntWrapper.notifyGpsEvent(mContext, loc, null);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

	@Override
    public void onVideoSizeChanged(int width, int height) {
		// Hands the stream's pixel size to the focus frame whenever the video size changes.
		mFocusRect.setVideoSize(width, height);
	}

    /**
     * Opens the bracketing panel for the given config key, after putting the UI into
     * advance-operation mode. The other request methods below follow the same pattern with their
     * own action class and layout.
     */
    @Override
    public void requestBraket(String key) {
        notifyBracketingByConfigName(key);
    	prepareUiForAdvanceOperation();
		if (mControllerConnected) {
		    ActionBraket action = new ActionBraket(this, mController, key);
		    action.setContentView(LayoutInflater.from(mContext).inflate(R.layout.action_brk, null),
                    mRootView.getWidth(), mRootView.getHeight());
		    action.setOnScriptActionListener(this);
		    helperShowActionSafe(action, mRootView);
			mScriptPanel = action;
		}
	}

    /**
     * Enters advance-operation mode: closes the drawer, stops live view, and disables widgets,
     * focus frame and bars. mInAdvanceOperation is set just after the stop is requested, and the
     * stop callback checks it to restart live view if the operation ended before the reply came
     * back.
     */
    private void prepareUiForAdvanceOperation() {
	    mSlidingPanel.animateClose();
        stopLiveView(false, new OnCgiFinishListener() {
            @Override
	        public void onCgiFiished(int status, Object obj) {
	            onLiveViewStop(status);

                if (!mInAdvanceOperation) {
                    Log.w(TAG, "ActionPanel dismiss too soon,before stopLiveView return!");
                    Log.w(TAG, "auto resume LiveView!");
                    startLiveView(new OnCgiFinishListener() {
	                    @Override
	                    public void onCgiFiished(int status, Object obj) {
                            onLiveViewStart(status);
                        }
                    });
                }
            }
        });
		mInAdvanceOperation = true;
		mGlobalWidgetDisable = true;
		updateWidget();
		updateMfControllWidgetVisibility();
		updateSlidingPanelVisibility();
		updateBottomSideBarVisibility();
		mFocusRect.enableInteract(false);
    }

    public void requestBulb()
    {
    	// Called when bulb is chosen and the camera has canBulb; the bulb exposure itself is run
    	// by the ActionBulb panel.
    	prepareUiForAdvanceOperation();
        AntAgent.onEvent(mContext, "ctrl_bulb");
        if (mControllerConnected) {
            ActionBulb action = new ActionBulb(this, mController);
            action.setContentView(LayoutInflater.from(mContext).inflate(R.layout.action_bulb, null),
                    mRootView.getWidth(), mRootView.getHeight());
            action.setOnScriptActionListener(this);
            helperShowActionSafe(action, mRootView);
            mScriptPanel = action;
        }
    }

	@Override
    public void requestSelfTimer() {
    	prepareUiForAdvanceOperation();

        if (mControllerConnected) {
            AntAgent.onEvent(mContext, "ctrl_advance_selfcapture");
            ActionSelfTimer action = new ActionSelfTimer(this, mController);
            action.setContentView(LayoutInflater.from(mContext).inflate(R.layout.action_selftimer, null),
                    mRootView.getWidth(), mRootView.getHeight());
            action.setOnScriptActionListener(this);
            helperShowActionSafe(action, mRootView);
            mScriptPanel = action;
        }
    }

	@Override
    public void requestTimeLapse() {
        prepareUiForAdvanceOperation();
        if (mControllerConnected) {
            AntAgent.onEvent(mContext, "ctrl_advance_timelapse");
		    ActionTimeLapse action = new ActionTimeLapse(this, mController);
		    action.setContentView(LayoutInflater.from(mContext).inflate(R.layout.action_timelapse, null),
                    mRootView.getWidth(), mRootView.getHeight());
            action.setOnScriptActionListener(this);
		    helperShowActionSafe(action, mRootView);
            mScriptPanel = action;
		}
	}

    @Override
    public void requestToggleLv() {
		mSlidingPanel.animateClose();
		toggleLv();
    }

    /**
     * Flips the user's live-view choice and starts or stops live view to match. While a script
     * runs, live view is always stopped, whatever the new choice.
     */
    private void toggleLv() {
    	mConfigLvOn = !mConfigLvOn;
    	if (mConfigLvOn && !mScripting) {
			startLiveView(new OnCgiFinishListener() {
				@Override
				public void onCgiFiished(int status, Object obj) {
					onLiveViewStart(status);
                    updateWidget();
				}
			});
    	}
    	else {
			stopLiveView(true, new OnCgiFinishListener() {
				@Override
				public void onCgiFiished(int status, Object obj) {
					onLiveViewStop(status);
                    updateWidget();
				}
			});
    	}
    }

    /**
     * Minimum time in ms and distance in metres between location updates, passed to
     * requestLocationUpdates in onResume.
     */
    private static final int GEO_UPDATE_TIME = 60000;
    private static final int GEO_UPDATE_METER = 200;

    /**
     * Starts focus-stack selection. A zoomed live view is zoomed out first, since the selection
     * needs the full frame.
     */
    @Override
    public void requestFocusStack() {
        AntAgent.onEvent(mContext, "ctrl_advance_focusstacking");

		mSlidingPanel.animateClose();
		switchFocusStackMode(false);
		if (mLvZooming) {
            toggleLvZoom();
        }
	}

    /**
     * true restores the capture, top and bottom bars but leaves mGlobalWidgetDisable set, so the
     * caller must clear it. false hides them, shows the focus-stack bar and picks AF when the
     * camera has it, else MF.
     */
    private void switchFocusStackMode(boolean finish) {
    	if (finish) {
    		mRightSideBar4Capture.setVisibility(View.VISIBLE);
			mTopSideBar.setVisibility(View.VISIBLE);
			mBottomSideBar.setVisibility(View.VISIBLE);
	        
			mGlobalWidgetDisable = true;
			updateWidget();
			
			mRightSideBar4FocusStack.setVisibility(View.INVISIBLE);
			mFocusStackSelecting = false;
    	}
    	else {
    		mRightSideBar4Capture.setVisibility(View.INVISIBLE);
			mTopSideBar.setVisibility(View.INVISIBLE);
			mBottomSideBar.setVisibility(View.INVISIBLE);

	        mRightSideBar4FocusStack.setVisibility(View.VISIBLE);
	        mFocusStackSelecting = true;
            mUseMf = true;
            if (mControllerConnected && mController.mCap != null && mController.mCap.canAf) {
                mUseMf = false;
            }
	        updateMfControllWidgetVisibility();
    	}
        updateWidget();
    	updateSlidingPanelVisibility();
		updateBottomSideBarVisibility();
    }

    /**
     * Routes camera events to UI updates through runOnUiThread, so the update works whichever
     * thread delivers the event. Battery and available-shot events need a Config payload; others
     * are ignored.
     */
    @Override
    public void onDslrChanged(int what, Object obj) {
    	Config config = null;
    	switch(what) {
    	case CamController.EVENT_BATTERY_CHANGED:
    		if (obj != null && (obj instanceof CommandUtils.Config)) {
    			config = (CommandUtils.Config)obj;

				final String value = config.current_value;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWeyeFeyeBatteryImage.setBattery(value);
						mWeyeFeyeBatteryImage.setVisibility(View.VISIBLE);
					}
				});
    		}
    		break;
        case CamController.EVENT_EXPOSURE_MODE_CHANGED:
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSimpleConfig();
                }
            });
            break;
        case CamController.EVENT_AVAILABLE_SHOTS_CHANGED:
			if (obj != null && (obj instanceof CommandUtils.Config)) {
				config = (CommandUtils.Config) obj;
				final String value = config.current_value;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        updateAvailableShot(value);
					}
				});
			}
			break;
        }
	}

    /**
     * Parses the count and flags low storage at LOW_AVAILABLE_SHOT or fewer. For example, "12" is
     * not low, while "4" and an unparsable "abc" (left at 0) are low. The reading counts as
     * received even when parsing fails.
     */
    private void updateAvailableShot(String value) {
        mAvailableShotNum = 0;
        mAvailableShotUpdated = true;
        try {
            mAvailableShotNum = Integer.valueOf(value);
        } catch (Exception e) {
            Log.e(TAG, "availableshots, Integer.valueOf(" + value + ") exception!");
        }
        if (mAvailableShotNum > LOW_AVAILABLE_SHOT) {
            mAvailableShotLow = false;
        } else {
            mAvailableShotLow = true;
            // A running recording is stopped as soon as storage becomes low.
            if (mRecording) {
                // stop recording when the card is nearly full
                cameraActionStartStopRecord();
            }
        }

        updateWidget();
        updateSlidingPanelVisibility();
        updateSdCardAndRecordingIndicatorVisibility();
    }

	@Override
	public void onDslrScriptExecuted(final String sentance, final int code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mScriptPanel != null)
					mScriptPanel.handleScriptEvent(sentance, code);
			}
		});
	}

	@Override
	public void onActionScriptStarted() {
		mScripting = true;
	}

	/**
	 * A finished script during self-timer capture ends the advance operation with the self-timer
	 * path and removes the countdown layer.
	 */
	@Override
    public void onActionScriptStoped() {
		mScripting = false;
		
		if (mScriptingWithSelfTimerCapturing) {
			finishUiForAdvanceOperation(true);
			mScriptingWithSelfTimerCapturing = false;
		
			mSurfaceLayer.dismiss();
			mSurfaceLayer = null;
		}
	}

    /**
     * During self-timer capture, the panel's dismissal is left to onActionScriptStoped; otherwise
     * the advance operation ends here.
     */
    @Override
    public void onActionPanelDismiss() {
		if (!mScriptingWithSelfTimerCapturing) {
			mScriptPanel = null;
			finishUiForAdvanceOperation(false);
		}
	}

    /**
     * Leaves advance-operation mode: reloads settings, restores widgets and the focus frame, and
     * resumes live view when wanted. After a self-timer capture, camera info is fetched first and
     * live view starts in its reply.
     */
    private void finishUiForAdvanceOperation(boolean selfTimerCaptured) {
        mInAdvanceOperation = false;
        updateSimpleConfig();
        updateSlidingPanelVisibility();
	    updateBottomSideBarVisibility();
	    mGlobalWidgetDisable = false;
        updateWidget();
        updateMfControllWidgetVisibility();
        mFocusRect.enableInteract(true);
        if (mConfigLvOn && !mScripting) {

        	if (selfTimerCaptured) {
            	mController.getInfoAsync(new OnCgiFinishListener() {
				@Override
				public void onCgiFiished(int status, Object obj) {
					startLiveView(new OnCgiFinishListener() {
			                @Override
			                public void onCgiFiished(int status, Object obj) {
                                    onLiveViewStart(status);
								}
							});
					}
				}); 
        	}
        	else {
                startLiveView(new OnCgiFinishListener() {
	                @Override
	                public void onCgiFiished(int status, Object obj) {
                        onLiveViewStart(status);
					}
				});
        	}
        }
	}

	private void startLiveviewForSelfTimerCapture() {
		startLiveView(new OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
                onLiveViewStart(status);
			}
		});
    }

	/**
	 * Shows the taking-picture dialog and stops live view if it runs; the dialog is left for the
	 * capture path to close.
	 */
	public void stopLiveviewBeforeSelfTimerCapture() {
		mProgressDialog.setMessage(getText(R.string.taking_picture));
		helperShowDialogSafe(mProgressDialog);
		if (mLiveViewing) {
                    stopLiveView(false, new OnCgiFinishListener() {
						@Override
						public void onCgiFiished(int status, Object obj) {
                            onLiveViewStop(status);
                        }
					});
		}
	}

	/**
	 * Volume keys act as shutter keys only when the preference allows it, and the camera key
	 * always does. An accepted key is consumed even when the capture button is hidden or disabled,
	 * so the volume does not change.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean accept = ((mEnableVolumeKeyCapture && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
				|| (keyCode == KeyEvent.KEYCODE_CAMERA));
        boolean consume = true;

		if (accept && mCaptureBtn.getVisibility() == View.VISIBLE && mCaptureBtn.isEnabled()) {
			if (!mCaptureBtn.isPressed()) {
                // For Dslr.VENDOR_CANON continuous mode, the first key-down starts the held burst.
                // Auto-repeat events are ignored through the flag until key-up.
                if (mContinueCaptureMode && (mController.getDslr().idVendor == Dslr.VENDOR_CANON)) {
                    if (!mCanonContShotingWithVolumnKey) {
						mCanonContShotingWithVolumnKey = true;
	                    mCaptureBtn.performKeyDownEvent();
	            	}
				}
				else {
                    mCaptureBtn.performKeyClickEvent();
                }
			}
		}
        else if (!accept){
            consume = super.onKeyDown(keyCode, event);
        }
		return consume;
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean accept = ((mEnableVolumeKeyCapture && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
				|| (keyCode == KeyEvent.KEYCODE_CAMERA));
        boolean consume = true;

		// Key-up ends a key-driven burst by replaying a release inside the capture button; every
		// other key-up goes to the default handling.
		if (accept && mCanonContShotingWithVolumnKey &&
			(mController.getDslr().idVendor == Dslr.VENDOR_CANON)) {
				mCaptureBtn.performKeyUpInSideEvent();
		}
        else
            consume = super.onKeyUp(keyCode, event);
        return consume;
	}

    /**
     * Maps a config name, ignoring case, to its popup title; unknown names log an error and return
     * null.
     */
    private String translateTitle(String configName) {
        String s = null;
        if (configName.equalsIgnoreCase("shutterspeed")) {
            s = getString(R.string.main_pop_window_title_tv);
        } else if (configName.equalsIgnoreCase("exposurecompensation")) {
            s = getString(R.string.main_pop_window_title_ev);
        } else if (configName.equalsIgnoreCase("whitebalance")) {
            s = getString(R.string.main_pop_window_title_wb);
        } else if (configName.equalsIgnoreCase("aperture")) {
            s = getString(R.string.main_pop_window_title_av);
        } else if (configName.equalsIgnoreCase("iso")) {
            s = getString(R.string.main_pop_window_title_iso);
        } else if (configName.equalsIgnoreCase("capturemode")) {
            s = getString(R.string.main_pop_window_title_capture_mode);
        } else if (configName.equalsIgnoreCase("meteringmode")) {
            s = getString(R.string.main_pop_window_title_meter);
        } else {
            Log.e(TAG, "config.name not found");
        }
        return s;
    }

	/**
	 * Replaces any overlay with a countdown of ms milliseconds, marks self-timer capture active
	 * and starts live view for the countdown.
	 */
	public void startSelfTimerCapturing(int ms) {
		if (mSurfaceLayer != null)
			mSurfaceLayer.dismiss();
		SelfTimerLayer layer = new SelfTimerLayer(this);
		layer.setContentView(LayoutInflater.from(mContext).inflate(R.layout.selftime_layer_layout, null));
		layer.startAndShowTimer(ms);
		mSurfaceLayer = layer;
		mScriptingWithSelfTimerCapturing = true;
		
		startLiveviewForSelfTimerCapture();
	}

    /**
     * Shows a running recording timer as the current overlay, dismissing any previous one.
     */
    private void startRecordingTimer() {
        if (mSurfaceLayer != null) {
            mSurfaceLayer.dismiss();
        }
        RecordingTimerLayer layer = new RecordingTimerLayer(this);
        layer.setContentView(LayoutInflater.from(mContext).inflate(R.layout.recording_layer_layout, null));
        layer.startTimer();
        mSurfaceLayer = layer;
    }

    private void stopRecordingTimer() {
        if (mSurfaceLayer != null)
            mSurfaceLayer.dismiss();
    }

    Runnable mUpdateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mRecordingIndicator.postDelayed(mUpdateTimeRunnable, 1000);
        }
    };

    /**
     * Reloads the free-shot count and the exposure program, then per program sets the capability
     * flags and fetches only the settings that program lets the user change. The battery level is
     * always fetched at the end.
     */
    private void updateSimpleConfig() {
        if (mControllerConnected) {
            mController.getAvaivableShots(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object obj) {
                    if (status == 200 && obj != null && obj instanceof CommandUtils.Config) {
						final Config config = (Config) obj;
						updateAvailableShot(config.current_value);
					}
                }
            });
            mController.getConfig("expprogram", new OnCgiFinishListener() {
				@Override
				public void onCgiFiished(int status, Object obj) {
					if (obj != null && obj instanceof Config) {
						final Config config = (Config) obj;
						mExposureModeTv.setText(ConfigUtils.convertConfigString(
								"expprogram", config.current_value));
						
						mExpProgramMode = config.current_value;
						checkAndAlertBulb();

                        // Program mode P leaves only ISO and EV changeable.
                        if (("P".equalsIgnoreCase(mExpProgramMode))) {
                            mCCCS.canTV = false;
	    	    			mShutterSpeedTv.setVisibility(View.INVISIBLE);
	    	    			mTvBtn.setEnabled(false);
                            mCCCS.canAV = false;
	    	    			mAvBtn.setEnabled(false);
	    	    			mApertureTv.setVisibility(View.INVISIBLE);
                            mCCCS.canMeteringMode = false;
	    	    			mMeteringbtn.setEnabled(false);
                            mCCCS.canEV = true;
                            mEvBtn.setEnabled(true); 
                            mEvBtn.setVisibility(View.VISIBLE);
                            fetchConfigAndUpdateUi("iso");
						} else if (("M"
								.equalsIgnoreCase(mExpProgramMode))) {
							// expprogram == M determine which independent demension can be modified
                            mCCCS.canEV = false;
							mEvBtn.setEnabled(false);
							mEvBtn.setVisibility(View.INVISIBLE);
							fetchConfigAndUpdateUi("aperture");
							fetchConfigAndUpdateUi("shutterspeed");
							fetchConfigAndUpdateUi("iso");
							fetchConfigAndUpdateUi("meteringmode");
						} else if (("A"
								.equalsIgnoreCase(mExpProgramMode))) {
							// expprogram == A determine which independent
							// demension can be modified
                            mCCCS.canTV = false;
							mShutterSpeedTv
									.setVisibility(View.INVISIBLE);
							mTvBtn.setEnabled(false);
                            mCCCS.canEV = true;
                            mEvBtn.setEnabled(true);
                            mEvBtn.setVisibility(View.VISIBLE);
							fetchConfigAndUpdateUi("aperture");
							fetchConfigAndUpdateUi("iso");
							fetchConfigAndUpdateUi("meteringmode");
						} else if (("S"
								.equalsIgnoreCase(mExpProgramMode))) {
							// expprogram == S determine which independent
							// demension can be modified
                            mCCCS.canAV = false;
							mAvBtn.setEnabled(false);
							mApertureTv.setVisibility(View.INVISIBLE);
                            mCCCS.canEV = true;
                            mEvBtn.setEnabled(true);
                            mEvBtn.setVisibility(View.VISIBLE);
							fetchConfigAndUpdateUi("shutterspeed");
							fetchConfigAndUpdateUi("iso");
							fetchConfigAndUpdateUi("meteringmode");
						} else if ("Movie"
								.equalsIgnoreCase(mExpProgramMode)) {
                            mCCCS.canTV = false;
							mShutterSpeedTv.setVisibility(View.INVISIBLE);
							mTvBtn.setEnabled(false);
							mCCCS.canAV = false;
							mApertureTv.setVisibility(View.INVISIBLE);
							mAvBtn.setEnabled(false);
							mCCCS.canISO = false;
							mIsoToggleBtn.setEnabled(false);
                            mIsoTv.setVisibility(View.INVISIBLE);
                            mCCCS.canEV = true;
                            mEvBtn.setEnabled(true);
                            mEvBtn.setVisibility(View.VISIBLE);
                            mCCCS.canMeteringMode = false;
                            mMeteringbtn.setEnabled(false);
						} else if (("B"
								.equalsIgnoreCase(mExpProgramMode))) {
							// expprogram == B determine which independent demension can be modified
                            mCCCS.canTV = false;
							mShutterSpeedTv.setVisibility(View.INVISIBLE);
							mTvBtn.setEnabled(false);
                            mCCCS.canEV = false;
                            mEvBtn.setEnabled(false); 
							mEvBtn.setVisibility(View.INVISIBLE);
							fetchConfigAndUpdateUi("aperture");
							fetchConfigAndUpdateUi("iso");
							fetchConfigAndUpdateUi("meteringmode");
						} else if (("A+"
								.equals(mExpProgramMode) ||
									"CA".equals(mExpProgramMode) ||
									"Portrait".equals(mExpProgramMode) ||
									"Landscape".equals(mExpProgramMode) ||
									"Closeup".equals(mExpProgramMode) ||
									"Sports".equals(mExpProgramMode) ||
									"Macro".equals(mExpProgramMode) ||
									"Night Portrait".equals(mExpProgramMode) ||
									"Night Landscape".equals(mExpProgramMode) ||
                                        "Auto".equals(mExpProgramMode))) {
                            // Scene and auto programs, matched case-sensitively unlike P, M, A, S,
                            // B and Movie, lock every exposure control.
                            mCCCS.canTV = false;
	    	    			mShutterSpeedTv.setVisibility(View.INVISIBLE);
	    	    			mTvBtn.setEnabled(false);
                            mCCCS.canAV = false;
	    	    			mApertureTv.setVisibility(View.INVISIBLE);
	    	    			mAvBtn.setEnabled(false);
                            mCCCS.canISO = false;
                            mIsoToggleBtn.setEnabled(false);
                            mIsoTv.setVisibility(View.INVISIBLE);
                            mCCCS.canEV = false;
	    	    			mEvBtn.setEnabled(false);
                            mEvBtn.setVisibility(View.INVISIBLE);
                            mCCCS.canMeteringMode = false;
                            mMeteringbtn.setEnabled(false);
						} else {
							// An unlisted program fetches every setting and lets each read-only
							// flag decide.
							fetchConfigAndUpdateUi("aperture");
							fetchConfigAndUpdateUi("shutterspeed");
							fetchConfigAndUpdateUi("iso");
						    fetchConfigAndUpdateUi("exposurecompensation");
							fetchConfigAndUpdateUi("meteringmode");
						}
						
						// The battery level is fetched whatever program the camera reports.
						fetchConfigAndUpdateUi("batterylevel");
                    }
                }
            });
        }
    }

    /**
     * Fetches one config and updates its label, button and capability flag. A 200 reply without a
     * Config marks that setting unavailable; a Config decides by its ro flag. Non-200 replies
     * change nothing. Every 200 reply ends by refreshing the widgets, sliding panel and advance
     * group.
     */
    private void fetchConfigAndUpdateUi(final String what) {
        mController.getConfig(what, new OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
				if (status == 200) {
					if (obj == null || !(obj instanceof CommandUtils.Config)) {
                        if (what.equals("iso")) {
                            mCCCS.canISO = false;
							mIsoTv.setVisibility(View.INVISIBLE);
						} else if (what.equals("shutterspeed")) {
                            mCCCS.canTV = false;
							mShutterSpeedTv.setVisibility(View.INVISIBLE);
						} else if (what.equals("aperture")) {
                            mCCCS.canAV = false;
							mAvBtn.setEnabled(false);
							mApertureTv.setVisibility(View.INVISIBLE);
						} else if (what
								.equals("exposurecompensation")) {
                            mCCCS.canEV = false;
							mEvBtn.setVisibility(View.INVISIBLE);
						} else if (what.equals("whitebalance")) {
                            mCCCS.canWB = false;
						}
					} else {
						CommandUtils.Config config = (CommandUtils.Config) obj;
						if (what.equals("iso")) {
                            mCCCS.canISO = !config.ro;
							mIsoTv.setVisibility(config.ro ? View.INVISIBLE
									: View.VISIBLE);
							mIsoTv.setText(ConfigUtils.convertConfigString(
									what, config.current_value));
						} else if (what.equals("shutterspeed")) {
                            mCCCS.canTV = !config.ro;
							mShutterSpeedTv.setVisibility(config.ro ? View.INVISIBLE
									: View.VISIBLE);
							mShutterSpeedTv.setText(ConfigUtils
									.convertConfigString(what,
											config.current_value));
							mTvBtn.setEnabled(!config.ro);
							
							// A shutter speed that reads bulb may need the unsupported-bulb
							// warning.
							checkAndAlertBulb();
						} else if (what.equals("aperture")) {
                            mCCCS.canAV = !config.ro;
							mAvBtn.setEnabled(!config.ro);
							mApertureTv
									.setVisibility(config.ro ? View.INVISIBLE
											: View.VISIBLE);
							mApertureTv.setText(ConfigUtils
									.convertConfigString(what,
											config.current_value));
						} else if (what
								.equals("exposurecompensation")) {
                            mCCCS.canEV = !config.ro;
							mEvBtn.setVisibility(config.ro ? View.INVISIBLE
									: View.VISIBLE);
						} else if (what.equals("whitebalance")) {
                            mCCCS.canWB = !config.ro;
						} else if (what.equals("batterylevel")) {
							mWeyeFeyeBatteryImage
									.setBattery(config.current_value);
							mWeyeFeyeBatteryImage.setVisibility(View.VISIBLE);
						} else if (what.equals("expprogram")) {
							mExposureModeTv.setText(ConfigUtils
									.convertConfigString(what,
											config.current_value));
							
							// overide ExpProgram
							overrideConfigByExpProgram(config.current_value);
							mExpProgramMode = config.current_value;
							checkAndAlertBulb();
						} else if (what.equals("meteringmode")) {
							updateBtnBackgroundByConfigKey("meteringmode", config.current_value);
						}
						else if (what.equals("availableshots")) {
                            updateAvailableShot(config.current_value);
						} else if (what.equals("capturemode")) {
                            updateBtnBackgroundByConfigKey("capturemode", config.current_value);
						}
					}
					
                    updateWidget();
					updateSlidingPanelVisibility();
                    mAdvanceAction.notifyStateChaned();
				}
			}
		});
    }

    /**
     * Applies the same control locks as updateSimpleConfig for a program value from
     * fetchConfigAndUpdateUi, without fetching any settings.
     */
    private void overrideConfigByExpProgram(String exposureMode) {
        if ("P".equalsIgnoreCase(exposureMode)) {
            mCCCS.canTV = false;
			mShutterSpeedTv.setVisibility(View.INVISIBLE);
			mTvBtn.setEnabled(false);
            mCCCS.canAV = false;
			mAvBtn.setEnabled(false);
			mApertureTv.setVisibility(View.INVISIBLE);
			mMeteringbtn.setEnabled(false);
		} else if ("M".equalsIgnoreCase(exposureMode)) {
			// expprogram == M determine which independent demension can be
			// modified
            mCCCS.canEV = false;
            mEvBtn.setEnabled(false);
		} else if (("A".equalsIgnoreCase(exposureMode))) {
			// expprogram == A determine which independent demension can be
			// modified
            mCCCS.canTV = false;
			mShutterSpeedTv.setVisibility(View.INVISIBLE);
			mTvBtn.setEnabled(false);
		} else if (("S".equalsIgnoreCase(exposureMode))) {
			// expprogram == S determine which independent demension can be
			// modified
            mCCCS.canAV = false;
			mAvBtn.setEnabled(false);
			mApertureTv.setVisibility(View.INVISIBLE);
		} else if ("Movie".equalsIgnoreCase(exposureMode)) {
			mShutterSpeedTv.setVisibility(View.INVISIBLE);
			mApertureTv.setVisibility(View.INVISIBLE);
			mIsoTv.setVisibility(View.INVISIBLE);
			mAvBtn.setEnabled(false);
			mTvBtn.setEnabled(false);
			mMeteringbtn.setEnabled(false);
		}
	}

    private void checkAndAlertBulb() {
        // In bulb on a camera without canBulb, live view is stopped and a long warning is shown.
        if (isBulb() && mControllerConnected && !mController.mCap.canBulb) {
            stopLiveView(false, new OnCgiFinishListener() {
                @Override
                        public void onCgiFiished(int status, Object obj) {
                    onLiveViewStop(status);
                }
            });
            helperMakeAndShowToastSafe(getString(R.string.main_msg_not_support_bulb), true);
        }
    }

    /**
     * Lets the action panels read the user's live-view choice and the last free-shot count.
     */
    public boolean isConfigLvOn() {
        return mConfigLvOn;
    }

    public int getAvalableShotNum() {
        return mAvailableShotNum;
    }

    private void canonDoAfOnFirstConnected() {
        // Triggers one AF on the first connection for cameras that are not Dslr.VENDOR_NIKON but
        // can AF. mCanonAutoAfOnce is then cleared and is not reset in this class.
        if (mControllerConnected
                && (mController.getDslr().idVendor != Dslr.VENDOR_NIKON)
                && mController.mCap.canAf && mCanonAutoAfOnce) {
            mController.doCommonCgiAsync("/af", 0, null);
            mCanonAutoAfOnce = false;
        }
    }

    /**
     * These helpers skip showing dialogs, panels, toasts and popups while mActivityPauseFlag is
     * set, so replies arriving after onPause do not show UI.
     */
    private void helperShowDialogSafe(Dialog dlg) {
        if (!mActivityPauseFlag) {
            dlg.show();
        }
    }

    private void helperShowActionSafe(ScriptActionPanel action, View parent) {
        if (!mActivityPauseFlag) {
            action.show(parent);
        }
    }

    private void helperMakeAndShowToastSafe(String text, boolean isLongDuration) {
        if (!mActivityPauseFlag) {
            if (isLongDuration) {
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void helperShowPanelAtLocationSafe(PopupWindow panel, View parent, int gravity, int x, int y) {
        if (!mActivityPauseFlag) {
            panel.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Idle defaults shared by onCreate and every connection. Live view is wanted, MF is assumed
     * until onConnected finds canAf, and no recording, burst, script or low-storage state remains.
     */
    private void initOnCreateAndOnConnect() {
        mEnableFocusRect = true;
        mRecording = false;
        mScripting = false;
        mLiveViewing = false;
        mConfigLvOn = true;
        mUseMf = true;
        mInRecordingMode = false;
        mContinueCaptureMode = false;
        mDOFing = false;
        mCanonContinueShotStarted = false;
        mCanonContShotingWithActionButton = false;
        mCanonContShotingWithVolumnKey = false;
        mScriptingWithSelfTimerCapturing = false;
        mStorageCardAnimating = false;
        mAvailableShotLow = false;
    }

    private boolean mCanonAutoAfOnce = true;

    /**
     * Looked up in uiSetup. It serves as the histogram display and as the frame counter for the
     * network check.
     */
    private HistogramView mHistogramView;
    private ImageView mNear1;
    private ImageView mNear2;
    private ImageView mNear3;
    private ImageView mFar1;
    private ImageView mFar2;
    private ImageView mFar3;
}
