/*
 * Holds one package-wide boolean constant, fixed at compile time.
 */
package com.nordevik.dslrcontroller;

public class PackageConfig {
	/**
	 * Readers inline this constant value, so changing it requires recompiling them.
	 */
	public static final boolean DEBUG = false;

}
