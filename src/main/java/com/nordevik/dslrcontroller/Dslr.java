/*
 * Maps USB vendor and product ids to model names and describes one connected camera. Two static
 * SparseArrays, one per recognised vendor, are filled from product id to model string in a static
 * initializer. That initializer runs when the class loads, so the maps are complete before any
 * call to queryModel. queryModel picks the map by vendor id and then looks up the product id,
 * returning null when either step finds nothing. Each instance is a data holder whose public
 * fields start at empty strings, zero ids and DSLR_STATUS_IDLE.
 */
package com.nordevik.dslrcontroller;

import android.util.SparseArray;

/**
 * A connected DSLR camera, with USB vendor/product ids and a lookup
 * from those ids to model names.
 */
public class Dslr {
	
	/**
	 * Product ID
	 */
	//-- Canon
	public static final int VENDOR_NORDEVIK_MSC_HACK = 0xFFFF;
	
	/**
	 * queryModel compares idVendor only with this constant and VENDOR_NIKON, so the 0xFFFF vendor
	 * constant and any other vendor id get null.
	 */
	public static final int VENDOR_CANON = 0x04A9;
	public static final int PRODUCT_CANON_1DII = 0x30EA;
	public static final int PRODUCT_CANON_1DIII = 0x3147;
	public static final int PRODUCT_CANON_1DIV = 0x31D0;
	public static final int PRODUCT_CANON_5D = 0x3102;
	public static final int PRODUCT_CANON_5DII = 0x3199;
	public static final int PRODUCT_CANON_5DIII = 0x323A;
	public static final int PRODUCT_CANON_10D = 0x30BC;
	public static final int PRODUCT_CANON_20D = 0x30EC;
	public static final int PRODUCT_CANON_30D = 0x3113;
	public static final int PRODUCT_CANON_300D = 0x3099;
	public static final int PRODUCT_CANON_350D = 0x30EE;
	public static final int PRODUCT_CANON_40D = 0x3146;
	public static final int PRODUCT_CANON_400D = 0x3110;
	public static final int PRODUCT_CANON_450D = 0x3145;
	public static final int PRODUCT_CANON_50D = 0x319B;
	public static final int PRODUCT_CANON_500D = 0x31CF;
	public static final int PRODUCT_CANON_550D = 0x31EA;
	public static final int PRODUCT_CANON_6D = 0x3250;
	public static final int PRODUCT_CANON_60D = 0x3215;
	public static final int PRODUCT_CANON_600D = 0x3218;
	public static final int PRODUCT_CANON_650D = 0x323B;
	public static final int PRODUCT_CANON_7D = 0x319A;
	public static final int PRODUCT_CANON_1000D = 0x317B;
	public static final int PRODUCT_CANON_1100D = 0x3217;
	public static final int PRODUCT_CANON_700D = 0x3272;
	public static final int PRODUCT_CANON_100D = 0x3270;

	
	// -- Nikon
	public static final int VENDOR_NIKON = 0x4b0;
	public static final int PRODUCT_NIKON_D2H = 0x0404;
	public static final int PRODUCT_NIKON_D2Hs = 0x040C;
	public static final int PRODUCT_NIKON_D2X = 0x0408;
	public static final int PRODUCT_NIKON_D3 = 0x041C;
	public static final int PRODUCT_NIKON_D300 = 0x041A;
	public static final int PRODUCT_NIKON_D60 = 0x041E;
	public static final int PRODUCT_NIKON_D300s = 0x425;
	public static final int PRODUCT_NIKON_D3s = 0x0426;
	public static final int PRODUCT_NIKON_D3100 = 0x0427;
	public static final int PRODUCT_NIKON_D4 = 0x042B;
	public static final int PRODUCT_NIKON_D5000 = 0x0423;
	public static final int PRODUCT_NIKON_D5100 = 0x0429;
	public static final int PRODUCT_NIKON_D5200 = 0x42f;
	public static final int PRODUCT_NIKON_D7000 = 0x0428;
	public static final int PRODUCT_NIKON_D7100 = 0x0430;
	public static final int PRODUCT_NIKON_D600 = 0x42D;
	public static final int PRODUCT_NIKON_D800 = 0x042A;
	public static final int PRODUCT_NIKON_D800E = 0x042E;
	public static final int PRODUCT_NIKON_D700 = 0x0422;
	public static final int PRODUCT_NIKON_D3000 = 0x0424;
	public static final int PRODUCT_NIKON_D40 = 0x0414;
	public static final int PRODUCT_NIKON_D90 = 0x421;
	public static final int PRODUCT_NIKON_D200 = 0x0410;
	public static final int PRODUCT_NIKON_D80 = 0x0412;
	public static final int PRODUCT_NIKON_D40x = 0x0418;
	public static final int PRODUCT_NIKON_D50 = 0x040A;
	public static final int PRODUCT_NIKON_D70 = 0x0406;
	public static final int PRODUCT_NIKON_D70s = 0x040E;
	public static final int PRODUCT_NIKON_D100 = 0x0402;
	public static final int PRODUCT_NIKON_V1 = 0x601;
	public static final int PRODUCT_NIKON_J1 = 0x602;

