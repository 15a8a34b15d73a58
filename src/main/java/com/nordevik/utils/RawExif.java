/*
 * Parses the TIFF structure at the start of a camera raw file held in a byte array and turns it
 * into HTTP byte-range strings ("bytes=start-end") that locate the embedded JPEG preview or a
 * small thumbnail. Callers construct it with the buffer and its valid length, call setType with
 * the file URL, then parseExif, then getJpegRange or getThumbnailRange. parseRawHeader reads the
 * byte order and walks the IFD chain through readTags, which hands each 12-byte entry to
 * parseOneEntry. parseOneEntry follows sub IFDs, the NEF Exif IFD and Nikon or Pentax maker notes,
 * and readTagValue stores single values in each IFD's map. The range getters then search mIfds,
 * mSubIfds, mPreviewIfd or mMakerNoteIfd according to the raw type, and where the code checks
 * bounds, a read past the valid part of the main buffer sets RC_NEED_MORE_DATD.
 */
package com.nordevik.utils;

import android.util.Log;
import android.util.SparseArray;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * Holds the state of one parse: the buffer, its byte order, the IFDs found and the return code.
 * parseRawHeader appends to mIfds and mSubIfds without clearing them, so each further call adds to
 * the lists already built.
 */
public class RawExif
{
	public static final boolean DEBUG = false;

	public static final String  TAG   = "RawExif";

	public static final int EXIF_PAYLOAD_ONE_BLOCK = 100 * 1024;
	public static final int EXIF_PAYLOAD_MAX_SIZE = 3 * 1000 * 1024;

	/**
	 * Followed by parseOneEntry only for NEF files and only inside the main buffer.
	 */
	public static final int EXIF_TAG_MakerNote          = 0x927c;
	/**
	 * DNG private-data tag; its contents are parsed only for DNG files whose data starts with a
	 * PENTAX header.
	 */
	public static final int EXIF_TAG_DNG_MakerNote      = 0xC634;
	/**
	 * Same tag value as TIFF_TAG_ThumbnailOffset and TIFF_TAG_PreviewImageStart, so all three read
	 * the same map entry; the 0x0202 constants likewise share one entry.
	 */
	public static final int EXIF_TAG_JPEGInterchangeFormat = 0x0201;
	public static final int EXIF_TAG_JPEGInterchangeFormatLength = 0x0202;

	/**
	 * Entry in the Nikon maker note IFD whose value is the preview IFD offset, counted from byte
	 * 10 of the maker note.
	 */
	public static final int EXIF_TAG_MakerNote_PreviewIFD = 0x11;

	/**
	 * Pentax maker note tags read by getDngThumbnailRange; the start value is counted from the
	 * first byte of the maker note.
	 */
	public static final int EXIF_TAG_MakerNote_DNG_PENTAX_PreviewLenght = 0x03;

	public static final int EXIF_TAG_MakerNote_DNG_PENTAX_PreviewStart = 0x04;


	/**
	 * Used by the CR2 and DNG getters; readTagValue stores these only when the tag holds a single
	 * value.
	 */
	public static final int EXIF_TAG_StripOffsets                     = 0x0111;
	public static final int EXIF_TAG_StripByteCounts                  = 0x0117;


	public static final int TIFF_TAG_Make                          = 0x010f;

	public static final int TIFF_TAG_ThumbnailOffset               = 0x0201;
	public static final int TIFF_TAG_ThumbnailLength               = 0x0202;

	public static final int TIFF_TAG_PreviewImageStart         = 0x0201;
	public static final int TIFF_TAG_PreviewImageLenght        = 0x0202;

	public static final int TIFF_TAG_ImageWidth                = 0x0100;
	public static final int TIFF_TAG_Compression               = 0x0103;
	


	/**
	* is not included in Exif, but in TIFF data
	*/
	public static final int TIFF_TAG_SubIFD                     = 0x014a;//  330
	/**
	 * The getters skip IFDs where this is missing or 0; in TIFF, 0 marks the full-resolution
	 * image.
	 */
	public static final int TIFF_TAG_SubfileType                = 0x00fe;
	/**
	 * Followed into mExifIfd only for NEF files; for other types it is stored as a plain LONG
	 * value.
	 */
	public static final int TIFF_TAG_ExifIFDPointer    = 0x8769;

	/**
	 * Return codes of readTagValue: IGNORE when a value is skipped or lies outside the data,
	 * ACCEPT when a value was stored, UNKNOWN for unhandled types and after an SRATIONAL. Single
	 * BYTE and UNDEFINED values return the byte itself instead.
	 */
	public static final int VALUE_UNKNOWN   = 9999999;
	public static final int VALUE_IGNORE   = 9999998;
	public static final int VALUE_ACCEPT   = 9000000;

	// tag id -> name tables for Exif and TIFF tags
	private static SparseArray<String> sExifTagsMap = new SparseArray<String>();
	private static SparseArray<String> sTiffTagsMap;

