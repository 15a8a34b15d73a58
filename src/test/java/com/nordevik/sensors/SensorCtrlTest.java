package com.nordevik.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class SensorCtrlTest {
    private WeyeFeyeBox mBox;
    private SensorCtrl mSensor;

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
        mSensor = new SensorCtrl(RuntimeEnvironment.getApplication(), WeyeFeyeBox.HOST, 8080);
    }

    @After
    public void stopBox() {
        mSensor.quit();
        mBox.close();
    }

    /** Runs the request's answer on the main looper: its status, or its result when it has one. */
    private static Object await(AtomicReference<Object> reference) throws InterruptedException {
        for (int i = 0; i < 500 && reference.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reference.get();
    }

    private Object check() throws InterruptedException {
        final AtomicReference<Object> type = new AtomicReference<>();
        mSensor.sensorCheck((status, sensor) -> type.set(status == SensorCtrl.STATUS_OK ? sensor : status));
        return await(type);
    }

    private SensorCtrl.StatusInfo status() throws InterruptedException {
        final AtomicReference<Object> info = new AtomicReference<>();
        mSensor.sensorGetStatus((status, ctx) -> info.set(ctx != null ? ctx : status));
        return (SensorCtrl.StatusInfo) await(info);
    }

    @Test
    public void checkFindsThePluggedSensorAndItsStatus() throws Exception {
        assertEquals(SensorCtrl.SENSOR_TYPE_TEMPER, check());
        mSensor.mSensorType = SensorCtrl.SENSOR_TYPE_TEMPER;
        SensorCtrl.StatusInfo info = status();
        assertEquals("threshold", info.mMode);
        assertEquals(235000, info.mCurrent);
        assertFalse(info.mEnable);

        final AtomicReference<Object> set = new AtomicReference<>();
        mSensor.sensorUpdate(SensorCtrl.SENSOR_NAME_LIGHT, (status, ctx) -> set.set(status));
        assertEquals(SensorCtrl.STATUS_OK, await(set));
        assertEquals(SensorCtrl.SENSOR_TYPE_LIGHT, check());
    }

    @Test
    public void aCommandChangesTheSettingAndABadOneFails() throws Exception {
        mSensor.mSensorType = SensorCtrl.SENSOR_TYPE_TEMPER;
        final AtomicReference<Object> threshold = new AtomicReference<>();
        mSensor.sensorThresholdUpdate(true, "320000", (status, ctx) -> threshold.set(status));
        assertEquals(SensorCtrl.STATUS_OK, await(threshold));
        assertEquals(320000, status().mHigher);

        final AtomicReference<Object> mode = new AtomicReference<>();
        mSensor.sensorSwithMode("sideways", (status, ctx) -> mode.set(status));
        assertEquals(SensorCtrl.STATUS_SERVER_ERROR, await(mode));
    }
}
