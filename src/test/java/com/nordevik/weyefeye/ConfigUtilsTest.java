/*
 * Checks ConfigUtils.convertConfigString on camera values. Shutter fractions shorter than a second
 * become a reduced 1/n. Longer ones become seconds with a double-quote sign. Non-fractions and
 * other setting names pass through unchanged, and three fixed fractions map to named modes.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {

    private static String shutter(String raw) {
        return ConfigUtils.convertConfigString("shutterspeed", raw);
    }

    @Test
    public void shutterFractionsBecomeFractionsOrSeconds() {
        assertEquals("1/4000", shutter("1/4000"));
        // Worked cases: 10/1250 reduces to 1/125, 13/10 is 1.3 s, and 300/10 is 30 s.
        assertEquals("1/125", shutter("10/1250"));
        assertEquals("1.3\"", shutter("13/10"));
        assertEquals("30\"", shutter("300/10"));
        assertEquals("Auto", shutter("Auto"));
        assertEquals("13/10", ConfigUtils.convertConfigString("aperture", "13/10"));
    }

    @Test
    public void nikonSpecialValues() {
        assertEquals("Bulb", shutter("65535/65535"));
        assertEquals("X-sync", shutter("65535/65534"));
        assertEquals("Time", shutter("65535/65533"));
    }
}
