/*
 * Installs the .zip packages bundled under the "prebuilts" asset folder once per app version name.
 * preInstallWebApp reads the version name and stops if the shared preferences record that version
 * as installed. Otherwise it copies each zip to the cache directory with getAssetsCacheFile and
 * passes the copy's path to IXRPackageManager.installPackage. It then records the version and the
 * installed flag.
 */
package com.pelvovik.systemserver.ixrsdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPackageManager;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PreInstallWebAppUtil {
    private static final String TAG = "PreInstallWebAppUtil";

    private static final String WEB_APP_PATH = "prebuilts";
    private static final String SP_NAME = "sp_pelvovik";

    /**
     * sp file: sp_pelvovik
     * {"version" : verName, 'isInstalled': true/false}
     */
    private static boolean isInstalled(Context context, String verName) {
        // A null version, as after a failed package lookup, never counts as installed, so every
        // call repeats the install.
        if (verName == null)
            return false;

        String preVerName = SPUtil.getInstance(SP_NAME).getString("version", "");
        // A version change resets the check: stored "1.2" against current "1.3" returns false, and
        // all zips are installed again.
        if (!verName.equals(preVerName)) {
            return false;
        }

        return SPUtil.getInstance(SP_NAME).getBoolean("isInstalled", false);
    }

    public static void preInstallWebApp(Context context) {
        LogUtil.d(TAG, "preInstallWebApp");
        String verName = null;
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "get package info failed");
        }

        if (isInstalled(context, verName))
            return;

        AssetManager assetManager = context.getAssets();

        String[] files = null;
        try {
            files = assetManager.list(WEB_APP_PATH);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "assetManager list failed");
            return;
        }
        if (files == null) {
            LogUtil.w(TAG, "empty file in asset folder");
            return;
        }
        for (String file:files) {
            // Entries without the .zip suffix, such as "readme.txt", are skipped.
            if (!file.endsWith(".zip"))
                continue;
            LogUtil.d(TAG, "files " + file);
            String filePath = getAssetsCacheFile(context, file);
            LogUtil.d(TAG, "filePath " + filePath);
            if (filePath == null) {
                // One failed copy also abandons every zip later in the list.
                return;
            }
            IXRPackageManager.getInstance().installPackage(filePath);
        }

        // Reached only after every zip was copied and handed to installPackage. A failed copy or an
        // exception above leaves the flag unset, so the next run tries again. The result of each
        // install is not checked.
        SPUtil.getInstance(SP_NAME).put("version", verName);
        SPUtil.getInstance(SP_NAME).put("isInstalled", true);
    }

    private static String getAssetsCacheFile(Context context, String file) {
        // The copy keeps the asset's file name in the cache directory, so a later run overwrites
        // it.
        File cacheFile = new File(context.getCacheDir(), file);
        try {
            InputStream inputStream = context.getAssets().open(WEB_APP_PATH + File.separator + file);
            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; each pass copies up
                    // to 1024 bytes.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    // The nested finally blocks close the output before the input, and both close
                    // even when the copy throws.
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy gives no path.
            return null;
        }
        return cacheFile.getAbsolutePath();
    }

}
