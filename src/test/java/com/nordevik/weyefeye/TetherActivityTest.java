package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.nordevik.wpacontroller.WlanDevices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import box.WeyeFeyeBox;
import tether.TetherPc;

@RunWith(RobolectricTestRunner.class)
public class TetherActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsThePcAddressOnlyAfterThePcAnswers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TetherActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        TetherActivity activity = Robolectric.buildActivity(TetherActivity.class, intent).setup().get();
        WlanDevices wlan = WlanDevices.getAppWlanRouter(activity.getApplication());
        ((EditText) activity.findViewById(R.id.tether_et_pc_addr)).setText(TetherPc.HOST);

        // No PC answers yet, so the tap fails with the not-found toast. No address is stored and
        // tethering stays off.
        activity.findViewById(R.id.tether_btn_ok).performClick();
        String notFound = activity.getString(R.string.tether_activity_pc_not_found, TetherPc.HOST);
        await(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(wlan.getTetherPcAddr());
        assertFalse(wlan.isTetherEnable());

        // Started on a temporary folder and stopped in finally, so a failing assert cannot leave
        // it running.
        TetherPc pc = new TetherPc(tmp.getRoot());
        try {
            activity.findViewById(R.id.tether_btn_ok).performClick();
            // Success finishes the activity. Only then are the address and tethering stored, with
            // JPG upload on and RAW off, and the PC has seen the box's address.
            await(activity::isFinishing);
            assertEquals(TetherPc.HOST, wlan.getTetherPcAddr());
            assertTrue(wlan.isTetherEnable());
            assertTrue(wlan.isTetherUploadJPG());
            assertFalse(wlan.isTetherUploadRaw());
            assertEquals(WeyeFeyeBox.HOST, pc.weyeFeye);
        } finally {
            pc.stop();
        }
    }
}
