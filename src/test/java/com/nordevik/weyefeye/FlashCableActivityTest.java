/*
 * Drives FlashCableActivity against a WeyeFeyeBox started in each test, with the box's host passed
 * as the "ip" extra. Each test taps one of the cable buttons and checks that the progress bar is
 * visible right after the click. It then waits until the bar is invisible again, meaning the box
 * has answered, and checks the box's files or the latest toast.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class FlashCableActivityTest {
    private WeyeFeyeBox mBox;

    @After
    public void stopBox() {
        // Every test calls start() first, which sets mBox.
        mBox.close();
    }

    /** The screen against a box with this camera. */
    private FlashCableActivity start(String camera) throws Exception {
        mBox = new WeyeFeyeBox(camera);
        mBox.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashCableActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        return Robolectric.buildActivity(FlashCableActivity.class, intent).setup().get();
    }

    /** Taps the button and waits for the box's answer. */
    private static void tap(FlashCableActivity activity, int id) throws InterruptedException {
        View progress = activity.findViewById(R.id.sensor_progress_bar);
        activity.findViewById(id).performClick();
        // Checked before any waiting, so the bar must be shown during the click itself.
        assertEquals(View.VISIBLE, progress.getVisibility());
        await(() -> progress.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theCableShootsThroughTheBox() throws Exception {
        FlashCableActivity activity = start("canon");
        // Counts the entries files(0) returns before the tap, so the capture shows up as growth of
        // that list.
        int before = mBox.files(0).size();
        tap(activity, R.id.flash_line_capture_container);
        assertTrue(mBox.files(0).size() > before);
        // A successful shot shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFocusWithoutCameraFails() throws Exception {
        tap(start("nocamera"), R.id.flash_line_focus_container);
        // A box started with "nocamera" makes the focus request fail, and the screen reports it in
        // a toast.
        assertEquals("Sensor Request fail", ShadowToast.getTextOfLatestToast());
    }
}