	/**
	 * Keys are decimal tag ids, e.g. 34665 is 0x8769, the same id as TIFF_TAG_ExifIFDPointer;
	 * 40965 appears in both tables.
	 */
	static
	{
		sExifTagsMap.put(36864, "ExifVersion");
		sExifTagsMap.put(40960, "FlashpixVersion");
		sExifTagsMap.put(40961, "ColorSpace");
		sExifTagsMap.put(40962, "PixelXDimension");
		sExifTagsMap.put(40963, "PixelYDimension");
		sExifTagsMap.put(37121, "ComponentsConfiguration");
		sExifTagsMap.put(37122, "CompressedBitsPerPixel");
		sExifTagsMap.put(37500, "MakerNote");
		sExifTagsMap.put(37510, "UserComment");
		sExifTagsMap.put(40964, "RelatedSoundFile");
		sExifTagsMap.put(36867, "DateTimeOriginal");
		sExifTagsMap.put(36868, "DateTimeDigitized");
		sExifTagsMap.put(37520, "SubsecTime");
		sExifTagsMap.put(37521, "SubsecTimeOriginal");
		sExifTagsMap.put(37522, "SubsecTimeDigitized");
		sExifTagsMap.put(33434, "ExposureTime");
		sExifTagsMap.put(33437, "FNumber");
		sExifTagsMap.put(34850, "ExposureProgram");
		sExifTagsMap.put(34852, "SpectralSensitivity");
		sExifTagsMap.put(34855, "ISOSpeedRatings");
		sExifTagsMap.put(34856, "OECF");
		sExifTagsMap.put(37377, "ShutterSpeedValue");
		sExifTagsMap.put(37378, "ApertureValue");
		sExifTagsMap.put(37379, "BrightnessValue");
		sExifTagsMap.put(37380, "ExposureBias");
		sExifTagsMap.put(37381, "MaxApertureValue");
		sExifTagsMap.put(37382, "SubjectDistance");
		sExifTagsMap.put(37383, "MeteringMode");
		sExifTagsMap.put(37384, "LightSource");
		sExifTagsMap.put(37385, "Flash");
		sExifTagsMap.put(37396, "SubjectArea");
		sExifTagsMap.put(37386, "FocalLength");
		sExifTagsMap.put(41483, "FlashEnergy");
		sExifTagsMap.put(41484, "SpatialFrequencyResponse");
		sExifTagsMap.put(41486, "FocalPlaneXResolution");
		sExifTagsMap.put(41487, "FocalPlaneYResolution");
		sExifTagsMap.put(41488, "FocalPlaneResolutionUnit");
		sExifTagsMap.put(41492, "SubjectLocation");
		sExifTagsMap.put(41493, "ExposureIndex");
		sExifTagsMap.put(41495, "SensingMethod");
		sExifTagsMap.put(41728, "FileSource");
		sExifTagsMap.put(41729, "SceneType");
		sExifTagsMap.put(41730, "CFAPattern");
		sExifTagsMap.put(41985, "CustomRendered");
		sExifTagsMap.put(41986, "ExposureMode");
		sExifTagsMap.put(41987, "WhiteBalance");
		sExifTagsMap.put(41988, "DigitalZoomRation");
		sExifTagsMap.put(41989, "FocalLengthIn35mmFilm");
		sExifTagsMap.put(41990, "SceneCaptureType");
		sExifTagsMap.put(41991, "GainControl");
		sExifTagsMap.put(41992, "Contrast");
		sExifTagsMap.put(41993, "Saturation");
		sExifTagsMap.put(41994, "Sharpness");
		sExifTagsMap.put(41995, "DeviceSettingDescription");
		sExifTagsMap.put(41996, "SubjectDistanceRange");
		sExifTagsMap.put(40965, "InteroperabilityIFDPointer");
		sExifTagsMap.put(42016, "ImageUniqueID");

		sTiffTagsMap = new SparseArray<String>();
		sTiffTagsMap.put(256, "ImageWidth");
		sTiffTagsMap.put(257, "ImageHeight");
		sTiffTagsMap.put(34665, "ExifIFDPointer");
		sTiffTagsMap.put(34853, "GPSInfoIFDPointer");
		sTiffTagsMap.put(40965, "InteroperabilityIFDPointer");
		sTiffTagsMap.put(258, "BitsPerSample");
		sTiffTagsMap.put(259, "Compression");
		sTiffTagsMap.put(262, "PhotometricInterpretation");
		sTiffTagsMap.put(274, "Orientation");
		sTiffTagsMap.put(277, "SamplesPerPixel");
		sTiffTagsMap.put(284, "PlanarConfiguration");
		sTiffTagsMap.put(530, "YCbCrSubSampling");
		sTiffTagsMap.put(531, "YCbCrPositioning");
		sTiffTagsMap.put(282, "XResolution");
		sTiffTagsMap.put(283, "YResolution");
		sTiffTagsMap.put(296, "ResolutionUnit");
		sTiffTagsMap.put(273, "StripOffsets");
		sTiffTagsMap.put(278, "RowsPerStrip");
		sTiffTagsMap.put(279, "StripByteCounts");
		sTiffTagsMap.put(513, "JPEGInterchangeFormat");
		sTiffTagsMap.put(514, "JPEGInterchangeFormatLength");
		sTiffTagsMap.put(301, "TransferFunction");
		sTiffTagsMap.put(318, "WhitePoint");
		sTiffTagsMap.put(319, "PrimaryChromaticities");
		sTiffTagsMap.put(529, "YCbCrCoefficients");
		sTiffTagsMap.put(532, "ReferenceBlackWhite");
		sTiffTagsMap.put(306, "DateTime");
		sTiffTagsMap.put(270, "ImageDescription");
		sTiffTagsMap.put(271, "Make");
		sTiffTagsMap.put(272, "Model");
		sTiffTagsMap.put(305, "Software");
		sTiffTagsMap.put(315, "Artist");
		sTiffTagsMap.put(33432, "Copyright");
	}

	/**
	 * Gates the 0xC634 branch in parseOneEntry.
	 */
	private boolean SUPPORT_DNG = true;
	//bit order
	public boolean mBigEnd=false;
	public boolean mCanon =true;
	/**
	 * Base added to offsets read from a maker note: the Nikon maker note start plus 10, or the
	 * Pentax maker note start. Stays 0 until a maker note sets it.
	 */
	private int mMakerNoteTiffOffset =0;

	/**
	 * Set only from the Nikon maker note; getNefThumbnailRange returns null while it is null.
	 */
	private IFD mPreviewIfd  = null;

	/**
	 * Set only from a Pentax maker note in a DNG; when set, getDngThumbnailRange reads the preview
	 * from it instead of from mIfds.
	 */
	private IFD mMakerNoteIfd = null;

	// root of tiff
	private int mTiffOffset;

	// the buffer with jpeg, and its size in bytes
	private byte[] mJpegBuff;
	/**
	 * Number of valid bytes in mJpegBuff; dataLength caps every checked read at the smaller of
	 * this and the array length.
	 */
	private int     mJpegLen;

	/**
	 * Main IFD chain in file order, starting at the first IFD and following each nextIfdOffset.
	 */
	public ArrayList<IFD> mIfds;

	/**
	 * IFDs reached through SubIFD tags, from any depth, in the order their readTags calls finish.
	 */
	public ArrayList<IFD> mSubIfds;

	/**
	 * RC_INIT until parsing ends; any RC_NEED_MORE_DATD set during the walk is kept.
	 */
	private RC_CODE mReturnCode;

	// IFD offsets already read, per buffer
	private final IdentityHashMap<byte[], HashSet<Integer>> mVisitedIfds = new IdentityHashMap<byte[], HashSet<Integer>>();

	/**
	 * Chosen from the file extension by setType; selects the range getter and which special tags
	 * parseOneEntry follows.
	 */
	public enum RAW_TYPE
	{
		RAW_CR2, RAW_NEF, RAW_ARW, RAW_SRW, RAW_PEF,RAW_DNG
	}

