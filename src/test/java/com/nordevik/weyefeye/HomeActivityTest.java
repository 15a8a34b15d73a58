/*
 * Runs HomeActivity against a WeyeFeyeBox on WeyeFeyeBox.HOST, restarted within a test with a
 * given camera, kind and firmware version. It checks what the home screen shows and which screen
 * or dialog each button leads to. home() marks Wi-Fi as connected and sends the sticky
 * connectivity broadcast before building the activity, so the screen starts looking for the box.
 * The helpers poll: await moves the main looper's clock on while worker threads get real time, and
 * shown, started and dialog read the text, next activity or latest dialog.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.gallery.GalleryActivity;
import com.nordevik.gallery.SlotsActivity;
import com.nordevik.widget.ConnectingTextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import box.WeyeFeyeBox;

/**
 * The launcher against the box stand-in. Its tests named shows* are the README's start command: each prints what the
 * home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String HOST = WeyeFeyeBox.HOST;
    /**
     * Stays null in tests that never call startBox; closed after each test and whenever startBox
     * replaces it.
     */
    private WeyeFeyeBox mBox;

    @After
    public void stopBox() {
        if (mBox != null) {
            mBox.close();
        }
    }

    /**
     * Closes the running box first, so only one box runs and a test can switch camera or firmware
     * on the same host.
     */
    private void startBox(String camera, String kind, String version) throws Exception {
        if (mBox != null) {
            mBox.close();
        }
        mBox = new WeyeFeyeBox(camera, kind, version);
        mBox.start();
    }

    /** The launcher on a phone whose Wi-Fi is connected (the system's sticky CONNECTIVITY_ACTION says so). */
    private static HomeActivity home() {
        Context app = RuntimeEnvironment.getApplication();
        // Makes Robolectric's ConnectivityManager report an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Sticky, so a receiver the activity registers later still gets this broadcast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities(); // the welcome pages of a first launch
        return home;
    }

    /** Lets the screen run (its clock too) until the condition holds or 20 s pass. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of 100 ms of looper time each. It returns without failing when time
        // runs out, leaving the check to the caller.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets the network threads run and post their results before the next
            // idle.
            Thread.sleep(10);
        }
    }

    /** The text of the group the home screen shows: the camera when connected, else the connection info. */
    private static String shown(HomeActivity home) {
        boolean connected = home.findViewById(R.id.home_connected_group).getVisibility() == View.VISIBLE;
        // Both groups visible, or neither, yields an empty string, so a screen between states
        // never matches the expected text.
        if (connected == (home.findViewById(R.id.home_disconnected_group).getVisibility() == View.VISIBLE)) {
            return "";
        }
        TextView text = (TextView) home.findViewById(connected ? R.id.home_connected_text : R.id.home_connection_info);
        return text.getText().toString().trim();
    }

    /** Waits until the screen shows the text expected and checks it; prints it when the situation is named. */
    private static void assertShows(HomeActivity home, String expected, String situation) throws Exception {
        // Waits first, then asserts again, so a timeout fails with both texts in the message.
        await(() -> expected.equals(shown(home)));
        if (situation != null) {
            System.out.println("Home screen, " + situation + ": \"" + shown(home) + "\", camera button "
                    + (home.findViewById(R.id.btn_camera).isEnabled() ? "on" : "off") + ", gallery button "
                    + (home.findViewById(R.id.btn_gallery).isEnabled() ? "on" : "off"));
        }
        assertEquals(expected, shown(home));
    }

    private static Intent started(HomeActivity home) throws Exception {
        // peek leaves the intent queued, so the get that follows returns it.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    private static AlertDialog dialog(String title) throws Exception {
        // Matches the title as well, since an older dialog may still be the latest when the wait
        // begins.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void showsTheCameraModelTheBoxReports() throws Exception {
        startBox("canon", "wf2", "2.1.0");
        HomeActivity home = home();
        // The box's Canon EOS 60D is shown as "Canon 60D".
        assertShows(home, "Canon 60D", "box with a Canon EOS 60D at " + HOST);
        assertTrue(home.findViewById(R.id.btn_camera).isEnabled());
    }

    @Test
    public void showsSelectWeyeFeyeWhenNoBoxAnswers() throws Exception {
        HomeActivity home = home();
        // No box was started, so nothing answers at HOST.
        assertShows(home, home.getString(R.string.alert_msg_select_weyefeye), "no box at " + HOST);
    }

    @Test
    public void showsABoxWithoutCameraAndABusyCamera() throws Exception {
        startBox("nocamera", "wf2", "2.1.0");
        HomeActivity home = home();
        assertShows(home, home.getString(R.string.alert_msg_connect_DSLR_to_weyefeye), "box without camera");

        startBox("canon", "wf2", "2.1.0");
        // A session opened under another client name, expecting status 200, makes the box busy for
        // this app.
        assertEquals(200, CommandUtils.createSession(HOST, "another-phone", 5000));
        // A fresh activity runs the search again and sees the busy session.
        home = home();
        assertShows(home, "Canon 60D " + home.getString(R.string.home_msg_seesion_busy),
                "Canon box used by another phone");
        // The camera button stays off while another client holds the session.
        assertFalse(home.findViewById(R.id.btn_camera).isEnabled());

        assertEquals(200, CommandUtils.closeSession(HOST, "another-phone", 5000));
        // Tapping the icon while connected searches again and picks up the freed session.
        home.findViewById(R.id.home_connection_icon).performClick();
        assertShows(home, "Canon 60D", "Canon box once the other phone has left");
        assertTrue(home.findViewById(R.id.btn_camera).isEnabled());
    }

    @Test
    public void iconSearchesAgainWhenConnectedAndOpensTheWifiPickerWhenNot() throws Exception {
        startBox("canon", "wf2", "2.1.0");
        HomeActivity home = home();
        assertShows(home, "Canon 60D", null);
        // Swaps the box for a Nikon one on the same host; the next tap must find the new model.
        startBox("nikon", "wf2", "2.1.0");
        home.findViewById(R.id.home_connection_icon).performClick();
        assertShows(home, "Nikon D800", null);

        mBox.close();
        // With the box gone, the first tap searches and finds nothing.
        home.findViewById(R.id.home_connection_icon).performClick();
        assertShows(home, home.getString(R.string.alert_msg_select_weyefeye), null);
        // A tap while disconnected opens WifiActivity with "weyefeye" as the SSID filter.
        home.findViewById(R.id.home_connection_icon).performClick();
        Intent picker = started(home);
        assertEquals(WifiActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("weyefeye", picker.getStringExtra("ssid-filter"));
    }

    @Test
    public void dotsKeepTheirPaceWhenTheIconIsTappedRightAfterConnecting() throws Exception {
        startBox("canon", "wf2", "2.1.0");
        HomeActivity home = home();
        // The loop advances the clock by only 1 ms per round, unlike await.
        for (int i = 0; i < 2000 && !home.findViewById(R.id.btn_camera).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // connected before the dots' next step
            Thread.sleep(10);
        }
        mBox.close();
        // Closing the box and tapping starts the connecting dots again on the connected text view.
        home.findViewById(R.id.home_connection_icon).performClick();
        ConnectingTextView dots = (ConnectingTextView) home.findViewById(R.id.home_connected_text);
        long start = SystemClock.uptimeMillis();
        int steps = dots.mCounter;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        // mCounter wraps at 100, so 100 is added before the modulo. For example, going from 98 to
        // 8 gives (8 - 98 + 100) % 100 = 10 steps.
        steps = (dots.mCounter - steps + 100) % 100;
        // About 7000 ms of clock allow at most 10 steps at one per 700 ms. More would mean the
        // dots step faster than that pace.
        assertTrue(steps + " steps", steps > 0 && steps <= (SystemClock.uptimeMillis() - start) / 700); // one each 700 ms
    }

    @Test
    public void cameraButtonOpensTheRemoteWhileTheSessionIsFree() throws Exception {
        startBox("canon", "wf2", "2.1.0");
        HomeActivity home = home();
        assertShows(home, "Canon 60D", null);
        home.findViewById(R.id.btn_camera).performClick();
        Intent remote = started(home);
        assertEquals(MainActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(HOST, remote.getStringExtra("ip"));
        // The remote gets the host and port 8080 the box was found on.
        assertEquals(8080, remote.getIntExtra("port", 0));

        // Once another client holds the session, the button shows the busy text and starts
        // nothing.
        assertEquals(200, CommandUtils.createSession(HOST, "another-phone", 5000));
        home.findViewById(R.id.btn_camera).performClick();
        assertShows(home, "Canon 60D " + home.getString(R.string.home_msg_seesion_busy), null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void galleryButtonOpensTheOneCardsFolderOrTheSlots() throws Exception {
        startBox("canon", "wf2", "2.1.0");
        HomeActivity home = home();
        assertShows(home, "Canon 60D", null);
        home.findViewById(R.id.btn_gallery).performClick();
        Intent gallery = started(home);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(HOST, gallery.getStringExtra("ip"));
        // The Canon box opens the gallery straight at folder 100CANON of slot 0; the Nikon box
        // opens SlotsActivity instead.
        assertEquals("100CANON", gallery.getStringExtra("folder"));
        assertEquals(0, gallery.getIntExtra("slot", -1));

        startBox("nikon", "wf2", "2.1.0");
        home = home();
        assertShows(home, "Nikon D800", null);
        home.findViewById(R.id.btn_gallery).performClick();
        Intent slots = started(home);
        assertEquals(SlotsActivity.class.getName(), slots.getComponent().getClassName());
        assertEquals(HOST, slots.getStringExtra("ip"));
    }

    @Test
    public void runsTheUpgradeTheBoxHasStagedOnceTheBatteryHasEnough() throws Exception {
        startBox("canon", "wf2", "2.0.0");
        Context app = RuntimeEnvironment.getApplication();
        // Stages the app's bundled firmware on the box under the name upgrade.bin; getUpgradeFile
        // names an asset of the app.
        CommandUtils.uploadFirmware(HOST, "upgrade.bin", app.getAssets().open(new FirmwareCap().getUpgradeFile()));
        mBox.setBattery(60);
        HomeActivity home = home();
        // At battery 60 the screen shows the low-battery dialog, and the box stays at 2.0.0.
        dialog(home.getString(R.string.home_msg_battery_low));
        assertEquals("2.0.0", mBox.version());

        // At 75 a fresh activity offers the staged upgrade instead.
        mBox.setBattery(75);
        home = home();
        // Accepting the offer upgrades the box, and the reboot dialog then carries the done
        // message.
        dialog(home.getString(R.string.home_msg_upgrade_the_firmware)).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        AlertDialog reboot = dialog(home.getString(R.string.alert_msg_upgrade_reboot));
        assertEquals(home.getString(R.string.alert_msg_upgrade_done), shadowOf(reboot).getMessage().toString());
        assertEquals("2.1.0", mBox.version());
    }

    @Test
    public void uploadsTheBundledFirmwareToABoxThatNeedsIt() throws Exception {
        startBox("nocamera", "wf2", "2.0.0");
        HomeActivity home = home();
        // A box at 2.0.0 with nothing staged gets an offer naming the firmware bundled in the app.
        AlertDialog offer = dialog(home.getString(R.string.alert_msg_upgrade_available));
        assertEquals("Firmware in this app: 2.1.0",
                ((TextView) offer.findViewById(R.id.dialog_wf_info)).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog reboot = dialog(home.getString(R.string.alert_msg_upgrade_reboot));
        assertEquals(home.getString(R.string.alert_msg_upgrade_done), shadowOf(reboot).getMessage().toString());
        assertEquals("2.1.0", mBox.version());

        // an upload that does not reach the box is reported as failed
        mBox.close();
        // Starts at 0, and await waits for the listener to set any other status.
        AtomicInteger upload = new AtomicInteger();
        CamController controller = CamController.create(HOST, 8080, home);
        // The box is closed, so the upload must end with STATUS_ERROR.
        controller.uploadFirmware(new FirmwareCap().getUpgradeFile(), (status, result) -> upload.set(status));
        await(() -> upload.get() != 0);
        controller.close();
        assertEquals(CamController.STATUS_ERROR, upload.get());
    }

    @Test
    public void firstLaunchOfAVersionShowsTheWelcomePages() {
        // Built without home(), so the welcome pages stay queued and can be checked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(WelcomeViewPagerActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A second build in the same test starts nothing.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void settingsEntryOpensTheSettings() throws Exception {
        HomeActivity home = home();
        // Runs pending main-looper work before the menu button is looked up in the decor view.
        shadowOf(Looper.getMainLooper()).idle();
        home.getWindow().getDecorView().findViewById(R.id.menu_button).performClick();
        assertEquals(SettingActivity.class.getName(), started(home).getComponent().getClassName());
    }
}
