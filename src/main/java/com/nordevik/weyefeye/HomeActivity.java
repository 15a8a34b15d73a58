/*
 * Runs the home screen that finds the Wi-Fi box, shows which camera is attached to it, and opens
 * the camera control, gallery and firmware-upgrade flows. A connectivity broadcast, a timer
 * message or a user tap asks the handler to run ConcurrentInfoTask across the candidate hosts. A
 * found host is then probed by PingServerTask, and its result picks a State through
 * updateNetworkState, which schedules the view-state messages that animate and fill the connected
 * or disconnected group. The handler, both AsyncTasks and the CamController callbacks share the
 * network state, the volatile mDslr snapshot, the session-busy flag and the upgrade flags.
 * onResume starts discovery, and onPause tears down the receiver, timer, tasks and controller,
 * keeping the controller only while an upgrade runs.
 */
package com.nordevik.weyefeye;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.nordevik.ant.AntWrapper;
import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.CamController.OnCgiFinishListener;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.gallery.DslrApplication;
import com.nordevik.gallery.GalleryActivity;
import com.nordevik.gallery.GalleryFolderActivity;
import com.nordevik.gallery.MediaFolder;
import com.nordevik.gallery.SlotsActivity;
import com.nordevik.widget.ConnectingTextView;
import com.iv.ant.AntAgent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the info-task listener so that the discovery sweep started by the handler reports its
 * outcome through onInfoTaskFinish.
 */
public class HomeActivity extends SherlockActivity implements ConcurrentInfoTask.onInfoTaskListener {

    private static String     TAG                                      = "HomeActivity";

    
    private Context                   mContext;
    ShareReferenceHelper              mShareRef;
    private TextView                  mConnectionInfo;
    private ImageView                 mConnectBtn;
    private Button                    mBtnControl;
    private Button                    mBtnGallery;
    private View                      mDisConnectedGroup;
    private View                      mConnectedGroup;
    private PingServerTask            mPingTask;
    private ConnectingTextView        mConnectingTextView;
    private AtomicBoolean             mCameraStatueSessionBusy;
    private BroadcastReceiver         mReceiver;
    private IntentFilter              mIntenFilter;
    private WifiManager               mWifiManager;
    private boolean                   mActivityPauseFlag       = false;
    private ProgressDialog            mProgressDialog;
    private DslrApplication           mDslrApplication;
    private FirmwareCap               mFirmwareCap;
    private AlertDialog               mAlertDialog;
    private ConcurrentInfoTask        mInfoTask;
    private Handler                   mHandler;
    private String                    mMacAddr;

    // wifi only
    private ConnectivityManager       mConnectivityManager;

    /**
     * Fixed host list kept beside mServers; the discovery task built in onCreate is given
     * mServers, not this array.
     */
    public static final String[]      mServersForDevelopment   = {"10.98.32.1", "192.168.1.2" ,"192.168.11.37"};
    /**
     * Read once when the class loads, from a comma-separated system property with a two-host
     * default. String.split keeps any spaces around entries, so "a, b" yields " b" as a host.
     */
    public static final String[]      mServers                 = System.getProperty("weyefeye.box.hosts", "10.98.32.1,192.168.1.2").split(",");

    /**
     * The same port is used for discovery, for every CamController and as the "port" extra handed
     * to MainActivity.
     */
    public static final int           PORT                     = 8080;

    /**
     * Message codes handled by the handler callback built in onCreate; the two view-state codes
     * drive the animation start and its settled end.
     */
    private final int                 VIEW_STATE_UPDATE_START  = 0;
    private final int                 VIEW_STATE_UPDATE_FINISH = 1;
    private final int                 START_PING_TASK          = 10;
    private final int                 START_PING_TASK_TIMER    = 11;
    private final int                 SET_NETWORK_DISCONNECTED = 20;
    /**
     * Grace period after initNetworkState before SET_NETWORK_DISCONNECTED checks whether discovery
     * found anything.
     */
    private final int                 MS_DELAY_TIME            = 2000;
    /**
     * The fade-in runs this long, the fade-out half of it (1000 ms), and VIEW_STATE_UPDATE_FINISH
     * is posted after the full 2000 ms.
     */
    private final int                 MS_ANIMATION_TIME        = 2000;
    /**
     * Re-discovery period of 10 000 ms. The timer is armed only when the state becomes
     * ST_NETWORK_CONNECTED_TO_PACK and is removed on any later state change.
     */
    private final int                 MS_AUTO_PING_TASK_INTERVAL           = 1000 * 10;

    /**
     * Gates START_PING_TASK. It is set from WifiManager on resume and by the receiver when Wi-Fi
     * connects, and it is cleared on pause.
     */
    private boolean                   mWiFiEnabled             = false;
    private boolean                   mHaveCheckWeyeFeyeUpgrade = false;  // wifi reconnet will pass again
    private boolean                   mAndroidAppOutOfDate     = false;
    private boolean                   mAndroidAppOutOfDateAlerted = false;  // don't show again in session
    /**
     * Both firmware flags are computed in PingServerTask from the box's reported version and read
     * in its onPostExecute and in alertFirmwareOutOfDate.
     */
    private boolean                   mFirmwareVersionOutOfDate;
    private boolean                   mFirmwareVersionForceUpgrade;
    private boolean                   mFirmwareVersionOutOfDateAlerted; // don't show again in session
    /**
     * While true, the periodic timer keeps rescheduling itself but no longer starts discovery, so
     * an open upgrade dialog is not disturbed. onResume resets it unless an upgrade is in
     * progress.
     */
    private boolean                   mNoPingTaskWhileFirmwareUpgrading = false;
    private static final int          WIFI_OBTAIN_ADDRESS_INTERVAL_MS = 5000;  // give 5 second to obtain address
    
    /**
     * Connection states: nothing yet, discovery or probe failed, box reachable without a supported
     * camera, and box with a Canon, Nikon or MSC-hack camera.
     */
    public  enum State {
        ST_NETWORK_CONNECTED_TO_NONE,
        ST_NETWORK_CONNECTED_FAIL,
        ST_NETWORK_CONNECTED_TO_PACK,
        ST_NETWORK_CONNECTED_TO_CAMERA
    };
    
