package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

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
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.wifi_listView);
        assertEquals(2, list.getChildCount());
        TextView ssid = (TextView) list.getChildAt(1).findViewById(R.id.textViewSSID);
        assertEquals("weyefeye-5678", ssid.getText().toString());

        list.getChildAt(1).performClick();
        int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"weyefeye-5678\"", shadowOf(wifi).getWifiConfiguration(networkId).SSID);
    }
}
