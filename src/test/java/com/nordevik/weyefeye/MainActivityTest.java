/*
 * Drives the camera remote screen under Robolectric against a WeyeFeyeBox server started for each
 * test, then checks what the screen shows and what the box recorded: session, config values and
 * files on the card. connect builds the activity with the box address and gives its video view a
 * 1024×680 surface before start. It then blocks until live-view frames arrive and the capture
 * button is enabled, and most tests begin there. The helpers tap views at their centre, pick drive
 * modes in the popup grid and wait for started activities, each waiting through await until its
 * condition holds. Teardown must run in order: pause the screen, wait for the box to see the
 * session closed, then close the box.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvedex.camplayer.VideoView;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.gallery.DetailedImageActivity2;
import com.nordevik.gallery.GalleryActivity;
import com.nordevik.gallery.SlotsActivity;
import com.nordevik.widget.BatteryImage;
import com.nordevik.widget.HistogramView;
import com.nordevik.widget.OpeartionModeSwitcher;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Box server for the current test; it is closed in stop() only after the screen has released
     * its session.
     */
    private WeyeFeyeBox mBox;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Read by awaitLiveView to tell when new live-view frames have arrived.
     */
    private HistogramView mHistogram;

    @After
    public void stop() throws Exception {
        // Null if the test stopped before building the screen, in which case this test opened no
        // session from the screen.
        if (mController != null) {
            mController.pause(); // stops the live view and closes the session: no player thread keeps posting
            // Waiting here keeps the box from being closed while the session close is still on its
            // way; the token reads null once the box has handled it.
            await(() -> mBox.sessionToken() == null);
        }
        if (mBox != null) {
            mBox.close();
        }
    }

    /** The remote screen as HomeActivity opens it, its surface made, connected to the box, the live view running. */
    private MainActivity connect(String camera) throws Exception {
        mBox = new WeyeFeyeBox(camera);
        mBox.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST).putExtra("port", 8080);
        mController = Robolectric.buildActivity(MainActivity.class, intent);
        mActivity = mController.create().get();
        VideoView video = (VideoView) mActivity.findViewById(R.id.videoview);
        // The surface is emitted before start so the player has a 1024×680 target when live view
        // begins; the AF frame check in the first test uses these same numbers.
        shadowOf(video).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1024, 680);
        // postCreate follows start, as the framework orders onStart and onPostCreate, and
        // visible() attaches the window so views get real sizes for the touch helpers and the AF
        // frame.
        mController.start().postCreate(null).resume().visible();
        mHistogram = (HistogramView) mActivity.findViewById(R.id.main_histogram_view);
        awaitLiveView();
        return mActivity;
    }

    /** Waits for new live-view frames and for the capture button to be usable again. */
    private void awaitLiveView() throws InterruptedException {
        // Clearing first means only frames decoded after this call count, so a rate left over from
        // before a capture or mode switch cannot end the wait early.
        mHistogram.clearFrameRate();
        await(() -> mHistogram.getFrameRate() > 0 && mActivity.findViewById(R.id.btn_cap).isEnabled());
    }

    private static void touch(View view, int action) {
        // The event lands at the view's centre with zero down and event times; it is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        // A down then an up reads as a tap; the continuous-shooting test calls touch alone so the
        // button stays held between them.
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** Opens the drive-mode popup and picks a mode in its grid; the popup stays for the caller. */
    private PopupWindow chooseDriveMode(String mode) throws InterruptedException {
        mActivity.findViewById(R.id.btn_b_capturemode).performClick();
        // The popup may only appear after the click's work has run, so the test waits until
        // Robolectric has recorded one.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.confGridGrid);
        ConfigAdapter adapter = (ConfigAdapter) grid.getAdapter();
        // Stays -1 when no item matches; with several matches the last one clicked is the position
        // the await below checks.
        int chosen = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (mode.equals(adapter.getItem(i))) {
                grid.performItemClick(null, i, i);
                chosen = i;
            }
        }
        // Copied to a final local because the lambda can only capture effectively final variables.
        final int position = chosen;
        // the screen takes the mode when the box has answered
        await(() -> mode.equals(mBox.config("capturemode")) && adapter.getSelection() == position);
        return popup;
    }

    private Intent awaitStarted() throws InterruptedException {
        // peek leaves the intent queued and getNextStartedActivity then removes it, so each
        // started activity is returned once.
        await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void connectOpensTheSessionAndShowsTheLiveViewWithItsHistogram() throws Exception {
        MainActivity activity = connect("canon");
        assertNotNull(mBox.sessionToken());
        // A viewfinder value of "1" is the box's record that live view was switched on; the
        // gallery test expects "0" after leaving.
        assertEquals("1", mBox.config("viewfinder"));
        // Exactly one event listener on the box, the one the screen opens for camera-side changes.
        await(() -> mBox.eventListeners() == 1);
        RectFrame frame = (RectFrame) activity.findViewById(R.id.af_frame);
        // Checks that the AF frame has the surface's 1024:680 shape. A 1024×680 frame gives a
        // difference of 0, and a frame one pixel too wide gives 680, still under 1024, so about a
        // pixel of rounding passes.
        await(() -> frame.getHeight() > 0 && Math.abs(frame.getWidth() * 680 - frame.getHeight() * 1024) < 1024);
    }

    @Test
    public void connectToABoxWhoseSessionAnotherPhoneHoldsCloses() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
        // Another client opens the session first, so the box treats the screen's request as coming
        // while it is busy.
        assertEquals(200, CommandUtils.createSession(WeyeFeyeBox.HOST, "another-phone", 5000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST).putExtra("port", 8080);
        mController = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs create through visible with no surface emitted; the screen is expected to
        // finish on its own.
        MainActivity activity = mController.setup().get();
        await(activity::isFinishing);
        // The session still belongs to the other client, so the screen did not take it over.
        assertEquals("another-phone", mBox.sessionToken());
        // Closing it lets stop() end: its await needs the box's session token to become null, and
        // the screen never held this one.
        CommandUtils.closeSession(WeyeFeyeBox.HOST, "another-phone", 5000);
    }

    @Test
    public void captureButtonTakesAPhotoCountsTheShotsLeftAndRestartsTheLiveView() throws Exception {
        MainActivity activity = connect("canon");
        int files = mBox.files(0).size();
        tap(activity.findViewById(R.id.btn_cap));
        await(() -> mBox.files(0).size() == files + 2); // RAW + JPEG
        // The capture pauses live view; fresh frames and an enabled button show it came back.
        awaitLiveView();
        // The shots-left count on the screen must equal the box's availableshots value as read
        // after the capture.
        assertEquals(Integer.parseInt(mBox.config("availableshots")), activity.getAvalableShotNum());
        // The review preference is not set in this test, so no review screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void volumeKeyTakesAPhotoAndOpensItsReview() throws Exception {
        ShareReferenceHelper prefs = new ShareReferenceHelper(RuntimeEnvironment.getApplication());
        // Both preferences are stored before connect so they are in place when the screen is
        // created.
        prefs.setAppSharePreference(ShareReferenceHelper.REF_KEY_VOLUME_CAPTURE, true);
        prefs.setAppSharePreference(ShareReferenceHelper.REF_KEY_REVIEW_PHOTO, true);
        MainActivity activity = connect("canon");
        // Only the key-down event is sent; the capture is expected from it alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Intent review = awaitStarted();
        assertEquals(DetailedImageActivity2.class.getName(), review.getComponent().getClassName());
        // The review URI is the box's http address and port followed by the file path; stripping
        // that prefix leaves the path as the box lists it.
        String file = review.getData().toString().replace("http://" + WeyeFeyeBox.HOST + ":8080", "");
        assertTrue(file.endsWith(".JPG") && mBox.files(0).contains(file));
        // The RAW extra names the extension of the paired raw file.
        assertEquals("CR2", review.getStringExtra("RAW"));
    }

    @Test
    public void canonContinuousModeShootsWhileTheButtonIsHeld() throws Exception {
        MainActivity activity = connect("canon");
        // This popup has closed itself after the pick, unlike the one in the burst test, which the
        // test dismisses itself.
        assertFalse(chooseDriveMode("Cont H").isShowing());
        View capture = activity.findViewById(R.id.btn_cap);
        int files = mBox.files(0).size();
        touch(capture, MotionEvent.ACTION_DOWN);
        // Holds the button for about a second: 100 passes that run queued main-looper work and
        // then sleep 10 ms, so repeated shots can fire while it is down.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        touch(capture, MotionEvent.ACTION_UP);
        // At least four new files means at least two shots of two files each; the exact number
        // depends on timing, hence the lower bound.
        await(() -> mBox.files(0).size() >= files + 4);
        awaitLiveView();
    }

    @Test
    public void nikonBurstShootsTheNumberSetInTheDriveModePopup() throws Exception {
        MainActivity activity = connect("nikon");
        PopupWindow popup = chooseDriveMode("Cont H");
        View count = popup.getContentView();
        // Two presses on the add button bring the shot count shown in the popup to 7.
        count.findViewById(R.id.confGrid_contShotAdd).performClick();
        count.findViewById(R.id.confGrid_contShotAdd).performClick();
        assertEquals("7", ((TextView) count.findViewById(R.id.confGrid_num_of_shot)).getText().toString());
        // Dismissed by hand, since this popup stays open after the mode pick.
        popup.dismiss();
        int files = mBox.files(0).size();
        tap(activity.findViewById(R.id.btn_cap));
        // Seven shots of two files each give 14 new files.
        await(() -> mBox.files(0).size() == files + 2 * 7); // NEF + JPEG
        // The count also reached the box as its burstnumber config.
        assertEquals("7", mBox.config("burstnumber"));
        awaitLiveView();
    }

    /** The photo/video switch's seek bar dragged to its video end and let go. */
    private void switchToVideo() {
        OpeartionModeSwitcher switcher = (OpeartionModeSwitcher) mActivity.findViewById(R.id.opeartion_mode_switcher);
        SeekBar bar = (SeekBar) switcher.findViewById(R.id.mode_seekBar);
        // setProgress alone does not report a drag end, so onStopTrackingTouch is called directly
        // as the finger lifting.
        bar.setProgress(bar.getMax());
        switcher.onStopTrackingTouch(bar);
    }

    @Test
    public void modeSwitchLetGoOnThePhotoSideStaysInPhotoMode() throws Exception {
        OpeartionModeSwitcher switcher = (OpeartionModeSwitcher) connect("canon").findViewById(R.id.opeartion_mode_switcher);
        SeekBar bar = (SeekBar) switcher.findViewById(R.id.mode_seekBar);
        // A full drag cycle: start tracking, move to 40, let go.
        switcher.onStartTrackingTouch(bar);
        bar.setProgress(40);
        switcher.onStopTrackingTouch(bar);
        // Let go short of the video end, the bar snaps back to 0 and keeps the photo-side
        // background.
        assertEquals(0, bar.getProgress());
        assertEquals(R.drawable.main_afmf_seek_bg_left, shadowOf(bar.getBackground()).getCreatedFromResId());
        // No dialog may be left showing after the let-go.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoModeRecordsWithATimerAndTheGalleryOpensOnTheMovie() throws Exception {
        MainActivity activity = connect("canon");
        switchToVideo();
        // The mode switch restarts live view, so the test waits for fresh frames before tapping
        // capture.
        awaitLiveView();
        View capture = activity.findViewById(R.id.btn_cap);
        tap(capture);
        // The recording timer widget is in the layout only while recording, so finding its id
        // marks the start.
        await(() -> activity.findViewById(R.id.mainlayer_widget_recording_timer) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_status).getVisibility());
        awaitLiveView();
        // Card listing before the stop; the difference after the stop is the new movie.
        List<String> files = mBox.files(0);
        tap(capture);
        await(() -> activity.findViewById(R.id.mainlayer_widget_recording_timer) == null);
        awaitLiveView();
        List<String> now = mBox.files(0);
        now.removeAll(files);
        assertEquals(1, now.size());
        assertTrue(now.get(0).endsWith(".MOV"));

        activity.findViewById(R.id.btn_b_gallery).performClick();
        Intent gallery = awaitStarted();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery opens on the card folder with video content selected.
        assertEquals("100CANON", gallery.getStringExtra("folder"));
        assertEquals("video", gallery.getStringExtra("content"));
    }

    @Test
    public void recordingStopsWhenTheCardIsNearlyFull() throws Exception {
        MainActivity activity = connect("canon");
        switchToVideo();
        awaitLiveView();
        tap(activity.findViewById(R.id.btn_cap));
        await(() -> activity.findViewById(R.id.mainlayer_widget_recording_timer) != null);
        int files = mBox.files(0).size();
        mBox.fillCard(3);
        // Recording ends without a second tap once the card fills, leaving exactly one new file.
        await(() -> mBox.files(0).size() == files + 1);
        await(() -> activity.findViewById(R.id.mainlayer_widget_recording_timer) == null);
        // With the card still full, the capture button stays disabled.
        assertFalse(activity.findViewById(R.id.btn_cap).isEnabled());
    }

    @Test
    public void cameraSideChangesShowBatteryModeAndLowCard() throws Exception {
        MainActivity activity = connect("canon");
        BatteryImage battery = (BatteryImage) activity.findViewById(R.id.img_battery);
        // The box starts with the battery at 90.
        await(() -> battery.getBattery() == 90);
        // cameraSide changes a value as if on the camera itself; the screen learns of it through
        // its event listener.
        mBox.cameraSide("batterylevel", "15");
        await(() -> battery.getBattery() == 15);

        // The card is filled here so the low-card state is checked along with the mode change
        // below.
        mBox.fillCard(3);
        mBox.cameraSide("expprogram", "A");
        TextView mode = (TextView) activity.findViewById(R.id.btn_camera_mode);
        await(() -> "A".equals(mode.getText().toString()));
        // Program A hides the shutter button and keeps aperture and EV visible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_shutter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_aperture).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_b_ev).getVisibility());
        await(() -> !activity.findViewById(R.id.btn_cap).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storageCard).getVisibility());
    }

    @Test
    public void galleryButtonStopsTheLiveViewAndOpensTheCardsOnlyFolder() throws Exception {
        MainActivity activity = connect("canon");
        activity.findViewById(R.id.btn_b_gallery).performClick();
        Intent gallery = awaitStarted();
        // A viewfinder value of "0" shows live view was stopped before the gallery opened.
        assertEquals("0", mBox.config("viewfinder"));
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(WeyeFeyeBox.HOST, gallery.getStringExtra("ip"));
        assertEquals("100CANON", gallery.getStringExtra("folder"));
    }

    @Test
    public void galleryButtonOpensTheSlotsWhenTheCameraHasTwoCards() throws Exception {
        MainActivity activity = connect("nikon");
        activity.findViewById(R.id.btn_b_gallery).performClick();
        // This camera type reports two cards, so the slot picker opens instead of a single folder.
        assertEquals(SlotsActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedRecordingStartKeepsTheLiveViewStream() throws Exception {
        MainActivity activity = connect("canon");
        switchToVideo();
        awaitLiveView();
        mBox.stop(); // the box stops answering: the start of the recording fails
        tap(activity.findViewById(R.id.btn_cap));
        // The button becoming enabled again marks that the failed start has been handled.
        await(() -> activity.findViewById(R.id.btn_cap).isEnabled());
        VideoView video = (VideoView) activity.findViewById(R.id.videoview);
        // The video view's private mUrl is read by reflection; it must still name the box's mjpeg
        // live stream.
        assertEquals("mjpeg://" + WeyeFeyeBox.HOST, ReflectionHelpers.getField(video, "mUrl"));
        // Restarted so the teardown's pause can close the session and its await can end.
        mBox.start();
    }
}
