/*
 * Works out what a connected camera can do (live view, recording, autofocus and its area geometry,
 * bulb, continuous capture and related flags) from its USB vendor and product ids. queryCap tries
 * three sources in order: static per-vendor tables keyed by product id, with per-id flag rules
 * applied in getCapById; a few hard-coded model-name matches; and a query of the camera's
 * supported PTP operations through CommandUtils. Table entries are shared static instances that
 * getCapById updates on every lookup.
 */
package com.nordevik.dslrcontroller;

import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Locale;

public class DslrCap {
	private static final String TAG = "DslrCap";
	/**
	 * Canon AF offsets and step used by most Canon entries; several entries override the Y offset
	 * with 320, 340 or 384.
	 */
	private static final int CANON_AFOFFSET_X = 256;
	private static final int CANON_AFOFFSET_Y = 448;
	private static final int CANON_AFSTEP = 64;
	/**
	 * Shared by reference among several Canon entries, the 700D and 70D model-name results and
	 * Canon detection.
	 */
	private static final Rect DEFAULT_CANON_AFAREA = new Rect(896,807,4800,3111);
	/**
	 * Nikon areas start at the origin and are paired with step 1 and zero offsets everywhere in
	 * this class.
	 */
	private static final Rect DEFAULT_NIKON_AFAREA = new Rect(0,0,4928,3264);
	
	public boolean canLiveview;
	
	public boolean canRecording;
	public boolean rawLiveviewInRecording = false;
	public boolean canDof = false;
	public boolean canServoAfInRecording;
	
	public boolean canAf;
	public boolean canAfInRecording = false;
	public Rect afAreaRect = null;
	public boolean canContCapture;
	public boolean canBulb;
	public boolean turnoffLiveviewInContinue = true;
	
	/**
	 * The default of 16 survives only on a bare new DslrCap(), including detectCap's result for a
	 * vendor that is neither Canon nor Nikon.
	 */
	public int afAreaStep = 16;
	public int afOffsetX = 0;
	public int afOffsetY = 0;
	
	public String rawLiveviewPrefix = "raw720x480://";
	
