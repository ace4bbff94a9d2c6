package com.pelvovik.systemserver.ixrsdk.pkg;

/**
 * PackageManager常量定义.
 */
public final class IXRPackageManagerConstants {

    /**
     * 成功.
     */
    public static final int SUCCESS = 0;

    /**
     * APP包名非法.
     */
    public static final int ERROR_INVALID_NAME = -1;

    /**
     * APP图标非法.
     */
    public static final int ERROR_INVALID_ICON = -2;

    /**
     * APP描述非法.
     */
    public static final int ERROR_INVALID_DESC = -3;

    /**
     * APP版本号非法.
     */
    public static final int ERROR_INVALID_VERSION = -4;

    /**
     * APP版本号降级.
     */
    public static final int ERROR_VERSION_DOWNGRADE = -5;

    /**
     * APP文件非法.
     */
    public static final int ERROR_INVALID_FILE = -6;

    /**
     * APP不支持该平台.
     */
    public static final int ERROR_APK_NO_SUPPORTED = -7;

    /**
     * IO异常.
     */
    public static final int ERROR_IO_EXCEPTION = -8;

    /**
     * APP文件无法解析.
     */
    public static final int ERROR_FILE_PARSE_FAILURE = -9;

    /**
     * 已经安装.
     */
    public static final int ERROR_PACKAGE_INSTALLED = -10;

    /**
     * 非法版本号.
     */
    public static final int INVALID_VERSION = 0;

    /**
     * UNKNOWN.
     */
    public static final int ERROR_UNKNOWN = -1000;
}
