/*
 * Listener given a permission name and a callInfo string whenever that permission's state changes.
 */
package com.pelvovik.systemserver.manager.callback;

/**
 * 权限状态变化回调
 *
 */
public interface IPermissionStateCallback {
    void onStateChanged(String permissionName, String callInfo); //权限状态变化
}
