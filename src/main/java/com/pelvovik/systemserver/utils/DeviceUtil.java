/*
 * Reads a device description out of a separately packaged GlassManager module. The module zip is
 * unpacked under ".glassmanager" in the app's files directory, and its classes.dex is loaded with
 * a DexClassLoader. The module's GlassManager singleton is then driven by reflection: setPath,
 * then parseDevice, then its getters, whose results fill a DeviceInfo. installGlassManager unpacks
 * from a given zip path. parseDevice(Context) re-extracts the bundled asset only after an XR app
 * update and otherwise reuses the files already unpacked. checkGlassPluggedIn is separate and only
 * inspects the system display list.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import com.pelvovik.systemserver.manager.IPSystemInfoManager;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.ZipUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * Uses the same unzip directory as parseDevice(Context). If unzipping fails, this returns null
     * without parsing any files already there.
     */
    public static DeviceInfo installGlassManager(Context context, String path) {
        LogUtil.d(TAG, "parseDevice begin");
        String unzipPath = context.getFilesDir().getAbsolutePath() + "/.glassmanager";
        try {
            ZipUtil zipUtil = new ZipUtil();
            zipUtil.unzipFile(path, unzipPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return parseDevice(context, unzipPath);
    }

    // Loads the unpacked GlassManager dex and reads the device description from it via reflection.
    private static DeviceInfo parseDevice(Context context, String path) {
        // The zip must contain "classes/classes.dex" at its root. Without it, the method returns
        // null before any class loading.
        String dexPath = path + "/classes/classes.dex";
        LogUtil.d(TAG, "parseDevice from :" + path);
        File f = new File(dexPath);
        if (!f.exists()) {
            Log.e(TAG, "parseDevice failed:dex file not found");
            return null;
        }
        String dataDir = context.getApplicationInfo().dataDir;
        // The app loader's parent becomes the dex loader's parent. Parent-first delegation then
        // never resolves module classes against this app's own classes.
        ClassLoader pcl = context.getClassLoader().getParent();
        DexClassLoader dcl = new DexClassLoader(dexPath, dataDir, null, pcl);
        try {
            Class glassmanager = dcl.loadClass("com.pelvovik.glassmanager.manager.GlassManager");
            Method getInstance = glassmanager.getMethod("getInstance");
            // Call order matters: setPath must run before parseDevice, and the getters are read
            // only after parseDevice has run.
            Object instance = getInstance.invoke(null);
            Method setPath = glassmanager.getMethod("setPath", String.class);
            setPath.invoke(instance, path);
            Method parse = glassmanager.getMethod("parseDevice");
            parse.invoke(instance);
            Method getProperty = glassmanager.getMethod("getProperty");
            Method getApplist = glassmanager.getMethod("getApplist");
            Method getModuleList = glassmanager.getMethod("getModuleList");
            Method getPrebuiltAppList = glassmanager.getMethod("getPrebuiltAppList");
            Method isShowOnGlass = glassmanager.getMethod("isShowOnGlass");
            Method getMeshDataPath = glassmanager.getMethod("getMeshDataPath");
            Method isVRDevice = glassmanager.getMethod("isVRDevice");
            DeviceInfo deviceInfo = new DeviceInfo();
            // The casts assume the module's return types. A mismatch, or a null where a boolean is
            // unboxed, throws inside this try and the method returns null.
            deviceInfo.property = (Set<String>) getProperty.invoke(instance);
            deviceInfo.applist = (String) getApplist.invoke(instance);
            deviceInfo.moduleSet = (Set<String>) getModuleList.invoke(instance);
            deviceInfo.appSet = (Set<String>) getPrebuiltAppList.invoke(instance);
            deviceInfo.showOnGlass = (boolean) isShowOnGlass.invoke(instance);
            deviceInfo.meshDataPath = (String) getMeshDataPath.invoke(instance);
            deviceInfo.isVRDevice = (boolean) isVRDevice.invoke(instance);
            LogUtil.i(TAG, "parseDevice success : " + deviceInfo, true);
            return deviceInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static DeviceInfo parseDevice(Context context) {
        LogUtil.d(TAG, "parseDevice begin");
        String unzipPath = context.getFilesDir().getAbsolutePath() + "/.glassmanager";
        // The asset is re-extracted only when the XR app was updated. An extraction error is only
        // logged, and parsing still runs on whatever is already in the directory.
        if (IPSystemInfoManager.getInstance().isXRAppUpdated()) {
            try {
                ZipUtil.unzipAssetsFolder(context, "modules/glassmanager.zip", unzipPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parseDevice(context, unzipPath);
    }

    /**
     * Returns true as soon as any display's name contains "HDMI" or its text form contains
     * "FLAG_PRESENTATION". If only displays with neither are present, it returns false.
     */
    public static boolean checkGlassPluggedIn(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        for (Display display : displays) {
            String name = display.getName();
            if (name != null && name.contains("HDMI")) {
                return true;
            }
            if (display.toString().contains("FLAG_PRESENTATION")) {
                return true;
            }
        }
        return false;
    }
}
