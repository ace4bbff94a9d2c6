/*
 * Listener for the outcome of an uninstall, reporting success or failure by package name.
 */
package com.pelvovik.systemserver.manager.callback;

/**
 * 应用程序卸载回调
 *
 */
public interface IPackageUninstallCallback {
    void uninstallSucceeded(String packageName); //应用程序卸载成功

    void uninstallFailed(String packageName); //应用程序卸载失败
}