	/**
	 * Null until setType runs; then both range getters return null, no Exif IFD or maker note is
	 * followed, and sub IFDs are still read.
	 */
	private RAW_TYPE mRawType;

	/**
	 * Only the NEF branch of parseOneEntry assigns this.
	 */
	public IFD mExifIfd;

	/**
	 * The array is kept by reference, not copied; jpegLen may be smaller than buff.length, so a
	 * buffer holding only the first bytes of a file can be parsed.
	 */
	public RawExif(byte[] buff, int jpegLen)
	{
		mJpegBuff = buff;
		mJpegLen  = jpegLen;
		mTiffOffset = 0;

		mIfds = new ArrayList<IFD>();

		mSubIfds = new ArrayList<IFD>();


		mReturnCode = RC_CODE.RC_INIT;

		mPreviewIfd = null;
		mExifIfd = null;
		mMakerNoteIfd = null;

	}

	/**
	 * One parsed IFD. The map is keyed by tag id and holds an Integer for single SHORT or LONG
	 * values and a String for ASCII and rational values.
	 */
	class IFD
	{
		public SparseArray<Object> map = new SparseArray<Object>();

		// the offset for next IFD, set in readTags()
		public int  nextIfdOffset;

		public IFD()
		{
		}
	}

	/**
	 * Byte order cannot affect a single byte; the absolute get throws IndexOutOfBoundsException
	 * outside the array, and the mask maps e.g. 0xFE to 254 rather than -2.
	 */
	private static short getUnsignedByte(byte[] buff, int offset, boolean  bBigEnd)
	{
		ByteBuffer bb = ByteBuffer.wrap(buff);
		if (bBigEnd)
		{
			bb.order(ByteOrder.BIG_ENDIAN);
		}
		else
		{
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}		
		return (short) (bb.get(offset)&0xff);
	}

	/**
	 * wrap with offset and length 2 places the position at offset, so getShort reads exactly those
	 * two bytes; bytes 2A 00 give 42 little-endian and 10752 big-endian.
	 */
	private static int getUnsignedShort(byte[] buff, int offset, boolean bBigEnd)
	{
		ByteBuffer bb = ByteBuffer.wrap(buff, offset, 2);
		if (bBigEnd)
		{
			bb.order(ByteOrder.BIG_ENDIAN);
		}
		else
		{
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}		
		return bb.getShort() & 0x0000ffff;
	}

	/**
	 * Unmasked, so bytes FF FF give -1.
	 */
	private static int getSignedShort(byte[] buff, int offset, boolean bBigEnd)
	{
		ByteBuffer bb = ByteBuffer.wrap(buff, offset, 2);
		if (bBigEnd)
		{
			bb.order(ByteOrder.BIG_ENDIAN);
		}
		else
		{
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}		
		return bb.getShort() ;
	}

	/**
	 * Masking an int with 0xffffffff changes nothing, so the result is the raw 32 bits: FF FF FF
	 * FF gives -1, and offsets of 2^31 and above come out negative, which is why callers test for
	 * values below zero.
	 */
	private static int getUnsignedLong(byte[] buff, int offset, boolean bBigEnd)
	{
		ByteBuffer bb = ByteBuffer.wrap(buff, offset, 4);
		if (bBigEnd)
		{
			bb.order(ByteOrder.BIG_ENDIAN);
		}
		else
		{
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}		
		return bb.getInt() & 0xffffffff;
	}

	/**
	 * Gives the same bits as getUnsignedLong; used for SRATIONAL parts.
	 */
	private static int getSignedLong(byte[] buff, int offset, boolean bBigEnd)
	{
		ByteBuffer bb = ByteBuffer.wrap(buff, offset, 4);
		if (bBigEnd)
		{
			bb.order(ByteOrder.BIG_ENDIAN);
		}
		else
		{
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}		
		return bb.getInt() ;
	}


	/**
	 * setType must run first, because parseOneEntry decides which special tags to follow from
	 * mRawType.
	 */
	public RC_CODE parseExif()
	{
		parseRawHeader();

		return this.mReturnCode;
	}

	/**
	 * getPath leaves out any query string, so "photo.nef?x=1" still matches; Locale.US keeps the
	 * upper-casing independent of the device locale. Unknown extensions fall back to CR2 after an
	 * error log.
	 */
	public void setType(URL url)
	{
		String urlPath = url.getPath().toUpperCase(Locale.US);
		if (urlPath.endsWith(".CR2"))
			this.mRawType = RAW_TYPE.RAW_CR2;
		else if (urlPath.endsWith(".DNG"))
			this.mRawType = RAW_TYPE.RAW_DNG;
		else if (urlPath.endsWith(".NEF"))
			this.mRawType = RAW_TYPE.RAW_NEF;
		else if (urlPath.endsWith(".PEF"))
			this.mRawType = RAW_TYPE.RAW_PEF;
		else if (urlPath.endsWith(".ARW"))
			this.mRawType = RAW_TYPE.RAW_ARW;	
		else if (urlPath.endsWith(".SRW"))
			this.mRawType = RAW_TYPE.RAW_SRW;		
		else
		{
			Log.e(TAG, "Maybe invalid raw type:>>" + urlPath);
			this.mRawType = RAW_TYPE.RAW_CR2;		
		}
	}

	/**
	 * Returns null when mRawType is null or when the chosen getter finds no matching IFD.
	 */
	public String getJpegRange()
	{
		String range = null;
		if (this.mRawType == RAW_TYPE.RAW_CR2)
			range = getCr2JpegRange();
		else if (this.mRawType == RAW_TYPE.RAW_DNG)
			range = getDngJpegRange();
		else if (this.mRawType == RAW_TYPE.RAW_NEF)
			range = getNefJpegRange();
		else if (this.mRawType == RAW_TYPE.RAW_PEF)
			range = getPefJpegRange();
		else if (this.mRawType == RAW_TYPE.RAW_ARW)
			range = getArwJpegRange();
		else if (this.mRawType == RAW_TYPE.RAW_SRW)
			range = getSrwJpegRange();
		return range;
	}

	/**
	 * CR2, PEF and ARW share the CR2 thumbnail search; SRW has no thumbnail lookup and gives null.
	 */
	public String getThumbnailRange()
	{
		String range = null;
		if (this.mRawType == RAW_TYPE.RAW_CR2 || this.mRawType == RAW_TYPE.RAW_PEF || this.mRawType == RAW_TYPE.RAW_ARW)
			range = getCr2ThumbnailRange();
		else if (this.mRawType == RAW_TYPE.RAW_DNG)
			range = getDngThumbnailRange();
		else if (this.mRawType == RAW_TYPE.RAW_NEF)
			range = getNefThumbnailRange();
		else if (this.mRawType == RAW_TYPE.RAW_SRW)
			range = null;
		return range;
	}

