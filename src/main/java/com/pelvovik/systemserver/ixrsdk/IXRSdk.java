/*
 * Holds the global debug flag and starts the native environment. The systemserver library is
 * loaded when the class initializes, so initGloEnv is bound before init calls it.
 */
package com.pelvovik.systemserver.ixrsdk;

import com.pelvovik.utils.LogUtil;

public class IXRSdk {
    public static String TAG = "IRIS_SDK";

    public static boolean GLOBAL_DEBUG_MODE = false;

    static {
        System.loadLibrary("systemserver");
    }

    private static IXRSdk sIrisSdk = new IXRSdk();

    /**
     * Returns the shared instance so calls can be chained.
     */
    public static IXRSdk setDebugMode(boolean isOn) {
        GLOBAL_DEBUG_MODE = isOn;
        return sIrisSdk;
    }

    public static void init() {
        initGloEnv();
    }

    private void setDebug(boolean isOn) {
        LogUtil.getConfig().setLogSwitch(isOn);
        LogUtil.getConfig().setLog2FileSwitch(isOn);
        LogUtil.getConfig().setDir("/sdcard/iris/crash/");
    }

    private static native void initGloEnv();
}
