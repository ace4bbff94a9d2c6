/*
 * Reads facts about Android packages from PackageManager and turns them into enums, booleans,
 * strings and fields on AppInfo. Its sources are manifest metadata under XR-prefixed keys, native
 * libraries in the app's library directory, requested permissions, the signing certificate,
 * versions and labels. Most lookups follow one pattern: return a fixed default for an empty
 * package name, fetch ApplicationInfo with GET_META_DATA, return the default again when metaData
 * is absent, and turn lookup exceptions into that same default. parsePackageAttribute chains many
 * of these helpers to fill an AppInfo for an installed package, and parsePackageArchiveInfo does a
 * similar job for an APK file that isn't installed. The class also parses start strings into
 * package, class and scheme, and fetches site favicons on a background thread; it keeps no state
 * beyond its log tag.
 */
package com.pelvovik.systemserver.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;
import com.pelvovik.systemserver.manager.pkg.AppInfo;
import com.pelvovik.systemserver.manager.pkg.IPPackageManager;
import com.pelvovik.systemserver.manager.pkg.IP_PACKAGE_MODE;
import com.pelvovik.systemserver.manager.pkg.IP_PACKAGE_TYPE;
import com.pelvovik.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /**
     * Reads the "XRAppMode" metadata string and maps it through getPackageModeByString; an empty
     * name, missing metadata or any lookup failure (such as a package that isn't installed) all
     * yield normal.
     */
    public static IP_PACKAGE_MODE getPackageModeByPkg(final Context context, final String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return IP_PACKAGE_MODE.normal;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(
                    pkgName, PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                return IP_PACKAGE_MODE.normal;
            }
            String mode = info.metaData.getString("XRAppMode");
            return getPackageModeByString(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IP_PACKAGE_MODE.normal;
    }

    /**
     * Matching is exact and case-sensitive against the enum constant names, so only "window" and
     * "immersive" select those modes; null, "Window" or any other text falls back to normal.
     */
    public static IP_PACKAGE_MODE getPackageModeByString(String mode) {
        if (TextUtils.equals(IP_PACKAGE_MODE.window.name(), mode)) {
            return IP_PACKAGE_MODE.window;
        } else if (TextUtils.equals(IP_PACKAGE_MODE.immersive.name(), mode)) {
            return IP_PACKAGE_MODE.immersive;
        }
        return IP_PACKAGE_MODE.normal;
    }

    /**
     * Same lookup shape as getPackageModeByPkg, but for the "XRAppType" key, decoded by
     * getPackageTypeByString.
     */
    public static IP_PACKAGE_TYPE getPackageType(final Context context, final String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return IP_PACKAGE_TYPE.normal;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                return IP_PACKAGE_TYPE.normal;
            }
            String type = info.metaData.getString("XRAppType");
            return getPackageTypeByString(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IP_PACKAGE_TYPE.normal;
    }

    /**
     * Returns the "XREnvVersion" metadata string, or null when the name is empty, the app has no
     * metadata, the key is absent or the lookup throws.
     */
    public static String getEnvVersion(final Context context, final String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info.metaData == null) return null;

            return info.metaData.getString("XREnvVersion");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getEnvVersion but for the "XREnvPermission" key; null covers every not-found case.
     */
    public static String getEnvPermission(final Context context, final String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info.metaData == null) return null;

            return info.metaData.getString("XREnvPermission");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the app's metadata holds "XRAutoLaunch" as boolean true; an empty name is
     * logged as a warning and, like every failure, answers false.
     */
    public static boolean isAutoLaunch(final Context context, final String pkgName) {
        LogUtil.d(TAG, "isAutoLaunch " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            Log.w(TAG, "isAutoLaunch  packageName is " + "null or" + "empty");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(
                    pkgName, PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                return false;
            }
            return info.metaData.getBoolean("XRAutoLaunch", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Generic form of the boolean metadata readers. def is returned for an empty name, missing
     * metadata, an absent key or any exception, which is swallowed without logging.
     * parsePackageAttribute calls it with def false for "XRPersist" and def true for "XRVisible".
     */
    public static boolean getBooleanMetaData(final Context context, final String pkgName,
                                             final String key, final boolean def) {
        LogUtil.d(TAG, "getBooleanMetaData packageName: " + pkgName + " key:" + key);
        if (TextUtils.isEmpty(pkgName)) {
            Log.w(TAG, "getBooleanMetaData  packageName is null or empty");
            return def;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                return def;
            }
            // Bundle.getBoolean also returns def when the key holds a value that isn't a boolean.
            return info.metaData.getBoolean(key, def);
        } catch (Exception e) {
        }
        return def;
    }


    /**
     * Returns the "XRActivityOrientation" metadata string. An empty name, missing metadata or an
     * exception give "", but a metadata bundle that lacks the key gives null from getString, so
     * callers can see either value for "unset".
     */
    public static String getActivityOrientation(final Context context, final String pkgName) {
        LogUtil.d(TAG, "getActivityOrientation " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            Log.w(TAG, "getActivityOrientation  packageName is " + "null or" + "empty");
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(
                    pkgName, PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                return "";
            }
            return info.metaData.getString("XRActivityOrientation");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Tries every constant of IP_PACKAGE_TYPE for an exact name match, so any constant can be
     * chosen, unlike the fixed two-way check in getPackageModeByString; null or unknown text
     * yields normal.
     */
    public static IP_PACKAGE_TYPE getPackageTypeByString(String mode) {
        for (IP_PACKAGE_TYPE item : IP_PACKAGE_TYPE.values()) {
            if (TextUtils.equals(item.name(), mode)) return item;
        }
        return IP_PACKAGE_TYPE.normal;
    }

    /**
     * Reports whether a file named libName exists directly in the app's native library directory;
     * any exception, including an unknown package, yields false.
     */
    private static boolean checkLib(final Context context, final String pkgName, final String libName) {
        try {
            String path = context.getPackageManager().getApplicationInfo(pkgName, 0).nativeLibraryDir;
            File file = new File(path + File.separator + libName);

            if (file.exists()) {
                LogUtil.i(TAG, "isVRApp: " + pkgName);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * An app counts as XR here when it ships libxrdl.so among its native libraries.
     */
    public static boolean isXRApp(final Context context, final String pkgName) {
        return checkLib(context, pkgName, "libxrdl.so");
    }

    /**
     * Returns the user-visible application label, or null if the package is unknown or the lookup
     * throws; getPackageDesc returns the same label but falls back to "".
     */
    public static String getAppName(final Context context, final String pkg) {
        ApplicationInfo applicationInfo = null;
        String name = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            name = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * XR apps get the fixed title "LOADING" instead of their label; other packages get getAppName,
     * which can be null.
     */
    public static String getWindowTitle(final Context context, final String pkgName) {
        if (isXRApp(context, pkgName)) return "LOADING";
        else return getAppName(context, pkgName);
    }

    /**
     * Reads the "XRLegacyStartMode" boolean with a false default. Only NameNotFoundException is
     * caught here, so other runtime exceptions from the lookup reach the caller. Each exit logs
     * the result.
     */
    public static boolean getXRAppLegacyStartMode(Context context, String pkgName){
        if (TextUtils.isEmpty(pkgName)) {
            LogUtil.d(TAG, "getXRAppLegacyStartMode " + pkgName + " false");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                boolean legacyMode = info.metaData.getBoolean("XRLegacyStartMode", false);
                LogUtil.d(TAG, "getXRAppLegacyStartMode " + pkgName + " " + legacyMode);
                return legacyMode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getXRAppLegacyStartMode " + pkgName + " false");
        return false;
    }

    /**
     * Reads the "XRLegacyStartOnExternalDisplay" boolean with a false default, catching only
     * NameNotFoundException as getXRAppLegacyStartMode does.
     */
    public static boolean isXRAppStartOnExternalDisplay(Context context, String pkgName){
        LogUtil.d(TAG, "isXRAppStartOnExternalDisplay " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                return info.metaData.getBoolean("XRLegacyStartOnExternalDisplay", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads "XRActivityShowMode" with the opposite default: true for an empty name, missing
     * metadata, an absent key or an unknown package.
     */
    public static boolean getXRAppLaunchShowMode(Context context, String pkgName){
        LogUtil.d(TAG, "getXRAppLaunchShowMode " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            LogUtil.d(TAG, "getXRAppLaunchShowMode " + pkgName + " true");
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                return info.metaData.getBoolean("XRActivityShowMode", true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static String[] getPkgClsAndStartModeByStartInfo(String startInfo) {
        String[] ret = new String[3];
        String start = startInfo;

        // The test uses contains, so "://" anywhere in the string counts as a scheme, not only at
        // the front.
        if (start.contains("://") && !start.startsWith("android://")) {
            ret[0] = "";
            ret[2] = start.substring(0, start.indexOf("://")) + "://";
            return ret;
        }

        if (start.startsWith("android://")) {
            start = start.substring("android://".length());
        }

        int index = start.indexOf("/");
        // The test is index > 0 rather than >= 0, so a leading "/" leaves the whole string, slash
        // included, as the package with no class.
        if (index > 0) {
            ret[0] = start.substring(0, index);
            String s = start.substring(index + 1);
            // A class starting with "." is relative to the package, as in manifest shorthand, so
            // the package name is prefixed to make it fully qualified. A trailing slash
            // ("com.a.b/") leaves the class as "".
            if (!TextUtils.isEmpty(s) && s.startsWith(".")) {
                s = ret[0] + s;
            }
            ret[1] = s;
        } else {
            ret[0] = start;
            ret[1] = null;
        }
        ret[2] = "android://";

        return ret;
    }


    /**
     * True when no activity resolves for the explicit component pkg/cls. cls must be non-null and
     * non-empty because of charAt(0), and a leading "." is expanded against pkg, so ".Main" for
     * "com.a.b" becomes "com.a.b.Main".
     */
    public static boolean appIsNotExist(Context context, String pkg, String cls) {
        String component = cls.charAt(0) == '.' ? pkg + cls : cls;
        ComponentName componentName = new ComponentName(pkg, component);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        List ret = context.getPackageManager().queryIntentActivities(intent, 0);
        return ret.size() <= 0;
    }


    /**
     * A package is installed when getPackageInfo resolves its name; the NameNotFoundException
     * thrown for an absent package is silently mapped to false.
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Convenience overload that passes null as the parent drawable.
     */
    public static void prepareResourcesAndRenameValues(Context context, String pkg, AppInfo appInfo) {
        prepareResourcesAndRenameValues(context, pkg, null, appInfo);
    }

    /**
     * Builds the icon set for pkg under the installed-app icon directory from CoreConfig, then
     * copies icon, bg_icon and fg_icon onto appInfo; parentBitmap is handed to
     * BitmapUtil.getAppIcons unchanged.
     */
    public static void prepareResourcesAndRenameValues(Context context, String pkg, Drawable parentBitmap,
                                                       AppInfo appInfo) {
        String basePath = CoreConfig.getAppIconPath(context);
        BitmapUtil.AppIcon appIcon = BitmapUtil.getAppIcons(context, pkg, parentBitmap, basePath);
        LogUtil.d(TAG, appIcon.toString());
        appInfo.icon = appIcon.icon;
        appInfo.bg_icon = appIcon.bg_icon;
        appInfo.fg_icon = appIcon.fg_icon;
    }


    /**
     * Same as prepareResourcesAndRenameValues but uses the archive icon directory;
     * parsePackageArchiveInfo passes the icon loaded from the APK file as parentBitmap.
     */
    public static void getPackageArchiveIcons(Context context, String pkg, Drawable parentBitmap,
                                              AppInfo appInfo) {
        String basePath = CoreConfig.getPackageArchiveIconPath(context);
        BitmapUtil.AppIcon appIcon =
                BitmapUtil.getAppIcons(context, pkg, parentBitmap, basePath);
        LogUtil.d(TAG, appIcon.toString());
        appInfo.icon = appIcon.icon;
        appInfo.bg_icon = appIcon.bg_icon;
        appInfo.fg_icon = appIcon.fg_icon;
    }


    /**
     * Returns the application label, or "" when the package is unknown.
     */
    public static String getPackageDesc(final Context context, final String pkgName) {
        String label = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            label = context.getPackageManager().getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Checks an app entry in a fixed order and returns the first failing code: -1 for a null entry
     * or empty name, -2 for an empty icon, -3 for an empty description, -4 for a version that
     * isn't positive, -5 for a version below androidApiGroup, and 0 when every check passes. For
     * example, version 28 with androidApiGroup 29 passes the -4 check and returns -5.
     */
    public static int checkAppInfo(IPAppPackageInfo.AppBean appInfo, int androidApiGroup) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.getName())) {
            LogUtil.e(TAG, "installPackage appName is " + "empty");
            return -1;
        }

        if (TextUtils.isEmpty(appInfo.getIcon())) {
            return -2;
        }

        if (TextUtils.isEmpty(appInfo.getDesc())) {
            return -3;
        }

        if (appInfo.getVersion() <= 0) return -4;

        if (appInfo.getVersion() < androidApiGroup) return -5;

        return 0;
    }

    /**
     * Returns the int versionCode of the calling app's own package (context.getPackageName()), or
     * -1 if it can't be looked up.
     */
    public static int getPackageVersionCode(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        int versionCode = -1;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the Linux uid assigned to pkgName, or -1 when the package isn't installed.
     */
    public static int getPackageUid(final Context context, final String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
            return applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the contents of applist.json in the system etc directory, or "" when the file is
     * missing or empty, so callers never receive null.
     */
    public static String getPackageList(final Context context) {
        String packageListFromFile = getPackageListFromFile();
        if (!TextUtils.isEmpty(packageListFromFile)) {
            return packageListFromFile;
        }
        return "";
    }


    /**
     * Null when the file is absent or can't be opened; reading the stream is left to
     * StreamUtils.read.
     */
    private static String getPackageListFromFile() {
        File file = new File(CoreConfig.getSystemEtcPath() + "/applist.json");
        if (!file.exists()) return null;
        try {
            return StreamUtils.read(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static String getBlackListFromFile() {
        File file = new File("");
        if (!file.exists()) return null;
        try {
            return StreamUtils.read(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<String> getBlackList() {
        return new ArrayList<>();
    }

    /**
     * Returns the class name of the first activity whose own metadata sets "XRActivityMainEntry"
     * to true. It returns null when no activity is marked, the package is unknown, or the package
     * declares no activities: info.activities is then null, and the loop's exception is swallowed.
     */
    public static String getXRActivityMainEntry(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        String clsName = null;
        try {
            PackageInfo info = packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            for (ActivityInfo item : info.activities) {
                if (item.metaData != null && item.metaData.getBoolean("XRActivityMainEntry", false)) {
                    clsName = item.name;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return clsName;
    }

    /**
     * Fills appInfo for an installed package from several sources: manifest mode and type, the XR
     * library check, the auto-launch flag, PackageInfo uid, versions and install times, icons,
     * label, the system flag and the persist/visible metadata. Each helper queries PackageManager
     * on its own, so one package is looked up many times.
     */
    public static void parsePackageAttribute(Context context, String pkgName, AppInfo appInfo) {
        LogUtil.d(TAG, "parsePackageAttribute " + pkgName);
        IP_PACKAGE_MODE packageMode = PackageUtil.getPackageModeByPkg(context, pkgName);
        // startMode is 1 for normal mode and 0 for window or immersive. mode stores the enum
        // ordinal, so reordering the IP_PACKAGE_MODE constants changes the stored values.
        if (packageMode == IP_PACKAGE_MODE.normal) {
            appInfo.startMode = 1;
        } else {
            appInfo.startMode = 0;
        }
        appInfo.xrApp = PackageUtil.isXRApp(context, pkgName);
        appInfo.mode = packageMode.ordinal();
        // type stores the enum's own getIndex value, not its ordinal.
        appInfo.type = PackageUtil.getPackageType(context, pkgName).getIndex();
        appInfo.autoLaunch = PackageUtil.isAutoLaunch(context, pkgName);

        // If this lookup fails, the uid, version and time fields keep whatever appInfo already
        // held, but the remaining steps still run.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            appInfo.androidUid = packageInfo.applicationInfo.uid;
            appInfo.version = packageInfo.versionCode;
            appInfo.versionName = packageInfo.versionName;
            appInfo.installTime = packageInfo.firstInstallTime;
            appInfo.updateTime = packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        PackageUtil.prepareResourcesAndRenameValues(context, pkgName, appInfo);
        appInfo.desc = PackageUtil.getPackageDesc(context, pkgName);
        appInfo.systemApp = isSystemApp(context, pkgName);
        appInfo.persist = getBooleanMetaData(context, pkgName, "XRPersist", false);
        appInfo.visible = getBooleanMetaData(context, pkgName, "XRVisible", true);
        // Set unconditionally, even after earlier lookups fail, because each step handles its own
        // errors.
        appInfo.resCompleted = true;
    }


    public static AppInfo parsePackageArchiveInfo(Context context, String packagePath) {
        LogUtil.d(TAG, "parsePackageArchieveInfo : " + packagePath);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                packagePath, 0);
        AppInfo packageArchiveInfo = new AppInfo();
        if (packageInfo == null) return packageArchiveInfo;
        // point the source dirs at the archive so icon and label can be loaded from it
        final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        applicationInfo.sourceDir = packagePath;
        applicationInfo.publicSourceDir = packagePath;
        Drawable apkIcon = applicationInfo.loadIcon(packageManager);
        packageArchiveInfo.name = "android://" + packageInfo.packageName;
        packageArchiveInfo.androidUid = packageInfo.applicationInfo.uid;
        packageArchiveInfo.version = packageInfo.versionCode;
        packageArchiveInfo.versionName = packageInfo.versionName;
        // desc holds the APK's label, the same kind of value getPackageDesc gives for installed
        // apps.
        packageArchiveInfo.desc = applicationInfo.loadLabel(packageManager).toString();

        getPackageArchiveIcons(context, packageInfo.packageName, apkIcon, packageArchiveInfo);

        return packageArchiveInfo;
    }

    /**
     * Returns the package name declared inside the APK at packagePath, or "" if the file can't be
     * parsed.
     */
    public static String getPackageName(Context context, String packagePath) {
        String pkg = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                packagePath, 0);

        if (packageInfo != null)
            pkg = packageInfo.applicationInfo.packageName;

        return pkg;
    }

    /**
     * True when the FLAG_SYSTEM bit is set, which marks an app installed on the system image; an
     * unknown package logs a stack trace and gives false.
     */
    private static boolean isSystemApp(Context context, String pkg) {
        boolean flag = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            flag = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Same native library test as isXRApp, looking for libsxrapi.so.
     */
    public static boolean isVRApp(final Context context, final String pkgName) {
        return checkLib(context, pkgName, "libsxrapi.so");
    }

    /**
     * Same native library test, looking for libgsxr_loader.so.
     */
    public static boolean isGsxrApp(final Context context, final String pkgName) {
        return checkLib(context, pkgName, "libgsxr_loader.so");
    }


    /**
     * True when permission appears, by exact string match, among the permissions the package
     * requests in its manifest; this says nothing about whether the permission was granted. An
     * empty permission, a package with no requests, or a lookup failure gives false.
     */
    public static boolean hasDeclarePermission(Context context, String pkgName, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info =
                    packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = info.requestedPermissions;
            if (requestedPermissions == null) return false;

            for (String item : requestedPermissions) {
                if (permission.equals(item)) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Same scan as hasDeclarePermission with the permission fixed to the OpenXR runtime
     * permission, so an app counts as OpenXR when it requests that permission.
     */
    public static boolean isOpenXRApp(final Context context, final String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info =
                    packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = info.requestedPermissions;
            if (requestedPermissions == null) return false;

            for (String item : requestedPermissions) {
                if ("org.khronos.openxr.permission.OPENXR".equals(item)) {
                    LogUtil.d(TAG, pkgName + " is openXR app");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xFF maps negative bytes to 0..255,
     * so (byte)-1 becomes "ff", and 10 becomes "a", padded to "0a". A null array gives null.
     */
    private static String toHexString(byte[] arr) {
        if (arr == null) return null;

        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String hex = Integer.toString(arr[i] & 0xFF, 16);
            if (hex.length() == 1) hex = "0" + hex;

            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Returns the MD5 of the first APK signer's certificate bytes as 32 lowercase hex characters.
     * It returns "" when signing info is missing or anything throws, including an empty signer
     * array. Only signer index 0 is hashed, so an app with several signers is identified by the
     * first one alone.
     */
    public static String getSigningInfo(final Context context, final String pkgName) {
        PackageInfo packageInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo == null) return "";

            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) return "";

            Signature[] signatures = signingInfo.getApkContentsSigners();

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatures[0].toByteArray());
            return toHexString(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Requests url + "/favicon.ico" on a new thread and returns at once. When the response decodes
     * to a bitmap, it is saved as a PNG at filePath and callback.onUpdate(url, filePath) runs on
     * that background thread. A response that doesn't decode leaves no file and no callback, and
     * an IOException is dropped silently.
     */
    public static void getUrlIcon(final String url, final String filePath, final IPPackageManager.IWebpageIconUpdate callback) {
        String urlIcon = url + "/favicon.ico";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL iconUrl = new URL(urlIcon);
                    HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
                    // Only the read timeout of five seconds is set; the connect timeout keeps
                    // HttpURLConnection's default.
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream inputStream = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        BitmapUtil.saveBitmapAsPng(bitmap, new File(filePath));
                        if (callback != null) {
                            callback.onUpdate(url, filePath);
                        }
                    }
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }).start();
    }

    /**
     * Reads "XRActivityResizable" with a default of true. Only an empty name gives false; missing
     * metadata, an absent key or an unknown package all give true.
     */
    public static boolean isActivityResizable(Context context, String pkg) {
        LogUtil.d(TAG, "isActivityResizable " + pkg);
        if (TextUtils.isEmpty(pkg)) {
            Log.w(TAG, "isActivityResizable  packageName is null " + "or" +
                    " empty");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                return true;
            }

            return info.metaData.getBoolean("XRActivityResizable", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