	/**
	 * Keyed by product id; SparseArray stores int keys without boxing, and its get returns null
	 * for an id that was never put, which queryModel passes straight back.
	 */
	private static SparseArray<String> sCanonMaps = new SparseArray<String>();
	private static SparseArray<String> sNikonMaps = new SparseArray<String>();
	static {
		// Keys here are written as literals rather than the PRODUCT_ constants, but they are the
		// same ints: hex letter case and leading zeros do not change the value, so 0X0425 below
		// equals PRODUCT_NIKON_D300s (0x425).
		sCanonMaps.put(0X30EA, "1DII");
		sCanonMaps.put(0X3147, "1DIII");
		sCanonMaps.put(0X31D0, "1DIV ");
		sCanonMaps.put(0X3102, "5D");
		sCanonMaps.put(0X3199, "5DII ");
		sCanonMaps.put(0X323A, "5DIII");
		sCanonMaps.put(0X30BC, "10D");
		sCanonMaps.put(0X30EC, "20D");
		sCanonMaps.put(0X3113, "30D");
		sCanonMaps.put(0X3099, "300D");
		sCanonMaps.put(0X30EE, "350D");
		sCanonMaps.put(0X3146, "40D");
		sCanonMaps.put(0X3110, "400D");
		sCanonMaps.put(0X3145, "450D");
		sCanonMaps.put(0X319B, "50D");
		sCanonMaps.put(0X31CF, "500D");
		sCanonMaps.put(0X31EA, "550D");
		sCanonMaps.put(0X3250, "6D");
		sCanonMaps.put(0X3215, "60D");
		sCanonMaps.put(0X3218, "600D");
		sCanonMaps.put(0X323B, "650D");
		sCanonMaps.put(0X319A, "7D");
		sCanonMaps.put(0X317B, "1000D");
		sCanonMaps.put(0X3217, "1100D");
		sNikonMaps.put(0X0402, "D100");
		sNikonMaps.put(0X0404, "D2H");
		sNikonMaps.put(0X040C, "D2Hs");
		sNikonMaps.put(0X0408, "D2X");
		sNikonMaps.put(0X041C, "D3");
		sNikonMaps.put(0X041A, "D300");
		sNikonMaps.put(0X041E, "D60");
		sNikonMaps.put(0X0425, "D300s");
		sNikonMaps.put(0X0426, "D3s");
		sNikonMaps.put(0X0427, "D3100");
		sNikonMaps.put(0X0423, "D5000");
		sNikonMaps.put(0X0428, "D7000");
		sNikonMaps.put(0X0429, "D5100");
		sNikonMaps.put(0X042A, "D800");
		sNikonMaps.put(0x042D, "D600");
		sNikonMaps.put(0X0430, "D7100");
		sNikonMaps.put(0x42f, "D5200");
		sNikonMaps.put(0X042E, "D800E");
		sNikonMaps.put(0X0422, "D700");
		sNikonMaps.put(0X0424, "D3000");
		sNikonMaps.put(0X0421, "D90");
		sNikonMaps.put(0X0410, "D200");
		sNikonMaps.put(0X0412, "D80");
		sNikonMaps.put(0X0414, "D40");
		sNikonMaps.put(0X0418, "D40x");
		sNikonMaps.put(0X040A, "D50");
		sNikonMaps.put(0X0406, "D70");
		sNikonMaps.put(0X040E, "D70s");
        sNikonMaps.put(0X0601, "V1");

	}
	/**
	 * Example: queryModel(0x04A9, 0x3102) selects sCanonMaps and returns the string put under
	 * 0x3102; queryModel(0x04A9, 0x1234) returns null because that key was never put;
	 * queryModel(0xFFFF, 0x3102) returns null with no lookup at all.
	 */
	public static String queryModel(int idVendor, int idProduct) {
		// Stays null for any vendor other than the two compared below, and a null map makes the
		// lookup step skip.
		SparseArray<String> map = null;
		if(idVendor == VENDOR_CANON){
			map = sCanonMaps;
		}else if(idVendor == VENDOR_NIKON){
			map = sNikonMaps;
		}
		String model = null;
		if (map != null) {
			model = map.get(idProduct);
		}
		return model;
	}

	/**
	 * Status values are single bits (0x1, 0x2, 0x4, 0x8, 0x8000), so several can be held in one
	 * int with bitwise OR and tested with AND; IDLE is zero, with no bit set.
	 */
	public static final int DSLR_STATUS_IDLE = 0x0;
	public static final int DSLR_STATUS_LVING = 0x1;
	public static final int DSLR_STATUS_AFING = 0x2;
	public static final int DSLR_STATUS_SCRIPTING = 0x4;
	public static final int DSLR_STATUS_RECORING = 0x8;
	public static final int DSLR_STATUS_SESSION_BUSY = 0x8000;
	/**
	 * Attribute
	 */
	public String version = "";
	//idVendor and IdProduct
	public int idVendor = 0;
	/**
	 * Both ids default to 0, which matches neither vendor constant, so queryModel(idVendor,
	 * idProduct) on a fresh instance returns null.
	 */
	public int idProduct = 0;
	public String vendor = "";
	public String model = "";
	public String deviceVersion = "";
	/**
	 * Starts at DSLR_STATUS_IDLE, the value with none of the status bits above set.
	 */
	public int status = DSLR_STATUS_IDLE;
	public boolean mWfs = false;
	public boolean mWf2 = false;
	public String mSerialNumber = "";
	
}
