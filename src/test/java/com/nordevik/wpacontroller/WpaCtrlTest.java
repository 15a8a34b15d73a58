package com.nordevik.wpacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
    private final AtomicReference<ArrayList<WpaCtrl.AccessPoint>> mScan = new AtomicReference<>();
    private final AtomicReference<String> mConnected = new AtomicReference<>();
    private final AtomicReference<String> mHandshakeFailed = new AtomicReference<>();

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("nocamera");
        mBox.start();
        mWpa = new WpaCtrl(RuntimeEnvironment.getApplication(), HOST, 8080);
        mWpa.setEventListener(new WpaCtrl.EventListener() {
            @Override
            public void onScanResultUpdated(int status, ArrayList<WpaCtrl.AccessPoint> apList) {
                mScan.set(apList);
            }

            @Override
            public void onConnected(String bssid) {
                mConnected.set(bssid);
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
    public void scanResultsComeThroughTheMonitor() throws Exception {
        startMonitor();
        mWpa.scan();
        ArrayList<WpaCtrl.AccessPoint> aps = await(mScan);
        assertEquals(3, aps.size());
        WpaCtrl.AccessPoint home = aps.get(0);
        assertEquals("HomeNet", home.getSsid());
        assertEquals(6, home.channel());
        assertTrue(home.isWPA());
        assertEquals(2, home.getSinalLevel());
        assertTrue(aps.get(1).isOpen());
    }

    @Test
    public void theRightKeyMakesTheBoxAStationAndAWrongOneFails() throws Exception {
        WpaCtrl.StationStatus before = new WpaCtrl.StationStatus();
        assertEquals(200, WpaCmdUtils.getStationStatus(HOST, 8080, before));
        assertFalse(before.stationMode);
        assertEquals(WpaCtrl.StationStatus.NetState.STATION_ST_NET_INACTIVE, before.state);

        startMonitor();
        WpaCtrl.AccessPoint home = new WpaCtrl.AccessPoint();
        home.ssid = "HomeNet";
        home.freq = 2437;
        mWpa.connectWPA(home, "secret123");
        String bssid = await(mConnected);
        WpaCtrl.StationStatus after = new WpaCtrl.StationStatus();
        assertEquals(200, WpaCmdUtils.getStationStatus(HOST, 8080, after));
        assertTrue(after.stationMode);
        assertEquals(WpaCtrl.StationStatus.NetState.STATION_ST_NET_COMPLETED, after.state);
        assertEquals("HomeNet", after.ssid);
        assertEquals(bssid, after.bssid);

        WpaCtrl.AccessPoint office = new WpaCtrl.AccessPoint();
        office.ssid = "Office";
        office.freq = 2462;
        mWpa.connectWPA(office, "a wrong key");
        assertEquals("Office", await(mHandshakeFailed));
    }

    @Test
    public void theChannelIsReadAndSet() throws Exception {
        assertEquals(6, WpaCmdUtils.getChannel(HOST, 8080));
        final AtomicReference<Integer> set = new AtomicReference<>();
        mWpa.setChannel(11, (status, channel) -> set.set(status));
        assertEquals(Integer.valueOf(200), await(set));
        assertEquals(11, WpaCmdUtils.getChannel(HOST, 8080));
    }
}
