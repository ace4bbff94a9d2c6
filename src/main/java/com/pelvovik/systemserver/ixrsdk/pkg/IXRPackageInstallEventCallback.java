package com.pelvovik.systemserver.ixrsdk.pkg;

/**
 * IRIS-X APP安装事件回调.
 */
public interface IXRPackageInstallEventCallback {

    /**
     * 安装事件回调.
     * @param event 安装事件
     */
    void onPackageInstallEvent(IXRPackageInstallEvent event);
}
