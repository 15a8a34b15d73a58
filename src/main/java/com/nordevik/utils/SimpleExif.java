/*
 * Pulls a small set of Exif fields out of an in-memory JPEG and keeps them as display strings
 * keyed by tag number. parseExif first walks the JPEG marker segments to copy the APP1 payload,
 * then checks the Exif header and the TIFF byte-order mark, and hands IFD0 to readTags. readTags
 * walks each 12-byte directory entry, calls readTagValue to decode it by TIFF type, and recurses
 * into the Exif sub-IFD and the maker-note directory. Parsing sets mBigEnd, mCanon and the
 * maker-note length, and later entries in the same walk read them, so decoding depends on the
 * order in which entries are reached. Callers construct an instance, call parseExif, then read
 * results through getTagValue or mExifInfoMap.
 */
package com.nordevik.utils;

import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Each instance parses one buffer; results and the flags set during parsing stay in the instance
 * afterwards.
 */
public class SimpleExif {
    /**
     * Being a compile-time false constant, it skips every verbose log call and makes logParsedExif
     * return at once.
     */
    public static final boolean DEBUG = false;

    public static final int EXIF_PAYLOAD_MAX_SIZE = (300 * 1024);

    public static final String TAG = "SimpleExif";

    /**
     * Tag numbers below are compared against the 16-bit tag field of each directory entry in
     * readTags and readTagValue.
     */
    public static final int TIFF_TAG_ExifIFDPointer = 0x8769;

    public static final int TIFF_TAG_Make = 0x010f;

    public static final int EXIF_TAG_DateTimeOriginal = 0x9003;

    public static final int EXIF_TAG_PixelXDimension = 0xA002;

    public static final int EXIF_TAG_PixelYDimension = 0xA003;

    public static final int EXIF_TAG_ISOSpeedRatings = 0x8827;

    public static final int EXIF_TAG_MakerNote = 0x927C;

    public static final int EXIF_TAG_FNumber = 0x829D;

    public static final int EXIF_TAG_ExposureTime = 0x829A;

    public static final int EXIF_TAG_ExposureProgram = 0x8822;

    public static final int EXIF_TAG_ExposureBias = 0x9204;

    /**
     * Not read from the file: used only as the mExifInfoMap key under which both maker-note paths
     * store derived white-balance text.
     */
    public static final int EXIF_TAG_XX_WhiteBalance = 0xEEEE;

    /**
     * Matched against entry tags inside the maker-note directory, but only acted on while mCanon
     * is true and the entry holds more than one short.
     */
    public static final int EXIF_TAG_MakerNote_Sub04 = 0x04;

    private static final String UnknowTag = "UnknowTag";

    /**
     * Sentinel that readTagValue returns when it consumed or skipped an entry rather than
     * producing a usable number or offset.
     */
    public static final int VALUE_IGNORE = 9999998;

    /**
     * Sentinel for unsupported types and null input; readTags would treat either sentinel as an
     * offset only for the two pointer-like tags it follows.
     */
    public static final int VALUE_UNKNOWN = 9999999;

    /**
     * Byte offset from the start of the sub-04 short array to the white-balance short, which is
     * the short at index 7 (7 × 2 = 14).
     */
    public static final int EXIF_TAG_MakerNote_Sub04_Canon_WB_Offset = 14;

    /**
     * Indexed directly by the ExposureProgram short; readTagValue checks the range 0..9 first and
     * stores nothing outside it, for any maker.
     */
    public static final String[] sCanonExposureProgramArray = new String[] {
            "Not Defined", // 0
            "Manual", // 1
            "Program", // 2
            "Aperture-priority", // 3
            "Shutter speed priority", // 4
            "Creative (Slow speed)", // 5
            "Action (High speed)", // 6
            "Portrait", // 7
            "Landscape", // 8
            "Bulb" // 9
    };

    /**
     * Indexed by the short read at EXIF_TAG_MakerNote_Sub04_Canon_WB_Offset; indices 0..20 are
     * valid and others store nothing.
     */
    public static final String[] sCanonWhiteBalcnceArray = new String[] {
            "Auto", // 0
            "Daylight", // 1
            "Cloudy", // 2
            "Tungsten", // 3
            "Fluorescent", // 4
            "Flash", // 5
            "Custom", // 6
            "Black & White", // 7
            "Shade", // 8
            "Manual Temperature(Kelvin)", // 9
            "PC Set1", // 10
            "PC Set2", // 11
            "PC Set3", // 12
            "Daylight Fluorescent", // 13
            "Custom 1", // 14
            "Custom 2", // 15
            "Underwater", // 16
            "Custom 3", // 17
            "Custom 4", // 18
            "PC Set4", // 19
            "PC Set5" // ==20
    };

    /**
     * readTagValue checks this tag number whenever mCanon is false, whichever directory is being
     * read at the time.
     */
    public static final int EXIF_TAG_NIKON_MakeNote_White_Balance = 0x05;

    /**
     * Parallel to sWeyeFeyeWhiteBalanceArray: convertNikonWbToWeyefeyeWb returns the entry at the
     * same index, so both arrays must keep the same length and order.
     */
    public static final String[] sNikonMakeNoteWhiteBalanceArray = new String[] {
            "INCANDESCENT", // 0
            "AUTO", // 1
            "SUNNY", // 2
            "COOL WHT FL", // 3
            "FLASH", // 4
            "CLOUDY", // 5
            "SHADE", // 6
            "PRESET" // 7
    };

    /**
     * Output side of the mapping; index i here is returned when the input contains entry i of
     * sNikonMakeNoteWhiteBalanceArray.
     */
    public static final String[] sWeyeFeyeWhiteBalanceArray = new String[] {
            "Tungsten", // 0
            "auto", // 1
            "dayl", // 2
            "fluore", // 3
            "flash", // 4
            "cloudy", // 5
            "shade", // 6
            "preset" // 7
    };

