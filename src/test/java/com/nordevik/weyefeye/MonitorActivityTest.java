/*
 * Checks the monitor setup screen against a box server. While another client holds the session,
 * starting is refused with a busy toast; once the session is free, the same button opens the image
 * viewer in monitor mode with the box address. The JPG and RAW download boxes must keep one of
 * them checked. The activity is fully built in startBox, before each test.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.gallery.DetailedImageActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {
    private WeyeFeyeBox mBox;
    private MonitorActivity mActivity;

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        // setup() runs create through visible, so the screen has read the address extra before any
        // click.
        mActivity = Robolectric.buildActivity(MonitorActivity.class, intent).setup().get();
    }

    @After
    public void stopBox() {
        mBox.close();
    }

    @Test
    public void startsTheMonitorOnceTheBoxIsFree() throws Exception {
        // Another client takes the session, so the first start is refused.
        assertEquals(200, CommandUtils.createSession(WeyeFeyeBox.HOST, "another-phone", 5000));
        mActivity.findViewById(R.id.monitor_cb_start).performClick();
        String busy = mActivity.getString(R.string.monitor_weyefeye_busy);
        // The toast appears only after the box has answered, so the test waits for its text.
        await(() -> busy.equals(ShadowToast.getTextOfLatestToast()));

        // Once that session closes, the same button goes ahead.
        assertEquals(200, CommandUtils.closeSession(WeyeFeyeBox.HOST, "another-phone", 5000));
        mActivity.findViewById(R.id.monitor_cb_start).performClick();
        await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent monitor = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DetailedImageActivity2.class.getName(), monitor.getComponent().getClassName());
        // The viewer is started with the monitor flag set and the box address.
        assertTrue(monitor.getBooleanExtra("monitor", false));
        assertEquals(WeyeFeyeBox.HOST, monitor.getStringExtra("ip"));
    }

    @Test
    public void keepsJpgOrRawOn() {
        CheckBox jpg = (CheckBox) mActivity.findViewById(R.id.monitor_cb_down_jpg);
        CheckBox raw = (CheckBox) mActivity.findViewById(R.id.monitor_cb_down_raw);
        assertTrue(jpg.isChecked());
        // Unchecking JPG leaves RAW checked, and the RAW choice is stored in the shared
        // preferences.
        jpg.performClick();
        assertTrue(raw.isChecked());
        assertTrue(new ShareReferenceHelper(mActivity).getAppSharePreferenceBool(
                ShareReferenceHelper.REF_KEY_MONITOR_DOWN_RAW));
    }
}
