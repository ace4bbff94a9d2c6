package com.pelvovik.systemserver.ixrsdk.pkg;

/**
 * IRIS-X APP安装和卸载监听.
 */
public interface IXRPackageEventListener {

    /**
     * 有新package安装.
     * @param info 新安装package的信息
     */
    void onPackageAdded(IXRPackageInfo info);

    /**
     * 有package卸载.
     * @param info 卸载package的信息
     */
    void onPackageRemoved(IXRPackageInfo info);

    /**
     * package信息更新.
     * @param info 更新package的信息
     */
    void onPackageUpdated(IXRPackageInfo info);
}
