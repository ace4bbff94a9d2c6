/*
 * Listener told, by package name, when a package is added or removed.
 */
package com.pelvovik.systemserver.manager.callback;

/**
 * 应用程序变动回调
 *
 */
public interface IPackageUpdateEventCallback {
    void onPackageAdded(String packageName); //添加应用程序回调

    void onPackageRemoved(String packageName); //删除应用程序回调
}
