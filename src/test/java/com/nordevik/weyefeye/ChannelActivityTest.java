/*
 * Checks the channel screen against a box: it marks the box's current channel, and tapping another
 * moves the box there and asks the user to reconnect, closing the screen on OK. While the box is
 * joined to a router, the screen marks the router's channel and refuses a change with a toast. It
 * also checks that a reply arriving while the screen is paused still shows its dialog after
 * resume. Each test runs its own box, whose address the activity gets as the "ip" extra.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.util.ReflectionHelpers;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {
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

    /**
     * getChildAt counts from the first row on screen, which equals the position while the list is
     * not scrolled.
     */
    private static boolean checked(ListView list, int position) {
        ImageView check = (ImageView) list.getChildAt(position).findViewById(R.id.channel_selected);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.wifi_item_checked;
    }

    private static ChannelActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        return Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
    }

    @Test
    public void checksTheBoxChannelAndMovesItToTheOneTapped() throws Exception {
        ChannelActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.channel_listView);
        // The box starts on row 5's channel; row 0 maps to channel 1, as the assert below shows.
        await(() -> checked(list, 5));

        list.getChildAt(0).performClick();
        String reconnect = activity.getString(R.string.channel_activity_reconnect_weyefeye);
        // Waits until the box has answered and the reconnect dialog is up.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && reconnect.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The box is already on the new channel before the user confirms.
        assertEquals(1, WpaCmdUtils.getChannel(WeyeFeyeBox.HOST, 8080));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the queued main-loop work after OK lets the finish take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsTheChannelWhileTheBoxIsOnARouter() throws Exception {
        // Joins the box to an open access point first, then waits for a 200 answer whose station
        // state reads completed.
        new WpaCtrl(RuntimeEnvironment.getApplication(), WeyeFeyeBox.HOST, 8080)
                .connectOpen(WpaCtrl.AccessPoint.getFakeAccessPoint("CafeOpen"));
        WpaCtrl.StationStatus status = new WpaCtrl.StationStatus();
        await(() -> WpaCmdUtils.getStationStatus(WeyeFeyeBox.HOST, 8080, status) == 200
                && status.state == WpaCtrl.StationStatus.NetState.STATION_ST_NET_COMPLETED);

        ChannelActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.channel_listView);
        // Once joined, the mark moves to row 0 even though the box itself was on row 5's channel.
        await(() -> checked(list, 0)); // the router's channel
        list.getChildAt(5).performClick();
        String cantChange = activity.getString(R.string.channel_activity_channel_cant_change);
        await(() -> cantChange.equals(ShadowToast.getTextOfLatestToast()));
        // The tap on row 5 leaves the box on channel 1.
        assertEquals(1, WpaCmdUtils.getChannel(WeyeFeyeBox.HOST, 8080));
    }

    @Test
    public void theReconnectMessageWaitsForTheScreenToComeBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.channel_listView);
        await(() -> checked(list, 5));
        list.getChildAt(0).performClick();
        // Pausing right after the tap makes the box's reply arrive while the screen is not
        // resumed.
        controller.pause();
        // mAlertDialog is a private field read by reflection; once it is set, the reply has been
        // handled and its dialog built.
        await(() -> ReflectionHelpers.getField(controller.get(), "mAlertDialog") != null); // the box has answered

        // The dialog built while paused must be showing after resume, with the reconnect message.
        controller.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(controller.get().getString(R.string.channel_activity_reconnect_weyefeye),
                shadowOf(dialog).getMessage());
    }
}
