package com.nordevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public class MainLooper {

    /** Lets the main looper run what workers and tasks post, until the condition holds or ten seconds pass. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, running whatever has been posted to the
        // main looper in between.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }
}
