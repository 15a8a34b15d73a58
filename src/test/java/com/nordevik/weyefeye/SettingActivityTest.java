/*
 * Checks the settings screen's reaction to the phone's Wi-Fi network. joinWifi sets the SSID in
 * Robolectric's WifiManager, broadcasts a connected network-state change and runs the main looper.
 * On another network the screen shows a not-the-box's-network label and disables the channel line.
 * On an SSID of the box's kind it finds the box, shows the web-gallery address and offers the
 * helper lines. Preferences set through its check boxes carry over to the next instance of the
 * screen.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private WeyeFeyeBox mBox;

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
    }

    @After
    public void stopBox() {
        mBox.close();
    }

    /** The phone joins the Wi-Fi network of this name, as WifiManager and its broadcast tell. */
    private static void joinWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        // The connection info is set before the broadcast so it is in place when the screen
        // handles the broadcast.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Runs the receiver and any work it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheBoxAndItsWebGalleryOnAWeyeFeyeNetworkOnly() throws Exception {
        // Built with no extras; the box address shown later is found by the screen itself.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Button station = (Button) activity.findViewById(R.id.setting_btn_station_mode);
        TextView gallery = (TextView) activity.findViewById(R.id.setting_web_gallery_addr);
        View channel = activity.findViewById(R.id.setting_line_helper_channel);

        // On a home network, the station button reads as not the box's network and the channel
        // line is disabled.
        joinWifi("HomeNet");
        assertEquals(activity.getString(R.string.setting_wifi_not_weyefeye_network), station.getText().toString());
        assertFalse(channel.isEnabled());

        // With this SSID the screen looks for the box; the gallery address appears only once the
        // box answers, so the test waits.
        joinWifi("WeyeFeye-1234");
        String address = activity.getString(R.string.setting_web_gallery_addr, WeyeFeyeBox.HOST, 8080);
        await(() -> address.equals(gallery.getText().toString()));
        assertEquals("WeyeFeye-1234",
                ((Button) activity.findViewById(R.id.setting_btn_connection)).getText().toString());
        // On the box's network the station button shows the not-WLAN label and the sensor line is
        // visible.
        assertEquals(activity.getString(R.string.setting_wifi_not_wlan), station.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_line_helper_sensor_activity).getVisibility());

        channel.performClick();
        // The channel line opens ChannelActivity with the box address.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WeyeFeyeBox.HOST, next.getStringExtra("ip"));
    }

    @Test
    public void theStationButtonStaysUsableWhenTappedBeforeTheBoxIsFound() {
        mBox.stop(); // no box answers yet
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        joinWifi("WeyeFeye-1234");
        Button station = (Button) activity.findViewById(R.id.setting_btn_station_mode);
        // The button is enabled before any box has answered.
        assertTrue(station.isEnabled());
        station.performClick();
        // The tap starts nothing, and the button stays clickable for a later try.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(station.isClickable());
    }

    @Test
    public void keepsAPreferenceForTheNextVisit() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        CheckBox review = (CheckBox) first.get().findViewById(R.id.setting_prefer_enable_review_photo);
        // Review photo starts unchecked.
        assertFalse(review.isChecked());
        review.performClick();
        // The first screen is fully taken down before the second is built, so the checked state
        // can only come from storage.
        first.pause().stop().destroy();

        SettingActivity second = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CheckBox) second.findViewById(R.id.setting_prefer_enable_review_photo)).isChecked());
        // Stored under REF_KEY_REVIEW_PHOTO, the same key the volume-key capture test sets
        // directly.
        assertTrue(new ShareReferenceHelper(second).getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_REVIEW_PHOTO));
    }
}
