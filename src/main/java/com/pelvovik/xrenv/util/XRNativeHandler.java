/*
 * Bridges Java to the native xr-env-lib. Most members are native entry points, and
 * prepareEnvironment is the Java-side setup sequence. Loading the library in the static
 * initializer means it happens on first use of the class, before any native method can run.
 * prepareEnvironment needs the native server check to pass. It then hands a surface manager object
 * to native code, copies bundled assets into app storage and passes the resulting paths down.
 */
package com.pelvovik.xrenv.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvovik.utils.AssetFolderSync;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.xrenv.R;
import com.pelvovik.xrenv.media.XRSurface;

import java.io.File;
import java.io.IOException;

public class XRNativeHandler {

    static {
        // If loading fails, initializing the class fails, and later uses of this class fail with
        // it.
        System.loadLibrary("xr-env-lib");
    }

    /**
     * This field is public and not final, so other code can reassign the tag used by
     * prepareEnvironment's log calls.
     */
    public static String TAG = "XRNativeHandler";

    public static native void nativeServiceConnected(String service_name, int fd, int msg_handle, int msg_what, int arg, String info);

    public static native void nativeIpcServiceChanged(String service_name, boolean connected);

    public static native void nativeIpcFdCreated(String service_name, int fd, int msg_handle, int msg_what, int arg);

    public static native void onServiceSyncHandle(int msg_handle, int msg_what, int arg);

    public static native Bundle nativeIpcRecv(String service_id, Bundle msg);

    public static native Bundle nativeServiceRecv(String service_id, Bundle msg);

    public static native void nativePrepareLibraryLoader(int typeDGL);

    public static native void nativeSetCachePath(String path);

    public static native void nativePrepareRuntimeLibrary(int typeDGL);

    public static native int nativePreloadLibrary(String path);

    public static native int nativeGetProperty(String property);

    public static native void nativeSetDataPath(String path);

    public static native void nativeSetShutdownMode(int shutdown_mode);

    public static native int nativeInitJavaEnv(String pkgName, Object obj, String serialString);

    public static native int nativeXREncoderInit(Object mXREncoderReceiver);

    public static native int nativeCallEncoderStateFunction(long id, int capability_flag, int state_flag);

    public static native int nativeCallScanScreenInfoChangedFunction(long id, String resolution, String screenName, boolean blnEncodable);

    public static native int nativeCallConnectScreenStateChangedFunction(long id, String resolution, String screenName, int langScreenId, boolean blnConnected);

    public static native int nativeCallConfigEncoderFunction(long id, int encoderId, String mimeType, int width, int height, int fps, int bitrate, int format, int encoderSubId);

    public static native void nativePrepareLibrary(String xr_env_so, int xr_api_makedl_params);

    public static native void nativeSetJavaObject(String name, Object obj);

    public static native int nativeInitLogEnv(String path_direct);

    public static native void nativeSetSharedDataPath(String path);

    public static native void nativeSetResourcePath(String path);

    public static native void nativeSetSystemResourcePath(String path);

    public static native void nativeServiceChanged(String ipcSessionName, String service_id, String desc, int flag, boolean added);

    public static native void nativeSetMessage(String info);

    public static native void nativeSetXrdlLib(long handler);

    public static native int nativeGetFdByFilePath(String path);

    //window
    public static native void nativeSetXRSurfaceManagerObject(XRSurface mIrisXRSurfaceManager);

    public static native void nativeSetXRAppInfo(int mode, int type, String mCurrentPackageName);

    //Audio
    public static native void nativeXRMediaPlayerOnCompletion(long handler, long obj);

    /**
     * When nativeCheckServer returns false, this only shows a long toast and returns; no paths or
     * objects are passed to native code in that case.
     */
    public static void prepareEnvironment(Context context) {
        if (!nativeCheckServer()){
            Toast.makeText(context, context.getString(R.string.toast_start_server_first), Toast.LENGTH_LONG).show();
            return;
        }
        // A fresh XRSurface is handed to native code on every call that gets past the server
        // check.
        nativeSetXRSurfaceManagerObject(new XRSurface());
        LogUtil.d(TAG, "prepareEnvironment sync resource", true);
        // This is the app files directory with a trailing separator. The assets go under its
        // resource/ subfolder, and the same prefix is passed to nativePrepareEnv.
        String parentPath = context.getFilesDir().getPath() + File.separator;
        try {
            AssetFolderSync.syncAssetFolderToFile(context, "res", new File(parentPath + "resource/"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "prepareEnvironment nativePrepareEnv", true);
        nativePrepareEnv(parentPath);
        // The fixed external storage folder is set last, after the native environment preparation.
        nativeSetSharedDataPath("/sdcard/PelvoVik/");
    }

    /**
     * Package-private, so it is callable only from this package.
     */
    static native boolean nativeCheckServer();

    public static native void nativePrepareEnv(String files_path);

}
