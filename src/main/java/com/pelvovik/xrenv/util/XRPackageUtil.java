/*
 * Reads the app's own manifest meta-data and turns three string settings into the integer codes
 * that the getters expose. parsePackageInfo must run first. Until it succeeds the fields hold Java
 * defaults, so getMode returns 0, which equals the fullscreen code, and getName returns null.
 * Unknown or missing strings map to fixed defaults through the two enum lookups and
 * convertModeToXRAppMode.
 */
package com.pelvovik.xrenv.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelvovik.utils.LogUtil;

public class XRPackageUtil {

    private static final String TAG = "XRPackageUtil";

    private static final int XR_APP_MODE_UNKNOWN = -1;
    private static final int XR_APP_MODE_FULLSCREEN = 0;
    private static final int XR_APP_MODE_WINDOW = 1;

    private static final String XR_META_DATA_APP_MODE = "XRAppMode";

    private static final String XR_META_DATA_APP_SHUTDOWN_MODE = "XRShutdownMode";
    private static final String XR_META_DATA_APP_TYPE = "XRAppType";
    private String mName;
    private int mType;
    private int mMode;
    private int mShutdownMode;

    public int parsePackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            // Without any meta-data the app is treated as a normal window app that closes on its
            // last window, and mName is left unset.
            if (ai == null || ai.metaData == null) {
                mMode = XR_APP_MODE_WINDOW;
                mType = XR_PACKAGE_TYPE.normal.getIndex();
                mShutdownMode = XR_APP_SHUTDOWN_MODE.OnLastWindowClose.getIndex();
            } else {
                mName = pm.getApplicationLabel(ai).toString();

                String mode = ai.metaData.getString(XR_META_DATA_APP_MODE);
                mMode = convertModeToXRAppMode(mode);

                String typeString = ai.metaData.getString(XR_META_DATA_APP_TYPE);
                // getString returns null for a missing key, and no enum name equals null, so the
                // lookup falls back to normal.
                XR_PACKAGE_TYPE packageType = getPackageTypeByString(typeString);
                mType = packageType.getIndex();

                String shutdownModeString = ai.metaData.getString(XR_META_DATA_APP_SHUTDOWN_MODE);
                XR_APP_SHUTDOWN_MODE shutdownMode = getAppShutdownMode(shutdownModeString);

                mShutdownMode = shutdownMode.getIndex();

                LogUtil.d(TAG, "package name : " + mName + " mode : " + mode + " type : " + typeString);
                LogUtil.d(TAG, "mMode :" + mMode + " mType: " + mType + " mShutdownMode:" + mShutdownMode);

            }
            // 0 means parsed. -1 means an exception, such as the package lookup failing; the
            // fields may then keep earlier values or be partly set.
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The index values are what getType returns. The lookup matches the constant name
     * case-sensitively, so "launcher" gives 1, "Launcher" gives 0 and "Fixed" gives 10000.
     */
    private enum XR_PACKAGE_TYPE {
        normal(0),
        launcher(1),
        menu(2),
        inputmethod(3),
        notification(4),
        popup(5),
        SetupWizard(6),
        Fixed(10000),
        FixedList(10001);

        private int index;

        private XR_PACKAGE_TYPE(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private static XR_PACKAGE_TYPE getPackageTypeByString(String typeName) {
        for (XR_PACKAGE_TYPE type : XR_PACKAGE_TYPE.values()) {
            if (TextUtils.equals(type.name(), typeName)) {
                return type;
            }
        }
        return XR_PACKAGE_TYPE.normal;
    }

    private enum XR_APP_SHUTDOWN_MODE {

        OnLastWindowClose(0),
        OnExplicitShutdown(1);

        private int index;

        private XR_APP_SHUTDOWN_MODE(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * OnExplicitShutdown gives 1. Any other string, null included, gives OnLastWindowClose and 0.
     */
    private static XR_APP_SHUTDOWN_MODE getAppShutdownMode(String shutdownModeString) {
        for (XR_APP_SHUTDOWN_MODE mode : XR_APP_SHUTDOWN_MODE.values()) {
            if (TextUtils.equals(mode.name(), shutdownModeString)) {
                return mode;
            }
        }
        return XR_APP_SHUTDOWN_MODE.OnLastWindowClose;
    }

    /**
     * Null or empty maps to window (1), "immersive" maps to fullscreen (0), "window" maps to 1,
     * and any other text maps to unknown (-1).
     */
    private int convertModeToXRAppMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return XR_APP_MODE_WINDOW;
        }
        int modeID = XR_APP_MODE_UNKNOWN;
        switch (mode) {
            case "immersive":
                modeID = XR_APP_MODE_FULLSCREEN;
                break;
            case "window":
                modeID = XR_APP_MODE_WINDOW;
                break;
        }
        return modeID;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getMode() {
        return mMode;
    }

    public int getShutdownMode() {
        return mShutdownMode;
    }
}