	/**
	 * Takes the first main IFD with compression 6, 7 or 99 (6 and 7 are the TIFF JPEG codes) that
	 * has both strip tags. An IFD with several strips has neither tag stored, so it is logged and
	 * the search goes on.
	 */
	private String getCr2JpegRange()
	{
		String range = null;

		for(IFD oneIfd:this.mIfds)
		{
			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			if (comp == null)
				continue;
			if(comp == 6 || comp ==7 || comp ==99)
			{
				Integer location = (Integer) oneIfd.map.get(EXIF_TAG_StripOffsets);
				Integer len = (Integer) oneIfd.map.get(EXIF_TAG_StripByteCounts);
				if (location != null && len != null)
				{
					// The end is inclusive, as in an HTTP Range header: location 5000 and length
					// 2000 give "bytes=5000-6999".
					range = String.format(Locale.US, "bytes=%d-%d",
							location,
							location+len-1
							);
					return range;
				}
				else
				{
					Log.e(TAG, "CR2 parse exif fail");
				}
			}
		}

		return range;
	}


	/**
	 * Checks no compression and takes the first main IFD whose 0x0201/0x0202 length is at most
	 * 20000 bytes; larger blocks under the same tags are passed over.
	 */
	private String getCr2ThumbnailRange()
	{
		String range = null;

		for(IFD oneIfd:this.mIfds)
		{
			Integer location = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailOffset);
			Integer len = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailLength);

