/*
 * Holds one compile-time switch, DEBUG, which is set to false.
 */
package com.nordevik.widget;

public class PackageConfig {
	public static final boolean DEBUG = false;  
}
