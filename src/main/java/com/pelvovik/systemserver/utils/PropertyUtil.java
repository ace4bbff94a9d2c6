/*
 * Passes string-keyed integer and string reads, and boolean and integer writes, to native methods
 * in the "systemserver" library, which the static block loads when the class initializes, before
 * any method can run. Each public method forwards its arguments unchanged and returns the native
 * result as it is.
 */
package com.pelvovik.systemserver.utils;

public class PropertyUtil {
    static {
        System.loadLibrary("systemserver");
    }

    public static int getInt(String key, int def) {
        return nativeGetInt(key, def);
    }

    public static String getString(String key, String def) {
        return nativeGetString(key, def);
    }

    public static int setBoolean(String key, boolean value) {
        return nativeSetBoolean(key, value);
    }

    public static int setInt(String key, int value) {
        return nativeSetInt(key, value);
    }

    private static native int nativeGetInt(String key, int def);

    private static native String nativeGetString(String key, String def);

    private static native int nativeSetBoolean(String key, boolean value);

    private static native int nativeSetInt(String key, int value);

}
