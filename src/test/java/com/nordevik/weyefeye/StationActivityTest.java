package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.wpacontroller.WlanDevices;
import com.nordevik.wpacontroller.WpaCmdUtils;
import com.nordevik.wpacontroller.WpaCtrl;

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
public class StationActivityTest {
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

    /** Taps the row, types the key in the dialog and confirms it. */
    private static void connect(ListView list, int position, String key) {
        // Both the position and the id are given as the row position.
        list.performItemClick(list.getChildAt(position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm posts: the refusal toast or the connect request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scansThroughTheBoxRefusesAForbiddenKeyAndJoinsAWpaNetwork() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST).putExtra("port", 8080);
        ActivityController<StationActivity> controller = Robolectric.buildActivity(StationActivity.class, intent);
        StationActivity activity = controller.setup().get();
        WlanDevices wlan = WlanDevices.getAppWlanRouter(activity.getApplication());
        ListView list = (ListView) activity.findViewById(R.id.station_listView);
        // Waits until the activity listens to the box's Wi-Fi events before scanning, so the scan
        // result has a listener.
        await(() -> mBox.wpaListeners() > 0);
        activity.findViewById(R.id.station_btn_scan).performClick();
        // The box's scan reports three networks, with HomeNet first.
        await(() -> list.getChildCount() == 3);
        View home = list.getChildAt(0);
        assertEquals("HomeNet", ((TextView) home.findViewById(R.id.station_item_ssid)).getText().toString());

        // '#' is among WpaCmdUtils.SPECIAL_CHARS_WLAN, so this key is refused and the toast lists
        // those characters.
        connect(list, 0, "secret#123");
        assertEquals(activity.getString(R.string.station_activity_invalid_key, WpaCmdUtils.SPECIAL_CHARS_WLAN),
                ShadowToast.getTextOfLatestToast());

        connect(list, 0, "secret123");
        // The app's WlanDevices records the SSID once the join succeeds. The box's own station
        // status then has to agree.
        await(() -> "HomeNet".equals(wlan.getmSsid()));
        WpaCtrl.StationStatus status = new WpaCtrl.StationStatus();
        assertEquals(200, WpaCmdUtils.getStationStatus(WeyeFeyeBox.HOST, 8080, status));
        assertEquals(WpaCtrl.StationStatus.NetState.STATION_ST_NET_COMPLETED, status.state);
        assertEquals("HomeNet", status.ssid);
        // Pausing the screen ends its session on the box, which clears the token.
        controller.pause();
        await(() -> mBox.sessionToken() == null);
    }
}
