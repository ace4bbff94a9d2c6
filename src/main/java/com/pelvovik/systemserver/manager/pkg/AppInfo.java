/*
 * Plain mutable record for one installed package. Every field is public and has a default, and
 * values are set either field by field or through the all-argument constructor. toString reads
 * them back for logging and getJson reads them back as a JSON string. The type and mode fields
 * hold plain integers rather than enum values: type takes the explicit index from IP_PACKAGE_TYPE,
 * while mode takes the ordinal position of an IP_PACKAGE_MODE constant.
 */
package com.pelvovik.systemserver.manager.pkg;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    public String name = "";;
    public String pkg = "";
    public String desc = "";
    public String icon = "";
    public String modelIcon = "";
    public String runningIcon = "";
    public boolean visible = true;
    public boolean resCompleted = true;
    public boolean persist = false;
    public boolean installed = false;
    public boolean beUninstalled = false;
    public String previewIcon = "";
    public int startMode = 0;
    /**
     * Stores the enum's explicit index, not its ordinal, so normal gives 0 and Fixed would give
     * 10000 although its ordinal is 6.
     */
    public int type = IP_PACKAGE_TYPE.normal.getIndex();
    /**
     * Stores the ordinal, so the number depends on declaration order in IP_PACKAGE_MODE; inserting
     * a constant before immersive would change what 2 means.
     */
    public int mode = IP_PACKAGE_MODE.normal.ordinal();//normal=0,window,immersive=2
    public int androidUid = 0;
    public int version = 0;//version code
    public boolean autoLaunch = false;//autorun
    public String bg_icon = "";
    public String fg_icon = "";
    public long installTime = 0;
    public long updateTime = 0;
    public String versionName = "";//version name
    public boolean systemApp = false;
    public boolean xrApp = false;
    public boolean whiteListApp = true;

    public AppInfo() {
    }

    /**
     * Copies each argument into the field of the same name with no checks, so null strings passed
     * here replace the empty-string defaults.
     */
    public AppInfo(String name, String pkg, String desc, String icon, String modelIcon, String runningIcon, boolean visible, boolean resCompleted,
                   boolean persist, boolean installed, boolean beUninstalled, String previewIcon, int startMode, int type, int mode, int androidUid, int version,
                   boolean autoLaunch, String bg_icon, String fg_icon, long installTime, long updateTime, String versionName, boolean systemApp, boolean xrApp, boolean whiteListApp) {
        this.name = name;
        this.pkg = pkg;
        this.desc = desc;
        this.icon = icon;
        this.modelIcon = modelIcon;
        this.runningIcon = runningIcon;
        this.visible = visible;
        this.resCompleted = resCompleted;
        this.persist = persist;
        this.installed = installed;
        this.beUninstalled = beUninstalled;
        this.previewIcon = previewIcon;
        this.startMode = startMode;
        this.type = type;
        this.mode = mode;
        this.androidUid = androidUid;
        this.version = version;
        this.autoLaunch = autoLaunch;
        this.bg_icon = bg_icon;
        this.fg_icon = fg_icon;
        this.installTime = installTime;
        this.updateTime = updateTime;
        this.versionName = versionName;
        this.systemApp = systemApp;
        this.xrApp = xrApp;
        this.whiteListApp = whiteListApp;
    }


    @Override
    public String toString() {
        return "AppInfo{" +
                "name='" + name + '\'' +
                ", pkg='" + pkg + '\'' +
                ", desc='" + desc + '\'' +
                ", icon='" + icon + '\'' +
                ", modelIcon='" + modelIcon + '\'' +
                ", runningIcon='" + runningIcon + '\'' +
                ", visible=" + visible +
                ", resCompleted=" + resCompleted +
                ", persist=" + persist +
                ", installed=" + installed +
                ", beUninstalled=" + beUninstalled +
                ", previewIcon='" + previewIcon + '\'' +
                ", startMode=" + startMode +
                ", type=" + type +
                ", mode=" + mode +
                ", androidUid=" + androidUid +
                ", version=" + version +
                ", autoLaunch=" + autoLaunch +
                ", bg_icon='" + bg_icon + '\'' +
                ", fg_icon='" + fg_icon + '\'' +
                ", installTime=" + installTime +
                ", updateTime=" + updateTime +
                ", versionName='" + versionName + '\'' +
                ", systemApp=" + systemApp +
                ", xrApp=" + xrApp +
                ", whiteListApp=" + whiteListApp +
                '}';
    }

    /**
     * Builds a JSON object from only some of the fields: pkg, modelIcon, visible, persist,
     * installed, beUninstalled, startMode and whiteListApp are left out. Some keys differ from the
     * field names: xrApp becomes isXRApp, systemApp becomes isSystemApp, bg_icon becomes bgIcon
     * and fg_icon becomes fgIcon.
     */
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("desc", this.desc);
            json.put("type", this.type);
            json.put("mode", this.mode);
            json.put("isXRApp", this.xrApp);
            json.put("isSystemApp", this.systemApp);
            json.put("version", this.version);
            json.put("versionName", this.versionName);
            json.put("autoLaunch", this.autoLaunch);
            json.put("icon", this.icon);
            json.put("runningIcon", this.runningIcon);
            json.put("previewIcon", this.previewIcon);
            json.put("bgIcon", this.bg_icon);
            json.put("fgIcon", this.fg_icon);
            json.put("installTime", this.installTime);
            json.put("updateTime", this.updateTime);
            json.put("androidUid", this.androidUid);
            json.put("resCompleted", this.resCompleted);
        } catch (JSONException e) {
            // If any put fails, the partly built object is dropped and the caller gets an empty
            // string, never null.
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }
}
