/*
 * Gives one shared, lazily created manager that passes app start, close and kill requests, message
 * broadcasts and running-app queries to native code through JNI. Each public method is a thin
 * wrapper around a native method and returns its status code unchanged. Messages cross the
 * boundary only as the native pointer that `IXRMessage` exposes.
 */
package com.pelvovik.systemserver.ixrsdk.manager;

import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IXRAppManager {

    public static IXRAppManager getInstance() {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two racing threads from each creating an instance.
        if (singleton == null) {
            synchronized (IXRAppManager.class) {
                if (singleton == null) {
                    singleton = new IXRAppManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Declared `volatile` so that the double-checked locking in `getInstance` never hands out a
     * reference to an object that is not fully built.
     */
    static private volatile IXRAppManager singleton = null;

    public int startAndroidApp(String packageName) {
        return nativeStartAndroidApp(packageName);
    }

    public int closeAndroidApp(String packageName) {
        return nativeCloseAndroidApp(packageName);
    }

    public void killProjectByPackage(String packageName) {
        nativeKillProjectByPackage(packageName);
    }

    public int broadcastMessage(IXRMessage intent) {
        // Only the pointer is passed, so a null message throws `NullPointerException` here, before
        // any native call.
        return nativeBroadcastMessage(intent.getNativePtr());
    }

    public int broadcastStickyMessage(IXRMessage intent) {
        return nativeBroadcastStickyMessage(intent.getNativePtr());
    }

    public int removeStickyMessage(String channel) {
        return nativeRemoveStickyMessage(channel);
    }

    public List<String> getRunningAppInfoList() {
        // Starts as an empty, growable list, which is what callers get when the native side
        // returns null.
        List<String> result = new ArrayList<>();
        String[] ret = nativeGetRunningAppInfoList();
        if (ret != null) {
            // `Arrays.asList` gives a fixed-size view backed by the native array, so `add` or
            // `remove` on a non-empty result throws `UnsupportedOperationException`.
            result = Arrays.asList(ret);
        }
        return result;
    }

    private IXRAppManager() {
    }

    // JNI
    private native void registerAppEvent();

    private native void registerPackageEvent();

    private native void findAppInfo(long appinfo);

    private native int nativeStartAndroidApp(String packageName);

    private native int nativeCloseAndroidApp(String packageName);

    private static native void nativeKillProjectByPackage(String packageName);

    private native int nativeBroadcastMessage(long intentPtr);

    private native int nativeBroadcastStickyMessage(long intentPtr);

    private native int nativeRemoveStickyMessage(String channel);

    private native String[] nativeGetRunningAppInfoList();

}
