/*
 * Holds one shared debug switch for this package's code.
 */
package com.nordevik.sensors;

public class PackageConfig {
    /**
     * Being a compile-time constant, readers inline it, so changing it needs recompiling them.
     */
    public static final boolean DEBUG = true;
}