    /**
     * Set by formatExifPayload from the TIFF header and used for every multi-byte read of both the
     * payload and the copied maker note.
     */
    public boolean mBigEnd = false; // default to little endian

    /**
     * Starts true and changes only when the Make entry is decoded; when false, readTags caps
     * directories at 37 entries and takes the copied maker-note path.
     */
    public boolean mCanon = true;

    /**
     * Written by readTagValue when a type-7 MakerNote entry is seen with mCanon false, and read by
     * readTags right after as the number of bytes to copy.
     */
    private int mNikonMakeNoteSubExifPayloadLen = 0;

    /**
     * The five static maps serve only to name tags for debug logging in readTags; which map is
     * passed never changes what gets stored.
     */
    private static SparseArray<String> sExifTagsMap;

    private static SparseArray<String> sTiffTagsMap;

    private static SparseArray<String> sGpsTagsMap;

    private static SparseArray<String> sCanonMakerNoteTagsMap;

    private static SparseArray<String> sNikonMakerNoteTagsMap;

    /**
     * Holds only the formatted strings readTagValue chooses to keep, such as "ISO100" or "F2.8",
     * not every tag in the file.
     */
    public SparseArray<String> mExifInfoMap;

    /**
     * Kept by reference as given to the constructor; no bytes are copied until an APP1 segment is
     * found.
     */
    private byte[] mJpegBuff;

    /**
     * Upper bound used by the marker scan, so it may be shorter than mJpegBuff to limit parsing to
     * a prefix.
     */
    private int mJpegLen;

    /**
     * Copy of the APP1 segment body, which starts with the four bytes "Exif" followed by the TIFF
     * header at offset 6.
     */
    private byte[] mExifPayload;

    /**
     * Copy of the maker-note bytes; offsets inside it are resolved against its own start, not
     * against mExifPayload.
     */
    private byte[] mNikonMakeNoteSubExifPayload;

