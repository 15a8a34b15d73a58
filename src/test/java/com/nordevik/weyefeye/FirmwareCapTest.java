/*
 * Checks FirmwareCap's four upgrade rules against version strings, with the mWeyeFeye2 flag set
 * directly on a new instance. rules() packs need, force, online-upgrade and station-mode answers
 * into one string of T and F, so each version's outcome is asserted in one line.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCapTest {

    /** need, force, online upgrade, station mode of a version, as "TFTT". */
    private static String rules(boolean weyeFeye2, String version) {
        FirmwareCap cap = new FirmwareCap();
        cap.mWeyeFeye2 = weyeFeye2;
        boolean[] r = {cap.needUpgrade(version), cap.forceUpgrade(version), cap.canDoOnlineUpgrade(version),
                cap.supportStationMode(version)};
        StringBuilder sb = new StringBuilder();
        for (boolean b : r) {
            sb.append(b ? 'T' : 'F');
        }
        return sb.toString();
    }

    @Test
    public void weyeFeye2AroundTheBundledVersion() {
        // For WeyeFeye 2, 1.9.9 needs and forces an upgrade but gets neither online upgrade nor
        // station mode. 2.0.x needs one without forcing it, and from 2.1.0 nothing is needed. The
        // 2.0.10 and 10.0.0 cases show versions compare by number, not as text.
        assertEquals("TTFF", rules(true, "1.9.9"));
        assertEquals("TFTT", rules(true, "2.0.0"));
        assertEquals("TFTT", rules(true, "2.0.10"));
        assertEquals("FFTT", rules(true, "2.1.0"));
        assertEquals("FFTT", rules(true, "2.1.1"));
        assertEquals("FFTT", rules(true, "10.0.0"));
    }

    @Test
    public void weyeFeye1IsNeverOfferedTheWeyeFeye2Firmware() {
        // With the flag off all four answers are false for each version tried, older or newer.
        assertEquals("FFFF", rules(false, "1.9.9"));
        assertEquals("FFFF", rules(false, "2.1.0"));
        assertEquals("FFFF", rules(false, "2.2.0"));
    }
}
