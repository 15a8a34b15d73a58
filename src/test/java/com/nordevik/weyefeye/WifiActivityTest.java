package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    /**
     * An open network ("[ESS]" carries no security flag) with a -50 dBm signal on 2437 MHz, which
     * is 2.4 GHz channel 6.
     */
    private static ScanResult network(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.level = -50;
        result.frequency = 2437;
        return result;
    }

    @Test
    public void listsTheFilteredNetworksAndConnectsToTheOneTapped() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(network("WeyeFeye-1234", "00:00:00:00:00:01"),
                network("HomeNet", "00:00:00:00:00:02"), network("weyefeye-5678", "00:00:00:00:00:03")));
        Intent intent = new Intent(app, WifiActivity.class)
                .putExtra("ssid-filter", app.getString(R.string.wifi_ssid_filter));
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class, intent).setup().get();
        // Lets the scan results reach the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.wifi_listView);
        assertEquals(2, list.getChildCount());
        TextView ssid = (TextView) list.getChildAt(1).findViewById(R.id.textViewSSID);
        assertEquals("weyefeye-5678", ssid.getText().toString());

        // An open network is configured and enabled on the tap, with no key dialog.
        // WifiConfiguration stores the SSID in quotes.
        list.getChildAt(1).performClick();
        int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"weyefeye-5678\"", shadowOf(wifi).getWifiConfiguration(networkId).SSID);
    }

    @Test
    public void anUpperCaseFilterTheNetworkBeingJoinedAKeyForWepAndNoScanList() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult wep = network("WeyeFeye-Wep", "00:00:00:00:00:03");
        wep.capabilities = "[WEP][ESS]";
        shadowOf(wifi).setScanResults(Arrays.asList(network("WeyeFeye-Near", "00:00:00:00:00:01"),
                network("WeyeFeye-Open", "00:00:00:00:00:02"), wep, network("WeyeFeye-Last", "00:00:00:00:00:04")));
        // The phone is still associating with the first listed network while another one is
        // tapped.
        WifiInfo joining = ShadowWifiInfo.newInstance(); // the phone is still joining another listed network
        shadowOf(joining).setSSID("WeyeFeye-Near");
        shadowOf(joining).setSupplicantState(SupplicantState.ASSOCIATING);
        shadowOf(wifi).setConnectionInfo(joining);
        Intent intent = new Intent(app, WifiActivity.class).putExtra("ssid-filter", "WeyeFeye");
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.wifi_listView);
        assertEquals(4, list.getChildCount());

        // Row 1 is WeyeFeye-Open. Rows keep the scan order.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView state = (TextView) list.getChildAt(1).findViewById(R.id.textViewConnectState);
        // The tapped network shows "obtaining" even though the phone was associating with another
        // network.
        assertEquals(app.getString(R.string.wifi_status_obtaining), state.getText().toString());

        // The WEP row asks for a key. A five-character ASCII key goes quoted into wepKeys[0].
        list.getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("abcde");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"WeyeFeye-Wep\"", config.SSID);
        assertEquals("\"abcde\"", config.wepKeys[0]);

        // With no scan list left, tapping a listed row still configures that network from the
        // row's own data.
        shadowOf(wifi).setScanResults(null);
        list.getChildAt(3).performClick();
        config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"WeyeFeye-Last\"", config.SSID);
    }
}
