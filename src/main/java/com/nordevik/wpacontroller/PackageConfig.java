/*
 * Holds one package-wide constant flag, DEBUG, set to true.
 */
package com.nordevik.wpacontroller;

public class PackageConfig {
	public final static boolean DEBUG = true;
}
