/*
 * Shared int codes for package operations: error results, where 0 means success, and the event
 * types reported while an install runs.
 */
package com.pelvovik.systemserver.manager.pkg;

public class IPPackageManagerConstants {


    public static final int ERR_NONE = 0;
    public static final int ERR_INVALID_PARAMETER = (-6);
    public static final int ERR_IO_EXCEPTION          = (-16);
    public static final int ERR_PERMISSION_DENIED     = (-22);

    /**
     * Package-level failures sit at -10000 and below, apart from the smaller general codes above.
     */
    public static final int ERR_PACKAGE_PARSE_FAILURE = -10000;
    public static final int ERR_VERSION_DOWNGRADE     = -10001;

    //安装事件
    public static final int PACKAGE_INSTALL_EVENT_START = 0;   //开始安装
    public static final int PACKAGE_INSTALL_EVENT_FINISH = 1;  //安装结束
    public static final int PACKAGE_INSTALL_EVENT_PROGRESS_UPDATE = 2; //安装进度更新
}
