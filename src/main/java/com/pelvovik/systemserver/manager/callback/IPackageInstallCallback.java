/*
 * Listener for one package install: a begin notice, progress reports, then success or failure,
 * each keyed by package name.
 */
package com.pelvovik.systemserver.manager.callback;

/**
 * 应用程序安装回调
 *
 */
public interface IPackageInstallCallback {
    void installBeginning(String packageName); //应用程序开始安装

    void installProcess(String packageName, int progress); //应用程序安装进度

    void installSucceeded(String packageName); //应用程序安装成功

    void installFailed(String packageName); //应用程序安装失败
}
