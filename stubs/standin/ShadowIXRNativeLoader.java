package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native runtime behind IXRNativeLoader: prints the callbacks into native code.
 * Natives not written here answer 0/false/null.
 */
@Implements(className = "com.pelvovik.systemserver.ixrsdk.utils.IXRNativeLoader")
public class ShadowIXRNativeLoader {
    @Implementation
    protected static int nativeAddJavaObject(String clsSig, Object obj) {
        ShadowNativeUtil.OBJECTS.put(clsSig, obj);
        return 0;
    }

    @Implementation
    protected static void nativeCallNotificationFunction(long callback, long dataPtr, Object obj) {
        NativeLog.callback("nativeCallNotificationFunction", callback, dataPtr, obj);
    }

    @Implementation
    protected static void nativeCallNotificationCancelFunction(long callback, long dataPtr, String pkg, int id) {
        NativeLog.callback("nativeCallNotificationCancelFunction", callback, dataPtr, pkg, id);
    }

    @Implementation
    protected static void nativeCallConnectivityFunction(long callback, long dataPtr, int msg) {
        NativeLog.callback("nativeCallConnectivityFunction", callback, dataPtr, msg);
    }

    @Implementation
    protected static void nativeCallWifiFunction(long callback, long dataPtr, int msg, String ssid, int level) {
        NativeLog.callback("nativeCallWifiFunction", callback, dataPtr, msg, ssid, level);
    }

    @Implementation
    protected static void nativeCallAppFunction(long callback, long dataPtr, int msg, String packageName, int state) {
        NativeLog.callback("nativeCallAppFunction", callback, dataPtr, msg, packageName, state);
    }

    @Implementation
    protected static void nativeCallPackageFunction(long callback, int msg, Object pak) {
        NativeLog.callback("nativeCallPackageFunction", callback, msg, pak);
    }

    @Implementation
    protected static void nativeCallAudioFunction(long callback, long dataPtr, int msg, int streamType, int state) {
        NativeLog.callback("nativeCallAudioFunction", callback, dataPtr, msg, streamType, state);
    }

    @Implementation
    protected static void nativeCallBatteryFunction(long callback, long dataPtr, int msg) {
        NativeLog.callback("nativeCallBatteryFunction", callback, dataPtr, msg);
    }

    @Implementation
    protected static void nativeCallDisplayFunction(long callback, long dataPtr, int msg, int displayId) {
        NativeLog.callback("nativeCallDisplayFunction", callback, dataPtr, msg, displayId);
    }

    @Implementation
    protected static void nativeCallTelephonyCallStateChangedFunction(long callback, int state, String incomingNumber) {
        NativeLog.callback("nativeCallTelephonyCallStateChangedFunction", callback, state, incomingNumber);
    }
}
