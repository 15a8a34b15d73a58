/*
 * Checks that a boot-completed broadcast makes the app start AntCoreService. The check reads the
 * next started service only after the main looper has run the broadcast's receiver.
 */
package com.iv.ant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBootBoardcastTest {

    @Test
    public void bootCompletedStartsTheAgentService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so it has to idle before the started
        // service is read; otherwise getNextStartedService can return null and getComponent()
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AntCoreService.class.getName(), started.getComponent().getClassName());
    }
}
