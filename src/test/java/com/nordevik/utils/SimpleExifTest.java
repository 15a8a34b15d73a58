/*
 * Checks that SimpleExif finds the EXIF block in a JPEG built by ExifJpeg and formats the tags the
 * viewer shows: exposure as a fraction or as decimal seconds, aperture after an F, ISO after its
 * prefix and bias after EV. It also checks that parseExif returns false for data that is no JPEG,
 * for a JPEG cut short before its EXIF segment, and for one whose EXIF marker is spoiled.
 */
package com.nordevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import box.ExifJpeg;

@RunWith(RobolectricTestRunner.class)
public class SimpleExifTest {

    /**
     * Fails at once if parsing fails, so every tag check runs on a parsed block.
     */
    private static SimpleExif parse(byte[] jpeg) {
        SimpleExif exif = new SimpleExif(jpeg, jpeg.length);
        assertTrue(exif.parseExif());
        return exif;
    }

    @Test
    public void readsTheTagsTheViewerShows() throws Exception {
        SimpleExif exif = parse(new ExifJpeg().toJpeg());
        assertEquals("Canon", exif.getTagValue(SimpleExif.TIFF_TAG_Make));
        assertEquals("2013:05:01 12:00:00", exif.getTagValue(SimpleExif.EXIF_TAG_DateTimeOriginal));
        assertEquals("64", exif.getTagValue(SimpleExif.EXIF_TAG_PixelXDimension));
        assertEquals("48", exif.getTagValue(SimpleExif.EXIF_TAG_PixelYDimension));
        // An exposure under a second prints as a fraction with an s.
        assertEquals("1/125s", exif.getTagValue(SimpleExif.EXIF_TAG_ExposureTime));
        assertEquals("F5.6", exif.getTagValue(SimpleExif.EXIF_TAG_FNumber));
        assertEquals("ISO400", exif.getTagValue(SimpleExif.EXIF_TAG_ISOSpeedRatings));
        assertEquals("Program", exif.getTagValue(SimpleExif.EXIF_TAG_ExposureProgram));
        // A negative bias keeps its sign and one decimal.
        assertEquals("EV-0.3", exif.getTagValue(SimpleExif.EXIF_TAG_ExposureBias));
    }

    @Test
    public void formatsLongExposuresAndWholeApertures() throws Exception {
        ExifJpeg nikon = new ExifJpeg();
        nikon.make = "NIKON CORPORATION";
        // 13/10 is 1.3, so an exposure of a second or more prints as a decimal: "1.3s".
        nikon.exposureNum = 13;
        nikon.exposureDen = 10;
        // 8/1 is whole, so it prints without decimals as "F8"; likewise a bias of 1/1 prints as
        // "EV1", with no plus sign.
        nikon.fNumberNum = 8;
        nikon.fNumberDen = 1;
        nikon.biasNum = 1;
        nikon.biasDen = 1;
        SimpleExif exif = parse(nikon.toJpeg());
        // mCanon stays false for this make.
        assertFalse(exif.mCanon);
        assertEquals("1.3s", exif.getTagValue(SimpleExif.EXIF_TAG_ExposureTime));
        assertEquals("F8", exif.getTagValue(SimpleExif.EXIF_TAG_FNumber));
        assertEquals("EV1", exif.getTagValue(SimpleExif.EXIF_TAG_ExposureBias));
    }

    @Test
    public void refusesDataThatIsNoJpegOrHasNoExif() throws Exception {
        // Eight bytes that open with the PNG signature rather than a JPEG start.
        byte[] png = {(byte)0x89, 'P', 'N', 'G', 0, 0, 0, 0};
        assertFalse(new SimpleExif(png, png.length).parseExif());
        byte[] jpeg = new ExifJpeg().toJpeg();
        byte[] cut = Arrays.copyOf(jpeg, 20); // a JPEG cut short after its JFIF segment, before any APP1
        assertFalse(new SimpleExif(cut, cut.length).parseExif());
        // Decoding one char per byte makes indexOf give the byte offset of the first "Exif"
        // marker; changing its first letter makes the segment unrecognised.
        jpeg[new String(jpeg, StandardCharsets.ISO_8859_1).indexOf("Exif")] = 'X';
        assertFalse(new SimpleExif(jpeg, jpeg.length).parseExif());
    }
}
