/*
 * Checks the sensor settings screen against the box's temperature sensor. tap clicks a control and
 * waits until the progress bar is hidden again after the request. temper() reads the box's stored
 * settings directly over HTTP, so each change is checked both on the screen and on the box.
 * Stepper values reach the box after the button is released. Box readings are in ten-thousandths:
 * 250000 shows as 25.0. When requests fail, the screen falls back to the values it last had.
 */
package com.nordevik.weyefeye;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nordevik.sensors.SensorCmdUtils;
import com.nordevik.sensors.SensorCtrl;
import com.nordevik.widget.Stepper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {
    private WeyeFeyeBox mBox;
    private ActivityController<SensorActivity> mController;
    private SensorActivity mActivity;

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST);
        // The controller is kept so the live-value test can pause and resume the screen.
        mController = Robolectric.buildActivity(SensorActivity.class, intent).setup();
        mActivity = mController.get();
    }

    @After
    public void stopBox() {
        mBox.close();
    }

    /** The temperature sensor's settings as the box keeps them. */
    private static SensorCtrl.StatusInfo temper() {
        // Fetched from the box's /temper CGI on port 8080, separately from anything the screen
        // holds.
        return SensorCmdUtils.httpGetStatus(SensorCmdUtils.buildHttpCgi(WeyeFeyeBox.HOST, 8080, "/temper"));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Taps the button and waits for the box's answer on the screen. */
    private void tap(int id) throws InterruptedException {
        mActivity.findViewById(id).performClick();
        // The hidden progress bar means the request has finished, whether or not it succeeded.
        await(() -> mActivity.findViewById(R.id.sensor_progress_bar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void setsUpTheSensorOfTheBox() throws Exception {
        // The temperature sensor is the one shown first.
        await(() -> text(R.id.tv_sensor_headline).equals(mActivity.getString(R.string.sensor_sensor_title_temper)));
        tap(R.id.btn_enable);
        await(() -> temper().mEnable);
        assertEquals(mActivity.getString(R.string.sensor_enable_on), text(R.id.btn_enable));
        // 23.5 is the box's starting reading.
        await(() -> text(R.id.tv_current_value_now).equals("23.5"));

        mActivity.findViewById(R.id.btn_trigger_action).performClick();
        // Item 2 of the trigger-action list is flash.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(() -> "flash".equals(temper().mAction));
        await(() -> text(R.id.btn_trigger_action).equals(mActivity.getString(R.string.sensor_trigger_action_flash)));

        // One press of the mode button switches the box to delta mode.
        tap(R.id.btn_mode);
        await(() -> "delta".equals(temper().mMode));
        mActivity.findViewById(R.id.btn_sensitive).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 of the sensitivity list stores a delta of 15000 and shows the low label.
        await(() -> temper().mDelta == 15000);
        await(() -> text(R.id.btn_sensitive).equals(mActivity.getString(R.string.sensor_sensitive_low)));
    }

    /** Lets go of a stepper button as a finger does. */
    private static void release(View button) {
        // Down and event times set to now; only the up is sent, since performClick already handled
        // the press.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aFahrenheitThresholdReachesTheBoxInCelsius() throws Exception {
        tap(R.id.btn_enable);
        mActivity.findViewById(R.id.btn_debug_sensor_select).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // no sensor chosen: the unit stays
        mActivity.findViewById(R.id.btn_debug_sensor_select).performClick();
        // Item 0 switches the display to Fahrenheit, so 30 degrees C shows as 86.0 (30 × 9 / 5 +
        // 32).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Stepper high = (Stepper) mActivity.findViewById(R.id.steper_threshold_high);
        await(() -> high.getTextView().getText().toString().equals("86.0")); // 30 degrees C

        View increase = high.findViewById(R.id.stepper_btn_increase);
        // One increase step in Fahrenheit is 1.0 and shows at once, before anything is sent.
        increase.performClick();
        assertEquals("87.0", high.getTextView().getText().toString());
        // The release sends the value; 30.5555 degrees C is stored as 305555.
        release(increase);
        await(() -> temper().mHigher == 305555); // (87 - 32) * 5 / 9 degrees C

        mActivity.findViewById(R.id.btn_debug_sensor_select).performClick();
        // Item 2 is humidity, shown as a percentage with no conversion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Stepper low = (Stepper) mActivity.findViewById(R.id.steper_threshold_low);
        await(() -> low.getTextView().getText().toString().equals("30.0")); // % humidity
        // After 70 decreases from 30.0, the shown value must be -5.0, below zero.
        for (int i = 0; i < 70; i++) {
            low.findViewById(R.id.stepper_btn_decrease).performClick();
        }
        assertEquals("-5.0", low.getTextView().getText().toString());
    }

    @Test
    public void theLiveValueComesBackAfterAPauseAndFailedRequestsLeaveTheBoxSettingsShown() throws Exception {
        await(() -> mActivity.findViewById(R.id.btn_enable).isEnabled());
        tap(R.id.btn_enable);
        await(() -> text(R.id.tv_current_value_now).equals("23.5"));
        mController.pause();
        // Two seconds of main-looper time pass while paused, then the box's reading changes to
        // 250000, which shows as 25.0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        mBox.sensorReads(250000);
        mController.resume();
        // The new reading shows after resume, so live updates start again.
        await(() -> text(R.id.tv_current_value_now).equals("25.0"));

        mBox.close(); // the box stops answering
        Stepper high = (Stepper) mActivity.findViewById(R.id.steper_threshold_high);
        View increase = high.findViewById(R.id.stepper_btn_increase);
        increase.performClick();
        // With the box gone, the step still shows at once: 30.0 becomes 30.5.
        assertEquals("30.5", high.getTextView().getText().toString());
        release(increase);
        // The failed send puts the shown threshold back to 30.0.
        await(() -> high.getTextView().getText().toString().equals("30.0"));
        tap(R.id.btn_enable);
        // The failed enable request leaves the on state showing.
        assertEquals(mActivity.getString(R.string.sensor_enable_on), text(R.id.btn_enable));
    }
}
