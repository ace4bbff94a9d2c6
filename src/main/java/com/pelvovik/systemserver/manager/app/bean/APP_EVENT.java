/*
 * Names the three app interaction events: an app opened, an app closed, and a runner app opened.
 */
package com.pelvovik.systemserver.manager.app.bean;

/**
 * 应用交互事件枚举值
 *
 */
public enum APP_EVENT {
    APP_EVENT_OPENED,              // 应用程序打开
    APP_EVENT_CLOSED,             // 应用程序关闭
    APP_EVENT_RUNNER_APP_OPENED   // 特殊应用程序：运行时应用程序启动
}
