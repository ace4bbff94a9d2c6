package standin;

import android.os.ParcelFileDescriptor;

import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;
import com.pelvovik.systemserver.manager.permission.IPPermissionManager;
import com.pelvovik.systemserver.manager.pkg.AppInfo;
import com.pelvovik.systemserver.utils.ConvertUtil;
import com.pelvovik.systemserver.utils.NativeUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for libsystemserver behind NativeUtil: the quit semaphore, native's app list, and every
 * callback into native code (printed and kept through NativeLog). Natives not written here answer
 * 0/false/null.
 */
@Implements(NativeUtil.class)
public class ShadowNativeUtil {
    static final Map<String, IPAppPackageInfo.AppBean> APPS = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeSemaphorePost() {
        ShadowModuleBridge.QUIT.release();
    }

    /** Opens the file for reading as native open(2) does: its descriptor, or -1. */
    @Implementation
    protected static int nativeGetFdByFilePath(String strFilePath) {
        try {
            // detachFd hands the descriptor number to the caller, who then owns closing it.
            return ParcelFileDescriptor.open(new File(strFilePath), ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
        } catch (FileNotFoundException e) {
            return -1;
        }
    }

    /** The byte length of the file behind the descriptor, as fstat(2) gives it; 0 on error. */
    @Implementation
    protected static long nativeGetSizeByFd(int nFd) {
        // Reads the size through the descriptor's /proc link, so it works only where /proc/self/fd
        // exists. File.length gives 0 when it cannot read the size.
        return new File("/proc/self/fd/" + nFd).length();
    }

    /** The runtime's installed component directory: stubs/component (xrenv.json, lib/ABI/). */
    @Implementation
    protected static String nativeGetRootDir() {
        return new File("stubs/component").getAbsolutePath();
    }

    @Resetter
    public static void reset() {
        APPS.clear();
    }

    @Implementation
    protected static void nativeCallBusFunction(long buslistener, String bus, int funId, String param) {
        NativeLog.callback("nativeCallBusFunction", buslistener, bus, funId, param);
    }

    @Implementation
    protected static void nativeCallNetworkTypeChangeFunction(long ptr, long timestamp, int network) {
        NativeLog.callback("nativeCallNetworkTypeChangeFunction", ptr, timestamp, network);
    }

    @Implementation
    protected static void nativeCallSimCardStateChangeFunction(long ptr, long timestamp, int simId, int state) {
        NativeLog.callback("nativeCallSimCardStateChangeFunction", ptr, timestamp, simId, state);
    }

    @Implementation
    protected static void nativeCallSignalStrengthChangeFunction(long ptr, long timestamp, int strength) {
        NativeLog.callback("nativeCallSignalStrengthChangeFunction", ptr, timestamp, strength);
    }

    @Implementation
    protected static void nativeCallBatteryFunction(long ptr, long timestamp, int percent) {
        NativeLog.callback("nativeCallBatteryFunction", ptr, timestamp, percent);
    }

    @Implementation
    protected static void nativeCallBatteryChargingFunction(long ptr, long timestamp, boolean isCharging) {
        NativeLog.callback("nativeCallBatteryChargingFunction", ptr, timestamp, isCharging);
    }

    @Implementation
    protected static void nativeCallTelephonyCallStateChangedFunction(long ptr, int state, String phoneNumber) {
        NativeLog.callback("nativeCallTelephonyCallStateChangedFunction", ptr, state, phoneNumber);
    }

    @Implementation
    protected static void nativeCallNotificationFunction(long ptr, long timestamp, Object msg) {
        NativeLog.callback("nativeCallNotificationFunction", ptr, timestamp, msg);
    }

    @Implementation
    protected static void nativeCallNotificationCancelFunction(long ptr, long timestamp, String pkgName, int id) {
        NativeLog.callback("nativeCallNotificationCancelFunction", ptr, timestamp, pkgName, id);
    }

    @Implementation
    protected static void nativeCallAppFunction(long ptr, int funId, String uri, String extra, int flags) {
        NativeLog.callback("nativeCallAppFunction", ptr, funId, uri, extra, flags);
    }

    /**
     * Keeps native's app list (by name): ADD and UPDATE (0, 2) enter an app, REMOVE (1) drops it;
     * PREPARE (3) answers -1 (add it) for an app not in the list, 0 (skip it) for one that is.
     */
    @Implementation
    protected static int nativeCallPackageFunction(long callbackPtr, int id, Object obj, String[] extra) {
        NativeLog.callback("nativeCallPackageFunction", callbackPtr, id, obj, extra);
        // A null obj or a bean without a name changes nothing and answers 0 for every id.
        String name = obj == null ? null : ((IPAppPackageInfo.AppBean) obj).getName();
        if (name == null) {
            return 0;
        } else if (id == 0 || id == 2) {
            APPS.put(name, (IPAppPackageInfo.AppBean) obj);
        } else if (id == 1) {
            APPS.remove(name);
        } else if (id == 3) {
            return APPS.containsKey(name) ? 0 : -1;
        }
        return 0;
    }

    /** Native's app list, each app as the AppInfo that native hands back. */
    @Implementation
    protected static List<AppInfo> nativeGetPackageList() {
        List<AppInfo> list = new ArrayList<>();
        for (IPAppPackageInfo.AppBean bean : APPS.values()) {
            list.add(ConvertUtil.convertAppBean2AppInfo(bean, null));
        }
        return list;
    }

    @Implementation
    protected static void nativeHandlePackageInstallEvent(long ptr, String pkgName, int resultCode, int flags) {
        NativeLog.callback("nativeHandlePackageInstallEvent", ptr, pkgName, resultCode, flags);
    }

    @Implementation
    protected static void nativeHandlePackageUninstallEvent(long ptr, String pkgName, int resultCode) {
        NativeLog.callback("nativeHandlePackageUninstallEvent", ptr, pkgName, resultCode);
    }

    @Implementation
    protected static void nativeHandlePackageAddedEvent(long ptr, String pkgName) {
        NativeLog.callback("nativeHandlePackageAddedEvent", ptr, pkgName);
    }

    @Implementation
    protected static void nativeHandlePackageRemovedEvent(long ptr, String pkgName) {
        NativeLog.callback("nativeHandlePackageRemovedEvent", ptr, pkgName);
    }

    @Implementation
    protected static void nativeHandlePermissionGrantEvent(long ptr, int uid, String pkgName, IPPermissionManager.MyPermissionInfo permInfo) {
        NativeLog.callback("nativeHandlePermissionGrantEvent", ptr, uid, pkgName, permInfo);
    }

    @Implementation
    protected static void nativeHandlePermissionRevokeEvent(long ptr, int uid, String pkgName, IPPermissionManager.MyPermissionInfo permInfo) {
        NativeLog.callback("nativeHandlePermissionRevokeEvent", ptr, uid, pkgName, permInfo);
    }

    @Implementation
    protected static void nativeHandleSettingChangedEvent(long ptr, String deviceID, String propertyValue) {
        NativeLog.callback("nativeHandleSettingChangedEvent", ptr, deviceID, propertyValue);
    }

    @Implementation
    protected static void nativeCallWifiFunction(long callbackPtr, long timestamp, int status, String ssid, int signalStrength, int strength) {
        NativeLog.callback("nativeCallWifiFunction", callbackPtr, timestamp, status, ssid, signalStrength, strength);
    }

    @Implementation
    protected static void nativeCallBluetoothFunction(long callbackPtr, int status, String address, int profile) {
        NativeLog.callback("nativeCallBluetoothFunction", callbackPtr, status, address, profile);
    }

    @Implementation
    protected static void nativeCallDisplayFunction(long callbackPtr, long timestamp, int status, float brightness) {
        NativeLog.callback("nativeCallDisplayFunction", callbackPtr, timestamp, status, brightness);
    }

    @Implementation
    protected static void nativeCallAudioFunction(long callbackPtr, long timestamp, int status, int streamType, int streamVolume) {
        NativeLog.callback("nativeCallAudioFunction", callbackPtr, timestamp, status, streamType, streamVolume);
    }

    @Implementation
    protected static void nativeCallAudioLoadCompletion(String objName, int effectId, int success, long owner, long effect) {
        NativeLog.callback("nativeCallAudioLoadCompletion", objName, effectId, success, owner, effect);
    }

    @Implementation
    protected static void nativeCallInputKeyboardStateChangedFunction(long callbackPtr, int extra, int request, boolean toState) {
        NativeLog.callback("nativeCallInputKeyboardStateChangedFunction", callbackPtr, extra, request, toState);
    }

    @Implementation
    protected static int nativeCallLocaleChangedFunction(long callbackPtr, String language, String region) {
        // Only this callback returns NativeLog's result to the caller.
        return NativeLog.callback("nativeCallLocaleChangedFunction", callbackPtr, language, region);
    }

    @Implementation
    protected static void nativeCallConnectivityFunction(long callbackPtr, long timestamp, int status) {
        NativeLog.callback("nativeCallConnectivityFunction", callbackPtr, timestamp, status);
    }

    @Implementation
    protected static void nativeHandleNetServiceEventCallback(long nativeCallbackPtr, int type, int state, String ip, String subnetMask, String gateway, int dns1, int dns2, int defaultConType, int mainConType, int backupConType, String mac) {
        NativeLog.callback("nativeHandleNetServiceEventCallback", nativeCallbackPtr, type, state, ip, subnetMask, gateway, dns1, dns2, defaultConType, mainConType, backupConType, mac);
    }

    @Implementation
    protected static void commitText(String text) {
        NativeLog.callback("commitText", text);
    }

    @Implementation
    protected static void commitSoftwareKey(String keyCode, int inputType) {
        NativeLog.callback("commitSoftwareKey", keyCode, inputType);
    }
}
