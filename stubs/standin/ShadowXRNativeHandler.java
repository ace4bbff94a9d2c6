/*
 * Keeps objects given to native code in one name-keyed map, which nativeSetJavaObject,
 * nativeInitJavaEnv and the surface manager setter fill and reset clears; the other natives shown
 * print through NativeLog.
 */
package standin;

import com.pelvovik.xrenv.util.XRNativeHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in for libxr-env-lib behind XRNativeHandler: keeps the Java objects native code is given
 * (the platform caller "IPIrisServiceCaller" is reached through it) and prints the callbacks.
 * Natives not written here answer 0/false/null.
 */
@Implements(XRNativeHandler.class)
public class ShadowXRNativeHandler {
    static final Map<String, Object> OBJECTS = new ConcurrentHashMap<>();

    /**
     * Replaces the class's own static initializer under Robolectric, so only TAG is set here.
     */
    @Implementation
    protected static void __staticInitializer__() {
        XRNativeHandler.TAG = "XRNativeHandler";
    }

    @Implementation
    protected static void nativeSetJavaObject(String name, Object obj) {
        OBJECTS.put(name, obj);
    }

    /**
     * Loads the components the module config names; their resources (assets/resource/ under the
     * component root, src/main) are installed into the system server's resource root
     * (files/system/resource/), keeping files already there.
     */
    @Implementation
    protected static int nativePreloadLibrary(String config) {
        // The config argument is ignored: resources always come from src/main/assets/resource
        // under the working directory, and existing targets are never overwritten.
        Path from = Paths.get("src/main/assets/resource");
        Path to = Paths.get(CoreConfig.getResourceRootPath(Utils.getApp()));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(f, target);
                    System.out.println("native: installed resource " + target);
                }
            }
        } catch (IOException e) {
            System.out.println("native: resource install failed: " + e);
            return -1;
        }
        return 0;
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
    protected static void nativeIpcFdCreated(String service_name, int fd, int msg_handle, int msg_what, int arg) {
        NativeLog.callback("nativeIpcFdCreated", service_name, fd, msg_handle, msg_what, arg);
    }

    @Implementation
    protected static void onServiceSyncHandle(int msg_handle, int msg_what, int arg) {
        NativeLog.callback("onServiceSyncHandle", msg_handle, msg_what, arg);
    }

    @Implementation
    protected static void nativeServiceChanged(String ipcSessionName, String service_id, String desc, int flag, boolean added) {
        NativeLog.callback("nativeServiceChanged", ipcSessionName, service_id, desc, flag, added);
    }

    @Implementation
    protected static int nativeCallEncoderStateFunction(long id, int capability_flag, int state_flag) {
        return NativeLog.callback("nativeCallEncoderStateFunction", id, capability_flag, state_flag);
    }

    @Implementation
    protected static int nativeCallConnectScreenStateChangedFunction(long id, String resolution, String screenName, int langScreenId, boolean blnConnected) {
        return NativeLog.callback("nativeCallConnectScreenStateChangedFunction", id, resolution, screenName, langScreenId, blnConnected);
    }

    @Implementation
    protected static int nativeCallConfigEncoderFunction(long id, int encoderId, String mimeType, int width, int height, int fps, int bitrate, int format, int encoderSubId) {
        return NativeLog.callback("nativeCallConfigEncoderFunction", id, encoderId, mimeType, width, height, fps, bitrate, format, encoderSubId);
    }

    /** The file behind a descriptor the app hands native code, as native code would see it. */
    static String file(int fd) {
        try {
            // Reads the /proc/self/fd link; a closed descriptor or a system without /proc gives
            // "bad fd N" instead of a path.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
        } catch (IOException e) {
            return "bad fd " + fd;
        }
    }

    @Implementation
    protected static void nativePrepareRuntimeLibrary(int fd) {
        NativeLog.callback("nativePrepareRuntimeLibrary", file(fd));
    }

    @Implementation
    protected static void nativePrepareLibraryLoader(int fd) {
        NativeLog.callback("nativePrepareLibraryLoader", file(fd));
    }

    @Implementation
    protected static void nativePrepareLibrary(String name, int fd) {
        NativeLog.callback("nativePrepareLibrary", name, file(fd));
    }

    /** Keeps the object under its name, as nativeSetJavaObject does. */
    @Implementation
    protected static int nativeInitJavaEnv(String name, Object obj, String serialString) {
        OBJECTS.put(name, obj);
        return NativeLog.callback("nativeInitJavaEnv", name, obj.getClass().getName(), serialString);
    }

    @Implementation
    protected static void nativeSetXRSurfaceManagerObject(com.pelvovik.xrenv.media.XRSurface surfaceManager) {
        OBJECTS.put("XRSurfaceManager", surfaceManager);
    }

    @Implementation
    protected static void nativeSetXRAppInfo(int mode, int type, String packageName) {
        NativeLog.callback("nativeSetXRAppInfo", mode, type, packageName);
    }

    @Implementation
    protected static void nativeSetShutdownMode(int shutdownMode) {
        NativeLog.callback("nativeSetShutdownMode", shutdownMode);
    }

    @Implementation
    protected static void nativePrepareEnv(String path) {
        NativeLog.callback("nativePrepareEnv", path);
    }

    @Implementation
    protected static void nativeSetCachePath(String path) {
        NativeLog.callback("nativeSetCachePath", path);
    }
}