    /**
     * Upgrade lifecycle; any value other than UP_NONE makes onResume restore the upgrade dialog
     * instead of restarting discovery.
     */
    public enum UpgradeFlag {
        UP_NONE,
        UP_UPGRADEING,
        UP_UPGRADE_FAIL,
        UP_UPGRADE_DONE
    }

    private UpgradeFlag           mUpgradeFlag = UpgradeFlag.UP_NONE;

    private static final boolean      LOG_DEBUG                = false;

    /**
     * Address of the last box reported by discovery, used by the storage check, by MainActivity
     * and by the pull-USB retry.
     */
    private String                    mServer;

    /**
     * Recreated after each successful probe and closed before replacement. Null means no box
     * connection yet, so the camera and gallery buttons then do nothing.
     */
    private CamController             mController;
    /**
     * Replaced wholesale by PingServerTask on its worker thread and read on the UI thread, hence
     * volatile.
     */
    private volatile Dslr             mDslr                    = new Dslr();
    private State                     mNetworkState            = State.ST_NETWORK_CONNECTED_TO_NONE;
    /**
     * When true, a session held by another client disables the buttons and aborts the gallery
     * launch.
     */
    private boolean SYS_CONFIG_SINGLE_USER_LOGIN_MODE          = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
        actionbar.setIcon(R.drawable.ic_launcher_title);

        setContentView(R.layout.home);

        mContext = this;
        mProgressDialog = new ProgressDialog(this);
        mCameraStatueSessionBusy = new AtomicBoolean(false);
        mShareRef = new ShareReferenceHelper(mContext);
        // Built once per activity with the host list and port. The handler cancels and restarts
        // this same instance rather than creating new ones.
        mInfoTask = new ConcurrentInfoTask(mServers, PORT );
        mInfoTask.setListener(this);

        mDslrApplication = (DslrApplication) getApplication();
        mFirmwareCap = new FirmwareCap();
        uiSetup();

        // Every timer, view-state and discovery step is funnelled through this handler, so state
        // changes happen on the main thread in posting order.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case VIEW_STATE_UPDATE_START:
                    onViewStateUpdateStart();
                    break;
                case VIEW_STATE_UPDATE_FINISH:
                    onViewStateUpateFinish();
                    break;
                case START_PING_TASK:
                    // A sweep still running is cancelled first so that only one discovery is
                    // active; the restart happens only while Wi-Fi is reported enabled.
                    if (mInfoTask != null && mInfoTask.mTaskState == ConcurrentInfoTask.TaskState.TS_RUNNING) {
                            mInfoTask.cancel();
                    }
                    if (mWiFiEnabled)
                        mInfoTask.start();
                    break;
                case START_PING_TASK_TIMER:
                    // Self-rescheduling timer: each tick optionally triggers discovery and always
                    // posts the next tick 10 s later, until updateNetworkState or onPause removes
                    // it.
                    if (mNoPingTaskWhileFirmwareUpgrading == false)
                        mHandler.sendEmptyMessage(START_PING_TASK);
                    mHandler.sendEmptyMessageDelayed(START_PING_TASK_TIMER, MS_AUTO_PING_TASK_INTERVAL);
                    break;
                case SET_NETWORK_DISCONNECTED:
                    // Reports failure only if discovery is neither running nor already successful.
                    // A sweep still in flight leaves the state alone, and its own result decides
                    // later.
                    if (mInfoTask.mTaskState != ConcurrentInfoTask.TaskState.TS_RUNNING && mInfoTask.mTaskState != ConcurrentInfoTask.TaskState.TS_SUCCESS) {
                        updateNetworkState(State.ST_NETWORK_CONNECTED_FAIL);
                        break;
                    } else {
                        return true;
                    }

