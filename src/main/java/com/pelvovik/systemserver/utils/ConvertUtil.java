package com.pelvovik.systemserver.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelvovik.runner.RunnerPackageBean;
import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;
import com.pelvovik.systemserver.manager.pkg.AppInfo;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConvertUtil {

    private static final String TAG = "ConvertUtil";

    /**
     * Fills the caller's AppInfo when one is given, otherwise a new one. When the bean's name is
     * empty, the returned object is left untouched, which for a null argument means a fresh
     * default instance.
     */
    public static AppInfo convertAppBean2AppInfo(IPAppPackageInfo.AppBean appPkgBean, AppInfo appInfo) {
        if (appInfo == null) {
            appInfo = new AppInfo();
        }
        fillInAppInfoWithAppBean(appPkgBean, appInfo);
        return appInfo;
    }

    /**
     * Nothing is copied when the bean has no name, so a nameless bean never overwrites any field
     * of appInfo.
     */
    private static void fillInAppInfoWithAppBean(IPAppPackageInfo.AppBean appBean, AppInfo appInfo) {
        String oldName = appBean.getName();
        if (TextUtils.isEmpty(oldName)) {
            return;
        }
        String name;
        if (oldName.startsWith("web://") || oldName.startsWith("android://"))
            name = oldName;
        else
            name = "android://" + oldName;
        appInfo.icon = appBean.getIcon();
        appInfo.runningIcon = appBean.getRunningIcon();
        appInfo.desc = appBean.getDesc();
        appInfo.name = name;
        appInfo.type = appBean.getType();
        appInfo.mode = appBean.getMode();
        appInfo.previewIcon = appBean.getPreviewIcon();
        appInfo.persist = appBean.isPersist();
        appInfo.version = appBean.getVersion();
        appInfo.autoLaunch = appBean.isAutoLaunch();
        appInfo.bg_icon = appBean.getBgIcon();
        appInfo.fg_icon = appBean.getFgIcon();
        appInfo.systemApp = appBean.isSystemApp();
        appInfo.xrApp = appBean.isXrApp();
        appInfo.versionName = appBean.getVersionName();
        appInfo.installed = appBean.isInstalled();
        appInfo.beUninstalled = appBean.isBeUninstalled();
        appInfo.resCompleted = appBean.isResCompleted();
        appInfo.whiteListApp = appBean.isWhiteListApp();
        appInfo.visible = appBean.isShow();
        appInfo.startMode = appBean.getStartMode();
        appInfo.pkg = appBean.getPkg();
        appInfo.installTime = appBean.getInstallTime();
        appInfo.updateTime = appBean.getUpdateTime();
        appInfo.androidUid = appBean.getAndroidUid();
    }

    /**
     * The name is copied as is with no scheme added, unlike the opposite direction. appInfo must
     * not be null.
     */
    public static IPAppPackageInfo.AppBean convertAppInfo2AppBean(AppInfo appInfo) {
        IPAppPackageInfo.AppBean appBean = new IPAppPackageInfo.AppBean();
        appBean.setName(appInfo.name);
        appBean.setPkg(appInfo.pkg);
        appBean.setDesc(appInfo.desc);
        appBean.setIcon(appInfo.icon);
        appBean.setRunningIcon(appInfo.runningIcon);
        appBean.setShow(appInfo.visible);
        appBean.setType(appInfo.type);
        appBean.setPreviewIcon(appInfo.previewIcon);
        appBean.setPersist(appInfo.persist);
        appBean.setMode(appInfo.mode);
        appBean.setVersion(appInfo.version);
        appBean.setAutoLaunch(appInfo.autoLaunch);
        appBean.setBgIcon(appInfo.bg_icon);
        appBean.setFgIcon(appInfo.fg_icon);
        appBean.setVersionName(appInfo.versionName);
        appBean.setXrApp(appInfo.xrApp);
        appBean.setSystemApp(appInfo.systemApp);
        appBean.setWhiteListApp(appInfo.whiteListApp);
        appBean.setAndroidUid(appInfo.androidUid);
        appBean.setBeUninstalled(appInfo.beUninstalled);
        appBean.setInstalled(appInfo.installed);
        appBean.setResCompleted(appInfo.resCompleted);
        appBean.setStartMode(appInfo.startMode);
        appBean.setInstallTime(appInfo.installTime);
        appBean.setUpdateTime(appInfo.updateTime);
        return appBean;
    }

    /**
     * Returns a readable icon path. It gives the default package icon when data is null, empty or
     * not decodable. It gives iconFile's path when that file already exists, and the existing file
     * is not rewritten. Otherwise it gives iconFile's path after writing the decoded bitmap as
     * PNG.
     */
    private static String saveIcon(byte[] data, File iconFile) {
        String path = CoreConfig.getDefaultPackageIcon(Utils.getApp());
        if (data == null || data.length == 0) {
            return path;
        }
        // Decoding comes before any file work, so bytes that are not an image never leave a file
        // behind.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            LogUtil.e(TAG, "decodeByteArray bitmap is null");
            return path;
        }
        if (iconFile.exists()) {
            return iconFile.getAbsolutePath();
        } else {
            try {
                String iconPath = iconFile.getAbsolutePath();
                // Takes the parent directory from the last "/": "/data/icons/demo.png" gives
                // "/data/icons".
                String parentDir = iconPath.substring(0, iconPath.lastIndexOf("/"));
                File fileDir = new File(parentDir);
                boolean b = true;
                if (!fileDir.exists()) {
                    b = fileDir.mkdirs();
                }
                if (b) {
                    b = iconFile.createNewFile();
                }
                if (b) {
                    try (FileOutputStream out = new FileOutputStream(iconFile)) {
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    }
                }
                return iconFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                // Removing the partial file matters because of the exists() check above: with the
                // file gone, a later call writes it again instead of returning the broken file.
                iconFile.delete();
                return path;
            }
        }
    }

    /**
     * Builds an AppBean from a runner package. The package name serves as both name and pkg, and
     * the bean is always marked as an installed, whitelisted XR app.
     */
    public static IPAppPackageInfo.AppBean convertPackageBean2AppBean(RunnerPackageBean packageBean) {
        IPAppPackageInfo.AppBean appBean = new IPAppPackageInfo.AppBean();
        appBean.setName(packageBean.name);
        appBean.setPkg(packageBean.name);
        appBean.setDesc(packageBean.desc);
        // Icon priority: an explicit icon path first, then raw_icon bytes saved to a file, then
        // the default package icon.
        if (TextUtils.isEmpty(packageBean.icon)) {
            if (packageBean.raw_icon!=null){
                String iconPath = CoreConfig.getAppIconPath(Utils.getApp());
                int iconIndex = packageBean.name.indexOf("://");
                String iconName = packageBean.name.substring(iconIndex + 3);
                File iconFile = new File(iconPath + iconName + ".png");
                String icon = saveIcon(packageBean.raw_icon, iconFile);
                appBean.setIcon(icon);
            }else{
                appBean.setIcon(CoreConfig.getDefaultPackageIcon(Utils.getApp()));
            }
        } else {
            appBean.setIcon(packageBean.icon);
        }
        appBean.setRunningIcon(packageBean.runningIcon);
        appBean.setBgIcon(packageBean.bgIcon);
        appBean.setFgIcon(packageBean.fgIcon);
        // An integer flag is true only when it is exactly 1, so 0, 2 and -1 all become false. The
        // same holds for persist and autoLaunch.
        appBean.setShow(packageBean.visible == 1);
        appBean.setType(packageBean.type);
        appBean.setPreviewIcon(packageBean.previewIcon);
        appBean.setPersist(packageBean.persist == 1);
        appBean.setMode(packageBean.mode);
        appBean.setVersion(packageBean.versionCode);
        appBean.setAutoLaunch(packageBean.autoLaunch == 1);
        appBean.setVersionName(packageBean.versionName);
        // These values are fixed for every runner package and do not come from packageBean.
        appBean.setXrApp(true);
        // True only for the exact signature "system"; a null signature gives false.
        appBean.setSystemApp(TextUtils.equals("system", packageBean.signature));
        appBean.setWhiteListApp(true);
        appBean.setAndroidUid(0);
        appBean.setBeUninstalled(false);
        appBean.setInstalled(true);
        appBean.setInstallTime(0L);
        appBean.setResCompleted(true);
        appBean.setStartMode(0);
        appBean.setUpdateTime(0L);
        return appBean;
    }

}
