/*
 * Holds the compile-time DEBUG switch, which is set off.
 */
package com.nordevik.weyefeye;

public class PackageConfig {
    
    public static final boolean DEBUG = false;
}