			if (location != null && len != null && len<=20000)
			{
				range = String.format(Locale.US, "bytes=%d-%d",
						location,
						location+len-1
						);
				break;
			}

		}

		return range;
	}

	/**
	 * Offsets in the preview IFD count from mMakerNoteTiffOffset: with the maker note at 1000 the
	 * base is 1010, so a thumbnail at 300 with length 4000 gives "bytes=1310-5309".
	 */
	private String getNefThumbnailRange()
	{
		if(mPreviewIfd==null)
		{
			return null;
		}
		Integer location = (Integer) mPreviewIfd.map.get(TIFF_TAG_ThumbnailOffset);
		Integer len = (Integer) mPreviewIfd.map.get(TIFF_TAG_ThumbnailLength);

		if (location != null && len != null )
		{
			// offsets in the preview IFD are relative to the maker note TIFF header
			location = location + this.mMakerNoteTiffOffset;

			return String.format(Locale.US, "bytes=%d-%d", 
			        location, 
			        location + len - 1);
		}

		return null;
	}

	/**
	 * Without a Pentax maker note it returns the first main IFD that has both strip tags, with no
	 * compression check; otherwise it adds the maker note start to the Pentax preview start.
	 */
	private String getDngThumbnailRange()
	{
		if(mMakerNoteIfd==null)
		{
			for(IFD oneIfd:this.mIfds)
			{
				Integer location = (Integer) oneIfd.map.get(EXIF_TAG_StripOffsets);
				Integer len = (Integer) oneIfd.map.get(EXIF_TAG_StripByteCounts);

				if (location != null && len != null)
				{
					String range = String.format(Locale.US, "bytes=%d-%d", 
							location, 
							location + len - 1);
					return range;
				}
			}


		}
		else
		{        
			Integer location = (Integer) mMakerNoteIfd.map.get(EXIF_TAG_MakerNote_DNG_PENTAX_PreviewStart);
			Integer len = (Integer) mMakerNoteIfd.map.get(EXIF_TAG_MakerNote_DNG_PENTAX_PreviewLenght);

			if (location != null && len != null )
			{
				location = location + this.mMakerNoteTiffOffset;

				return String.format(Locale.US, "bytes=%d-%d", 
						location, 
						location + len - 1);
			}
		}
		return null;
	}

	/**
	 * Debug dump of the tags the range getters use, always returning null. The last block
	 * dereferences mExifIfd, which only the NEF branch of parseOneEntry sets.
	 */
	private String testThumbnailRange()
	{
		Log.d(TAG, "testThumbnailRange");
		Log.d(TAG, ">> MainIFD");
		for(IFD oneIfd:this.mIfds)
		{

			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			Log.d(TAG, "Compression:" + comp);
			Integer location = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailOffset);
			Integer len = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailLength);
			Log.d(TAG, "TIFF_TAG_ThumbnailOffset:" + location);
			Log.d(TAG, "TIFF_TAG_ThumbnailLength:" + len);
			if (location != null && len != null)
			{
				Log.d(TAG, 
						String.format(Locale.US, "bytes=%d-%d", 
								location, 
								location + len - 1));
			}

			Integer location2 = (Integer) oneIfd.map.get(EXIF_TAG_StripOffsets);
			Integer len2 = (Integer) oneIfd.map.get(EXIF_TAG_StripByteCounts);
			Log.d(TAG, "EXIF_TAG_StripOffsets:" + location2);
			Log.d(TAG, "EXIF_TAG_StripByteCounts:" + len2);
			if (location2 != null && len2 != null)
			{
				Log.d(TAG, 
						String.format(Locale.US, "bytes=%d-%d",
								location2, 
								location2 + len2 - 1));
			}
		}

		Log.d(TAG, ">> SubIFD");
		for(IFD oneIfd:this.mSubIfds)
		{
			Integer subFileType = (Integer) oneIfd.map.get(TIFF_TAG_SubfileType);
			Log.d(TAG, "subFileType:" + subFileType);
			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			Log.d(TAG, "Compression:" + comp);
			Integer location = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailOffset);
			Integer len = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailLength);
			Log.d(TAG, "TIFF_TAG_ThumbnailOffset:" + location);
			Log.d(TAG, "TIFF_TAG_ThumbnailLength:" + len);
			if (location != null && len != null)
			{
				Log.d(TAG, 
						String.format(Locale.US, "bytes=%d-%d", 
								location, 
								location + len - 1));
			}
			Integer location1 = (Integer) oneIfd.map.get(EXIF_TAG_StripOffsets);
			Integer len1 = (Integer) oneIfd.map.get(EXIF_TAG_StripByteCounts);
			Log.d(TAG, "EXIF_TAG_StripOffsets:" + location1);
			Log.d(TAG, "EXIF_TAG_StripByteCounts:" + len1);
			if (location1 != null && len1 != null)
			{
				Log.d(TAG, 
						String.format(Locale.US, "bytes=%d-%d",
								location1, 
								location1 + len1 - 1));
			}
		}


		{
			Integer comp = (Integer) mExifIfd.map.get(TIFF_TAG_Compression);
			Log.d(TAG, ">>> mExifIfd Compression:" + comp);
			Integer location = (Integer) mExifIfd.map.get(TIFF_TAG_ThumbnailOffset);
			Integer len = (Integer) mExifIfd.map.get(TIFF_TAG_ThumbnailLength);
			Log.d(TAG, "TIFF_TAG_ThumbnailOffset:" + location);
			Log.d(TAG, "TIFF_TAG_ThumbnailLength:" + len);
			Integer location2 = (Integer) mExifIfd.map.get(EXIF_TAG_StripOffsets);
			Integer len2 = (Integer) mExifIfd.map.get(EXIF_TAG_StripByteCounts);
			Log.d(TAG, "EXIF_TAG_StripOffsets:" + location2);
			Log.d(TAG, "EXIF_TAG_StripByteCounts:" + len2);

		}

		return null;
	}

	/**
	 * Searches only sub IFDs that are not marked full-resolution, with compression 6, 7 or 9, and
	 * reads the 0x0201/0x0202 pair.
	 */
	private String getNefJpegRange()
	{
		String range = null;

		for(IFD oneIfd:this.mSubIfds)
		{
			Integer subFileType = (Integer) oneIfd.map.get(TIFF_TAG_SubfileType);
			if (subFileType == null || subFileType == 0)
				continue;

			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			if (comp == null || !(comp == 6 || comp ==7 || comp ==9))
				continue;

			Integer location = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailOffset);
			Integer len = (Integer) oneIfd.map.get(TIFF_TAG_ThumbnailLength);

			if (location != null && len != null)
			{
				range = String.format(Locale.US, "bytes=%d-%d",
						location,
						location+len-1
						);
				return range;
			}
			else
			{
				Log.e(TAG, "NEF parse exif fail");
			}


		}

		return range;

	}

	/**
	 * Tries sub IFDs first and main IFDs second, with the same test in both: SubfileType set and
	 * not 0, compression 6 or 7, and both strip tags present.
	 */
	private String getDngJpegRange()
	{
		for(IFD oneIfd:this.mSubIfds)
		{
			Integer subFileType = (Integer) oneIfd.map.get(TIFF_TAG_SubfileType);
			if (subFileType == null || subFileType == 0)
				continue;

			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			if (comp == null)
				continue;
			if(comp == 6 || comp ==7)
			{
				Integer location = (Integer) oneIfd.map.get(EXIF_TAG_StripOffsets);
				Integer len = (Integer) oneIfd.map.get(EXIF_TAG_StripByteCounts);

				if (location != null && len != null)
				{
					String range = String.format(Locale.US, "bytes=%d-%d", 
							location, 
							location + len - 1);
					return range;
				}
			}

		}

		// if not found
		for(IFD oneIfd:this.mIfds)
		{
			Integer subFileType = (Integer) oneIfd.map.get(TIFF_TAG_SubfileType);
			if (subFileType == null || subFileType == 0)
				continue;

			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			if (comp == null)
				continue;

			if(comp == 6 || comp ==7)
			{
				Integer location = (Integer) oneIfd.map.get(EXIF_TAG_StripOffsets);
				Integer len = (Integer) oneIfd.map.get(EXIF_TAG_StripByteCounts);

				if (location != null && len != null)
				{
					String range = String.format(Locale.US, "bytes=%d-%d", location, location + len - 1);
					return range;
				}
				else
				{
					Log.e(TAG, "DNG parse exif fail");
				}
			}

		}

		return null;
	}


	/**
	 * Sub IFDs are never read for ARW, so only main IFDs are searched; it needs SubfileType set
	 * and not 0, compression 6, 7 or 99, and the 0x0201/0x0202 pair.
	 */
	private String getArwJpegRange()
	{
		String range = null;

		for(IFD oneIfd:this.mIfds)
		{
			Integer subFileType = (Integer) oneIfd.map.get(TIFF_TAG_SubfileType);
			if (subFileType == null || subFileType == 0)
				continue;

			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			if (comp == null || !(comp == 6 || comp ==7 || comp ==99))
				continue;

			Integer location = (Integer) oneIfd.map.get(EXIF_TAG_JPEGInterchangeFormat);
			Integer len = (Integer) oneIfd.map.get(EXIF_TAG_JPEGInterchangeFormatLength);

			if (location != null && len != null)
			{
				range = String.format(Locale.US, "bytes=%d-%d",
						location,
						location+len-1
						);
				return range;
			}
			else
			{
				Log.e(TAG, "ARW parse exif fail");
			}


		}

		return range;

	}

	/**
	 * Takes the first sub IFD holding the 0x0201/0x0202 pair, with no SubfileType or compression
	 * test.
	 */
	private String getSrwJpegRange()
	{
		String range = null;

		for(IFD oneIfd:this.mSubIfds)
		{
			Integer location = (Integer) oneIfd.map.get(EXIF_TAG_JPEGInterchangeFormat);
			Integer len = (Integer) oneIfd.map.get(EXIF_TAG_JPEGInterchangeFormatLength);

			if (location != null && len != null)
			{
				range = String.format(Locale.US, "bytes=%d-%d",
						location,
						location+len-1
						);
				return range;
			}
			else
			{
				Log.e(TAG, "SRW parse exif fail");
			}


		}

		return range;

	}


	/**
	 * Skips IFDs whose ImageWidth is missing, 0 or 160, then needs compression 6, 7 or 99 and the
	 * 0x0201/0x0202 pair.
	 */
	private String getPefJpegRange()
	{
		String range = null;

		for(IFD oneIfd:this.mIfds)
		{
			Integer comp = (Integer) oneIfd.map.get(TIFF_TAG_Compression);
			Integer width = (Integer) oneIfd.map.get(TIFF_TAG_ImageWidth);
			if (comp == null || width==null || width==0 || width==160)
				continue;
			if(comp == 6 || comp ==7 || comp ==99)
			{
				Integer location = (Integer) oneIfd.map.get(EXIF_TAG_JPEGInterchangeFormat);
				Integer len = (Integer) oneIfd.map.get(EXIF_TAG_JPEGInterchangeFormatLength);

				if (location != null && len != null)
				{
					range = String.format(Locale.US, "bytes=%d-%d",
							location,
							location+len-1
							);
					return range;
				}
				else
				{
					Log.e(TAG, "PEF parse exif fail");
				}
			}
		}

		return range;
	}






	/**
	 * Detect the byte order of the TIFF data, set mBigEnd and read the chain of IFDs.
	 */
	private void parseRawHeader()
	{
		//This TIFF magic number is also used in EXIF.
		mVisitedIfds.clear();
		// The first 8 bytes hold the byte-order mark, the value 42 and the first IFD offset, so
		// fewer than 8 valid bytes means more data is needed.
		int off = mTiffOffset;
		if (off < 0 || (long) off + 8 > dataLength(mJpegBuff))
		{
			mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
			return;
		}
		// 0x4949 and 0x4d4d read the same in either byte order, so reading big-endian here is
		// enough.
		int tiff_ver = getUnsignedShort(mJpegBuff, off, true);
		off += 2;

		if (tiff_ver == 0x4d4d)
		{
			// Big endian
			mBigEnd = true;
		}
		else if (tiff_ver == 0x4949)
		{
			// Small endian
			mBigEnd = false;
		}
		else
		{
			Log.w(TAG, "Not valid TIFF data! (no 0x4949 or 0x4D4D)");
			mReturnCode = RC_CODE.RC_RAW_HEADER_NOT_RECOGNIZE;
			return;
		}

		// TIFF identifier 42
		int iFlag = getUnsignedShort(mJpegBuff, off, mBigEnd);
		if (iFlag  != 0x002a) 
		{
			Log.w(TAG, "ver not 0x002a");
			mReturnCode = RC_CODE.RC_RAW_HEADER_NOT_RECOGNIZE;
			return;
		}

		off +=2;

		int offset_firstIFD = getUnsignedLong(mJpegBuff, off, mBigEnd);
		off +=4;

		// "CR" signature of CR2 files
		if(off + 2 < dataLength(mJpegBuff) && mJpegBuff[off]=='C'&& mJpegBuff[off + 1]=='R')
		{
			// Trace: off is 8, bytes 8 and 9 are "CR", byte 10 must be 2, off moves to 12, and the
			// first IFD is taken as 16, replacing the value read from the header.
			off +=2;
			if (mJpegBuff[off] != 0x2) 
			{
				mReturnCode = RC_CODE.RC_RAW_HEADER_NOT_RECOGNIZE;
				return;
			}
			off +=2;
			offset_firstIFD = off + 4 ;
		}

		int offset = offset_firstIFD;
		// A null from readTags ends the chain, whether the data ran out or the offset was already
		// visited, so a next pointer leading back to an earlier IFD cannot loop.
		do{
			IFD oneIFD = readTags(mJpegBuff, mTiffOffset + offset, mBigEnd);

			if(oneIFD!=null)
			{
				mIfds.add(oneIFD);
				offset = oneIFD.nextIfdOffset;
			}
			else
			{
				offset = 0;
			}

		}while (offset!=0);

		// Only RC_INIT becomes RC_OK, so an RC_NEED_MORE_DATD set anywhere in the walk is kept,
		// while mIfds still holds the IFDs read before it.
		if(this.mReturnCode==RC_CODE.RC_INIT)
			this.mReturnCode=RC_CODE.RC_OK;

	}

	/**
	 * Each byte is cast straight to char, so bytes from 0x80 upward become chars above 0xFF; used
	 * only to compare ASCII headers.
	 */
	private static String byteToString(byte[] _bytes)
	{
		String file_string = "";
		for(int i=0; i<_bytes.length; i++)
		{
			file_string += (char)_bytes[i];
		}

		return file_string;
	}	

	/**
	 * Maker note copies are whole arrays, so only the main buffer is capped by mJpegLen.
	 */
	private int dataLength(byte[] buff)
	{
		return buff == mJpegBuff ? Math.min(mJpegLen, buff.length) : buff.length;
	}

	/**
	 * Overrunning a maker note copy leaves the return code alone, since fetching more of the file
	 * would not lengthen that copy.
	 */
	private void markOutOfData(byte[] buff)
	{
		if (buff == mJpegBuff)
			mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
	}

	/**
	 * long arithmetic keeps start plus length from overflowing; a negative start or length returns
	 * false without asking for more data.
	 */
	private boolean isRangeInData(byte[] buff, int start, int length)
	{
		if (start < 0 || length < 0)
			return false;
		if ((long) start + length > dataLength(buff))
		{
			markOutOfData(buff);
			return false;
		}
		return true;
	}

	/**
	 * HashSet.add returns false for an offset already present, which readTags treats as a repeat
	 * and skips; keys are compared by identity, so each maker note copy has its own set.
	 */
	private boolean markIfdVisited(byte[] buff, int ifdOffset)
	{
		HashSet<Integer> offsets = mVisitedIfds.get(buff);
		if (offsets == null)
		{
			offsets = new HashSet<Integer>();
			mVisitedIfds.put(buff, offsets);
		}
		return offsets.add(ifdOffset);
	}

	/**
	 * Make an IFD instance and record the offset of the next IFD in it.
	 * @param exifPayload
	 * @param ifdOffset
	 * @param bTagBigEnd
	 * @return the IFD, or null if more data is needed or the IFD cannot be read
	 */
	private IFD readTags(byte[] exifPayload, int ifdOffset, boolean bTagBigEnd)
	{

		// Negative offsets come from 32-bit values at or above 2^31.
		if (ifdOffset < 0)
			return null;

		int dataLen = dataLength(exifPayload);
		if ((long) ifdOffset + 2 > dataLen)
		{
			markOutOfData(exifPayload);
			return null;
		}

		// Marked before the entries are bounds-checked; mVisitedIfds is cleared at the start of
		// each parseRawHeader.
		if (!markIfdVisited(exifPayload, ifdOffset))
			return null;

		IFD  ifd = new IFD();
		int iEntriesNum = getUnsignedShort (exifPayload, ifdOffset, bTagBigEnd); 

		// Entries are 12 bytes after a 2-byte count, and a 4-byte next pointer follows: 10 entries
		// at offset 8 end at 130, so 134 valid bytes are needed.
		long uOffsetEnd = ifdOffset + 2L + iEntriesNum * 12L;

		if(( uOffsetEnd + 4) <= dataLen)
		{
			for(int i=0; i< iEntriesNum ; ++i )
			{
				int entryOffset = ifdOffset + 2 + i * 12;
				parseOneEntry (exifPayload, entryOffset, ifd, bTagBigEnd);
				// An entry that ran out of data discards the whole IFD.
				if(mReturnCode==RC_CODE.RC_NEED_MORE_DATD)
					return null;
			}

			//add the offset of next IFD
			int iNextIfd = getUnsignedLong(exifPayload,ifdOffset+ 2 + iEntriesNum * 12, bTagBigEnd);
			ifd.nextIfdOffset = iNextIfd;
		}
		else
		{
			markOutOfData(exifPayload);
			return null;
		}

		return ifd;
	}

	/**
	 * Handles the tags that lead to other IFDs or maker notes, then stores the entry's own value
	 * through readTagValue unless a branch returned early.
	 */
	private void parseOneEntry(byte[] buff, int offset, IFD ifd, boolean bEntryBigEnd)
	{
		int tagKey = getUnsignedShort (buff, offset, bEntryBigEnd);
		int iType = getUnsignedShort (buff, offset + 2, bEntryBigEnd);
		int iNumValues = getUnsignedLong(buff, offset + 4, bEntryBigEnd);
		int iValueOrOffset=getUnsignedLong(buff, offset + 8, bEntryBigEnd);

		if (tagKey == TIFF_TAG_ExifIFDPointer)
		{
			int ExifOffset = iValueOrOffset;
			// Returning here keeps the pointer value itself out of the map.
			if (mRawType == RAW_TYPE.RAW_NEF)
			{
				this.mExifIfd = readTags(buff, mTiffOffset + ExifOffset, bEntryBigEnd);
				return ;
			}

		}
		else if (tagKey == TIFF_TAG_SubIFD)
		{		
			// sub IFDs are not read for ARW
			if (mRawType == RAW_TYPE.RAW_ARW)
			{
				return;
			}

			int subIFdOffset = iValueOrOffset;
			// With one value the field is the sub IFD offset itself; only type 4 (LONG) is
			// followed.
			if (iNumValues == 1)
			{
				if (iType == 4)
				{
					IFD subIfd = readTags(buff, mTiffOffset + subIFdOffset, bEntryBigEnd);
					if (subIfd!=null)
						this.mSubIfds.add(subIfd);
				}
			}

			else
			{
				if (iType == 4)
				{
					int unitSize = 4;
					int ifdOffset;
					for (int j1 = 0; j1 < iNumValues; j1++)
					{
						// With several values the field points to an array of 4-byte offsets: 3
						// values at 2000 read offsets from 2000, 2004 and 2008.
						int addr = subIFdOffset + j1 * unitSize;
						if (addr < 0)
							return;
						if((long) addr + 4 > dataLength(buff))
						{
							markOutOfData(buff);
							return;
						}
						ifdOffset = getUnsignedLong(buff, addr, bEntryBigEnd);
						// readTags recurses through parseOneEntry, so a SubIFD tag inside a sub
						// IFD adds the nested IFD before its parent is added.
						IFD subIfd = readTags(buff, mTiffOffset+ifdOffset, bEntryBigEnd);
						if (subIfd!=null)
							this.mSubIfds.add(subIfd);
					}


				}
			}

		}
		else if( tagKey == EXIF_TAG_MakerNote )
		{

			// For NEF this branch is reached from the Exif IFD read above; the main-buffer test
			// keeps it from running inside maker note copies.
			if(mRawType==RAW_TYPE.RAW_NEF && buff == mJpegBuff)
			{
				//makernotes
				int nikonMakerNoteLength = iNumValues;
				int nikonMakerNoteOffset = mTiffOffset  + iValueOrOffset;

				// At least 7 bytes are required so the header and type byte can be read even when
				// the count is smaller.
				if (nikonMakerNoteLength >= 0
						&& isRangeInData(buff, nikonMakerNoteOffset, Math.max(nikonMakerNoteLength, 7)))
				{
					// Nikon makernote starts with \"Nikon\x00\x02\x00\x00\"
					byte[] nikon_header = Arrays.copyOfRange(buff, nikonMakerNoteOffset, nikonMakerNoteOffset + 5);
					// Byte 5 is skipped; byte 6 must be 2 for the maker note to be parsed.
					int nikon_exif_type = getUnsignedByte(buff, nikonMakerNoteOffset+6, mBigEnd);
					if ("Nikon".equals( byteToString(nikon_header) )  && nikon_exif_type==2)
					{
						// Copying gives the maker note its own 0-based offsets and length, so
						// overruns inside it fail quietly rather than marking the file short.
						byte[] makeNoteBuff = Arrays.copyOfRange(buff, nikonMakerNoteOffset, nikonMakerNoteOffset + nikonMakerNoteLength);
						// Maker note offsets count from byte 10; the first IFD sits 8 bytes past
						// that, at 18. The outer file's byte order is used.
						IFD makerNoteIfd = readTags(makeNoteBuff, 18, bEntryBigEnd);
						if (makerNoteIfd!=null)
						{
							if(makerNoteIfd.map.get(EXIF_TAG_MakerNote_PreviewIFD)!=null)
							{
								// The cast needs the tag stored as an Integer, i.e. a single SHORT
								// or LONG value.
								int previewIfdOffset = (Integer)makerNoteIfd.map.get(EXIF_TAG_MakerNote_PreviewIFD);


								this.mMakerNoteTiffOffset = nikonMakerNoteOffset + 10;
								// Adding 10 turns a base-relative offset into an index in the
								// copy; mMakerNoteTiffOffset does the same for file offsets in
								// getNefThumbnailRange.
								IFD previewIfd = readTags(makeNoteBuff, previewIfdOffset+10, bEntryBigEnd);
								if (previewIfd!=null)
									mPreviewIfd = previewIfd;
							}
						}

					}
				}



			}

		}
		else if ((SUPPORT_DNG && tagKey == EXIF_TAG_DNG_MakerNote))
		{
			//dng
			Log.d(TAG, "Fucking dng {pentax only} private makernote: at:" + iValueOrOffset + " len:" + iNumValues );
			// Only the main buffer of a DNG is checked for a Pentax maker note.
			if(mRawType==RAW_TYPE.RAW_DNG && buff == mJpegBuff)
			{
				int makerNoteLength = iNumValues;
				int makerNoteOffset = mTiffOffset  + iValueOrOffset;

				// At least 10 bytes are required, for the 6-byte header and the byte-order mark at
				// bytes 8 and 9.
				if (makerNoteLength >= 0
						&& isRangeInData(buff, makerNoteOffset, Math.max(makerNoteLength, 10)))
				{
					//PENTAX make notes starts with "PENTAX \x00"
					byte[] header = Arrays.copyOfRange(buff, makerNoteOffset, makerNoteOffset + 6);
					// The mark reads the same in either order; anything other than 0x4d4d is taken
					// as little-endian.
					int makerNoteBigEndInt = getUnsignedShort(buff, makerNoteOffset+8, bEntryBigEnd);
					boolean makerNoteBigEnd = makerNoteBigEndInt == 0x4d4d ? true:false ;
					if ("PENTAX".equalsIgnoreCase(byteToString(header))) {

						byte[] makeNoteBuff = Arrays.copyOfRange(buff, makerNoteOffset, makerNoteOffset + makerNoteLength);
						// The IFD starts at byte 10, and its offsets count from the maker note
						// start, which becomes the base used by getDngThumbnailRange.
						IFD makerNoteIfd = readTags(makeNoteBuff, 10, makerNoteBigEnd);
						if (makerNoteIfd!=null)
						{
							this.mMakerNoteIfd = makerNoteIfd;
							this.mMakerNoteTiffOffset = makerNoteOffset;
						}

					}
				}

			}
		}

		// Save current tag
		readTagValue(buff, offset, ifd, bEntryBigEnd);
		if(mReturnCode==RC_CODE.RC_NEED_MORE_DATD)
			return;
	}



	// / Parse the value of the tag and put it in ifd.map.
	// / don't consider the sign
	private int readTagValue(byte[] buff, int offset, IFD ifd, boolean bBigEnd)
	{

		// Re-reads the entry fields, so the call depends only on the entry offset.
		int tagKey = getUnsignedShort (buff,  offset, bBigEnd);
		int iType  = getUnsignedShort (buff,  offset + 2, bBigEnd);
		int iNumValues = getUnsignedLong(buff,  offset + 4, bBigEnd);
		int iValueOrOffset = getUnsignedLong(buff,  offset + 8, bBigEnd);

		switch (iType)
		{
		// A single byte is returned but not put in the map.
		case 1: // BYTE
			if (iNumValues == 1)
				return getUnsignedByte(buff,  offset+8, bBigEnd);
			return VALUE_IGNORE;

		case 2: // ASCII
		{
			// Strings longer than 4 bytes are stored elsewhere and the field is their offset
			// within buff; up to 4 bytes sit in the field at offset+8.
			int iStringOffset = iNumValues > 4? iValueOrOffset:(offset+8);

			if (iNumValues <= 0 || iStringOffset < 0)
				return VALUE_IGNORE;

			long  iStringOffsetEndLong = (long) iStringOffset + iNumValues-1 ;
			if(iStringOffsetEndLong>=dataLength(buff))
			{
				markOutOfData(buff);
				return VALUE_IGNORE;
			}
			int  iStringOffsetEnd = (int) iStringOffsetEndLong;
			// The end index is exclusive, so the last byte of the count is dropped: a count of 6
			// at 300 copies bytes 300 to 304.
			byte[] ss = Arrays.copyOfRange(buff, iStringOffset,iStringOffsetEnd);
			String str = new String(ss);

			ifd.map.put(tagKey, str);
			return VALUE_ACCEPT;
		}

		case 3: // SHORT
			// Only single SHORT values are stored; arrays are ignored.
			if (iNumValues == 1)
			{
				int value = getUnsignedShort(buff,  offset+8, bBigEnd);

				ifd.map.put(tagKey, new Integer(value) );
			}
			else
				return VALUE_IGNORE;            

			return VALUE_ACCEPT; 


		// Values at or above 2^31 are stored as negative Integers.
		case 4: // LONG
			if (iNumValues == 1)
			{
				int value = getUnsignedLong(buff,  offset+8, bBigEnd);

				ifd.map.put(tagKey, new Integer(value ));
			}
			else
				return VALUE_IGNORE;            


			return VALUE_ACCEPT;

		// The field is an offset to 8 bytes, numerator then denominator; 1 and 250 are stored as
		// "v1v2= 1 250".
		case 5: // RATIONAL: numerator, denominator
			if (iNumValues == 1)
			{
				if (iValueOrOffset < 0)
					return VALUE_IGNORE;
				if( ((long) iValueOrOffset+8) > dataLength(buff) )
				{
					markOutOfData(buff);
					return VALUE_IGNORE;
				}
				int v1 = getUnsignedLong(buff,  iValueOrOffset , bBigEnd);
				int v2 = getUnsignedLong(buff,  iValueOrOffset + 4, bBigEnd);

				ifd.map.put( tagKey , "v1v2= " + v1 + " " + v2 );
			}
			else
				return VALUE_IGNORE;

			return VALUE_ACCEPT;

		case 6: // SBYTE
			return VALUE_IGNORE; 

		case 7: // UNDEFINED
			if (iNumValues == 1)
				return getUnsignedByte(buff,  offset+8, bBigEnd);
			return VALUE_IGNORE;

		// Same layout as RATIONAL with signed parts; after storing, break leads to VALUE_UNKNOWN.
		case 10: // SRATIONAL
			if (iNumValues == 1)
			{
				if (iValueOrOffset < 0)
					return VALUE_IGNORE;
				if( ((long) iValueOrOffset+8) > dataLength(buff) )
				{
					markOutOfData(buff);
					return VALUE_IGNORE;
				}
				int v1 = getSignedLong(buff,  iValueOrOffset , bBigEnd);
				int v2 = getSignedLong(buff,  iValueOrOffset + 4, bBigEnd);

				ifd.map.put(tagKey, "v1v2= " + v1 + " " + v2 );
			}
			else
				return VALUE_IGNORE;

			break;

		default:
			break;
		}

		return VALUE_UNKNOWN;


	}

	/**
	 * Returns the same code as parseExif.
	 */
	public RC_CODE getmReturnCode() {
		return mReturnCode;
	}

	/**
	 * Values held by mReturnCode: RC_INIT before parseRawHeader finishes, RC_OK on a finished
	 * walk, RC_RAW_HEADER_NOT_RECOGNIZE for a bad header, and RC_NEED_MORE_DATD when the main
	 * buffer ended early.
	 */
	public enum RC_CODE {
		RC_INIT,
		RC_OK,
		RC_RAW_HEADER_NOT_RECOGNIZE,
		RC_NEED_MORE_DATD, 
		RC_TAG_NOT_FOUND,
		RC_JPEG_NOT_FOUND,
		RC_UNKNOWN_ERROR
	}

}
