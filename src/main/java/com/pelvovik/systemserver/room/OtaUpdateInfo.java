/*
 * Holds one package update: the archive file, the version it carries, the installed version, and
 * whether the update was applied, stored as otaupdateinfo rows keyed by packageName.
 * parseUpdateInfo fills the fields from an archive path and the package manager, and needUpdate
 * then compares the two version pairs.
 */
package com.pelvovik.systemserver.room;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.pelvovik.utils.LogUtil;

@Entity(tableName = "otaupdateinfo")
public class OtaUpdateInfo {
    private static final String TAG = "OtaUpdateInfo";

    /**
     * The empty default gives a fresh object a non-null key before parsing.
     */
    @PrimaryKey
    @NonNull
    public String packageName = "";
    public String filePath = "";

    public long preVersionCode = 0L;
    public String preVersionName = "";

    public long versionCode = 0L;
    public String versionName = "";

    public boolean isUpdated = false;

    public boolean parseUpdateInfo(Context context, String path) {
        // A null or empty path returns false and leaves every field as it was.
        if (TextUtils.isEmpty(path)) return false;
        PackageManager pm = context.getPackageManager();
        LogUtil.i(TAG, "parseUpdateInfo :" + path, true);
        // A null result means the file could not be read as a package; the fields then stay
        // unchanged.
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info != null) {
            this.filePath = path;
            // From API 28 the long code also carries the major version in its upper bits; older
            // releases have only the int code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.versionCode = info.getLongVersionCode();
            } else {
                this.versionCode = info.versionCode;
            }
            this.versionName = info.versionName;
            this.packageName = info.packageName;
            try {
                // If nothing is installed under this name, preVersionCode becomes -1 and
                // preVersionName keeps its earlier value.
                PackageInfo pi = pm.getPackageInfo(this.packageName, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    this.preVersionCode = pi.getLongVersionCode();
                } else {
                    this.preVersionCode = pi.versionCode;
                }
                this.preVersionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // package is not installed yet
                this.preVersionCode = -1;
            }
            LogUtil.i(TAG, "parseUpdateInfo :" + this, true);
            return true;
        } else {
            Log.e(TAG, "parseUpdateInfo invalid apk file :" + path);
            return false;
        }
    }

    /**
     * True when code or name differs, with two nulls counted equal. Example: 12 against 12 with
     * names 1.2 and 1.3 gives true; a missing install (-1) gives true unless the archive's code is
     * -1 too.
     */
    public boolean needUpdate() {
        return versionCode != preVersionCode ||
                !TextUtils.equals(versionName, preVersionName);
    }

    @Override
    public String toString() {
        return "OtaUpdateInfo{" +
                "packageName='" + packageName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", preVersionCode=" + preVersionCode +
                ", preVersionName='" + preVersionName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", isUpdated=" + isUpdated +
                '}';
    }
}
