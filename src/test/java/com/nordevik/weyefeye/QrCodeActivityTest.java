/*
 * Checks that the QR screen picks the image matching the web-gallery address it is given, built
 * from the same string resource Settings uses.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    /** The QR image shown for the web-gallery address of a box at this address, as Settings hands it on. */
    private static int qrFor(String boxIp) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, QrCodeActivity.class)
                .putExtra("ip", app.getString(R.string.setting_web_gallery_addr, boxIp, 8080));
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
        // Returns the resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.qr_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheCodeOfTheBoxAddress() {
        // A 10.x address gives ip10 and a 192.168.x address gives ip192.
        assertEquals(R.drawable.ip10, qrFor("10.98.32.1"));
        assertEquals(R.drawable.ip192, qrFor("192.168.1.2"));
    }
}
