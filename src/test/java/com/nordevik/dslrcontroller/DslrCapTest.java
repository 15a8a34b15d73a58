/*
 * Checks DslrCap's capability table: getCapById looks up a model by its USB vendor and product ids
 * and returns null for any pair it does not know. queryCap, given a host, a model name and ids,
 * still returns capabilities when the ids are unknown by going on the model name. The asserts pin
 * individual flags and raw live-view prefixes per model, so a change to one table row shows up
 * here.
 */
package com.nordevik.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DslrCapTest {

    @Test
    public void canonModelsByProductId() {
        DslrCap eos60d = DslrCap.getCapById(0x4a9, 0x3215);
        assertTrue(eos60d.canLiveview && eos60d.canRecording && eos60d.canAf);
        assertTrue(eos60d.canBulb && eos60d.canDof && eos60d.canContCapture);
        assertTrue(eos60d.rawLiveviewInRecording);
        // The prefix differs per model, as the 5D Mark II row below shows with a different size.
        assertEquals("raw720x480://", eos60d.rawLiveviewPrefix);
        assertTrue(eos60d.turnoffLiveviewInContinue);

        DslrCap eos5d2 = DslrCap.getCapById(0x4a9, 0x3199);
        assertEquals("raw720x425://", eos5d2.rawLiveviewPrefix);
        assertFalse(eos5d2.turnoffLiveviewInContinue);

        DslrCap eos450d = DslrCap.getCapById(0x4a9, 0x3145);
        assertFalse(eos450d.canContCapture);
        assertFalse(eos450d.canRecording);
    }

    @Test
    public void nikonModelsByProductId() {
        DslrCap d800 = DslrCap.getCapById(0x4b0, 0x042a);
        assertTrue(d800.canBulb);
        assertFalse(d800.canDof);
        assertTrue(d800.canContCapture);
        assertFalse(d800.turnoffLiveviewInContinue);

        DslrCap d90 = DslrCap.getCapById(0x4b0, 0x0421);
        assertFalse(d90.canBulb);
        assertFalse(d90.canRecording);
    }

    @Test
    public void unknownIdsFallBackToTheModelName() {
        // A known vendor with an unknown product id gives null.
        assertNull(DslrCap.getCapById(0x4a9, 0x9999));
        // A known product id under another vendor id also gives null, so the lookup needs both ids
        // to match.
        assertNull(DslrCap.getCapById(0x1234, 0x3215));

        // Both ids here are unknown to the table, so only the name "Canon EOS 700D" can produce
        // these capabilities.
        DslrCap eos700d = DslrCap.queryCap("127.0.0.1", "Canon EOS 700D", 0x4a9, 0x9999);
        assertTrue(eos700d.canBulb && eos700d.rawLiveviewInRecording && eos700d.canDof);
        DslrCap eos70d = DslrCap.queryCap("127.0.0.1", "Canon EOS 70D", 0x4a9, 0x9998);
        // "Canon EOS 70D" gives different flags from "Canon EOS 700D", so the name match tells the
        // two apart rather than matching on a shared prefix.
        assertFalse(eos70d.rawLiveviewInRecording);
    }
}
