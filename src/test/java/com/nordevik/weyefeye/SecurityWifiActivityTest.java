/*
 * Checks the Wi-Fi security screen renaming the box's access point. A name containing a character
 * from WpaCmdUtils.SPECIAL_CHARS is refused with a toast and the box keeps its old name. A valid
 * name reaches the box, after which a reconnect dialog appears and its positive button finishes
 * the screen. The second test pauses the screen before the answer arrives and expects the dialog
 * only after resume.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.nordevik.wpacontroller.WpaCmdUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class SecurityWifiActivityTest {
    private WeyeFeyeBox mBox;

    @Before
    public void startBox() throws Exception {
        // The box keeps the access point name that accessPointSsid reads back.
        mBox = new WeyeFeyeBox("canon", "wf", "1.0");
        mBox.start();
    }

    @After
    public void stopBox() {
        mBox.close();
    }

    @Test
    public void sendsANewNameAndRefusesOneWithAForbiddenCharacter() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityWifiActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        SecurityWifiActivity activity = Robolectric.buildActivity(SecurityWifiActivity.class, intent).setup().get();
        EditText ssid = (EditText) activity.findViewById(R.id.security_et_ssid);
        // Name before any change, to prove the refused attempt left it untouched.
        String before = mBox.accessPointSsid();

        // The & is expected among the forbidden characters: the toast lists them and nothing is
        // sent.
        ssid.setText("WeyeFeye&Studio");
        activity.findViewById(R.id.security_btn_ok).performClick();
        assertEquals(activity.getString(R.string.security_activity_invalid, WpaCmdUtils.SPECIAL_CHARS),
                ShadowToast.getTextOfLatestToast());
        assertEquals(before, mBox.accessPointSsid());

        ssid.setText("WeyeFeye-Studio");
        activity.findViewById(R.id.security_btn_ok).performClick();
        String reconnect = activity.getString(R.string.security_activity_reconnect_weyefeye);
        // Up to 1000 passes of 10 ms, about ten seconds, running main-looper work until the
        // reconnect message is on the latest alert dialog.
        for (int i = 0; i < 1000 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || !reconnect.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("WeyeFeye-Studio", mBox.accessPointSsid());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog finishes the screen once the looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theReconnectMessageWaitsForTheScreenToComeBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityWifiActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        ActivityController<SecurityWifiActivity> controller =
                Robolectric.buildActivity(SecurityWifiActivity.class, intent).setup();
        ((EditText) controller.get().findViewById(R.id.security_et_ssid)).setText("WeyeFeye-Studio");
        controller.get().findViewById(R.id.security_btn_ok).performClick();
        // Paused right after the click, before the rename task has answered.
        controller.pause();
        AtomicBoolean done = new AtomicBoolean(); // queued behind the task, so it runs once the task has answered
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        await(() -> done.get());
        // Runs the task's posted result while the screen is still paused.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WeyeFeye-Studio", mBox.accessPointSsid());

        // Only after resume must the dialog show, with the reconnect message.
        controller.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(controller.get().getString(R.string.security_activity_reconnect_weyefeye),
                shadowOf(dialog).getMessage());
    }
}
