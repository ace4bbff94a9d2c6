/*
 * Listener for permission grants and revocations. Each call carries the Android uid, the package
 * name and an IPPermissionManager.MyPermissionInfo.
 */
package com.pelvovik.systemserver.manager.callback;

import com.pelvovik.systemserver.manager.permission.IPPermissionManager;

/**
 * 权限事件回调
 *
 */
public interface IPermissionEventCallback {
    void onGrantPermission(int uid, String packageName, IPPermissionManager.MyPermissionInfo permissionInfo); //授予权限

    void onRevokePermission(int uid, String packageName, IPPermissionManager.MyPermissionInfo permissionInfo); //收回权限
}
