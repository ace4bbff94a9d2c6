/*
 * Holds the metadata of one app (icon names, description, package name, display mode, type and
 * version), as passed to IXRPackageEventListener callbacks. It exposes only getters, and
 * autoLaunch, show and persist have none.
 */
package com.pelvovik.systemserver.ixrsdk.pkg;

public class IXRPackageInfo {
    /**
     * APP icon名称.
     */
    private String icon;

    /**
     * APP的running icon名称.
     */
    private String runningIcon;

    /**
     * APP的preview icon名称.
     */
    private String previewIcon;

    /**
     * APP描述
     */
    private String desc;
    /**
     * 应用包名
     */
    private String name;
    /**
     * APP的显示模式
     */
    private int mode;

    /**
     * APP类型
     */
    private int type;

    /**
     * 应用版本
     */
    private int version;
    /**
     * 开机自启动
     */
    private boolean autoLaunch;

    /**
     * 显示应用在OMS
     * @hide
     */
    private boolean show;

    /**
     * 应用常在
     * @hide
     */
    private boolean persist;

    /**
     * Leaves every field at its default: null strings, zero numbers and false flags.
     */
    public IXRPackageInfo() {
    }

    public String getIcon() {
        return icon;
    }

    public String getRunningIcon() {
        return runningIcon;
    }

    public String getPreviewIcon() {
        return previewIcon;
    }

    public int getMode() {
        return mode;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }
}