                default:
                    break;
                }
                return false;
            }
        });

        mIntenFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

        mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Reacts only to Wi-Fi becoming connected, by starting discovery; loss of Wi-Fi is left to
        // the discovery and probe failures.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                /**
                 * check wifi state
                 */
                NetworkInfo wifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (wifi != null && wifi.isConnected()) {
                    mWiFiEnabled = true;
                    mHandler.sendEmptyMessage(START_PING_TASK);
                    if (mWifiManager != null) {
                        WifiInfo wInfo = mWifiManager.getConnectionInfo();
                        if (wInfo != null)
                            Log.i(TAG, "Wi-Fi SSID onBroadcast connected: " + wInfo.getSSID());
                    }

                }

            }

        };
        // Runs after all fields are set, so the welcome pager can open on top of a fully built
        // home screen.
        checkAppFirstLauch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics notifications run on every resume, before the receiver is registered.
        AntAgent.onResume(mContext);
        AntWrapper.notifyDeviceEvent(mContext);
        AntWrapper.notifyAppEvent(mContext);
        mActivityPauseFlag = false;
        registerReceiver(mReceiver, mIntenFilter);
        // During or after an upgrade, discovery is not restarted, because the box is rebooting and
        // the user must see the upgrade result.
        if (mUpgradeFlag != UpgradeFlag.UP_NONE) {
            resumeUpgradeDialog();
        } else {
            // Wi-Fi state is re-read here because onPause cleared it. The buttons stay disabled
            // until a probe succeeds, and the busy flag and old probe task are reset before
            // initNetworkState starts the cycle.
            mWiFiEnabled = mWifiManager.isWifiEnabled();
            setWidgetEnable(false);
            setSupportProgressBarIndeterminateVisibility(true);
            mNoPingTaskWhileFirmwareUpgrading = false;
            mCameraStatueSessionBusy.set(false);
            mPingTask = null;
            initNetworkState();

        }

    }

    @Override
    protected void onPause() {
        // The analytics pause call is made before super.onPause, mirroring onResume, where it
        // follows super.
        AntAgent.onPause(mContext);
        super.onPause();

        mActivityPauseFlag = true;
        mWiFiEnabled = false;
        // Unregistering and removing the timer stop new discovery from being started while the
        // activity is in the background.
        unregisterReceiver(mReceiver);
        mHandler.removeMessages(START_PING_TASK_TIMER);

        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        mProgressDialog.dismiss();

        if (mPingTask != null)
            mPingTask.cancel(true);
        if (mInfoTask != null)
            mInfoTask.cancel();

        // The controller stays open during UP_UPGRADEING so the pending upload and upgrade
        // callbacks can still finish; in every other case it is closed and must be recreated by
        // the next probe.
        if (mUpgradeFlag != UpgradeFlag.UP_UPGRADEING) {
            if (mController != null) {
                mController.close();
                mController = null;
            }
        }

    }

    private void uiSetup() {
        mBtnControl = (Button) findViewById(R.id.btn_camera);
        mBtnControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMainActivity();
            }
        });

        mBtnGallery = (Button) findViewById(R.id.btn_gallery);
        mBtnGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startGalleryActivity();
            }
        });

        mDisConnectedGroup = findViewById(R.id.home_disconnected_group);
        mConnectedGroup = findViewById(R.id.home_connected_group);

        mConnectBtn = (ImageView) findViewById(R.id.home_connection_icon);
        // The connection icon toggles: when disconnected it opens a Wi-Fi picker, and when
        // connected it forces a fresh discovery.
        mConnectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start wifi setting activity
                if ((mNetworkState == State.ST_NETWORK_CONNECTED_TO_NONE) || (mNetworkState == State.ST_NETWORK_CONNECTED_FAIL)) {
                    String manufacturer = Build.MANUFACTURER;
                    manufacturer = manufacturer.toLowerCase(Locale.US);
                    // Samsung devices get the system Wi-Fi picker, while all others get the in-app
                    // WifiActivity restricted by the SSID filter string.
                    if (manufacturer.contains("samsung")) {
                        Intent intent1 = new Intent();
                        intent1.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                        startActivity(intent1);
                    } else {
                        Intent intent2 = new Intent(mContext,
                                WifiActivity.class);
                        intent2.putExtra("ssid-filter",
                                mContext.getString(R.string.wifi_ssid_filter));
                        startActivity(intent2);
                    }
                } else {

                    // Resets to ST_NETWORK_CONNECTED_TO_NONE, which shows the connected group in
                    // its not-connected look. Clearing the upgrade-check flag makes the next probe
                    // ask the box about upgrades again, and discovery restarts after 1000 ms.
                    updateNetworkState(State.ST_NETWORK_CONNECTED_TO_NONE);
                    mHandler.sendEmptyMessage(VIEW_STATE_UPDATE_START);
                    mHaveCheckWeyeFeyeUpgrade = false;
                    mHandler.sendEmptyMessageDelayed(START_PING_TASK, 1000);

                }

            }
        });

        mConnectingTextView = (ConnectingTextView) findViewById(R.id.home_connected_text);
        mConnectionInfo = (TextView) findViewById(R.id.home_connection_info);

    }

    private void startMainActivity() {
        // No controller means no successful probe yet, so the tap is ignored.
        if (mController == null)
            return;
        // The session is verified right before launching, because another client may have logged
        // in since the last probe.
        mController.VerifySessionAsync(new OnCgiFinishListener() {

            @Override
            public void onCgiFiished(int status, Object result) {
                if (status == 200) {
                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                    intent.putExtra("ip", mServer);
                    intent.putExtra("port", PORT);
                    startActivity(intent);

                } else {
                    // Any non-200 status is treated as a lost session: the view is reset and
                    // discovery reruns, so the busy state shows up on the next probe.
                    Log.w(TAG, "Busy, someOne Login right before U, status:" + status);
                    initNetworkState();
                    mHandler.sendEmptyMessage(START_PING_TASK);
                }
            }
        });

    }

    private void startWelcomeViewPagerActivity () {
        Intent intent = new Intent(this, WelcomeViewPagerActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the not-connected view immediately, then lets SET_NETWORK_DISCONNECTED decide after
     * 2000 ms whether discovery has failed.
     */
    private void initNetworkState() {
        mNetworkState = State.ST_NETWORK_CONNECTED_TO_NONE;
        onViewStateUpateFinish();

        mHandler.sendEmptyMessageDelayed(SET_NETWORK_DISCONNECTED, MS_DELAY_TIME);

    }

    /**
     * Repeating the current state returns early, so timers and animations are not restarted; for
     * example, two failed probes in a row schedule only one failure animation.
     */
    private void updateNetworkState(State st) {

        if (mNetworkState != st) {
            mNetworkState = st;
        } else {
            return;
        }

        // Any real state change cancels the periodic re-discovery; only the PACK branch below
        // re-arms it.
        if (mHandler.hasMessages(START_PING_TASK_TIMER)) {
            mHandler.removeMessages(START_PING_TASK_TIMER);
        }

        if (mNetworkState == State.ST_NETWORK_CONNECTED_TO_CAMERA) {
            onViewStateUpateFinish();

        } else if (mNetworkState == State.ST_NETWORK_CONNECTED_TO_NONE) {
            onViewStateUpateFinish();

        } else if (mNetworkState == State.ST_NETWORK_CONNECTED_FAIL) {
            // Failure waits 5000 ms before animating, giving Wi-Fi time to obtain an address
            // before the "select box" prompt blinks.
            mHandler.sendEmptyMessageDelayed(VIEW_STATE_UPDATE_START, WIFI_OBTAIN_ADDRESS_INTERVAL_MS);
        } else if (mNetworkState == State.ST_NETWORK_CONNECTED_TO_PACK) {
            // The box view animates almost at once, and periodic re-discovery starts so that a
            // camera plugged in later is detected within about 10 s.
            mHandler.sendEmptyMessageDelayed(VIEW_STATE_UPDATE_START, 10);
            mHandler.sendEmptyMessageDelayed(START_PING_TASK_TIMER, MS_AUTO_PING_TASK_INTERVAL);
        }

    }

    private void onViewStateUpdateStart() {

        // Fade-in over 2000 ms for the disconnected group and fade-out over 1000 ms for the
        // connected group. With fill-enabled false, the fill-after setting takes no effect, so the
        // groups revert once the animation ends.
        Animation aIn = new AlphaAnimation(0.0f, 1.0f);
        Animation aOut = new AlphaAnimation(1.0f, 0.0f);
        aIn.setDuration(MS_ANIMATION_TIME);
        aIn.setStartOffset(0);
        aIn.setRepeatCount(0);
        aIn.setInterpolator(new LinearInterpolator());
        aIn.setFillAfter(true);
        aIn.setFillEnabled(false);

        aOut.setDuration(MS_ANIMATION_TIME / 2);
        aOut.setStartOffset(0);
        aOut.setRepeatCount(0);
        aOut.setInterpolator(new LinearInterpolator());
        aOut.setFillAfter(true);
        aOut.setFillEnabled(false);

        Animation aAlpha = AnimationUtils.loadAnimation(this, R.anim.alpha_animation01);

        // Both groups are made visible with animations cleared, so the cross-fade starts from a
        // known state whatever the previous view was.
        mConnectedGroup.setVisibility(View.VISIBLE);
        mConnectedGroup.clearAnimation();
        mDisConnectedGroup.setVisibility(View.VISIBLE);
        mDisConnectedGroup.clearAnimation();

        mConnectBtn.clearAnimation();

        // NONE and CAMERA need no transition and settle immediately; FAIL and PACK cross-fade to
        // the disconnected group.
        switch (mNetworkState) {
        case ST_NETWORK_CONNECTED_TO_NONE:
        case ST_NETWORK_CONNECTED_TO_CAMERA:
            onViewStateUpateFinish();
            break;
        // FAIL also starts the blinking animation on the connection icon, then continues into the
        // PACK branch to share its text and cross-fade.
        case ST_NETWORK_CONNECTED_FAIL:
            mConnectBtn.startAnimation(aAlpha);
        case ST_NETWORK_CONNECTED_TO_PACK:
            if (mNetworkState == State.ST_NETWORK_CONNECTED_FAIL) {
                mConnectionInfo.setText(R.string.alert_msg_select_weyefeye);
            } else {
                mConnectionInfo.setText(R.string.alert_msg_connect_DSLR_to_weyefeye);
                // A camera with a nonzero vendor outside the three supported ones replaces the
                // prompt with its model name plus the "not supported" text.
                if (mDslr != null && mDslr.idVendor != 0 && mDslr.idVendor != Dslr.VENDOR_CANON
                        && mDslr.idVendor != Dslr.VENDOR_NIKON && mDslr.idVendor != Dslr.VENDOR_NORDEVIK_MSC_HACK) {
                    String notSupport = mDslr.model + " "
                            + getResources().getString(R.string.alert_msg_not_support);
                    mConnectionInfo.setText(notSupport);
                }
            }
            // VIEW_STATE_UPDATE_FINISH arrives when the fade-in ends and sets the final
            // visibilities; the buttons stay disabled in both states.
            mConnectedGroup.startAnimation(aOut);
            mDisConnectedGroup.startAnimation(aIn);
            mHandler.sendEmptyMessageDelayed(VIEW_STATE_UPDATE_FINISH, MS_ANIMATION_TIME);
            setWidgetEnable(false);
            break;
        default:
            break;
        }

    }

    private void onViewStateUpateFinish() {
        boolean ptpNotSupport = false;

        mConnectedGroup.clearAnimation();
        mDisConnectedGroup.clearAnimation();
        switch (mNetworkState) {
        case ST_NETWORK_CONNECTED_TO_NONE:
        case ST_NETWORK_CONNECTED_TO_CAMERA:
            // Only the CAMERA state builds the camera caption; NONE just switches the connecting
            // view to its not-connected look.
            if (mNetworkState == State.ST_NETWORK_CONNECTED_TO_NONE) {
                mConnectingTextView.updateState(false);
            } else {
                mConnectingTextView.updateState(true);
                if (mDslr != null) {
                    String serial = "";
                    String temp = "";
                    // A known vendor/product pair gives a catalogue model name, and the vendor
                    // gives a brand prefix; the MSC-hack vendor gets no prefix, and any other
                    // vendor is flagged as unsupported.
                    String model = Dslr.queryModel(mDslr.idVendor, mDslr.idProduct);

                    if (mDslr.idVendor == Dslr.VENDOR_CANON) {
                        serial = " Canon ";
                    } else if (mDslr.idVendor == Dslr.VENDOR_NIKON) {
                        serial = " Nikon ";
                    } else if (mDslr.idVendor == Dslr.VENDOR_NORDEVIK_MSC_HACK) {

                    } else {
                        ptpNotSupport = true;
                        temp = getResources().getString(R.string.alert_msg_not_support);
                    }

                    // With no catalogue entry, the camera's own model string is used, and the
                    // brand prefix is dropped if it already names Canon or Nikon; for example,
                    // "Canon EOS X" is not shown as " Canon Canon EOS X".
                    if (model == null) {
                        String m = mDslr.model.toLowerCase(Locale.US);
                        if (m.contains("canon") || m.contains("nikon")) {
                            serial = "";
                        }
                        model = mDslr.model;
                    	Log.w(TAG, "Camera model is not found in Dslr Map");
                    }

                    String isBusy = "";
                    // With the single-login rule on, a session held elsewhere appends the busy
                    // text and disables the buttons; otherwise they are enabled, subject to
                    // setWidgetEnable's camera exceptions.
                    if (mCameraStatueSessionBusy.get() == true && SYS_CONFIG_SINGLE_USER_LOGIN_MODE == true) {
                        isBusy = getResources().getString(R.string.home_msg_seesion_busy);
                        setWidgetEnable(false);
                    } else {
                        setWidgetEnable(true);
                    }

                    // Caption is prefix, model, a space, busy text and unsupported text. For
                    // example, Canon with catalogue model "M", not busy, gives " Canon M ".
                    String text = new StringBuilder(serial).append(model).append(" ").append(isBusy).append(temp).toString();

                    if (model == null) {
                        mConnectingTextView.setConnectedMsg(null);
                    } else {
                        mConnectingTextView.setConnectedMsg(text);
                    }
                } else {
                    // mDslr == null
                    mConnectingTextView.setConnectedMsg(null);
                    setWidgetEnable(false);
                }
            }
            mConnectedGroup.setVisibility(View.VISIBLE);
            mDisConnectedGroup.setVisibility(View.INVISIBLE);
            // An unsupported vendor overrides the connected look: the buttons are disabled and the
            // disconnected group is shown instead.
            if (ptpNotSupport == true) {
                setWidgetEnable(false);
                mConnectedGroup.setVisibility(View.INVISIBLE);
                mDisConnectedGroup.setVisibility(View.VISIBLE);
            }
            break;
        case ST_NETWORK_CONNECTED_FAIL:
        case ST_NETWORK_CONNECTED_TO_PACK:
            if (mNetworkState == State.ST_NETWORK_CONNECTED_FAIL) {
                mConnectionInfo.setText(R.string.alert_msg_select_weyefeye);
            } else {
                mConnectionInfo.setText(R.string.alert_msg_connect_DSLR_to_weyefeye);
                if (mDslr != null && mDslr.idVendor != 0 && mDslr.idVendor != Dslr.VENDOR_CANON
                        && mDslr.idVendor != Dslr.VENDOR_NIKON && mDslr.idVendor != Dslr.VENDOR_NORDEVIK_MSC_HACK) {
                    String notSupport = mDslr.model + " "
                            + getResources().getString(R.string.alert_msg_not_support);
                    mConnectionInfo.setText(notSupport);
                }
            }
            mConnectedGroup.setVisibility(View.INVISIBLE);
            mDisConnectedGroup.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.settings_action_provider, menu);
    	return true;
    }
    
    /**
     * Skipped while paused; onResume calls it again through resumeUpgradeDialog. Status 200 picks
     * the "done" message and any other status the "failed" message. The dialog cannot be
     * cancelled, and OK closes the activity.
     */
    private void alertRebootSafe(int status) {
        if (mActivityPauseFlag == true)
            return;

        int msgRes;
        if (status == 200) {
            msgRes = R.string.alert_msg_upgrade_done;
        } else {
            msgRes = R.string.alert_msg_upgrade_fail;
        }

        mAlertDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.alert_msg_upgrade_reboot)
            .setMessage(getText(msgRes))
            .setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setCancelable(false)
            .create();

        mAlertDialog.show();
    }

    /**
     * The dialog is built even when paused but shown only in the foreground. OK closes the
     * activity.
     */
    private void alertLowBatteryUpgrade() {
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.home_msg_battery_low)
                .setMessage(R.string.home_msg_battery_need_charge)
                .setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create();

        if (mActivityPauseFlag == false)
            mAlertDialog.show();
    }

    /**
     * Shown at most once per session, and only when the upgrade is forced or the user's
     * firmware-upgrade preference is on.
     */
    private void alertFirmwareOutOfDate() {
        if (mFirmwareVersionOutOfDateAlerted == true ) 
            return;
        if (mFirmwareVersionForceUpgrade == true ||
                 mShareRef.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_FIRMWARE_UPGRADE) == true) {
            mFirmwareVersionOutOfDateAlerted = true;
        }else {
            return; 
        }
        
        // From here on, the timer stops triggering discovery, so re-probing does not replace the
        // dialog.
        mNoPingTaskWhileFirmwareUpgrading = true;

        // Online upgrade needs both a running firmware that can accept it and a bundled image
        // newer than it; otherwise only the "too old" notice is shown.
        if (mFirmwareCap.canDoOnlineUpgrade(mDslr.version)) {
            if (mFirmwareCap.needUpgrade(mDslr.version)) {
                showOnLineUpgradeDialog();
            } else {
                Log.w(TAG, "app without correct upgrade.bin");
                alertFirmwareUpgradeInfo();
            }
        } else {
            Log.w(TAG, "firmware not support online upgrade");
            alertFirmwareUpgradeInfo();
        }
    }

    /**
     * Informational only: dismissing it changes no state.
     */
    private void alertFirmwareUpgradeInfo() {
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_msg_upgrade_notify)
                .setMessage(R.string.alert_msg_upgrade_notify_too_old)
                .setNegativeButton(getString(R.string.dialog_confirm_ok), null)
                .setCancelable(true).create();
        mAlertDialog.show();
    }


    /**
     * Informational only: dismissing it changes no state.
     */
    private void alertAndroidAppUpgradeInfo() {
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_msg_upgrade_app_notify)
                .setMessage(R.string.alert_msg_upgrade_app_notify_too_old)
                .setNegativeButton(getString(R.string.dialog_confirm_ok), null)
                .setCancelable(true).create();
        mAlertDialog.show();
    }

    /**
     * Shown when the firmware is out of date but a camera is attached. OK probes the box again, so
     * a camera removed by then leads to alertFirmwareOutOfDate.
     */
    private void alertFirmwareUpgradePullOutUsb() {
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_msg_upgrade_available)
                .setMessage(R.string.alert_msg_upgrade_notify_pull_usb)
                .setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reuses the last discovered address rather than running a new discovery
                        // sweep.
                        mPingTask = new PingServerTask(mServer);
                        mPingTask.execute();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining marks the upgrade check done, so later probes in this session
                        // skip checkUpgradeAsync.
                        mHaveCheckWeyeFeyeUpgrade = true;
                    }
                })
                .setCancelable(true)
                .create();

        mAlertDialog.show();

    }

    /**
     * Runs only with a controller in place. Battery level gates the upload, and the chain is
     * upload, run upgrade, cleanup, each step started from the previous step's callback.
     */
    private void startOnLineUpgrade()
    {
        mController.getBattery(new OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int batteryLevel, Object battery) {
                // Levels 75–100 proceed and below 75 asks for charging; anything else, for example
                // 101, only shows the failure toast.
                if (batteryLevel <= 100 && batteryLevel >= 75) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // The flag is set before the upload starts, so a pause keeps the controller
                    // open and a resume shows the progress dialog again.
                    mUpgradeFlag = UpgradeFlag.UP_UPGRADEING;
                    mProgressDialog.setTitle(R.string.alert_msg_upgrading);
                    mProgressDialog.setMessage(getText(R.string.alert_msg_uploading_fw));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    AntAgent.onEvent(mContext, "weyefeye_firmware_online_upload");
                    AntWrapper.notifyFirmwareUpgradeEvent(mContext, mFirmwareCap, mDslr, mMacAddr);
                    // The upgrade is run only after the upload reports 200; a failed upload marks
                    // UP_UPGRADE_FAIL and shows the failure dialog.
                    mController.uploadFirmware(mFirmwareCap.getUpgradeFile(), new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object result) {
                            if (status == 200) {
                                mProgressDialog.setMessage(getText(R.string.alert_msg_upgrade_power_on));
                                // call upgrade cgi
                                AntAgent.onEvent(mContext, "weyefeye_firmware_online_upgrade");

                                mController.runUpgradeAsync(new OnCgiFinishListener() {
                                    @Override
                                    public void onCgiFiished(int status, Object result) {
                                        // Cleanup runs only after a successful upgrade call, but
                                        // either branch reports success to the user, and the flag
                                        // becomes UP_UPGRADE_DONE.
                                        if (status == 200) { // do cleanup
                                            mController.cleanupUpgradeAsync(new OnCgiFinishListener() {
                                                @Override
                                                public void onCgiFiished(int status, Object result) {
                                                    alertRebootSafe(200);
                                                }
                                            });
                                        } else {
                                            alertRebootSafe(200);
                                        }
                                        mUpgradeFlag = UpgradeFlag.UP_UPGRADE_DONE;
                                    }
                                });
                            } else {
                                mUpgradeFlag = UpgradeFlag.UP_UPGRADE_FAIL;
                                mProgressDialog.dismiss();
                                alertRebootSafe(400);
                            }
                        }
                    });
                } else if (batteryLevel < 75) {
                    alertLowBatteryUpgrade();
                } else {
                    Toast.makeText(mContext, R.string.alert_msg_upgrade_fail, Toast.LENGTH_SHORT).show();
                }
            } // onCgiFinished
        });
    }

    /**
     * Offers to run an upgrade the box already reports as available. Discovery pings stop while it
     * is open, and cancelling closes the activity.
     */
    private void alertDslrUpgradeAvailable() {
        mNoPingTaskWhileFirmwareUpgrading = true;
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.home_msg_upgrade_the_firmware)
                .setMessage(R.string.home_msg_upgrade_no_power_off)
                .setPositiveButton(getString(R.string.dialog_confirm_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the screen on so the device does not sleep during the upgrade. The
                        // flag makes pause and resume preserve the progress dialog.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mUpgradeFlag = UpgradeFlag.UP_UPGRADEING;
                        mProgressDialog.setMessage(getText(R.string.alert_msg_upgrading));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();

                        mController.runUpgradeAsync(new OnCgiFinishListener() {
                            @Override
                            public void onCgiFiished(int status, Object result) {
                                // Any status counts as done here; the reboot dialog always reports
                                // success.
                                mUpgradeFlag = UpgradeFlag.UP_UPGRADE_DONE;
                                alertRebootSafe(200);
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
                .setCancelable(false)
                .create();

        mAlertDialog.show();
    }

    /**
     * The gallery button follows the flag, but the control button is forced off for the mWfs
     * firmware and for the MSC-hack vendor, even when enable is true.
     */
    private void setWidgetEnable(boolean enable) {
        mBtnControl.setEnabled(enable);
        if (mDslr.mWfs == true || mDslr.idVendor == Dslr.VENDOR_NORDEVIK_MSC_HACK)
             mBtnControl.setEnabled(false); 
        mBtnGallery.setEnabled(enable);
    }

    /**
     * The storage check runs only once a probe has created a controller.
     */
    private void startGalleryActivity() {
        if (mController != null) {
            new CheckStorageTask().execute();
        }
    }

    /**
     * Counts how many of the two card slots answer a DCIM listing and re-reads the box info, then
     * routes to a single gallery, the slot chooser or an error.
     */
    class CheckStorageTask extends AsyncTask<Void, Void, Integer> {
        Dslr mTaskdslr = new Dslr();
        @Override
        protected Integer doInBackground(Void... params) {
            // found_dcim ends at 0, 1 or 2: one for each slot index, 0 or 1, whose listing
            // returned a non-null list.
            int found_dcim = 0;
            for (int i = 0; i < 2; i++) {
                ArrayList<MediaFolder> folders = CommandUtils.listDCIMfolder(mServer, i, 10000, true);
                if (folders != null)
                    found_dcim++;
            }
            // Fresh info is read into the task's own Dslr, so the busy check reflects the session
            // state at the moment of the tap.
            CommandUtils.getInfo(mServer, mTaskdslr);
            return found_dcim;
        }

        @Override
        protected void onPostExecute(Integer cards) {
            super.onPostExecute(cards);
            // bit 0x8000 of the status marks a busy session
            if ((mTaskdslr.status & Dslr.DSLR_STATUS_SESSION_BUSY) == Dslr.DSLR_STATUS_SESSION_BUSY
                    && SYS_CONFIG_SINGLE_USER_LOGIN_MODE == true) {
                Log.w(TAG, "Busy, someOne Login right before U, status:" + mTaskdslr.status);
                initNetworkState();
                mHandler.sendEmptyMessage(START_PING_TASK);
            } else if (mTaskdslr.idVendor == 0) {
                updateNetworkState(State.ST_NETWORK_CONNECTED_TO_PACK);
            } else if (mController != null) {
                // The slot count picks the route. With 0 a toast is shown. With 1, slot 0 is
                // listed and the viewfinder is switched off without waiting. With 2, the slot
                // chooser opens only after the viewfinder-off call returns.
                if (cards.intValue() == 0)  {
                    Toast.makeText(mContext, R.string.home_msg_no_media_file_in_camera, Toast.LENGTH_SHORT).show();
                } else if ((cards.intValue() == 1)) {
                    mController.listDcimFolder(0, mOnListDcimFolderCgiListner);
                    mController.setViewFinderOffAsync(true, null);
                } else {
                    mController.setViewFinderOffAsync(true, new OnCgiFinishListener() {
                        @Override
                        public void onCgiFiished(int status, Object result) {
                            Intent intent = new Intent(mContext, SlotsActivity.class);
                            intent.putExtra("ip", mController.getIp());
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    /**
     * Routes on a storage list: a null or empty list means no card, a single entry lists slot 0,
     * and more open the slot chooser.
     */
    CamController.OnCgiFinishListener mOnGetStorage = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int status, Object arg) {
			if (arg == null) {
				Toast.makeText(mContext, R.string.home_msg_no_card_in_camera,	Toast.LENGTH_SHORT).show();
			} else if (arg instanceof ArrayList<?>) {
				ArrayList<?> l = (ArrayList<?>) arg;
				if (l.size() == 0) {
					Toast.makeText(mContext, R.string.home_msg_no_card_in_camera, Toast.LENGTH_SHORT).show();
				} else if (l.size() == 1) {
					mController.listDcimFolder(0, mOnListDcimFolderCgiListner);
				} else {
					Intent intent = new Intent(mContext, SlotsActivity.class);
					intent.putExtra("ip", mController.getIp());
					startActivity(intent);
				}
			}
        }
    };

    /**
     * Opens the gallery for slot 0, skipping the folder chooser when exactly one folder exists.
     */
    CamController.OnCgiFinishListener mOnListDcimFolderCgiListner = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int status, Object arg) {
			// A null result or a controller already closed by onPause ends here without feedback.
			if (arg == null || mController == null) {
				return;
			}
			if (arg instanceof ArrayList<?>) {
				ArrayList<MediaFolder> l = (ArrayList<MediaFolder>) arg;
				if (l.size() == 0) {
					Toast.makeText(mContext,
							R.string.home_msg_camera_contain_no_media_file,
							Toast.LENGTH_LONG).show();
				} else if (l.size() == 1) {
					Intent intent = new Intent(mContext, GalleryActivity.class);
					intent.putExtra("ip", mController.getIp());
					intent.putExtra("folder", l.get(0).name);
					intent.putExtra("slot", 0);
					startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, GalleryFolderActivity.class);
					intent.putExtra("ip", mController.getIp());
					intent.putExtra("slot", 0);
					startActivity(intent);
				}
			}
        }
    };

    /**
     * Probes one host for camera info and session state on a worker thread, then on the UI thread
     * rebuilds the controller, sets the network state and runs the upgrade checks.
     */
    class PingServerTask extends AsyncTask<Void, Void, Boolean> {
        String mip;

        public PingServerTask(String ip) {
            this.mip = ip;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	// The info is filled into a new object and then published in one assignment, so
        	// readers see either the old snapshot or the new one.
        	Dslr dslr = new Dslr();
        	Boolean pingOK = false;
        	int infoStatus = CommandUtils.getInfo(mip, dslr);
        	mDslr = dslr; // replaced once filled: the UI thread reads it meanwhile
        	if (infoStatus == 200) {
                pingOK = true;
                // bit 0x8000 of the status marks a busy session
                if ((mDslr.status & Dslr.DSLR_STATUS_SESSION_BUSY) == Dslr.DSLR_STATUS_SESSION_BUSY) {
                    // The busy bit alone is not treated as busy: if this device's own token
                    // verifies, the session is this device's, and the busy flag is cleared.
                    int verifyResult = CommandUtils.verifySession(mip, CommandUtils.makeToken(mContext), 5000);
                    if (verifyResult == 200) {
                        mCameraStatueSessionBusy.set(false);
                    } else {
                        mCameraStatueSessionBusy.set(true);
                        Log.w(TAG, "Set Busy Flag, status:" + mDslr.status);
                    }
                } else {
                    mCameraStatueSessionBusy.set(false);
                }

                // The address is fetched on this worker thread and reported in onPostExecute only
                // when it is non-empty and does not contain "Failed".
                mMacAddr = CommandUtils.getMacAddr(mip);

                // mWfs firmware skips all version checks. Otherwise, the firmware capability
                // follows the box generation before the upgrade need is computed.
                if (mDslr.mWfs) {
                    Log.d(TAG, "firmare for WeyeFeyeS, skip all version check");
                    mFirmwareVersionOutOfDate = false;
                    mFirmwareVersionForceUpgrade = false;
                    mAndroidAppOutOfDate = false;
                } else {

                    mFirmwareCap.mWeyeFeye2 = mDslr.mWf2;
                    if (mFirmwareCap.mWeyeFeye2) {
                        Log.d(TAG, "firmareCap for WeyeFeye2.0");
                    } else {
                        Log.d(TAG, "firmareCap for WeyeFeye1.0");
                    }
                    mFirmwareVersionOutOfDate = mFirmwareCap.needUpgrade(mDslr.version);
                    mFirmwareVersionForceUpgrade = mFirmwareCap.forceUpgrade(mDslr.version);
                    mAndroidAppOutOfDate = false;
                }

                if (pingOK) {
                    mDslrApplication.setDslr(mDslr);
                }
        	} else {
        		// A failed probe clears the application-wide camera snapshot, so other screens do
        		// not use a stale camera.
        		mDslrApplication.setDslr(null);
        		
        	}
            return pingOK;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            // A failed probe marks failure. Repeated failures keep that state, because
            // updateNetworkState ignores repeats.
            if (ok == false) {
                updateNetworkState(State.ST_NETWORK_CONNECTED_FAIL);
            } else {
                setSupportProgressBarIndeterminateVisibility(false);
                
        		// Any previous controller is closed first, so only one connection to the box stays
        		// open.
        		if (mController != null)
        			mController.close();
        		mController = CamController.create(mip, PORT, mContext);
        		
                // A zero product id means no camera is attached, so the box-only state is chosen;
                // supported vendors reach the camera state, and any other vendor falls back to the
                // box-only state.
                if (mDslr.idProduct == 0) {
                    updateNetworkState(State.ST_NETWORK_CONNECTED_TO_PACK);
                } else if (mDslr == null) {
                    updateNetworkState(State.ST_NETWORK_CONNECTED_TO_PACK);
                } else if (mDslr.idVendor == Dslr.VENDOR_CANON || mDslr.idVendor == Dslr.VENDOR_NIKON
                        || mDslr.idVendor == Dslr.VENDOR_NORDEVIK_MSC_HACK) {
                    updateNetworkState(State.ST_NETWORK_CONNECTED_TO_CAMERA);
                } else {
                    updateNetworkState(State.ST_NETWORK_CONNECTED_TO_PACK);
                }
                
                if (mMacAddr != null && mMacAddr.length() > 0 && !mMacAddr.contains("Failed"))
                    AntWrapper.notifyDslrEvent(mContext, mDslr, mMacAddr);

                // In this class, mAndroidAppOutOfDate is only ever assigned false, so it is the
                // branch below that runs.
                if (mAndroidAppOutOfDate && mAndroidAppOutOfDateAlerted==false) {
                    alertAndroidAppUpgradeInfo();
                    mAndroidAppOutOfDateAlerted = true;
                } else {
                    // The box is asked about upgrades once per session unless the connection icon
                    // resets the flag; the check is skipped after it returns 200 or after the user
                    // declines the pull-USB dialog.
                    if (mHaveCheckWeyeFeyeUpgrade == false) {
                        mController.checkUpgradeAsync(new OnCgiFinishListener() {
                            @Override
                            public void onCgiFiished(int status, Object result) {
                                if (status == 200) {
                                    mHaveCheckWeyeFeyeUpgrade = true;
                                    // check battery level
                                    mController.getBattery(new OnCgiFinishListener() {
                                        @Override
                                        public void onCgiFiished(int batteryLevel, Object batteryString) {
                                            // Levels 75–100 offer the upgrade and below 75 asks
                                            // for charging; any other reading shows nothing, and
                                            // the check is not repeated because the flag is
                                            // already set.
                                            if (batteryLevel <= 100 && batteryLevel >= 75) {
                                                alertDslrUpgradeAvailable();
                                            } else if (batteryLevel < 75) {
                                                alertLowBatteryUpgrade();
                                            }
                                        }
                                    });
                                } else {

                                    // Without a box-side upgrade, an outdated firmware is handled
                                    // by attached camera: with a camera the user is asked to
                                    // unplug the USB, and without one the online-upgrade path is
                                    // considered.
                                    if (mFirmwareVersionOutOfDate || mFirmwareVersionForceUpgrade) {
                                        if (mDslr.idProduct != 0) {
                                            alertFirmwareUpgradePullOutUsb();
                                        } else {
                                            alertFirmwareOutOfDate();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }

    };

    /**
     * Opens the welcome pager when the helper reports this is the first launch of the current app
     * version.
     */
    public void checkAppFirstLauch() {
        if (mShareRef.isAppNewVersionFirstLauch()) {
            startWelcomeViewPagerActivity () ;
        }
    }

    /**
     * The dialog's checkbox is bound to the firmware-upgrade preference. Upgrade starts the online
     * flow and Cancel does nothing.
     */
    void showOnLineUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        View view = getLayoutInflater().inflate(R.layout.home_check_dialog_layout, null);

		builder
		.setView(view)
		.setPositiveButton(getString(R.string.dialog_confirm_upgrade), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
                        startOnLineUpgrade();
					}
				})
		.setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				})
		.setTitle(R.string.alert_msg_upgrade_available);

		Dialog dialog = builder.create();

		// Each toggle is written to preferences at once, so the choice persists even if the dialog
		// is cancelled. That preference also lets alertFirmwareOutOfDate show this dialog when the
		// upgrade is not forced.
		CheckBox updateCheckBox = (CheckBox) view.findViewById(R.id.dialog_upgrade_check);
		updateCheckBox.setChecked(mShareRef
				.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_FIRMWARE_UPGRADE));
		updateCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mShareRef.setAppSharePreference(
						ShareReferenceHelper.REF_KEY_FIRMWARE_UPGRADE,
						isChecked);
			}
		});
		
        // Shows the version of the firmware image bundled with the app, not the version running on
        // the box.
        TextView firmware = (TextView) view.findViewById(R.id.dialog_wf_info);
        firmware.setText(new StringBuilder(getString(R.string.alert_msg_upgrade_firmware))
                .append(mFirmwareCap.getFirmwareVerionInApp()).toString());

		dialog.show();
	}

    /**
     * Restores the upgrade UI after a pause: an active upgrade shows the progress dialog again,
     * and a finished or failed one shows the reboot dialog with status 200 or 400.
     */
    private void resumeUpgradeDialog() {
        if (mUpgradeFlag == UpgradeFlag.UP_UPGRADEING) {
            mProgressDialog.setMessage(getText(R.string.alert_msg_upgrading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else if (mUpgradeFlag == UpgradeFlag.UP_UPGRADE_DONE) {
            mProgressDialog.dismiss();
            alertRebootSafe(200);
        } else if (mUpgradeFlag == UpgradeFlag.UP_UPGRADE_FAIL) {
            mProgressDialog.dismiss();
            alertRebootSafe(400);
        }
    }

    /**
     * A found host becomes the current server and gets a full probe; a failed sweep marks the
     * connection as failed.
     */
    @Override
    public void onInfoTaskFinish(boolean found, String foundip, int port,
            final Dslr dslr) {
        // Posted to the UI thread because the task is started, mServer is written and the view
        // state is changed, all of which belong on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    Log.i(TAG, "info idProduct:"+dslr.idProduct+"Model:"+dslr.model);
                    mServer = foundip;
					mPingTask = new PingServerTask(foundip);
					mPingTask.execute();
                } else {
                    updateNetworkState(State.ST_NETWORK_CONNECTED_FAIL);
                }
            }
        });

    }
    
    /**
     * Supplies the action-bar settings item: a custom button view, and a default action that opens
     * SettingActivity.
     */
    public static class SettingsActionProvider extends ActionProvider {
        final Context mContext;
        Intent mSettingsIntent;

        public SettingsActionProvider(Context context) {
            super(context);
            mContext = context;
            mSettingsIntent = new Intent(mContext, SettingActivity.class); 
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.settings_action_provider, null);
            ImageButton searchButton = (ImageButton) view.findViewById(R.id.menu_button);
            // The button's click handling is delegated to a separate listener object that is given
            // this provider.
            searchButton.setOnClickListener(new HomeActivitySettingsActionProviderClosure(this));
            return view;
        }

        @Override
        public boolean onPerformDefaultAction() {
            mContext.startActivity(mSettingsIntent);
            return true;
        }
    }


}