	public DslrCap() {
		
	}
	/**
	 * Only live view, recording, the two AF flags and AF geometry come from the arguments; every
	 * other flag keeps its field default until the caller sets it, as getCapById and
	 * getCapByModelName do.
	 */
	public DslrCap(boolean canLiveview,boolean canRecording,boolean canAf,boolean canAfInRec,Rect afArea,int afStep,int offsetX,int offsetY) {
		this.canLiveview=canLiveview;
		this.canRecording=canRecording;
		this.canAf=canAf;
		this.canAfInRecording=canAfInRec;
		this.afAreaRect=afArea;
		this.afAreaStep=afStep;
		this.afOffsetX=offsetX;
		this.afOffsetY=offsetY;
		this.canBulb=canBulb;
		this.rawLiveviewInRecording=rawLiveviewInRecording;
		this.rawLiveviewPrefix=rawLiveviewPrefix;
		this.canServoAfInRecording=canServoAfInRecording;
		this.turnoffLiveviewInContinue=turnoffLiveviewInContinue;
		this.canDof=canDof;
	}
	/**
	 * Logs just five flags; AF geometry, bulb, DOF and the live-view settings are not printed.
	 */
	public void dump() {
		Log.i(TAG,"lv:" + canLiveview +	
				" rec:"+canRecording +
				" af:"+canAf+
				" afrec:"+canAfInRecording +
				" cont:" + canContCapture
		);
	}
	/**
	 * Keyed by idProduct, one instance per id; getCapById hands out these same instances rather
	 * than copies.
	 */
	private static SparseArray<DslrCap> sCanonCapMap = new SparseArray<DslrCap>();
	private static SparseArray<DslrCap> sNikonCapMap;
	static {
		// 0x3145 and 0x3146 have no recording and no AF, with a 3072x2048 area and zero offsets.
		sCanonCapMap.put(0x3145, new DslrCap(true,false, false, false ,new Rect(0,0,3072,2048),  CANON_AFSTEP,0,0 ));
		sCanonCapMap.put(0x3146, new DslrCap(true,false, false, false ,new Rect(0,0,3072,2048),  CANON_AFSTEP,0,0 ));
		sCanonCapMap.put(0x319a, new DslrCap(true,true, true, false,new Rect(896,807,4800,3111),  CANON_AFSTEP,CANON_AFOFFSET_X,CANON_AFOFFSET_Y ));
		sCanonCapMap.put(0x3250, new DslrCap(true,true, true, true,new Rect(864,576,4704,2916),CANON_AFSTEP, CANON_AFOFFSET_X, 320));

		sCanonCapMap.put(0x319b, new DslrCap(true, false, true, false,new Rect(814, 576, 3950, 2176),  CANON_AFSTEP,CANON_AFOFFSET_X,CANON_AFOFFSET_Y ));
		sCanonCapMap.put(0x3199, new DslrCap(true,true, true, false,DEFAULT_CANON_AFAREA,CANON_AFSTEP, CANON_AFOFFSET_X,CANON_AFOFFSET_Y ));
		sCanonCapMap.put(0x31ea, new DslrCap(true,true, true, false,DEFAULT_CANON_AFAREA,CANON_AFSTEP, CANON_AFOFFSET_X,CANON_AFOFFSET_Y ));
		sCanonCapMap.put(0x3215, new DslrCap(true,true,true,true,new Rect(768, 576, 4480, 2752), CANON_AFSTEP, CANON_AFOFFSET_X, 320) );
		sCanonCapMap.put(0x323b, new DslrCap(true,true,true,true,new Rect(768, 576, 4480, 2752), CANON_AFSTEP, CANON_AFOFFSET_X, 320) );
		sCanonCapMap.put(0x3218, new DslrCap(true,true,true,false,new Rect(768, 576, 4288, 2752), CANON_AFSTEP, CANON_AFOFFSET_X, 320) );
		sCanonCapMap.put(0x323a, new DslrCap(true,true,true,true,new Rect(896,807,4992,3111), CANON_AFSTEP, CANON_AFOFFSET_X, 384) );
		sCanonCapMap.put(0x3270, new DslrCap(true,true,true,true,new Rect(896,807,3904,2304), CANON_AFSTEP, CANON_AFOFFSET_X, CANON_AFOFFSET_Y) );
		sCanonCapMap.put(0x3272, new DslrCap(true,true,true,true,new Rect(896,807,4608,2983), CANON_AFSTEP, CANON_AFOFFSET_X, 340) );
		
		
		sNikonCapMap = new SparseArray<DslrCap>();
		sNikonCapMap.put(0x0429, new DslrCap(true,true, true,true,DEFAULT_NIKON_AFAREA, 1,0,0));
		sNikonCapMap.put(0x042f, new DslrCap(true,true, true,true,new Rect(0,0,6000,4000), 1,0,0));
		sNikonCapMap.put(0x042d, new DslrCap(true,true, true,true,new Rect(0,0,6016,4016), 1,0,0));
		sNikonCapMap.put(0x0428, new DslrCap(true,true, true,true,DEFAULT_NIKON_AFAREA, 1,0,0));
		sNikonCapMap.put(0x0430, new DslrCap(true,true, true,true,new Rect(0,0,6000,4000), 1,0,0));
		sNikonCapMap.put(0x0421, new DslrCap(true,false, true,false,new Rect(0,0,4288,2848), 1,0,0));
		sNikonCapMap.put(0x041a, new DslrCap(true,false, true,false,new Rect(0,0,4288,2848), 1,0,0));
		sNikonCapMap.put(0x0422, new DslrCap(true,false, true,false,new Rect(0,0,4256,2832), 1,0,0));
		sNikonCapMap.put(0x0425, new DslrCap(true,false, true,false,new Rect(0,0,4288,2848), 1,0,0));
		sNikonCapMap.put(0x042a, new DslrCap(true,true, true,true,new Rect(0,0,7360,4912), 1,0,0));
		sNikonCapMap.put(0x042e, new DslrCap(true,true, true,true,new Rect(0,0,7360,4912), 1,0,0));
		
		sNikonCapMap.put(0x0426, new DslrCap(true,false, true,false,new Rect(0,0,4256,2832), 1,0,0));
		sNikonCapMap.put(0x041c, new DslrCap(true,false, true,false,new Rect(0,0,4928,3280), 1,0,0) );
		sNikonCapMap.put(0x042b, new DslrCap(true,true, true,true,new Rect(0,0,4256,2832), 1,0,0));
	}

	
	/**
	 * Falls back from the product-id tables to model-name matching to detectCap, and only the last
	 * step queries the camera. Because detectCap always builds a new object, the result is never
	 * null unless that query throws.
	 */
	public static DslrCap queryCap(String server, String model, int idVendor, int idProduct) {
		DslrCap ret = getCapById(idVendor, idProduct);
		if(ret!=null) {
			Log.d(TAG,"hit in product id map");
			ret.dump();
		} else {
			ret = getCapByModelName(model);
			if(ret!=null) {
				Log.d(TAG,"hit by model name");
				ret.dump();
			} else {
				ret = detectCap(server, idVendor, idProduct);
			}
		}
		return ret;
	}
	