    static {
        // Runs once per class load, so all instances share these lookup tables.
        sExifTagsMap = new SparseArray<String>();
        sExifTagsMap.put(0x9000, "ExifVersion");

        sExifTagsMap.put(0xa000, "FlashpixVersion");
        sExifTagsMap.put(0xa001, "ColorSpace");
        sExifTagsMap.put(0xA002, "PixelXDimension");
        sExifTagsMap.put(0xA003, "PixelYDimension");

        sExifTagsMap.put(0x9101, "ComponentsConfiguration");
        sExifTagsMap.put(0x9102, "CompressedBitsPerPixel");
        sExifTagsMap.put(0x927C, "MakerNote");
        sExifTagsMap.put(0x9286, "UserComment");
        sExifTagsMap.put(0xA004, "RelatedSoundFile");
        sExifTagsMap.put(0x9003, "DateTimeOriginal");
        sExifTagsMap.put(0x9004, "DateTimeDigitized");
        sExifTagsMap.put(0x9290, "SubsecTime");
        sExifTagsMap.put(0x9291, "SubsecTimeOriginal");
        sExifTagsMap.put(0x9292, "SubsecTimeDigitized");

        // 图像数据的tag
        sExifTagsMap.put(0x829a, "ExposureTime");
        sExifTagsMap.put(0x829d, "FNumber");
        sExifTagsMap.put(0x8822, "ExposureProgram");
        sExifTagsMap.put(0x8824, "SpectralSensitivity");
        sExifTagsMap.put(0x8827, "ISOSpeedRatings");
        sExifTagsMap.put(0x8828, "OECF");
        sExifTagsMap.put(0x9201, "ShutterSpeedValue");
        sExifTagsMap.put(0x9202, "ApertureValue");
        sExifTagsMap.put(0x9203, "BrightnessValue");
        sExifTagsMap.put(0x9204, "ExposureBias");
        sExifTagsMap.put(0x9205, "MaxApertureValue");
        sExifTagsMap.put(0x9206, "SubjectDistance");
        sExifTagsMap.put(0x9207, "MeteringMode");
        sExifTagsMap.put(0x9208, "LightSource");
        sExifTagsMap.put(0x9209, "Flash");
        sExifTagsMap.put(0x9214, "SubjectArea");
        sExifTagsMap.put(0x920a, "FocalLength");
        sExifTagsMap.put(0xa20b, "FlashEnergy");
        sExifTagsMap.put(0xa20c, "SpatialFrequencyResponse");
        sExifTagsMap.put(0xa20e, "FocalPlaneXResolution");
        sExifTagsMap.put(0xa20f, "FocalPlaneYResolution");
        sExifTagsMap.put(0xa210, "FocalPlaneResolutionUnit");
        sExifTagsMap.put(0xa214, "SubjectLocation");
        sExifTagsMap.put(0xA215, "ExposureIndex");
        sExifTagsMap.put(0xA217, "SensingMethod");
        sExifTagsMap.put(0xA300, "FileSource");
        sExifTagsMap.put(0xA301, "SceneType");
        sExifTagsMap.put(0xA302, "CFAPattern");
        sExifTagsMap.put(0xA401, "CustomRendered");
        sExifTagsMap.put(0xA402, "ExposureMode");
        sExifTagsMap.put(0xA403, "WhiteBalance");
        sExifTagsMap.put(0xA404, "DigitalZoomRation");
        sExifTagsMap.put(0xA405, "FocalLengthIn35mmFilm");
        sExifTagsMap.put(0xA406, "SceneCaptureType");
        sExifTagsMap.put(0xA407, "GainControl");
        sExifTagsMap.put(0xA408, "Contrast");
        sExifTagsMap.put(0xA409, "Saturation");
        sExifTagsMap.put(0xA40A, "Sharpness");
        sExifTagsMap.put(0xA40B, "DeviceSettingDescription");
        sExifTagsMap.put(0xA40C, "SubjectDistanceRange");

        // atom
        sExifTagsMap.put(0xA005, "InteroperabilityIFDPointer");
        sExifTagsMap.put(0xA420, "ImageUniqueID");

        sTiffTagsMap = new SparseArray<String>();
        sTiffTagsMap.put(0x0100, "ImageWidth");
        sTiffTagsMap.put(0x0101, "ImageHeight");
        sTiffTagsMap.put(0x8769, "ExifIFDPointer");
        sTiffTagsMap.put(0x8825, "GPSInfoIFDPointer");
        sTiffTagsMap.put(0xA005, "InteroperabilityIFDPointer");

        sTiffTagsMap.put(0x0102, "BitsPerSample");
        sTiffTagsMap.put(0x0103, "Compression");
        sTiffTagsMap.put(0x0106, "PhotometricInterpretation");
        sTiffTagsMap.put(0x0112, "Orientation");
        sTiffTagsMap.put(0x0115, "SamplesPerPixel");
        sTiffTagsMap.put(0x011C, "PlanarConfiguration");
        sTiffTagsMap.put(0x0212, "YCbCrSubSampling");
        sTiffTagsMap.put(0x0213, "YCbCrPositioning");
        sTiffTagsMap.put(0x011A, "XResolution");
        sTiffTagsMap.put(0x011B, "YResolution");
        sTiffTagsMap.put(0x0128, "ResolutionUnit");
        sTiffTagsMap.put(0x0111, "StripOffsets");
        sTiffTagsMap.put(0x0116, "RowsPerStrip");
        sTiffTagsMap.put(0x0117, "StripByteCounts");
        sTiffTagsMap.put(0x0201, "JPEGInterchangeFormat");
        sTiffTagsMap.put(0x0202, "JPEGInterchangeFormatLength");
        sTiffTagsMap.put(0x012D, "TransferFunction");
        sTiffTagsMap.put(0x013E, "WhitePoint");
        sTiffTagsMap.put(0x013F, "PrimaryChromaticities");
        sTiffTagsMap.put(0x0211, "YCbCrCoefficients");
        sTiffTagsMap.put(0X0214, "ReferenceBlackWhite");
        sTiffTagsMap.put(0x0132, "DateTime");
        sTiffTagsMap.put(0x010e, "ImageDescription");
        sTiffTagsMap.put(0x010f, "Make");
        sTiffTagsMap.put(0x0110, "Model");
        sTiffTagsMap.put(0x0131, "Software");
        sTiffTagsMap.put(0x013B, "Artist");
        sTiffTagsMap.put(0x8298, "Copyright");

        sGpsTagsMap = new SparseArray<String>();
        sGpsTagsMap.put(0x0000, "GPSVersionID");
        sGpsTagsMap.put(0x0001, "GPSLatitudeRef");
        sGpsTagsMap.put(0x0002, "GPSLatitude");
        sGpsTagsMap.put(0x0003, "GPSLongitudeRef");
        sGpsTagsMap.put(0x0004, "GPSLongitude");
        sGpsTagsMap.put(0x0005, "GPSAltitudeRef");
        sGpsTagsMap.put(0x0006, "GPSAltitude");
        sGpsTagsMap.put(0x0007, "GPSTimeStamp");
        sGpsTagsMap.put(0x0008, "GPSSatellites");
        sGpsTagsMap.put(0x0009, "GPSStatus");
        sGpsTagsMap.put(0x000A, "GPSMeasureMode");
        sGpsTagsMap.put(0x000B, "GPSDOP");
        sGpsTagsMap.put(0x000C, "GPSSpeedRef");
        sGpsTagsMap.put(0x000D, "GPSSpeed");
        sGpsTagsMap.put(0x000E, "GPSTrackRef");
        sGpsTagsMap.put(0x000F, "GPSTrack");
        sGpsTagsMap.put(0x0010, "GPSImgDirectionRef");
        sGpsTagsMap.put(0x0011, "GPSImgDirection");
        sGpsTagsMap.put(0x0012, "GPSMapDatum");
        sGpsTagsMap.put(0x0013, "GPSDestLatitudeRef");
        sGpsTagsMap.put(0x0014, "GPSDestLatitude");
        sGpsTagsMap.put(0x0015, "GPSDestLongitudeRef");
        sGpsTagsMap.put(0X0016, "GPSDestLongitude");
        sGpsTagsMap.put(0x0017, "GPSDestBearingRef");
        sGpsTagsMap.put(0x0018, "GPSDestBearing");
        sGpsTagsMap.put(0x0019, "GPSDestDistanceRef");
        sGpsTagsMap.put(0X001A, "GPSDestDistance");
        sGpsTagsMap.put(0x001B, "GPSProcessingMethod");
        sGpsTagsMap.put(0x001C, "GPSAreaInformation");
        sGpsTagsMap.put(0x001D, "GPSDateStamp");
        sGpsTagsMap.put(0x001E, "GPSDifferential");

        sCanonMakerNoteTagsMap = new SparseArray<String>();
        sCanonMakerNoteTagsMap.put(0x0001, "CanonCameraSettings");
        sCanonMakerNoteTagsMap.put(0x0002, "CanonFocalLength");
        sCanonMakerNoteTagsMap.put(0x0003, "CanonFlashInfo");
        sCanonMakerNoteTagsMap.put(0x0004, "CanonShotInfo");
        sCanonMakerNoteTagsMap.put(0x0005, "CanonPanorama");
        sCanonMakerNoteTagsMap.put(0x0006, "CanonImageType");
        sCanonMakerNoteTagsMap.put(0x0007, "CanonFirmwareVersion");
        sCanonMakerNoteTagsMap.put(0x0008, "FileNumber");

        sNikonMakerNoteTagsMap = new SparseArray<String>();
        sNikonMakerNoteTagsMap.put(0x00001, "Ni_MakeNote_Nikon Makernote Version");
        sNikonMakerNoteTagsMap.put(0x00002, "Ni_MakeNote_ISO Speed Used");
        sNikonMakerNoteTagsMap.put(0x00003, "Ni_MakeNote_Colour Mode");
        sNikonMakerNoteTagsMap.put(0x00004, "Ni_MakeNote_Quality");
        sNikonMakerNoteTagsMap.put(0x00005, "Ni_MakeNote_White_Balance");
        sNikonMakerNoteTagsMap.put(0x00006, "Ni_MakeNote_Sharpening");
        sNikonMakerNoteTagsMap.put(0x00007, "Ni_MakeNote_Focus Mode");
        sNikonMakerNoteTagsMap.put(0x00008, "Ni_MakeNote_Flash Setting");
        sNikonMakerNoteTagsMap.put(0x00009, "Ni_MakeNote_Auto Flash Mode");
        sNikonMakerNoteTagsMap.put(0x0000B, "Ni_MakeNote_White Balance Bias Value");
        sNikonMakerNoteTagsMap.put(0x0000C, "Ni_MakeNote_White Balance Red, Blue Coefficients?");
        sNikonMakerNoteTagsMap.put(0x0000F, "Ni_MakeNote_ISO Selection?");
        sNikonMakerNoteTagsMap.put(0x00012, "Ni_MakeNote_Flash Compensation");
        sNikonMakerNoteTagsMap.put(0x00013, "Ni_MakeNote_ISO Speed Requested");
        sNikonMakerNoteTagsMap.put(0x00016, "Ni_MakeNote_Photo corner coordinates");
        sNikonMakerNoteTagsMap.put(0x00018, "Ni_MakeNote_Flash Bracket Compensation Applied");
        sNikonMakerNoteTagsMap.put(0x00019, "Ni_MakeNote_AE Bracket Compensation Applied");
        sNikonMakerNoteTagsMap.put(0x00080, "Ni_MakeNote_Image Adjustment?");
        sNikonMakerNoteTagsMap.put(0x00081, "Ni_MakeNote_Tone Compensation (Contrast)");
        sNikonMakerNoteTagsMap.put(0x00082, "Ni_MakeNote_Auxiliary Lens (Adapter)");
        sNikonMakerNoteTagsMap.put(0x00083, "Ni_MakeNote_Lens Type?");
        sNikonMakerNoteTagsMap.put(0x00084, "Ni_MakeNote_Lens Min/Max Focal Length, Max Aperture");
        sNikonMakerNoteTagsMap.put(0x00085, "Ni_MakeNote_Manual Focus Distance?");
        sNikonMakerNoteTagsMap.put(0x00086, "Ni_MakeNote_Digital Zoom Factor?");
        sNikonMakerNoteTagsMap.put(0x00087, "Ni_MakeNote_Flash Used");
        sNikonMakerNoteTagsMap.put(0x00088, "Ni_MakeNote_Auto Focus Area");
        sNikonMakerNoteTagsMap.put(0x00089, "Ni_MakeNote_Bracketing & Shooting Mode");
        sNikonMakerNoteTagsMap.put(0x0008D, "Ni_MakeNote_Colour Mode");
        sNikonMakerNoteTagsMap.put(0x0008F, "Ni_MakeNote_Scene Mode?");
        sNikonMakerNoteTagsMap.put(0x00090, "Ni_MakeNote_Lighting Type");
        sNikonMakerNoteTagsMap.put(0x00092, "Ni_MakeNote_Hue Adjustment");
        sNikonMakerNoteTagsMap.put(0x00094, "Ni_MakeNote_Saturation?");
        sNikonMakerNoteTagsMap.put(0x00095, "Ni_MakeNote_Noise Reduction");
        sNikonMakerNoteTagsMap.put(0x000a7, "Ni_MakeNote_Total Number of Shutter Releases for Camera");
        sNikonMakerNoteTagsMap.put(0x000a9, "Ni_MakeNote_Image optimisation");
        sNikonMakerNoteTagsMap.put(0x000aa, "Ni_MakeNote_Saturation");
        sNikonMakerNoteTagsMap.put(0x000ab, "Ni_MakeNote_Digital Vari-Program");
    }

