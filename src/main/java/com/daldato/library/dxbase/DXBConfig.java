package com.daldato.library.dxbase;

/**
 * Log switches of the network library.
 */
public class DXBConfig {
    /** Errors and the main steps of a task. */
    public static boolean DEBUG = false;
    /** Every detail of a task. */
    public static boolean VERBOSE = false;
}
