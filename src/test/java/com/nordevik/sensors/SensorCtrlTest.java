/*
 * Checks SensorCtrl's requests against a box: a bad mode name is refused with a server error, and
 * a motion sensor, once its type is set, accepts an interval. Each request takes a callback that
 * records its status in an AtomicReference, and await() moves the main looper on until that status
 * appears.
 */
package com.nordevik.sensors;

import static org.junit.Assert.assertEquals;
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
        // Points at the box's host on port 8080; stopBox quits it before closing the box.
        mSensor = new SensorCtrl(RuntimeEnvironment.getApplication(), WeyeFeyeBox.HOST, 8080);
    }

    @After
    public void stopBox() {
        mSensor.quit();
        mBox.close();
    }

    /** Runs the request's answer on the main looper: its status, or its result when it has one. */
    private static Object await(AtomicReference<Object> reference) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each (about 5 s), idling the main looper every round
        // so a posted answer can run; gives null if none arrives.
        for (int i = 0; i < 500 && reference.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reference.get();
    }

    @Test
    public void aBadModeFails() throws Exception {
        // Sets the type field directly instead of asking the box which sensor is plugged in.
        mSensor.mSensorType = SensorCtrl.SENSOR_TYPE_TEMPER;
        final AtomicReference<Object> mode = new AtomicReference<>();
        mSensor.sensorSwithMode("sideways", (status, ctx) -> mode.set(status));
        // The callback's status, not an exception, carries the refusal.
        assertEquals(SensorCtrl.STATUS_SERVER_ERROR, await(mode));
    }

    @Test
    public void aMotionSensorTakesItsInterval() throws Exception {
        final AtomicReference<Object> plugged = new AtomicReference<>();
        // Querying the sensor by its name must succeed before the type is set by hand and the
        // interval sent.
        mSensor.sensorUpdate(SensorCtrl.SENSOR_NAME_PIR, (status, ctx) -> plugged.set(status));
        assertEquals(SensorCtrl.STATUS_OK, await(plugged));
        mSensor.mSensorType = SensorCtrl.SENSOR_TYPE_PIR;
        final AtomicReference<Object> interval = new AtomicReference<>();
        mSensor.sensorInterval(30, (status, ctx) -> interval.set(status));
        assertEquals(SensorCtrl.STATUS_OK, await(interval));
    }
}