    /**
     * Only stores the buffer and prepares an empty result map; parseExif must be called before any
     * tag can be read.
     */
    public SimpleExif(byte[] jpegBuff, int jpegLen) {

        mJpegBuff = jpegBuff;
        mJpegLen = jpegLen;

        mExifInfoMap = new SparseArray<String>();
    }

    /**
     * Byte order has no effect on a single byte; masking with 0xff gives 0..255, so the marker
     * byte 0xE1 reads as 225 instead of -31.
     */
    private static short getUnsignedByte(byte[] data, int offset, boolean bBigEnd) {
        if (DEBUG)
            Log.i(TAG, "getUnsignedByte offset:" + offset);

        // Wraps the whole array and uses an absolute get, so the buffer's position and limit do
        // not matter here.
        ByteBuffer bb = ByteBuffer.wrap(data);

        if (bBigEnd)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);
        return (short)(bb.get(offset) & 0xff);

    }

    /**
     * The two-byte window starts at offset, so getShort reads data[offset] and data[offset+1];
     * masking turns big-endian FF E1 into 65505 instead of -31.
     */
    private static int getUnsignedShort(byte[] data, int offset, boolean bBigEnd) {
        if (DEBUG)
            Log.i(TAG, "getUnsignedShort offset:" + offset);

        ByteBuffer bb = ByteBuffer.wrap(data, offset, 2);

        if (bBigEnd)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getShort() & 0x0ffff;
    }

    /**
     * Same two-byte read as getUnsignedShort without the mask, so FF E1 big-endian comes back as
     * -31.
     */
    private static int getSignedShort(byte[] data, int offset, boolean bBigEnd) {
        if (DEBUG)
            Log.i(TAG, "getSignedShort offset:" + offset);

        ByteBuffer bb = ByteBuffer.wrap(data, offset, 2);

        if (bBigEnd)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getShort();
    }

    /**
     * Reads four bytes in the given order as a Java int; little-endian 08 00 00 00 gives 8.
     */
    private static int getUnsignedLong(byte[] data, int offset, boolean bBigEnd) {
        if (DEBUG)
            Log.i(TAG, "getUnsignedLong offset:" + offset);

        ByteBuffer bb = ByteBuffer.wrap(data, offset, 4);

        if (bBigEnd)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();
    }

    /**
     * Four-byte read used for the signed-rational type in readTagValue.
     */
    private static int getSignedLong(byte[] data, int offset, boolean bBigEnd) {
        if (DEBUG)
            Log.i(TAG, "getSignedLong offset:" + offset);

        ByteBuffer bb = ByteBuffer.wrap(data, offset, 4);

        if (bBigEnd)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();
    }

    /*
     * 读出并打印所有解析到的exif数据
     */
    public void logParsedExif() {
        // Returns at once unless DEBUG is true, so in normal builds it never logs.
        if (!DEBUG)
            return;
        if (mExifInfoMap != null) {
            for (int i = 0; i < mExifInfoMap.size(); i++) {
                int key = mExifInfoMap.keyAt(i);
                String value = mExifInfoMap.get(key);
                Log.i(TAG, "tag 0x" + Integer.toHexString(key) + " is " + value);

            }
        }
    }

    /**
     * 提供根据段落标签读某一项的接口 这个接口利用的是mExifInfoMap这个集合，而这个集合是在readTagValue()里生成的 而readTagValue()根据tagList关联了一个个的标签
     */
    public String getTagValue(int tagIdx) {

        if (mExifInfoMap.indexOfKey(tagIdx) >= 0)
            return mExifInfoMap.get(tagIdx);
        else
            return null;
    }

    /**
     * Returns true once the APP1 segment is found and both header checks pass; true does not mean
     * any particular tag was stored.
     */
    public boolean parseExif() {
        boolean bStatus = false;

        if (findEXIFinJPEG())
            bStatus = formatExifPayload();
        else {
            Log.w(TAG, "Exif Not Found in Buff");
            bStatus = false;
        }

        return bStatus;
    }

    /**
     * 找Exif数据所在的位置，读出Exif数据
     * 
     * @return 找到Exif数据
     */
    private boolean findEXIFinJPEG() {

        int i = 0;
        if (mJpegBuff[i++] != (byte)0xff) {
            Log.w(TAG, "1st byte, not a valid jpeg");

            return false;

        }

        if (mJpegBuff[i++] != (byte)0xd8) {
            Log.w(TAG, "2nd byte, not a valid jpeg");

            return false;
        }

        while (true) {

            int iExifSegmentStart = 0xe1; // APP1 marker

            // Requires four bytes (0xFF, marker, two length bytes) before reading; a byte other
            // than 0xFF where a marker should be ends the search.
            if (i + 4 > mJpegLen || mJpegBuff[i++] != (byte)0xff) {
                Log.w(TAG, "invalid marker at offset:" + (i - 1));
                return false; // invalid marker
            }

            // Example: bytes FF E1 00 10 at index 2 leave i at 4, the length reads 16, and the
            // 14-byte payload from index 6 to 20 is copied.
            if (getUnsignedByte(mJpegBuff, i++, true) == iExifSegmentStart) {
                int iExifPayloadLen = getUnsignedShort(mJpegBuff, i, true) - 2;
                if (DEBUG)
                    Log.v(TAG, "Exif payload Len:" + iExifPayloadLen);
                // payload starts after the two length bytes
                mExifPayload = Arrays.copyOfRange(mJpegBuff, i + 2, i + 2 + iExifPayloadLen);
                return true;

            } else {
                // Stops if the marker byte was the last byte inside mJpegLen, since no length
                // field follows it.
                if (i >= mJpegLen) {
                    Log.w(TAG, "jpegBuff Exif not Found!");
                    return false;
                }

                // Example: FF E0 00 10 leaves i at 4, the payload length is 14, and the next
                // marker is looked for at 4 + 14 + 2 = 20.
                int iExifPayloadLen = getUnsignedShort(mJpegBuff, i, true) - 2;

                // jump to next segment; the length field counts its own two bytes
                i = i + iExifPayloadLen + 2;
            }

        }

    }

    /**
     * Checks the Exif signature and TIFF header in the copied payload, sets mBigEnd, then starts
     * the directory walk at IFD0.
     */
    private boolean formatExifPayload() {
        // check the "Exif" header
        byte[] bHeader = Arrays.copyOfRange(mExifPayload, 0, 4);
        // Only the four signature bytes are compared; the two bytes after them are skipped by the
        // fixed TIFF offset of 6.
        if (!Arrays.equals(bHeader, "Exif".getBytes())) {
            Log.w(TAG, "Invalid header:");
            return false;
        }

        // assume iTIFFOffset == 6
        int iTIFFOffset = 6;

        // Reading the mark big-endian is harmless because both accepted values have equal high and
        // low bytes, "II" for little-endian and "MM" for big-endian.
        if (getUnsignedShort(mExifPayload, iTIFFOffset, true) == 0x4949) {
            mBigEnd = false;
        } else if (getUnsignedShort(mExifPayload, iTIFFOffset, true) == 0x4d4d) {
            mBigEnd = true;

        } else {
            Log.w(TAG, "Not valid TIFF data! (no 0x4949 or 0x4D4D)");
            return false; // not valid TIFF data
        }

        // This is the IFD0 offset, relative to the TIFF header; requiring 8 places IFD0 right
        // after the 8-byte header, at payload index 6 + 8 = 14.
        if (getUnsignedLong(mExifPayload, iTIFFOffset + 4, mBigEnd) != 8) {
            Log.w(TAG, "Not valid TIFF data! (First offset not 8)");
            return false;
        }

        // read TIFF Tags
        readTags(mExifPayload, iTIFFOffset, iTIFFOffset + 8, sTiffTagsMap);

        return true;
    }

    /**
     * Convert a byte array to a string, one char per byte.
     * 
     * @param bytes
     * @return
     */
    private static String byteToString(byte[] bytes) {
        // Each byte becomes one char with no charset decoding, so ASCII text maps one to one.
        String file_string = "";
        for (int i = 0; i < bytes.length; i++) {
            file_string += (char)bytes[i];
        }
        return file_string;
    }

    /**
     * 读出一个IFD里每一项的数据放到mExifInfoMap里
     * 
     * @param exifPayload
     * @param iTIFFStart TIFF数据的起始位置，IFD里的偏移量都相对于它
     * @param iDirStart IFD在exifPayload里的起始位置
     * @param oStrings
     */
    private void readTags(byte[] exifPayload, int iTIFFStart, int iDirStart, SparseArray<String> oStrings) {
        if (DEBUG)
            Log.v(TAG, "iTIFFStart:" + iTIFFStart + " iDirStart:" + iDirStart + " Strings:" + oStrings);

        // When this count is read for IFD0, mCanon still holds its default of true, because the
        // Make entry inside IFD0 has not been decoded yet.
        int iEntriesNum = getUnsignedShort(exifPayload, iDirStart, mBigEnd);

        if (DEBUG)
            Log.i(TAG, "exifPayload:" + exifPayload + " Entries num:" + iEntriesNum);

        // For non-Canon makers only the first 37 tags are read.
        if (!mCanon && iEntriesNum >= 37)
            iEntriesNum = 37;

        for (int i = 0; i < iEntriesNum; i++) {

            // Skips the two-byte count; for example entry 2 of IFD0 at 14 starts at 12 × 2 + 14 +
            // 2 = 40.
            int iEntryOffset = 12 * i + iDirStart + 2;

            if (DEBUG)
                Log.v(TAG, "i:" + i + ",iEntryOffset:" + iEntryOffset);

            int entryDataNum = getUnsignedShort(exifPayload, iEntryOffset, mBigEnd);

            if (DEBUG)
                Log.v(TAG, "t:" + entryDataNum);

            String tagName;

            // The name is used only for the debug log below; unknown tags get "UnknowTag0x"
            // followed by the tag number in decimal.
            if (oStrings.indexOfKey(entryDataNum) < 0) {
                tagName = "UnknowTag0x" + entryDataNum;
            } else
                tagName = oStrings.get(entryDataNum);

            if (DEBUG)
                Log.v(TAG, "Tag:" + tagName);

            // get values for this tag
            int valueOffset = readTagValue(exifPayload, entryDataNum, iEntryOffset, iTIFFStart, iDirStart, mBigEnd);

            // A type-4 pointer returns the raw offset, which is relative to the TIFF header; for
            // example 38 with iTIFFStart 6 puts the sub-IFD at 44.
            if (entryDataNum == TIFF_TAG_ExifIFDPointer) {
                // get ExifSubIFD tags
                readTags(exifPayload, iTIFFStart, iTIFFStart + valueOffset, sExifTagsMap);
            }

            // For a type-7 MakerNote with more than 4 bytes, readTagValue already added
            // iTIFFStart, so valueOffset is an absolute payload index.
            if (entryDataNum == EXIF_TAG_MakerNote) {
                if (mCanon) {
                    // This path treats the note bytes themselves as a directory whose entry
                    // offsets are resolved against iTIFFStart.
                    readTags(exifPayload, iTIFFStart, valueOffset, sCanonMakerNoteTagsMap);
                } else {
                    // extract Nikon MAKERNOTE exif payload.
                    mNikonMakeNoteSubExifPayload = Arrays.copyOfRange(exifPayload, valueOffset,
                            (mNikonMakeNoteSubExifPayloadLen + valueOffset));

                    // The first five bytes must spell the vendor name and the byte at index 6 must
                    // be 2 before the note is parsed as an embedded TIFF block.
                    byte[] nikon_header = Arrays.copyOfRange(mNikonMakeNoteSubExifPayload, 0, 5);
                    int nikon_exif_type = getUnsignedByte(mNikonMakeNoteSubExifPayload, 6, mBigEnd); // 7th byte
                    if ("Nikon".equals(byteToString(nikon_header)) && nikon_exif_type == 2) {

                        // The note's own TIFF header sits 10 bytes into the copy and its first
                        // directory 8 bytes after that, at 18; the entries are read with the outer
                        // mBigEnd.
                        int nikon_iTIFFOffset = 10; // Header starts + 10 bytes
                        readTags(mNikonMakeNoteSubExifPayload, nikon_iTIFFOffset, nikon_iTIFFOffset + 8,
                                sNikonMakerNoteTagsMap);

                    }// Other vendors' makernote follows
                     // custom ways. Not defined in Exif spec.

                }
            }

        }

    }

    /**
     * 读出IFD里某一项的数据，需要的值保存到mExifInfoMap里
     * 
     * @param exifPayload 要读的数据buff
     * @param tag 这一项的IFD Tag
     * @return 这一项的值、数据偏移量，或者VALUE_IGNORE/VALUE_UNKNOWN
     */
    private int readTagValue(byte[] exifPayload, int tag, int iEntryOffset,
                             int iTIFFStart, int iDirStart, boolean bBigEnd) {

        if (exifPayload == null)
            return VALUE_UNKNOWN;

        int iRValue = VALUE_UNKNOWN;

        // The type sits after the two tag bytes, the count after the type, and the 4-byte
        // value-or-offset field at entry + 8.
        int iType = getUnsignedShort(exifPayload, iEntryOffset + 2, bBigEnd);
        int iNumValues = getUnsignedLong(exifPayload, iEntryOffset + 4, bBigEnd);
        // Offsets in the value field are relative to the TIFF header, so adding iTIFFStart turns
        // them into indexes into exifPayload.
        int iValueOffset = getUnsignedLong(exifPayload, iEntryOffset + 8, bBigEnd) + iTIFFStart;

        // If number of values times value source width are <= 4, value is
        // stored in IFD entry
        switch (iType) { // 按照tag的type读出每一个段里每一行的值（每行tag后面的值是这个tag的value）

            case 1: // unsigned 1-byte integer

                // A single byte fits inline, so it is read from the first byte of the value field.
                if (iNumValues == 1) { // part 1
                    iRValue = getUnsignedByte(exifPayload, iEntryOffset + 8, bBigEnd);

                } else {
                    iRValue = VALUE_IGNORE;
                }

                if (tag == EXIF_TAG_NIKON_MakeNote_White_Balance && !mCanon) { // white balance
                    if (DEBUG)
                        Log.i(TAG, "Tag:" + tag + " NIKON White banlance = " + iRValue);
                }

                break;
            case 2: // ASCII string
                // Strings of at most 4 bytes, terminator included, live inline; longer ones are at
                // the offset.
                int iStringOffset = (iNumValues > 4 ? iValueOffset : iEntryOffset + 8);

                // get ASCII string bytes
                byte[] ss = Arrays.copyOfRange(exifPayload, iStringOffset, (iStringOffset + iNumValues) - 1);

                // remember whether the maker is Canon
                if (tag == TIFF_TAG_Make) {
                    // From here on every entry sees the new mCanon value, which changes the
                    // maker-note path and the 37-entry cap in readTags.
                    if ("Canon".equals(byteToString(ss)))
                        mCanon = true;
                    else
                        mCanon = false;
                    
                    mExifInfoMap.put(TIFF_TAG_Make, byteToString(ss)); //  271
                }

                if (tag == EXIF_TAG_DateTimeOriginal) {

                    mExifInfoMap.put(EXIF_TAG_DateTimeOriginal, byteToString(ss));
                }

                // A type-2 entry with tag 5 is turned into white-balance text only while mCanon is
                // false.
                if (!mCanon) {

                    if (tag == EXIF_TAG_NIKON_MakeNote_White_Balance) {
                        // Convert Nikon AWB to Weyefeye AWB
                        String nWb = byteToString(ss);
                        String wWb = convertNikonWbToWeyefeyeWb(nWb);

                        mExifInfoMap.put(EXIF_TAG_XX_WhiteBalance, wWb);

                        if (DEBUG) {
                            if ("unknown".equals(wWb))
                                Log.w(TAG, "unknown White balance:" + nWb + ",len=" + nWb.length());
                            else
                                Log.i(TAG, "TAG:" + tag + " NIKON:" + nWb + " trans to " + wWb);

                        }
                    }

                }

                // Strings never yield a numeric value; anything kept was already stored in
                // mExifInfoMap above.
                iRValue = VALUE_IGNORE;
                break;
            case 3: // unsigned 2-byte integer
                // A single short is inline in the first two bytes of the value field, read with
                // the entry's byte order.
                if (iNumValues == 1) { // part 1

                    iRValue = getUnsignedShort(exifPayload, iEntryOffset + 8, bBigEnd);

                    if (tag == EXIF_TAG_PixelXDimension || tag == EXIF_TAG_PixelYDimension) {
                        mExifInfoMap.put(tag, Integer.toString(iRValue));
                    } else {

                        if (tag == EXIF_TAG_ISOSpeedRatings) {
                            mExifInfoMap.put(tag, "ISO" + iRValue);
                        } else if (tag == EXIF_TAG_ExposureProgram && (iRValue >= 0 && iRValue < sCanonExposureProgramArray.length))
                            mExifInfoMap.put(tag, sCanonExposureProgramArray[iRValue]);

                    }

                } else { // part 2

                    // Multi-short entries are used only for the sub-04 array while mCanon is true;
                    // other multi-short entries just return VALUE_IGNORE.
                    if (mCanon && tag == EXIF_TAG_MakerNote_Sub04) {

                        // Up to two shorts (4 bytes) fit inline; a longer array is at the offset,
                        // and the white-balance short is read 14 bytes into it.
                        int iSubTagStart = iNumValues > 2 ? iValueOffset : iEntryOffset + 8;
                        // get White balance
                        int iWB = getUnsignedShort(exifPayload,
                                iSubTagStart + EXIF_TAG_MakerNote_Sub04_Canon_WB_Offset, bBigEnd);

                        if (iWB >= 0 && iWB < sCanonWhiteBalcnceArray.length) {
                            mExifInfoMap.put(EXIF_TAG_XX_WhiteBalance, sCanonWhiteBalcnceArray[iWB]);
                        }

                    }

                    iRValue = VALUE_IGNORE;
                }

                if (tag == EXIF_TAG_NIKON_MakeNote_White_Balance) {
                    if (DEBUG)
                        Log.i(TAG, "Tag:" + tag + " value:" + iRValue);
                }
                break;
            case 4: // unsigned 4-byte integer
                if (iNumValues == 1) { // part 1
                    // For a single long this is either a plain value or, for ExifIFDPointer, the
                    // sub-IFD offset that readTags follows.
                    iRValue = getUnsignedLong(exifPayload, iEntryOffset + 8, bBigEnd);
                } else {
                    iRValue = VALUE_IGNORE;
                }
                break;

            // A rational is two 4-byte values, 8 bytes in all, so it is always read from the
            // offset and never inline.
            case 5: // two unsigned integers
                if (iNumValues == 1) {
                    iRValue = VALUE_IGNORE;

                    int iNumerator = getUnsignedLong(exifPayload, iValueOffset, bBigEnd);
                    int iDenominator = getUnsignedLong(exifPayload, iValueOffset + 4, bBigEnd);

                    // Only ExposureTime and FNumber rationals are formatted and stored; every
                    // type-5 entry returns VALUE_IGNORE.
                    if (tag == EXIF_TAG_ExposureTime) {

                        mExifInfoMap.put(EXIF_TAG_ExposureTime, printfExposureTime(iNumerator, iDenominator));
                    } else {
                        if (tag == EXIF_TAG_FNumber) {
                            mExifInfoMap.put(EXIF_TAG_FNumber, printfFNumber(iNumerator, iDenominator));
                        }
                    }

                } else {
                    iRValue = VALUE_IGNORE;
                }

                break;
            case 6:
                iRValue = VALUE_IGNORE;
                break;
            case 7:
                // Undefined bytes: one byte is read inline; longer data returns its absolute
                // position, the offset past 4 bytes or entry + 8 otherwise.
                if (iNumValues == 1) {
                    iRValue = getUnsignedByte(exifPayload, iEntryOffset + 8, bBigEnd);
                } else {

                    if (iNumValues > 4)
                        iRValue = iValueOffset;
                    else
                        iRValue = iEntryOffset + 8;

                    // Records the note length so readTags can copy exactly that many bytes for the
                    // non-mCanon maker-note path.
                    if (!mCanon && tag == EXIF_TAG_MakerNote) {
                        mNikonMakeNoteSubExifPayloadLen = iNumValues;
                    }
                }

                break;
            // Signed rational read from the offset; only ExposureBias is stored, and a single
            // value still returns VALUE_UNKNOWN.
            case 10:// second four bytes are signed int...

                if (iNumValues == 1) { // part 1
                    int iNumerator = getSignedLong(exifPayload, iValueOffset, bBigEnd);
                    int iDenominator = getSignedLong(exifPayload, iValueOffset + 4, bBigEnd);
                    if (tag == EXIF_TAG_ExposureBias) {
                        mExifInfoMap.put(tag, ExposureBias(iNumerator, iDenominator));
                    }

                    iRValue = VALUE_UNKNOWN;
                } else {
                    iRValue = VALUE_IGNORE;
                }

                break;

            // Types without a case here, such as 8, 9, 11 or 12, return VALUE_UNKNOWN and store
            // nothing.
            default:
                iRValue = VALUE_UNKNOWN;
                // unknown exif tag data type
                // next tag

        }
        return iRValue;
    }

    /**
     * 可以得到曝光时间的格式化的字符串表示或者（两项作为int）
     * 
     * @param iNumerator
     * @param iDenominator
     * @return
     */
    private static String printfExposureTime(int iNumerator, int iDenominator) {
        String resString = null;

        if (iNumerator == iDenominator)
            resString = "1" + "s";
        else if (iNumerator == 1)
            resString = "1" + "/" + iDenominator + "s";
        else if (iDenominator == 1)
            resString = iNumerator + "s";
        else if (iDenominator == 10) {
            double doubleNum = (double)iNumerator / iDenominator;
            // "#.#" keeps at most one decimal and drops a trailing zero; DecimalFormat uses the
            // default locale's decimal separator.
            DecimalFormat df1 = new DecimalFormat("#.#");
            resString = String.valueOf(df1.format(doubleNum)) + "s";
        } else {
            if (iNumerator == 10) {
                int divNum = iDenominator / 10;
                double divNumTemp = iDenominator / 10.0;
                // Comparing the int and double quotients tells whether the denominator is a
                // multiple of 10; 2500 gives 250 and 250.0, which are equal.
                if (divNum == divNumTemp)
                    resString = "1" + "/" + divNum + "s";
                else
                    resString = iNumerator + "/" + iDenominator + "s";
            } else
                resString = iNumerator + "/" + iDenominator + "s";

        }
        return resString;
    }

    /**
     * Examples: 8/1 gives "F8", 28/10 gives "F2.8", 20/10 gives "F2.0" through Double.toString,
     * and 56/100 stays "F56/100".
     */
    private static String printfFNumber(int iNumerator, int iDenominator) {
        String FNumber = null;
        double doubleNum = 0.0;
        if (iDenominator == 1) {
            FNumber = "F" + iNumerator;
        } else if (iDenominator == 10) {
            doubleNum = (double)iNumerator / iDenominator;
            FNumber = "F" + String.format(Locale.US, "%s", doubleNum);
        } else
            FNumber = "F" + iNumerator + "/" + iDenominator;

        if (DEBUG)
            Log.i(TAG, "FNumber is:" + FNumber);
        return FNumber;
    }

    /**
     * Examples: 0/1 gives "EV0", 1/3 gives "EV0.3" and -2/3 gives "EV-0.7" after "#.#" rounding.
     */
    private static String ExposureBias(int iNumerator, int iDenominator) {
        String str = null;
        if (iDenominator == 1) {
            str = "EV" + (long)iNumerator;
        } else {
            double dNum = (double)iNumerator / iDenominator;
            DecimalFormat df1 = new DecimalFormat("#.#");
            str = "EV" + df1.format(dNum);
        }
        if (DEBUG) {
            Log.i(TAG, "errrrEXIF_TAG_ExposureBias=" + str);
        }
        return str;
    }

    /**
     * Convert a Nikon's Awb String to Weyefeye standard Awb
     * 
     * @param nikon
     * @return
     */
    static public String convertNikonWbToWeyefeyeWb(String nikon) {

        for (int i = 0; i < sNikonMakeNoteWhiteBalanceArray.length; i++) {
            if (nikon.contains(sNikonMakeNoteWhiteBalanceArray[i])) {
                return sWeyeFeyeWhiteBalanceArray[i];
            }
        }
        Log.w(TAG, "unknown Nikon Whitebalance:" + nikon + " len:" + nikon.length());
        return "unknown";
    }

}// End of Define class SimpleExif
