/*
 * Drives MainActivity, the remote-control screen, against a WeyeFeyeBox with a Canon camera
 * started before each test. open builds the activity with ip and port extras. It reports a
 * 1024x680 surface for the live view before start and resume. connect then waits until the focus
 * button is enabled and an ISO value is shown. Tests change settings through popup grids, touches
 * and the mode seek bar, then check the config values on the box and what the views show or draw.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvedex.camplayer.VideoView;
import com.nordevik.utils.ResUtils;
import com.nordevik.widget.HistogramView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySettingsTest {
    private WeyeFeyeBox mBox;
    private ActivityController<MainActivity> mController;

    /**
     * Each test gets a fresh box with a Canon camera.
     */
    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
    }

    @After
    public void stopBox() throws Exception {
        if (mController != null) {
            // Pausing first and waiting until the box holds no session token makes teardown wait
            // for the screen to release its session before the box closes.
            mController.pause();
            await(() -> mBox.sessionToken() == null);
            mController.stop().destroy();
        }
        mBox.close();
    }

    /** Lets the main looper run what the workers post, its clock going on, until the condition holds or 10 s pass. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Advances 10 ms of looper time per round and, unlike HomeActivityTest's await, fails the
        // test if the condition still does not hold after 1000 rounds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The remote-control screen as HomeActivity starts it, its live-view surface ready. */
    public static ActivityController<MainActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST).putExtra("port", 8080);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        VideoView video = (VideoView) controller.get().findViewById(R.id.videoview);
        // Emitted after create, once the VideoView exists, so the live view finds its surface
        // ready when the screen resumes.
        shadowOf(video).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1024, 680);
        return controller.start().postCreate(null).resume().visible();
    }

    /** The remote-control screen, connected to the box with its live view running. */
    public static ActivityController<MainActivity> connect() throws InterruptedException {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        View focus = activity.findViewById(R.id.btn_b_focus_btn);
        TextView iso = (TextView) activity.findViewById(R.id.btn_iso);
        // The screen counts as connected once the focus button is enabled and the ISO label is
        // filled.
        await(() -> focus.isEnabled() && iso.getText().length() > 0);
        return controller;
    }

    private static PopupWindow popup() {
        // Robolectric's application shadow keeps the popup window shown last.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the button, then the cell of the value in the popup grid it opens. */
    public static void choose(MainActivity activity, int button, String value) throws InterruptedException {
        activity.findViewById(button).performClick();
        await(() -> popup() != null && popup().isShowing());
        PopupWindow popup = popup();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.confGridGrid);
        // The value must be in the grid; with no match, position stays -1.
        int position = -1;
        for (int i = 0; i < grid.getCount(); i++) {
            if (value.equals(grid.getItemAtPosition(i))) {
                position = i;
            }
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Choosing a cell must close the popup.
        assertFalse(popup.isShowing());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void popupGridSetsEachExposureSetting() throws Exception {
        mController = connect();
        MainActivity activity = mController.get();
        // choices and buttons pair up by index: the i-th button opens the grid that sets the i-th
        // config name on the box.
        String[][] choices = {{"iso", "800"}, {"aperture", "8"}, {"shutterspeed", "1/250"},
            {"whitebalance", "Daylight"}, {"meteringmode", "Spot"}};
        int[] buttons = {R.id.toggle_btn_iso, R.id.btn_av, R.id.btn_tv, R.id.toggle_btn_wb, R.id.btn_b_meter_mode};
        for (int i = 0; i < buttons.length; i++) {
            String name = choices[i][0], value = choices[i][1];
            choose(activity, buttons[i], value);
            // Each value must reach the box before the next popup opens.
            await(() -> value.equals(mBox.config(name)));
        }
        TextView iso = (TextView) activity.findViewById(R.id.btn_iso);
        await(() -> "800".equals(iso.getText().toString()));
        assertEquals("8", ((TextView) activity.findViewById(R.id.btn_aperture)).getText().toString());
        assertEquals("1/250", ((TextView) activity.findViewById(R.id.btn_shutter)).getText().toString());
        ImageView meter = (ImageView) activity.findViewById(R.id.btn_b_meter_mode);
        int spot = ResUtils.getMeterModeDrawableStatusList("Spot");
        // The meter button must show the drawable ResUtils gives for Spot.
        await(() -> shadowOf(meter.getDrawable()).getCreatedFromResId() == spot);
        View ev = activity.findViewById(R.id.btn_b_ev);
        // The EV button stays hidden until the camera is in P.
        assertEquals(View.INVISIBLE, ev.getVisibility());

        // exposure compensation: in P, once the dial is turned on the camera
        mBox.cameraSide("expprogram", "P");
        // The screen must pick up the mode change made on the camera and show an enabled EV
        // button.
        await(() -> ev.getVisibility() == View.VISIBLE && ev.isEnabled());
        choose(activity, R.id.btn_b_ev, "+2/3");
        await(() -> "+2/3".equals(mBox.config("exposurecompensation")));
    }

    @Test
    public void touchToFocusManualFocusDriveZoomAndDepthOfFieldPreview() throws Exception {
        mController = connect();
        MainActivity activity = mController.get();
        RectFrame frame = (RectFrame) activity.findViewById(R.id.af_frame);
        View gallery = activity.findViewById(R.id.btn_b_gallery);
        // Taps a quarter of the way in from the AF frame's top-left corner.
        touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 4, frame.getHeight() / 4);
        touch(frame, MotionEvent.ACTION_UP, frame.getWidth() / 4, frame.getHeight() / 4);
        Point point = frame.getCurrentAFPoint();
        // The box must have the frame's current AF point as "x,y", and the gallery button must be
        // enabled once the focus completes.
        await(() -> (point.x + "," + point.y).equals(mBox.afPoint()) && gallery.isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());

        View mf = activity.findViewById(R.id.mf_controll);
        assertEquals(View.GONE, mf.getVisibility());
        // The focus button toggles the manual-focus panel; far2 sends "Far 2" to the box.
        activity.findViewById(R.id.btn_b_focus_btn).performClick();
        assertEquals(View.VISIBLE, mf.getVisibility());
        activity.findViewById(R.id.far2).performClick();
        await(() -> "Far 2".equals(mBox.config("manualfocusdrive")));
        activity.findViewById(R.id.btn_b_focus_btn).performClick();
        assertEquals(View.GONE, mf.getVisibility());

        View zoom = activity.findViewById(R.id.btn_b_lvzoom);
        // The first tap sets eoszoom to 5 and shows the manual-focus panel; the second sets it
        // back to 1 and hides it. The button must be enabled again after each answer.
        zoom.performClick();
        await(() -> "5".equals(mBox.config("eoszoom")) && zoom.isEnabled());
        assertEquals(View.VISIBLE, mf.getVisibility());
        zoom.performClick();
        await(() -> "1".equals(mBox.config("eoszoom")) && zoom.isEnabled());
        await(() -> mf.getVisibility() == View.GONE);

        View dof = activity.findViewById(R.id.btn_dof);
        // Holding the depth-of-field button sets dof to 1 on the box, and releasing it sets dof
        // back to 0.
        touch(dof, MotionEvent.ACTION_DOWN, 1, 1);
        await(() -> "1".equals(mBox.config("dof")));
        Thread.sleep(300); // held a moment: the box's answer is back
        // Delivers the answer posted to the main looper before the release.
        shadowOf(Looper.getMainLooper()).idle();
        touch(dof, MotionEvent.ACTION_UP, 1, 1);
        await(() -> "0".equals(mBox.config("dof")));
    }

    /** What the view draws on a canvas: the 16:9 guide's lines, the histogram's curve (a path). */
    private static ShadowCanvas drawn(View view) {
        // A bitmap-backed canvas of the view's size; ShadowCanvas records the draw calls counted
        // afterwards.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The remote screen with the histogram and recording-guide settings as given, switched to video mode. */
    private MainActivity connectAndSwitchToVideo(boolean settings) throws InterruptedException {
        // Both preferences are written before the activity is created.
        ShareReferenceHelper prefs = new ShareReferenceHelper(RuntimeEnvironment.getApplication());
        prefs.setAppSharePreference(ShareReferenceHelper.REF_KEY_LIVE_HISTOGRAM, settings);
        prefs.setAppSharePreference(ShareReferenceHelper.REF_KEY_RECORDING_OVERLAY, settings);
        mController = connect();
        MainActivity activity = mController.get();
        RectFrame frame = (RectFrame) activity.findViewById(R.id.af_frame);
        // In photo mode the AF frame draws no lines.
        assertEquals(0, drawn(frame).getLinePaintHistoryCount());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.mode_seekBar);
        // Setting the bar to 100 and calling its stop-tracking listener by hand acts as the user
        // releasing it at the video end.
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Waits until the screen is in recording mode and the dialog shown during the switch has
        // closed.
        await(() -> activity.mInRecordingMode && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void histogramRecordingGuideAndNetworkIconWhenSet() throws Exception {
        MainActivity activity = connectAndSwitchToVideo(true);
        HistogramView histogram = (HistogramView) activity.findViewById(R.id.main_histogram_view);
        assertEquals(View.VISIBLE, histogram.getVisibility());
        assertTrue(drawn(histogram).getPathPaintHistoryCount() > 0);
        // The guide shows as two lines drawn in the AF frame.
        assertEquals(2, drawn(activity.findViewById(R.id.af_frame)).getLinePaintHistoryCount());

        // 30 frames a second: a good link; then 6 s of the screen's clock with hardly a frame: a bad one
        View network = activity.findViewById(R.id.network_status);
        await(() -> network.getVisibility() == View.INVISIBLE);
        // Jumps the looper's clock 6 s while little real time passes, so few frames arrive and the
        // icon must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, network.getVisibility());
    }

    @Test
    public void noHistogramNorRecordingGuideWhenNotSet() throws Exception {
        MainActivity activity = connectAndSwitchToVideo(false);
        HistogramView histogram = (HistogramView) activity.findViewById(R.id.main_histogram_view);
        // With both settings off, the histogram is invisible and neither view draws anything.
        assertEquals(View.INVISIBLE, histogram.getVisibility());
        assertEquals(0, drawn(histogram).getPathPaintHistoryCount());
        assertEquals(0, drawn(activity.findViewById(R.id.af_frame)).getLinePaintHistoryCount());
    }
}