	public static DslrCap getCapById(int idVendor, int idProduct) {
		DslrCap ret;
		SparseArray<DslrCap> map = null;
		// Any vendor other than these two yields null straight away.
		if(idVendor==Dslr.VENDOR_CANON) {
			map = sCanonCapMap;
		} else if(idVendor==Dslr.VENDOR_NIKON) {
			map = sNikonCapMap;
		}
		if(map!=null)
			ret = map.get(idProduct);
		else {
			return null;
		}
		// ret is the table's own object, so these writes persist in the static map; each lookup of
		// the same id rewrites the same values, and any change a caller makes is seen by later
		// lookups.
		if(ret!=null) {
			// additional config
			if(idVendor==Dslr.VENDOR_CANON) {
				ret.canBulb = true;
				ret.canDof = true;
				// Only these two Canon ids lack continuous capture; every other Canon id in the
				// table gets it.
				if(idProduct==0x3145 ||idProduct == 0x3146 ) {
					ret.canContCapture = false;	
				} else {
					ret.canContCapture = true;
				}
				
				if(idProduct==0x323b || idProduct==0x3272 || idProduct == 0x3270) {
					ret.canServoAfInRecording = true;
				} else {
					ret.canServoAfInRecording = false;
				}
				
				if(idProduct==0x3199||idProduct==0x31ea||idProduct==0x323b ||idProduct==0x3218  ||idProduct==0x3215 || idProduct==0x3272 || idProduct == 0x3270 ) {
					ret.rawLiveviewInRecording=true;
				} else {
					ret.rawLiveviewInRecording=false;
				}
				
				if(idProduct==0x3199) {
					ret.rawLiveviewPrefix = "raw720x425://";
				} else {
					ret.rawLiveviewPrefix = "raw720x480://";
				}
			} else if(idVendor==Dslr.VENDOR_NIKON) {
				// nikon
				ret.canServoAfInRecording = false;
				// Of the Nikon ids, only these six get bulb; for example 0x042a gets bulb, while
				// 0x0421 does not.
				if(idProduct==0x042d || idProduct==0x042a ||idProduct==0x42e|| idProduct==0x0430 || idProduct==0x042f || idProduct == 0x042b)
					ret.canBulb = true;
				else
					ret.canBulb = false;
				
				ret.canDof = false;
				ret.canContCapture = true;
			}
			
			// Runs for both vendors after the vendor branch; since an id only reaches here through
			// its own vendor's table, 0x3199 matters only for Canon and 0x42a/0x42e only for
			// Nikon, which then keep live view on during continuous capture.
			if(idProduct==0x3199||idProduct==0x42a||idProduct==0x42e ) {
				ret.turnoffLiveviewInContinue=false;
			} else{
				ret.turnoffLiveviewInContinue=true;
			}
			
		}
		return ret;
	}
	/**
	 * Uppercases with Locale.US so that a name like "eos 700d" still matches. Returns a fresh
	 * object on each call, unlike getCapById, and null for a null or unmatched name.
	 */
	private static DslrCap getCapByModelName(String modelName) {
		DslrCap ret = null;
		if(modelName!=null) {
			modelName = modelName.toUpperCase(Locale.US);
			if(modelName.contains("700D")) {
				ret = new DslrCap(true,true,true,true, DEFAULT_CANON_AFAREA, CANON_AFSTEP, CANON_AFOFFSET_X, CANON_AFOFFSET_Y);
				ret.canBulb=true;
				ret.rawLiveviewInRecording=true;
				ret.rawLiveviewPrefix = "raw720x480://";
				ret.canServoAfInRecording=false;
				ret.turnoffLiveviewInContinue=true;
				ret.canContCapture=true;
				ret.canDof=true;
			} else if(modelName.contains("70D")) {
				ret = new DslrCap(true,true,true,true, DEFAULT_CANON_AFAREA, CANON_AFSTEP, CANON_AFOFFSET_X, CANON_AFOFFSET_Y);
				ret.canBulb=true;
				ret.canContCapture=true;
				ret.rawLiveviewInRecording=false;
				ret.rawLiveviewPrefix = "raw720x480://";
				ret.canServoAfInRecording=false;
				ret.turnoffLiveviewInContinue=true;
				ret.canDof=true;
			} else if(modelName.contains("D3X")) {
				// D3X: live view and AF but no recording and no AF in recording, with a 6048x4032
				// area at step 1.
				ret = new DslrCap(true,false,
						true,false,
						new Rect(0,0,6048,4032), 1,0,0);
				ret.canBulb=false;
				ret.canContCapture=true;
				ret.rawLiveviewInRecording=false;
				ret.rawLiveviewPrefix = "raw720x480://";
				ret.canServoAfInRecording=false;
				ret.turnoffLiveviewInContinue=true;
				ret.canDof=false;
			}
		}
		return ret;
	}
	
