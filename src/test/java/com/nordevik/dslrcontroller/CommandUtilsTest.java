/*
 * Calls CommandUtils against a WeyeFeyeBox fake camera box reached at its HOST, checking the HTTP
 * status and what the box then holds. startBox closes any running box before making a new one for
 * the named camera, and the @After method closes the last one. Covers setting and reading configs,
 * the writable-radio list, posting a script, and a start/stop recording cycle in video mode.
 */
package com.nordevik.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class CommandUtilsTest {
    /**
     * All calls go to the box's own host, so no real camera is needed.
     */
    private static final String HOST = WeyeFeyeBox.HOST;

    private WeyeFeyeBox mBox;

    private void startBox(String camera) throws IOException {
        stopBox();
        mBox = new WeyeFeyeBox(camera);
        mBox.start();
    }

    @After
    public void stopBox() {
        if (mBox != null) {
            mBox.close();
        }
    }

    @Test
    public void setConfigChangesWhatGetConfigReads() throws Exception {
        startBox("canon");
        // the query is escaped on the way, and a '+' stays a '+'
        assertEquals(200, CommandUtils.setConfigs(HOST, "exposurecompensation=+1/3"));
        // Reading the config back through CommandUtils proves the '+' reached the box unchanged.
        assertEquals("+1/3", CommandUtils.getConfig(HOST, CommandUtils.CONFIG_KEY_EXPOSUER_COMP).current_value);
        assertEquals(200, CommandUtils.setConfigs(HOST, "focusmode=AI Servo"));
        // Here the value is read from the box side, so the space in "AI Servo" is checked as the
        // camera received it.
        assertEquals("AI Servo", mBox.config("focusmode"));
        // Sets the value directly on the box, bypassing CommandUtils, to check that an empty
        // current value is returned as "" rather than dropped.
        mBox.cameraSide("imageformat", ""); // a setting the camera reports empty
        assertEquals("", CommandUtils.getConfig(HOST, "imageformat").current_value);

        // the popup lists: writable radio options only
        ArrayList<String> names = new ArrayList<String>();
        for (CommandUtils.Config config : CommandUtils.getConfigs(HOST, false, true)) {
            names.add(config.name);
        }
        // imageformat is expected in the list even with its empty current value.
        assertTrue(names.contains("whitebalance") && names.contains("imageformat"));
        assertFalse(names.contains("expprogram") || names.contains("viewfinder"));
    }

    @Test
    public void postsAScriptWithAnAccentedValueAndStopsARecording() throws Exception {
        startBox("canon");
        // The script carries a quoted value with a non-ASCII character; a 200 means the box
        // accepted it as sent.
        assertEquals(200, CommandUtils.postScript(HOST, "setconfig whitebalance \"Lumière du jour\";", 1));

        // Recording needs the camera in video mode first; 5000 is the timeout passed to the call.
        assertEquals(200, CommandUtils.processCommonCommand(HOST, CommandUtils.CGI_TO_VIDEOMODE, 5000));
        CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
        assertEquals(200, CommandUtils.startRecording(HOST, info));
        // The same RecordingInfo is passed to start and stop, and the stop is expected to clear
        // its mRecording flag.
        assertEquals(200, CommandUtils.stopRecording(HOST, info, 5000));
        assertFalse(info.mRecording);
    }
}
