/*
 * Copies the "compositor" asset folder into a target directory and the "appicons" asset folder
 * into its appicons subdirectory. This happens only when the installed app's version code is
 * greater than the one last recorded in the sp_pelvovik_resource preference store. The record is
 * written only after both copies finish, so each app version syncs once and a failed copy is
 * retried on the next call. The deprecated overloads choose the directory themselves, either an
 * iris folder under the app's files dir or a fixed external path, while the String overload takes
 * it from the caller.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SyncResourceUtil {

    /**
     * Target used by the deprecated overloads when isAppDir is false.
     */
    private static final String RESOURCE_SDCARD_PATH = "/sdcard/iris";

    private static final String TAG = "SyncResourceUtil";

    private static final String SP_NAME = "sp_pelvovik_resource";

    private static final String VERSION_CODE = "version_code";

    /**
     * Reads the installed package's version code, using the long form from API 28 (P) on, which
     * also carries the major version bits, and the int field before that; if the package lookup
     * fails it logs and returns 0.
     */
    private static long getAppVersionCode(Context context) {
        long versionCode = 0;
        try {
            PackageInfo packageInfo =
                    context.getApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
            versionCode =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode()
                            : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionCode;
    }

    // 同步iris路径
    @Deprecated
    public static void syncResource(Context context) {
        // Delegates with isAppDir false, so resources go to RESOURCE_SDCARD_PATH.
        syncResource(context, false);
    }

    @Deprecated
    public static void syncResource(Context context, boolean isAppDir) {
        LogUtil.d(TAG, "syncResource begin");
        // 比较版本
        long appVersionCode = getAppVersionCode(context);
        long spAppVersionCode = SPUtil.getInstance(SP_NAME).getLong(VERSION_CODE);
        String targetDir;
        if (isAppDir) {
            targetDir = context.getFilesDir().getAbsolutePath() + File.separator + "iris";
        } else {
            targetDir = RESOURCE_SDCARD_PATH;
        }

        if (appVersionCode > spAppVersionCode) {
            try {
                LogUtil.d(TAG, "syncResource to " + targetDir);
                File rootDir = new File(targetDir);
                if (!rootDir.exists()) {
                    // mkdir creates only the last path element and its result is not checked, so
                    // the parent must already exist for the copy below to find the folder.
                    rootDir.mkdir();
                }
                AssetFolderSync.syncAssetFolderToFile(context, "compositor", rootDir);
                // 创建icons文件夹
                String iconsPath = targetDir + File.separator + "appicons";
                File iconsDir = new File(iconsPath);
                if (!iconsDir.exists()) {
                    iconsDir.mkdir();
                }
                AssetFolderSync.syncAssetFolderToFile(context, "appicons", iconsDir);
                // 同步完成更新最新的app 版本号
                SPUtil.getInstance(SP_NAME).put(VERSION_CODE, appVersionCode);
            } catch (IOException e) {
                // On IOException the stored version keeps its old value, so the next call repeats
                // the whole sync.
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "syncResource end");
    }

    public static void syncResource(Context context, String targetDir) {
        LogUtil.d(TAG, "syncResource begin");
        // 比较版本
        long appVersionCode = getAppVersionCode(context);
        long spAppVersionCode = SPUtil.getInstance(SP_NAME).getLong(VERSION_CODE);
        // A null or empty path stops here before any copying or version update, and the versions
        // read above go unused.
        if (TextUtils.isEmpty(targetDir)) {
            Log.e(TAG, "syncResource failed :invalid path");
            return;
        }
        if (appVersionCode > spAppVersionCode) {
            try {
                LogUtil.d(TAG, "syncResource to " + targetDir);
                File rootDir = new File(targetDir);
                if (!rootDir.exists()) {
                    rootDir.mkdir();
                }
                AssetFolderSync.syncAssetFolderToFile(context, "compositor", rootDir);
                // 创建icons文件夹
                String iconsPath = targetDir + File.separator + "appicons";
                File iconsDir = new File(iconsPath);
                if (!iconsDir.exists()) {
                    iconsDir.mkdir();
                }
                AssetFolderSync.syncAssetFolderToFile(context, "appicons", iconsDir);
                // 同步完成更新最新的app 版本号
                SPUtil.getInstance(SP_NAME).put(VERSION_CODE, appVersionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "syncResource end");
    }

}
