package com.iv.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntJsonFileParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AntJsonFileParser parse(String json) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return new AntJsonFileParser(file.getPath());
    }

    @Test
    public void missingFileOrBadJsonIsNotReadyAndMissingKeysGiveEmptyValues() throws Exception {
        assertFalse(new AntJsonFileParser(tmp.getRoot() + "/col_last.txt").ready);
        AntJsonFileParser bad = parse("{\"Camera\":[{\"IdVendor\":");
        assertFalse(bad.ready);
        assertEquals(0, bad.getJsonArray("Camera").length());

        AntJsonFileParser good = parse("{\"App\":{\"Version\":\"1.0\"},\"Camera\":[{},{}]}");
        assertTrue(good.ready);
        assertEquals(2, good.getJsonArray("Camera").length());
        assertEquals("1.0", good.getJsonObject("App").getString("Version"));
        assertEquals(0, good.getJsonArray("Firmware").length());
        assertEquals(0, good.getJsonObject("Settings").length());
    }
}
