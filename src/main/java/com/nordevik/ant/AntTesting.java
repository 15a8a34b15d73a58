/*
 * Declares three click-event test hooks that each take a Context and return at once, because
 * GLOBAL_DISABLE is fixed at true.
 */
package com.nordevik.ant;

import android.content.Context;

public class AntTesting {

	public static final boolean GLOBAL_DISABLE = true;
	
	private static final String TAG = "AntTesting";
	
	public static void TestMainActivityClickEvent(Context ctx) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}

	public static void TestGalleryActivityClickEvent(Context ctx) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}
	
	public static void TestSettingActivityClickEvent(Context ctx) {
		if (GLOBAL_DISABLE) {
			return;
		}
	}
	
}
