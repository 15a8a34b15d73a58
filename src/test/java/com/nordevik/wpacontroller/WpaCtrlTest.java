package com.nordevik.wpacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class WpaCtrlTest {
    private static final String HOST = WeyeFeyeBox.HOST;

    private WeyeFeyeBox mBox;
    private WpaCtrl mWpa;
    private final AtomicReference<String> mHandshakeFailed = new AtomicReference<>();
    private final AtomicReference<String> mConnectFailed = new AtomicReference<>();

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("nocamera");
        mBox.start();
        mWpa = new WpaCtrl(RuntimeEnvironment.getApplication(), HOST, 8080);
        mWpa.setEventListener(new WpaCtrl.EventListener() {
            @Override
            public void onScanResultUpdated(int status, ArrayList<WpaCtrl.AccessPoint> apList) {
            }

            @Override
            public void onConnected(String bssid) {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onHandShareFailed(String ssid) {
                mHandshakeFailed.set(ssid);
            }

            @Override
            public void onAssociateTimeOut(String ssid) {
            }

            @Override
            public void onConnectFailed(String ssid) {
                mConnectFailed.set(ssid);
            }
        });
    }

    @After
    public void stopBox() {
        mWpa.quit();
        mBox.close();
    }

    /** Lets the main looper run what the workers post, until the reference is set or five seconds pass. */
    private static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        for (int i = 0; i < 500 && reference.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reference.get();
    }

    private void startMonitor() throws InterruptedException {
        mWpa.start();
        for (int i = 0; i < 500 && mBox.wpaListeners() == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void aWrongKeyFailsTheHandshake() throws Exception {
        startMonitor();
        WpaCtrl.AccessPoint office = new WpaCtrl.AccessPoint();
        office.ssid = "Office";
        office.freq = 2462;
        mWpa.connectWPA(office, "a wrong key");
        assertEquals("Office", await(mHandshakeFailed));
    }

    @Test
    public void namesReachTheBoxWholeAndFailuresAreReported() throws Exception {
        WpaCtrl.AccessPoint shop = new WpaCtrl.AccessPoint();
        shop.ssid = "Joe's AT&T #2";
        shop.freq = 2412;
        mWpa.connectOpen(shop);
        WpaCtrl.AccessPoint office = new WpaCtrl.AccessPoint();
        office.ssid = "Office";
        office.freq = 2462;
        mWpa.connectWPA(office, "office2013");
        WpaCtrl.StationStatus station = new WpaCtrl.StationStatus();
        for (int i = 0; i < 500 && station.state != WpaCtrl.StationStatus.NetState.STATION_ST_NET_COMPLETED; i++) {
            WpaCmdUtils.getStationStatus(HOST, 8080, station);
            Thread.sleep(10);
        }
        try (InputStream in = new URL("http://" + HOST + ":8080/wpa_ctrl?action=list_network").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\tJoe's AT&T #2\t"));
        }

        // the box keeps the router's channel while it is a station
        AtomicReference<Integer> channel = new AtomicReference<>();
        mWpa.setChannel(1, (status, ctx) -> channel.set(status));
        assertEquals(WpaCtrl.STATUS_ERROR, (int) await(channel));

        mBox.close(); // the box is gone: the connect's first step fails
        mWpa.connectOpen(shop);
        assertEquals(shop.ssid, await(mConnectFailed));
    }
}