	private static DslrCap detectCap(String server, int idVendor, int idProduct) {
		// Fetched before the vendor check, so unknown vendors also trigger the query yet get back
		// a bare default object.
		ArrayList<String> strOps = CommandUtils.getPtpInfo(server, "operation");
		DslrCap ret = new DslrCap();
		// Canon presets fixed AF geometry and flags, while canContCapture, canRecording,
		// canLiveview and canAf stay false unless their operation code is listed.
		if(idVendor==Dslr.VENDOR_CANON) {
			// canon
			ret.afAreaRect = DEFAULT_CANON_AFAREA;
			ret.afAreaStep = CANON_AFSTEP;
			ret.afOffsetX = CANON_AFOFFSET_X;
			ret.afOffsetY = CANON_AFOFFSET_Y;
			ret.canBulb = true;
			ret.canDof = false;
			ret.canServoAfInRecording = false;
			ret.rawLiveviewInRecording=false;
			ret.turnoffLiveviewInContinue = true;
			ret.canAfInRecording = true;
			for(String strOp:strOps) {
				// Drops the first two characters and parses the rest as hex, so "0x9153" gives
				// 0x9153 and turns on live view; a remainder that is not hex throws
				// NumberFormatException out of this method.
				int op = Integer.parseInt( strOp.substring(2), 16);
				switch(op) {
				case 0x9129:
					ret.canContCapture = true;
					break;
				case 0x9133:
					ret.canRecording = true;
					break;
				case 0x9153:
					ret.canLiveview = true;
					break; 
				case 0x9154:
					ret.canAf = true;
					break;
				}
			}
		} else if(idVendor==Dslr.VENDOR_NIKON) {
			// nikon
			ret.canBulb = false;
			// Nikon always gets continuous capture here; AF, live view and recording come from
			// operations 0x90c1, 0x9203 and 0x920a.
			ret.canContCapture = true;
			ret.canDof = false;
			ret.canServoAfInRecording = false;
			ret.rawLiveviewInRecording=false;
			ret.turnoffLiveviewInContinue = true;
			ret.canAfInRecording = true;
			ret.afAreaRect = DEFAULT_NIKON_AFAREA;
			ret.afAreaStep = 1;
			ret.afOffsetX = 0;
			ret.afOffsetY = 0;
			ret.canAfInRecording = true;
			for(String strOp:strOps) {
				int op = Integer.parseInt( strOp.substring(2), 16);
				switch(op) {
				case 0x90c1:
					ret.canAf = true;
					break;
				case 0x9203:
					ret.canLiveview = true;
					break;
				case 0x920a:
					ret.canRecording = true;
					break; 
				}
			}
			
		}
		// Detected results are logged here, while table and model-name hits are logged in
		// queryCap.
		ret.dump();
		return ret;
	}

}
