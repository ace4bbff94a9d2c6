package com.pelvovik.systemserver.manager.app.bean;

/**
 * 应用安卓包信息事件枚举值
 *
 */
public enum PACKAGE_EVENT {
    /**
     * Runner-package events are separate from the plain add, update and remove events. Append new
     * constants last to keep ordinals stable.
     */
    IPPACKAGEINFO_EVENT_ADD,                     // 安装 Android 应用程序
    IPPACKAGEINFO_EVENT_REMOVE,                  // 卸载 Android 应用程序
    IPPACKAGEINFO_EVENT_UPDATE,                  // 更新 Android 应用程序
    IPPACKAGEINFO_EVENT_PREPARE,                 // 准备
    IPPACKAGEINFO_EVENT_APPLIST_UPDATE,          // 更新 应用列表显示
    IPPACKAGEINFO_EVENT_WEBPAGE_ICON_UPDATE,     // 更新 网页图标
    IPPACKAGEINFO_EVENT_UPDATE_BLACKLIST,        // 更新应用程序黑名单
    IPPACKAGEINFO_EVENT_ADD_RUNNER_PACKAGE,      // 增加 运行时应用程序包
    IPPACKAGEINFO_EVENT_UPDATE_RUNNER_PACKAGE,   // 更新 运行时应用程序包
    IPPACKAGEINFO_EVENT_REMOVE_RUNNER_PACKAGE,   // 卸载 运行时应用程序包
}
