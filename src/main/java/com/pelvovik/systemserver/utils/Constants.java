/*
 * Shared constant values: configuration and resource file names, module resource paths, an event
 * name, and setting keys with their integer values.
 */
package com.pelvovik.systemserver.utils;

public class Constants {

    /**
     * These hold bare file names with no directory, so callers must resolve them against a
     * location.
     */
    public static final String XR_PERMISSION_FILE = "xrpermission.json";

    public static final String IRISSERVICE_EXTERNAL_LIB_CONFIG_FILE = "service.json";
    public static final String COMPOSITOR_EXTERNAL_LIB_CONFIG_FILE = "compositor.json";

    public static final String MODULE_APPLIST_PATH  = "resources/raw/applist.json";
    public static final String MODULE_PROPERTY_PATH  = "resources/raw/property.json";
    public static final String MODULE_MESHDATA_PATH  = "resources/meshData";

    public static final String EVENT_BUS_ON_GLASS_REMOVE = "onGlassRemove";

    public static final String PACKAGE_INSTALLER_WHITE_LIST = "api.package.installer";

    /* module解析启动模式标志*/
    public static final int STARTMODE_MODULE = 1;

    /* 普通方式启动模式标志*/
    public static final int STARTMODE_NORMAL = 0;

    /**
     * The two ints after each *_DISPLAY_MODE key are named as that key's manual (0) and auto (1)
     * values.
     */
    public static final String XRAPP_DISPLAY_MODE = "api.xrapp.autoshow";

    public static final int XRAPP_DISPLAY_MODE_MANUAL = 0;
    public static final int XRAPP_DISPLAY_MODE_AUTO = 1;

    public static final String ANDROIDAPP_DISPLAY_MODE = "api.androidapp.autoshow";
    public static final int ANDROIDAPP_DISPLAY_MODE_MANUAL = 0;
    public static final int ANDROIDAPP_DISPLAY_MODE_AUTO = 1;
}
