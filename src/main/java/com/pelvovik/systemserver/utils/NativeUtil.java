/*
 * Bridges Java callers to the native "systemserver" library. A few static wrappers add an
 * emptiness check, logging or a fixed call order before handing off to private native methods,
 * while most entry points are public native declarations called directly. Loading built-in
 * libraries reads a raw resource into a string and forwards it only when it is non-empty, and
 * starting the service sets the native root directory before launching it. Many native methods
 * take a leading long pointer, a value passed through from Java unchanged alongside the event
 * data. The only Java field is the log tag.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Surface;

import com.pelvovik.systemserver.manager.permission.IPPermissionManager;
import com.pelvovik.systemserver.manager.pkg.AppInfo;
import com.pelvovik.systemserver.platform.IPSystemListener;
import com.pelvovik.utils.LogUtil;

import java.util.List;

public class NativeUtil {
    private static final String TAG = "NativeUtil";

    /**
     * All members are static, so instances carry no state and are not needed to call anything
     * here.
     */
    public NativeUtil() {
    }

    static {
        // Runs once when the class is first initialized, so the library is in memory before any
        // native method of this class can be called; if loading fails, the error surfaces on that
        // first use and no native method here becomes callable.
        System.loadLibrary("systemserver");
    }

    /**
     * Reads the raw resource identified by rawCfgId into one string and passes it whole to native
     * code, which receives the configuration text rather than a resource id.
     */
    public static void loadBuiltInLibraries(Context c, int rawCfgId) {
        String bufferContent = StreamUtils.get(c, rawCfgId);
        // TextUtils.isEmpty is true for both null and a zero-length string, so either result from
        // StreamUtils.get is logged instead of reaching native code.
        if (!TextUtils.isEmpty(bufferContent)) {
            // The int returned by the native loader is discarded, so a native-side failure is not
            // reported to the caller.
            nativeLoadBuiltInLibrariesFromBuffer(bufferContent);
        } else {
            LogUtil.e(TAG, "loadBuiltInLibraries failed, config buffer is empty");
        }
    }

    public static void unloadExternalLib() {
        LogUtil.i(TAG, " unloadExternalLib begin");
        // The native result is only written to the log and never checked, so callers get no signal
        // if unloading fails.
        int ret = nativeUnloadExternalLibraries();
        LogUtil.i(TAG, " unloadExternalLib end, result :" + ret);
    }

    /**
     * Takes the root directory separately from the rest of the start parameters because it must
     * reach native code through its own call before the service starts.
     */
    public static void startIrisService(String rootDir, IPSystemListener callback,
                                        String libConfigBuffer, String[] extLibConfigFile, int startAppLimit) {
        // Setting the root directory first matters: nativeStartIrisService runs afterwards and may
        // depend on it, and no other Java path here calls nativeSetRootDirectory.
        nativeSetRootDirectory(rootDir);
        // The int returned by the native start call is dropped, so this method reports neither
        // success nor failure.
        nativeStartIrisService(callback,
                libConfigBuffer, extLibConfigFile, startAppLimit);
    }

    public static void startCompositor(String window, String ip, String port) {
        nativeStartCompositor(window, ip, port);
    }

    /**
     * 添加Native调用的java对象
     *
     * @param object    java对象
     */
    public static int addJavaObject(Object object){
        // The key is the fully qualified runtime class name; for example an ArrayList is
        // registered as "java.util.ArrayList". A null object throws NullPointerException at
        // getClass before native code is reached.
        return nativeAddJavaObject(object.getClass().getName(), object);
    }

    /**
     * 添加Native调用的java对象
     *
     * @param propertyName  类名
     * @param object        java对象
     */
    public static int addJavaObject(String propertyName, Object object){
        // An explicit name lets the registered key differ from the class name, for example to
        // register two objects of the same class under distinct names.
        return nativeAddJavaObject(propertyName, object);
    }

    /**
     * Public entry point for the private native method, which passes its arguments through
     * unchanged.
     */
    public static void handleSettingChangedEvent(long ptr, String deviceID, String propertyValue) {
        nativeHandleSettingChangedEvent(ptr, deviceID, propertyValue);
    }

    /**
     * Takes the app width and height together with the device screen width and height, plus an
     * orientation, and returns an int from native code.
     */
    public static native int nativeCreateWindowSurface(int nAppWidth, int nAppHeight, int orientation,
                                                         int widthOfDeviceScreen, int heightOfDeviceScreen);

    /**
     *
     * @param withAlpha         是否Alpha通道 0-false 不为0-true
     * @param orientation       屏幕方向 0:0旋转 1:90旋转 2:180旋转 3:270旋转
     * @param isFlipVertical    是否整体翻转 0-false 不为0-true
     */
    public static native int nativeGetSurfaceTexture(int withAlpha, int orientation, int isFlipVertical);

    public static native List<String> getRunningAppInfoList();

    public static native long nativeGetTimestamp();

    /**
     * Returns an int file descriptor for a path; nativeGetSizeByFd below takes an int descriptor
     * of this kind.
     */
    public static native int nativeGetFdByFilePath(String strFilePath);

    public static native long nativeGetSizeByFd(int nFd);

    public static native void nativeCallBusFunction(long buslistener, String bus,
                                                    int funId, String param);
    public static native void nativeCallNetworkTypeChangeFunction(long ptr, long timestamp, int network);
    public static native void nativeCallSimCardStateChangeFunction(long ptr, long timestamp, int simId, int state);
    public static native void nativeCallSignalStrengthChangeFunction(long ptr, long timestamp, int strength);

    public static native void nativeCallBatteryFunction(long ptr, long timestamp, int percent);
    public static native void nativeCallBatteryChargingFunction(long ptr, long timestamp, boolean isCharging);

    public static native void nativeCallTelephonyCallStateChangedFunction(long ptr, int state, String phoneNumber);

    public static native void nativeCallNotificationFunction(long ptr, long timestamp, Object msg);
    public static native void nativeCallNotificationCancelFunction(long ptr, long timestamp, String pkgName, int id);

    public static native void nativeCallAppFunction(long ptr, int funId, String uri, String extra, int flags);

    public static native int nativeCallPackageFunction(long callbackPtr, int id, Object obj, String[] extra);

    public static native void nativeChdir(String dirPath);

    public static native void nativeHandlePackageInstallEvent(long ptr, String pkgName, int resultCode, int flags);
    public static native void nativeHandlePackageUninstallEvent(long ptr, String pkgName, int resultCode);

    public static native void nativeHandlePackageAddedEvent(long ptr, String pkgName);
    public static native void nativeHandlePackageRemovedEvent(long ptr, String pkgName);

    public static native void nativeHandlePermissionGrantEvent(long ptr, int uid, String pkgName, IPPermissionManager.MyPermissionInfo permInfo);
    public static native void nativeHandlePermissionRevokeEvent(long ptr, int uid, String pkgName, IPPermissionManager.MyPermissionInfo permInfo);

    /**
     * Kept private so callers go through handleSettingChangedEvent.
     */
    private static native void nativeHandleSettingChangedEvent(long ptr, String deviceID, String propertyValue);

    public static native void nativeLoadModule(String filePath);

    public static native void nativeUnloadModule(String clsName);

    public static native AppInfo nativeGetAppInfo(String pkgName);

    public static native List<AppInfo> nativeGetPackageList();

    public static native void nativeEnableAccessibilityService(String pkgName);

    /**
     * 用户热点切换回调通过此接口
     *
     * @param callbackPtr      回调函数指针
     * @param ssid             wifi热点ssid
     * @param status           android端状态
     * @param signalStrength   wifi信号强度
     * @param strength         级别化
     */
    public static native void nativeCallWifiFunction(long callbackPtr, long timestamp,
                                       int status, String ssid,
                                       int signalStrength, int strength
                                       );

    public static native void nativeCallBluetoothFunction(long callbackPtr, int status, String address, int profile);
    public static native void nativeCallDisplayFunction(long callbackPtr, long timestamp, int status, float brightness);
    public static native void nativeCallAudioFunction(long callbackPtr, long timestamp, int status, int streamType, int streamVolume);
    /**
     * Unlike the neighbouring callbacks it takes no leading callback pointer; it passes an object
     * name plus two long values, owner and effect.
     */
    public static native void nativeCallAudioLoadCompletion(String objName, int effectId, int success, long owner, long effect);

    public static native int nativeCallLocaleUpdateFunction(long callbackPtr, String language);

    public static native void nativeCallInputKeyboardStateChangedFunction(long callbackPtr, int extra, int request, boolean toState);

    public static native int nativeCallLocaleChangedFunction(long callbackPtr, String language, String region);

    public static native void nativeCallConnectivityFunction(long callbackPtr, long timestamp, int status);

    public static native void nativeCallOtaCheckUpdateInfoCallback(long callbackPtr, int result, Object otaUpdateInfo);
    public static native void nativeCallOtaDownloadFileCallback(long callbackPtr, int result, int progress, int speed);
    public static native void nativeCallOtaUpdateSystemCallback(long callbackPtr, int result, int progress);

    public static native void nativeStartAutoStartApps();
    public static native void nativeStartWebApps();
    public static native void nativeStartWebAppByName(String appTag);
    public static native void nativeKillPid(int pid);

    public static native int nativeStartLogdService();
    public static native int nativeStartServiceManager(boolean insertTestService);
    public static native void nativePrepareEnvironment(String rootDir);
    public static native int nativeInitLog(String rootDir);
    public static native int nativeInitJavaEnv(String rootDir);
    /**
     * Only startIrisService calls this, immediately before nativeStartIrisService.
     */
    private native static void nativeSetRootDirectory(String rootDir);
    public native static String nativeGetRootDir();

    /**
     * Only reachable through startCompositor; nativeStartCompositorWithExternal below is the
     * public variant that also passes a Surface.
     */
    private native static void nativeStartCompositor(String window, String ip, String port);
    public native static void nativeStartCompositorWithExternal(String window, String ip, String port, Surface surface);
    public native static void nativeSemaphorePost();
    public native static void nativeStopCompositor();
    public native static int nativeLoadExternalLibrariesV2(String rootDir, String compositorName);
    /**
     * Private so the buffer always arrives through loadBuiltInLibraries, which has already
     * rejected null and empty strings.
     */
    private native static int nativeLoadBuiltInLibrariesFromBuffer(String json);
    public native static int nativeLoadExternalLibraries(String rootDir, String compositorName);
    public native static int nativeUnloadExternalLibraries();
    /**
     * Shared by both addJavaObject overloads; the first derives propertyName from the object's
     * class.
     */
    private native static int nativeAddJavaObject(String propertyName, Object object);
    /**
     * Private so it is always preceded by nativeSetRootDirectory inside startIrisService.
     */
    private native static int nativeStartIrisService(IPSystemListener callback, String libConfigBuffer, String[] extLibConfigFile, int startAppLimit);

    /**
     * Hands the whole blacklist to native code in one call as a string array, together with the
     * callback pointer.
     */
    public static native void nativeSetPackageBlacklist(long nativeCallbackPtr, String[] blackList);

    /**
     * Passes the full network state in one call: the address, subnet mask, gateway and MAC as
     * strings, and the two DNS values and three connection types as ints.
     */
    public static native void nativeHandleNetServiceEventCallback(long nativeCallbackPtr, int type, int state, String ip, String subnetMask, String gateway, int dns1, int dns2, int defaultConType, int mainConType, int backupConType, String mac);

    public native static int nativeSetAndroidPackageShow(String name, boolean isSet, String packageName);

    /**
     * 注入文字
     *
     * @param text  文字
     */
    public native static void commitText(String text);

    /**
     * 注入软键盘事件
     *
     * @param keyCode 按键的keyCode
     * @param inputType 键盘模式
     *                  0: VK_INPUT_MODE_SYSTEM_DEFAULT
     *                  1: VK_INPUT_MODE_ASCII_CAPABLE
     *                  2: VK_INPUT_MODE_NUMERIC_CAPABLE
     *                  3: VK_INPUT_MODE_PHONE_NUMBER_CAPABLE
     *                  4: VK_INPUT_MODE_EMAIL_ADDRESS
     *                  5: VK_INPUT_MODE_URL
     *                  6: VK_INPUT_MODE_PASSWORD
     */
    public native static void commitSoftwareKey(String keyCode, int inputType);

}
