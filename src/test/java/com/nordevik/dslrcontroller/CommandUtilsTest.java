package com.nordevik.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordevik.gallery.MediaFolder;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class CommandUtilsTest {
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
    public void infoTellsTheCameraAndABusySession() throws Exception {
        startBox("canon");
        Dslr canon = new Dslr();
        assertEquals(200, CommandUtils.getInfo(HOST, canon));
        assertEquals(Dslr.VENDOR_CANON, canon.idVendor);
        assertEquals(Dslr.PRODUCT_CANON_60D, canon.idProduct);
        assertEquals("Canon EOS 60D", canon.model);
        assertEquals("2.1.0", canon.version);
        assertTrue(canon.mWf2 && !canon.mWfs);
        assertEquals(0, canon.status & Dslr.DSLR_STATUS_SESSION_BUSY);

        assertEquals(200, CommandUtils.createSession(HOST, "another-phone", 5000));
        Dslr busy = new Dslr();
        CommandUtils.getInfo(HOST, busy);
        assertEquals(Dslr.DSLR_STATUS_SESSION_BUSY, busy.status & Dslr.DSLR_STATUS_SESSION_BUSY);

        startBox("nikon");
        Dslr nikon = new Dslr();
        assertEquals(200, CommandUtils.getInfo(HOST, nikon));
        assertEquals("D800", Dslr.queryModel(nikon.idVendor, nikon.idProduct));

        startBox("nocamera");
        Dslr none = new Dslr();
        assertEquals(200, CommandUtils.getInfo(HOST, none));
        assertEquals(0, none.idProduct);
        assertEquals("", none.vendor);

        mBox.close();
        assertEquals(CommandUtils.STATUS_IO_ERROR, CommandUtils.getInfo(HOST, new Dslr()));
    }

    @Test
    public void oneTokenHoldsTheSession() throws Exception {
        startBox("canon");
        assertEquals(200, CommandUtils.createSession(HOST, "phone-a", 5000));
        assertNotEquals(200, CommandUtils.createSession(HOST, "phone-b", 5000));
        assertNotEquals(200, CommandUtils.verifySession(HOST, "phone-b", 5000));
        assertEquals(200, CommandUtils.verifySession(HOST, "phone-a", 5000));

        assertEquals(200, CommandUtils.closeSession(HOST, "phone-a", 5000));
        assertEquals(200, CommandUtils.createSession(HOST, "phone-b", 5000));
    }

    @Test
    public void setConfigChangesWhatGetConfigReads() throws Exception {
        startBox("canon");
        CommandUtils.Config iso = CommandUtils.getConfig(HOST, CommandUtils.CONFIG_KEY_ISO);
        assertEquals(CommandUtils.Config.RADIO, iso.type);
        assertEquals("400", iso.current_value);
        assertTrue(iso.list.contains("800"));
        assertEquals(200, CommandUtils.setConfigs(HOST, "iso=800"));
        assertEquals("800", CommandUtils.getConfig(HOST, CommandUtils.CONFIG_KEY_ISO).current_value);

        // the query is escaped on the way, and a '+' stays a '+'
        assertEquals(200, CommandUtils.setConfigs(HOST, "exposurecompensation=+1/3"));
        assertEquals("+1/3", CommandUtils.getConfig(HOST, CommandUtils.CONFIG_KEY_EXPOSUER_COMP).current_value);
        assertEquals(200, CommandUtils.setConfigs(HOST, "focusmode=AI Servo"));
        assertEquals("AI Servo", mBox.config("focusmode"));

        assertTrue(CommandUtils.getConfig(HOST, CommandUtils.CONFIG_KEY_EXPOSUER_PROGRAM).ro);
        assertNotEquals(200, CommandUtils.setConfigs(HOST, "expprogram=P"));
        assertNotEquals(200, CommandUtils.setConfigs(HOST, "iso=123"));

        // the popup lists: writable radio options only
        ArrayList<String> names = new ArrayList<String>();
        for (CommandUtils.Config config : CommandUtils.getConfigs(HOST, false, true)) {
            names.add(config.name);
        }
        assertTrue(names.contains("whitebalance"));
        assertFalse(names.contains("expprogram") || names.contains("viewfinder"));
    }

    @Test
    public void captureReturnsTheNewFile() throws Exception {
        startBox("canon");
        CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
        assertEquals(200, CommandUtils.capture(HOST, true, 5000, info));
        assertTrue(info.mFileName.endsWith(".JPG"));
        assertTrue(mBox.files(0).contains(info.mFileName));

        startBox("nocamera");
        assertNotEquals(200, CommandUtils.capture(HOST, false, 5000, new CommandUtils.RecordingInfo()));
    }

    @Test
    public void foldersAreListedAndAFileDeleted() throws Exception {
        startBox("nikon");
        ArrayList<MediaFolder> folders = CommandUtils.listDCIMfolder(HOST, 0, 5000, true);
        assertEquals(1, folders.size());
        MediaFolder folder = folders.get(0);
        assertEquals(mBox.files(0).size(), folder.amount);
        String newest = "/slot0/DCIM/" + folder.name + "/" + folder.first_file_name;
        assertTrue(mBox.files(0).contains(newest));

        assertEquals(200, CommandUtils.deleteFile(HOST, newest));
        assertFalse(mBox.files(0).contains(newest));
        assertEquals(folder.amount - 1, CommandUtils.listDCIMfolder(HOST, 0, 5000, true).get(0).amount);
        assertNotEquals(200, CommandUtils.deleteFile(HOST, newest));

        // the D800 has a second card, the 60D none
        assertNotNull(CommandUtils.listDCIMfolder(HOST, 1, 5000, true));
        startBox("canon");
        assertNull(CommandUtils.listDCIMfolder(HOST, 1, 5000, true));
    }
}
