/*
 * Wraps a native typed property store in static getters and setters for int, long, boolean, String
 * and double values, plus arrays of double, long and int. Getters pass the caller's default value
 * through to native code along with the name. Array calls also pass the array's length as an
 * explicit size. Change listeners go through the instance methods, which forward to static natives
 * with a list of property names.
 */
package com.pelvovik.systemserver.ixrsdk.manager;

import com.pelvovik.systemserver.ixrsdk.property.IXRPropertyEventListener;

import java.util.List;

public class IXRPropertyManager {

    /**
     * `volatile` lets the double-checked locking in `getInstance` publish a fully built instance.
     */
    static private volatile IXRPropertyManager sInstance = null;

    public static IXRPropertyManager getInstance() {
        if (sInstance == null) {
            synchronized (IXRPropertyManager.class) {
                if (sInstance == null) {
                    sInstance = new IXRPropertyManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The constructor is public, so instances can exist besides the one from `getInstance`; they
     * hold no fields, so behaviour does not depend on which instance is used.
     */
    public IXRPropertyManager() {

    }

    // JNI
    public static int listProperties() {
        return nativeListProperties();
    }

    // getter
    public static int getInt(String propertyName, int defValue) {
        return nativeGetInt(propertyName, defValue);
    }

    public static long getLong(String propertyName, long defValue) {
        return nativeGetLong(propertyName, defValue);
    }

    public static boolean getBoolean(String propertyName, boolean defValue) {
        return nativeGetBoolean(propertyName, defValue);
    }

    public static String getString(String propertyName, String defValue) {
        return nativeGetString(propertyName, defValue);
    }

    public static double getDouble(String propertyName, double defValue) {
        return nativeGetDouble(propertyName, defValue);
    }

    public static double[] getDoubleArray(String propertyName, double[] defValue) {
        // The size comes from the default array, so a three-element default sends `sz` 3, and a
        // null default throws `NullPointerException` before the native call.
        return nativeGetDoubleWithSz(propertyName, defValue, defValue.length);
    }

    public static long[] getLongArray(String propertyName, long[] defValue) {
        return nativeGetLongWithSz(propertyName, defValue, defValue.length);
    }

    public static int[] getIntArray(String propertyName, int[] defValue) {
        return nativeGetIntWithSz(propertyName, defValue, defValue.length);
    }

    // setter
    public static int setInt(String propertyName, int value) {
        return nativeSetInt(propertyName, value);
    }

    public static int setLong(String propertyName, long value) {
        return nativeSetLong(propertyName, value);
    }

    public static int setBoolean(String propertyName, boolean value) {
        return nativeSetBoolean(propertyName, value);
    }

    public static int setString(String propertyName, String value) {
        return nativeSetString(propertyName, value);
    }

    public static int setDouble(String propertyName, double value) {
        return nativeSetDouble(propertyName, value);
    }

    public static int setDoubleArray(String propertyName, double[] value) {
        // The length is read from `value`, so a null array throws here rather than reaching native
        // code.
        return nativeSetDoubleWithSz(propertyName, value, value.length);
    }

    public int registerListener(IXRPropertyEventListener impl, List<String> propertyList) {
        // A null or empty name list returns -1 and registers nothing natively.
        if (propertyList == null || propertyList.isEmpty()) {
            return -1;
        }
        // Passing a zero-length array makes `toArray` allocate one of the right size, so the names
        // `["a","b"]` become a two-element `String[]`.
        return nativeRegisterListener(impl, propertyList.toArray(new String[]{}));
    }

    public int unregisterListener(IXRPropertyEventListener impl) {
        return nativeUnregisterListener(impl);
    }

    public static int setLongArray(String propertyName, long[] value) {
        // The element count comes from `value.length`, so the array must not be null.
        return nativeSetLongWithSz(propertyName, value, value.length);
    }

    public static int setIntArray(String propertyName, int[] value) {
        return nativeSetIntWithSz(propertyName, value, value.length);
    }


    private static native int nativeListProperties();

    private static native int nativeGetInt(String propertyName, int defValue);

    private static native long nativeGetLong(String propertyName, long defValue);

    private static native boolean nativeGetBoolean(String propertyName, boolean defValue);

    private static native String nativeGetString(String propertyName, String defValue);

    private static native double nativeGetDouble(String propertyName, double defValue);

    private static native double[] nativeGetDoubleWithSz(String propertyName, double[] defValue, int sz);

    private static native long[] nativeGetLongWithSz(String propertyName, long[] defValue, int sz);

    private static native int[] nativeGetIntWithSz(String propertyName, int[] defValue, int sz);

    private static native int nativeSetInt(String propertyName, int value);

    private static native int nativeSetLong(String propertyName, long value);

    private static native int nativeSetBoolean(String propertyName, boolean value);

    private static native int nativeSetString(String propertyName, String value);

    private static native int nativeSetDouble(String propertyName, double value);

    private static native int nativeSetDoubleWithSz(String propertyName, double[] value, int sz);

    private static native int nativeSetLongWithSz(String propertyName, long[] value, int sz);

    private static native int nativeSetIntWithSz(String propertyName, int[] value, int sz);

    private static native int nativeRegisterListener(IXRPropertyEventListener impl, String[] propertyNames);

    private static native int nativeUnregisterListener(IXRPropertyEventListener impl);

}
