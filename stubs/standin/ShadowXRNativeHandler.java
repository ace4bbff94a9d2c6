package standin;

import com.pelvovik.xrenv.util.XRNativeHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for libxr-env-lib behind XRNativeHandler: keeps the Java objects native code is given
 * (the platform caller "IPIrisServiceCaller" is reached through it) and prints the callbacks.
 * Natives not written here answer 0/false/null.
 */
@Implements(XRNativeHandler.class)
public class ShadowXRNativeHandler {
    static final Map<String, Object> OBJECTS = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
        XRNativeHandler.TAG = "XRNativeHandler";
    }

    @Implementation
    protected static void nativeSetJavaObject(String name, Object obj) {
        OBJECTS.put(name, obj);
    }

    /** The object native code was given under this name, or null. */
    public static Object object(String name) {
        return OBJECTS.get(name);
    }

    @Resetter
    public static void reset() {
        OBJECTS.clear();
    }

    @Implementation
    protected static int nativeCallEncoderStateFunction(long id, int capability_flag, int state_flag) {
        return NativeLog.callback("nativeCallEncoderStateFunction", id, capability_flag, state_flag);
    }

    @Implementation
    protected static int nativeCallScanScreenInfoChangedFunction(long id, String resolution, String screenName, boolean blnEncodable) {
        return NativeLog.callback("nativeCallScanScreenInfoChangedFunction", id, resolution, screenName, blnEncodable);
    }

    @Implementation
    protected static int nativeCallConnectScreenStateChangedFunction(long id, String resolution, String screenName, int langScreenId, boolean blnConnected) {
        return NativeLog.callback("nativeCallConnectScreenStateChangedFunction", id, resolution, screenName, langScreenId, blnConnected);
    }

    @Implementation
    protected static int nativeCallConfigEncoderFunction(long id, int encoderId, String mimeType, int width, int height, int fps, int bitrate, int format, int encoderSubId) {
        return NativeLog.callback("nativeCallConfigEncoderFunction", id, encoderId, mimeType, width, height, fps, bitrate, format, encoderSubId);
    }
}
