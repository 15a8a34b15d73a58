/*
 * Checks the about screen: it shows the app version, the Wi-Fi MAC from the connection info and
 * the box's firmware line, and three taps on the product icon send the log to a stats server. The
 * box is closed in a finally block as soon as the firmware line appears, and the StatsServer runs
 * only around the taps and is stopped in finally, so a failed wait leaves neither open.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import box.WeyeFeyeBox;
import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheVersionsAndSendsTheLogOnThreeTaps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fakes the Wi-Fi connection so the MAC line has a known BSSID to show.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:1d:0a:0b:0c:0d");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The product and firmware strings given here are what the firmware line must show.
        WeyeFeyeBox box = new WeyeFeyeBox("canon", "wf2", "2.1.0");
        box.start();
        AboutActivity activity;
        try {
            // The box's address goes in as the "ip" extra, and setup() takes the activity through
            // create, start and resume.
            activity = Robolectric.buildActivity(AboutActivity.class,
                    new Intent(app, AboutActivity.class).putExtra("ip", WeyeFeyeBox.HOST)).setup().get();
            TextView firmware = (TextView) activity.findViewById(R.id.tv_fw);
            // The line joins the box's product name, its version and a number, separated by
            // spaces.
            await(() -> firmware.getText().toString().equals("wf2 2.1.0 " + 0x3215));
        } finally {
            box.close();
        }
        assertEquals("WeyeFeye 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("MAC 00:1d:0a:0b:0c:0d", ((TextView) activity.findViewById(R.id.tv_mac)).getText().toString());

        // Whatever the server receives is written under the temporary folder, which the rule
        // removes after the test.
        StatsServer stats = new StatsServer("127.0.0.2", 8080, tmp.getRoot());
        try {
            // Three taps in a row set off the upload, and the toast with the reported text marks
            // it as finished.
            for (int i = 0; i < 3; i++) {
                activity.findViewById(R.id.product_icon).performClick();
            }
            String reported = activity.getString(R.string.reported_log);
            await(() -> reported.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            stats.stop();
        }
        // Exactly one file arrives, and its name holds "log_" with the app version.
        assertEquals(1, stats.received.size());
        assertTrue(stats.received.get(0).getName().contains("log_1.0_"));
    }
}
