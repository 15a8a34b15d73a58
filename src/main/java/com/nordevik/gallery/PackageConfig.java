/*
 * Three public compile-time boolean constants, two false and one true, shared as static flags.
 */
package com.nordevik.gallery;

public class PackageConfig {
	public static final boolean DEBUG = false;
	public static final boolean CAPTURE_REVIEW_AUTO_SAVE = false;
	public static final boolean OVERRIDE_JPEG_WHEN_AUTO_SAVE = true;
}
