/*
 * Plain data holder for a list of applications. It keeps a version number, an orientation mode
 * string and a list of AppBean entries. Each AppBean holds display data (icons, name,
 * description), flags, version data and package details. Both classes are filled through setters
 * and read back through getters. Nothing here checks values or links one field to another, so
 * callers must keep them consistent.
 */
package com.pelvovik.systemserver.manager.app.bean;

import java.util.List;

/**
 * 应用程序信息列表
 *
 */
public class IPAppPackageInfo {
    /**
     * Version of the list as a whole, kept apart from the version inside each AppBean.
     */
    private int version;
    /**
     * The mode is free text. ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE give the two intended
     * values, but setMode accepts any string, including null.
     */
    private String mode; // [portrait / landscape]
    /**
     * Stays null until setAppList is called. The getter returns the same list object that is
     * stored, so a caller changing that list changes this object's contents.
     */
    private List<AppBean> appList;

    /**
     * Intended values for the outer mode field, not for the int mode inside AppBean.
     */
    public static final String ORIENTATION_PORTRAIT = "portrait"; // 竖屏
    public static final String ORIENTATION_LANDSCAPE = "landscape"; // 横屏

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<AppBean> getAppList() {
        return appList;
    }

    public void setAppList(List<AppBean> appList) {
        this.appList = appList;
    }

    /**
     * 应用程序信息
     */
    public static class AppBean {
        /**
         * Per-app entry. Every field starts at the Java default, except show, and is changed only
         * through its setter.
         */
        private String icon;        //应用程序ICON地址
        private String runningIcon;
        private String desc;        //应用程序描述
        private String name;        //应用程序名称
        /**
         * Starts true, so an entry that never calls setShow counts as shown. The other booleans
         * start false.
         */
        private boolean show = true;//是否展示
        /**
         * type and mode are plain ints with no values defined in this class. This mode is an int,
         * unlike the outer String mode.
         */
        private int type;
        private int mode;
        private String previewIcon;
        private boolean persist;
        /**
         * Numeric version, stored apart from the text versionName. Nothing keeps the two in step.
         */
        private int version;        // 应用程序版本
        private boolean autoLaunch; // 是否自启动

        private String bgIcon;      // 背景图标地址
        private String fgIcon;      // 前景图标地址
        private boolean systemApp;  // 是否为系统应用
        private boolean xrApp;      // 是否为XRApp
        private String versionName; // 应用程序版本号
        private boolean beUninstalled;
        private boolean resCompleted;  // 资源文件是否完成

        private boolean whiteListApp;
        /**
         * Stored as an int. The START_MODE enum lists TYPE_ANDROID and TYPE_WEB, but nothing in
         * this class converts between the enum and this number.
         */
        private int startMode;

        /**
         * Stored exactly as given. It is the only String field in this group and is printed quoted
         * by toString.
         */
        private String pkg;
        private boolean installed;
        /**
         * Both timestamps are raw longs. This class fixes no unit or epoch, and both stay 0 until
         * set.
         */
        private long installTime;
        private long updateTime;
        /**
         * Starts at 0 until setAndroidUid is called.
         */
        private int androidUid;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getRunningIcon() {
            return runningIcon;
        }

        public void setRunningIcon(String runningIcon) {
            this.runningIcon = runningIcon;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns true unless setShow(false) was called, because of the field's default.
         */
        public boolean isShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public String getPreviewIcon() {
            return previewIcon;
        }

        public void setPreviewIcon(String previewIcon) {
            this.previewIcon = previewIcon;
        }

        public boolean isPersist() {
            return persist;
        }

        public void setPersist(boolean persist) {
            this.persist = persist;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public boolean isAutoLaunch() {
            return autoLaunch;
        }

        public void setAutoLaunch(boolean autoLaunch) {
            this.autoLaunch = autoLaunch;
        }

        public String getBgIcon() {
            return bgIcon;
        }

        public void setBgIcon(String bgIcon) {
            this.bgIcon = bgIcon;
        }

        public String getFgIcon() {
            return fgIcon;
        }

        public void setFgIcon(String fgIcon) {
            this.fgIcon = fgIcon;
        }

        public void setSystemApp(boolean systemApp) {
            this.systemApp = systemApp;
        }

        public boolean isSystemApp() {
            return systemApp;
        }

        public void setXrApp(boolean xrApp) {
            this.xrApp = xrApp;
        }

        public boolean isXrApp() {
            return xrApp;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isBeUninstalled() {
            return beUninstalled;
        }

        public void setBeUninstalled(boolean beUninstalled) {
            this.beUninstalled = beUninstalled;
        }

        public boolean isResCompleted() {
            return resCompleted;
        }

        public void setResCompleted(boolean resCompleted) {
            this.resCompleted = resCompleted;
        }

        public void setWhiteListApp(boolean whiteListApp) {
            this.whiteListApp = whiteListApp;
        }

        public boolean isWhiteListApp() {
            return whiteListApp;
        }

        public int getStartMode() {
            return startMode;
        }

        public void setStartMode(int startMode) {
            this.startMode = startMode;
        }

        public String getPkg() {
            return pkg;
        }

        public void setPkg(String pkg) {
            this.pkg = pkg;
        }

        public boolean isInstalled() {
            return installed;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public int getAndroidUid() {
            return androidUid;
        }

        public void setAndroidUid(int androidUid) {
            this.androidUid = androidUid;
        }

        public long getInstallTime() {
            return installTime;
        }

        public void setInstallTime(long installTime) {
            this.installTime = installTime;
        }

        @Override
        public String toString() {
            // Builds one line holding every field in declaration order, with String fields in
            // single quotes. A null string prints as 'null'; for example, a new bean with only
            // name "A" set shows name='A' and icon='null'.
            return "AppBean{" +
                    "icon='" + icon + '\'' +
                    ", runningIcon='" + runningIcon + '\'' +
                    ", desc='" + desc + '\'' +
                    ", name='" + name + '\'' +
                    ", show=" + show +
                    ", type=" + type +
                    ", mode=" + mode +
                    ", previewIcon='" + previewIcon + '\'' +
                    ", persist=" + persist +
                    ", version=" + version +
                    ", autoLaunch=" + autoLaunch +
                    ", bgIcon='" + bgIcon + '\'' +
                    ", fgIcon='" + fgIcon + '\'' +
                    ", systemApp=" + systemApp +
                    ", xrApp=" + xrApp +
                    ", versionName='" + versionName + '\'' +
                    ", beUninstalled=" + beUninstalled +
                    ", resCompleted=" + resCompleted +
                    ", whiteListApp=" + whiteListApp +
                    ", startMode=" + startMode +
                    ", pkg='" + pkg + '\'' +
                    ", installed=" + installed +
                    ", installTime=" + installTime +
                    ", updateTime=" + updateTime +
                    ", androidUid=" + androidUid +
                    '}';
        }
    }
}
