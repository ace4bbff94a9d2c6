package com.pelvovik.systemserver.manager.app.bean;

/**
 *  应用程序启动类型
 *  TYPE_ANDROID    安卓应用程序
 *  TYPE_WEB        网页应用程序
 */
public enum START_MODE {
    /**
     * Only two modes. AppBean.startMode holds an int, not this enum.
     */
    TYPE_ANDROID,           // 安卓应用
    TYPE_WEB                // 网页应用
}
