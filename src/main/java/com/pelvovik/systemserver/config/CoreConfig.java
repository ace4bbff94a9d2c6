/*
 * Holds fixed names, flags and meta-data keys for the system server, and builds the file paths it
 * uses. Getters that take a Context only join strings under that Context's files or cache
 * directory and create nothing. The no-argument getters resolve against Utils.getApp() through
 * getPath, which also creates the directory on first call. The class also keeps one piece of
 * changeable process-wide state, the start mode, and a static list of component directory names
 * filled when the class loads.
 */
package com.pelvovik.systemserver.config;

import android.content.Context;
import android.os.Environment;

import com.pelvovik.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoreConfig {

    public static final String IRIS_VIEW = "iris_view";
    public static final String SP_PELVOVIK_CORE = "sp_pelvovik_core";

    public static final String SYSTEM_NAME = "irisos";
    public static final String SYSTEM_VERSION = "1.0.0";
    public static final String SYSTEM_DESC = "";

    // property
    private static final String PROPERTY_FILE = "property.json";
    private static final String PROPERTY_PATH = "property/persist";

    // app flags
    public static final String HTTPS_FLAG = "https://";
    public static final String HTTP_FLAG = "http://";
    public static final String WEB_FLAG = "web://";
    public static final String ANDROID_FLAG = "android://";
    public static final String SERVICE_FLAG = "service:";
    /**
     * Holds the same prefix as ANDROID_FLAG, so any string that starts with one also starts with
     * the other.
     */
    public static final String ACTIVITY_FLAG = "android://";
    public static final String XR_APP_FLAG = "immersive";

    // notifications
    public static final int NOTIFY_BATTERY = 1;
    public static final int NOTIFY_CALL = 2;

    // xr meta-data
    public static final String XR_META_DATA_VISIBLE = "XRVisible";
    public static final String XR_META_DATA_AUTO_LAUNCH = "XRAutoLaunch";
    public static final String XR_META_DATA_SHOW_MODE = "XRActivityShowMode";
    public static final String XR_META_DATA_PERSIST = "XRPersist";
    public static final String XR_META_DATA_ACTIVITY_MAIN_ENTRY = "XRActivityMainEntry";
    public static final String XR_META_DATA_ACTIVITY_RESIZABLE = "XRActivityResizable";
    public static final String XR_META_DATA_ACTIVITY_ORIENTATION = "XRActivityOrientation";
    public static final String XR_META_DATA_START_ON_EXTERNAL_DISPLAY = "XRLegacyStartOnExternalDisplay";
    public static final String XR_META_DATA_START_MODE = "XRLegacyStartMode";
    public static final String XR_META_DATA_APP_TYPE = "XRAppType";
    public static final String XR_META_DATA_APP_MODE = "XRAppMode";

    // prebuilt webs path
    public static final String PREBUILTS_WEBAPP_PATH = "prebuilts";

    // debug mode
    public static final boolean XR_DEBUG_MODE = false;
    /**
     * Starts at -1 and changes only through setStartMode; getStartMode returns whatever value was
     * set last.
     */
    private static int sStartMode = -1;

    // product
    public static final String PRODUCT_ID = "1672736708";

    // icon path
    public static final String XR_WEBS_ICONS = "icons/";

    /**
     * The result ends with a slash, e.g. <filesDir>/system/app/, so a caller can append a file
     * name directly.
     */
    public static String getWebAppRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "system/app/";
    }

    public static String getResourceRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/system/resource/";
    }

    public static String getComponentCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/component/";
    }

    /**
     * getResourceRootPath already ends with a slash, so this gives
     * <filesDir>/system/resource/property/persist, with no trailing slash.
     */
    public static String getPropertyPath(Context context) {
        return getResourceRootPath(context) + PROPERTY_PATH;
    }

    public static String getMeshDataPath(Context context) {
        return getResourceRootPath(context) + "meshData";
    }

    /**
     * Joins the cache directory's File string form rather than its getAbsolutePath; the result is
     * <cacheDir>/resources/animation.mp4.
     */
    public static String getAnimationFilePath(Context context) {
        return context.getCacheDir() + File.separator + "resources" + File.separator + "animation.mp4";
    }

    /**
     * Points into the same resources/raw folder as getModuleAppListPath, giving
     * <cacheDir>/resources/raw/property.json.
     */
    public static String getModulePropertyPath(Context context) {
        return context.getCacheDir() + File.separator + "resources/raw/" + PROPERTY_FILE;
    }

    public static String getModuleAppListPath(Context context) {
        return context.getCacheDir() + File.separator + "resources/raw/applist.json";
    }

    /**
     * Builds on getVendorPath, giving <filesDir>/vendor/module; unlike getVendorEtcPath, this does
     * not create the folder.
     */
    public static String getModulePath(Context context) {
        return getVendorPath(context) + "/module";
    }

    public static String getVendorPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/vendor";
    }

    /**
     * Takes no Context: the path comes from Utils.getApp() inside getPath, which also creates
     * <filesDir>/vendor/etc if it is absent.
     */
    public static String getVendorEtcPath() {
        return getPath("/vendor/etc");
    }

    public static String getVendorDataPath() {
        return getPath("/vendor/data");
    }

    public static int getStartMode() {
        return sStartMode;
    }

    public static void setStartMode(int mode) {
        sStartMode = mode;
    }

    public static String getSystemDataPath() {
        return getPath("/system/data");
    }

    public static String getSystemEtcPath() {
        return getPath("/system/etc");
    }

    public static String getSystemResourcePath() {
        return getPath("/system/resource");
    }

    /**
     * Lies on shared external storage rather than in the app's private directories, and ends with
     * a slash.
     */
    public static String getOtaFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/irisos-ota/";
    }

    public static String getAppIconPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/icons_raw/";
    }

    public static String getPackageArchiveIconPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/archive_icons_raw/";
    }

    public static String getDefaultPackageIcon(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/system/resource/webpage/default.png";
    }

    /**
     * dirPath must begin with a slash, because it is appended straight onto the files directory
     * path. Missing parent folders are made with mkdirs, and the same path string is returned in
     * either case.
     */
    private static String getPath(String dirPath) {
        String path = Utils.getApp().getFilesDir().getAbsolutePath() + dirPath;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Always returns the boxed value false.
     */
    public static Boolean supportPresentation() {
        return false;
    }

    private static final boolean XR_WEBAPP_PRIVATE_STORE = true;

    private static final boolean IRIS_RESOURCE_PRIVATE_STORE = true;

    public static boolean isIrisResourcePrivateStore() {
        return IRIS_RESOURCE_PRIVATE_STORE;
    }

    /**
     * add all component directory names here
     */
    private static List<String> sComponentDirs = new ArrayList<String>();
    static {
        // The list is filled once, in this order, when the class is loaded.
        sComponentDirs.add("SystemServer");
        sComponentDirs.add("ATW");
        sComponentDirs.add("Compositor");
    }

    /**
     * Returns the shared list itself rather than a copy, so a change made by one caller is seen by
     * every later caller.
     */
    public static List<String> getComponentDirs() {
        return sComponentDirs;
    }

    /**
     * IRIS_RESOURCE_PRIVATE_STORE is fixed at true, so this returns the bare name property.json
     * rather than a full path. The cache path from getModulePropertyPath is returned only when
     * that flag is false.
     */
    public static String getPropertyFile(Context context) {
        if (IRIS_RESOURCE_PRIVATE_STORE) {
            return PROPERTY_FILE;
        }
        return getModulePropertyPath(context);
    }

    /**
     * Used as log tags; MessageHandler logs its shutdown and reboot requests under TAG_SHUTDOWN.
     */
    public static final String TAG_SHUTDOWN = "Shutdown";
    public static final String TAG_STARTUP = "Startup";
}
