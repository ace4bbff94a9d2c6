/*
 * Gives one lazily created manager that passes package install, uninstall, visibility and listener
 * requests to native code. Each forwarding method returns the native status code unchanged.
 * Installed packages come back from native code as an array of pointers, and this class wraps each
 * one in an `IXRPackageInfo`.
 */
package com.pelvovik.systemserver.ixrsdk.manager;

import com.pelvovik.systemserver.ixrsdk.app.IXRPackageInfo;
import com.pelvovik.systemserver.ixrsdk.pkg.IXRPackageEventListener;
import com.pelvovik.systemserver.ixrsdk.pkg.IXRPackageInstallEventCallback;

public class IXRPackageManager {
    /**
     * Set only by `getInstance`, which builds it on first use under the class lock.
     */
    private static IXRPackageManager sIXRPackageManager;

    public static IXRPackageManager getInstance() {
        if (sIXRPackageManager == null) {
            synchronized (IXRPackageManager.class) {
                if (sIXRPackageManager == null) {
                    sIXRPackageManager = new IXRPackageManager();
                }
            }
        }
        return sIXRPackageManager;
    }

    public IXRPackageInfo[] getInstalledAppList() {
        // Each element is a native pointer, and the result keeps its order: a pointer array of
        // length 3 gives three `IXRPackageInfo` objects, and an empty array gives an empty result.
        long[] nativePtrs = nativeGetInstallAppList();
        IXRPackageInfo[] retVal = new IXRPackageInfo[nativePtrs.length];
        for (int i = 0; i < nativePtrs.length; i++) {
            retVal[i] = new IXRPackageInfo(nativePtrs[i], false);
        }

        return retVal;
    }

    public int installPackage(String packageName) {
        return nativeInstallPackage(packageName);
    }

    /**
     * This overload ignores its argument, makes no native call and always returns -1.
     */
    @Deprecated
    public int installPackage(IXRPackageInfo packageInfo) {
        return -1;
    }

    public int uninstallPackage(String packageName) {
        return nativeUninstallPackage(packageName);
    }

    /**
     * Like the deprecated install overload, this ignores the package info and always returns -1
     * without a native call.
     */
    @Deprecated
    public int uninstallPackage(IXRPackageInfo packageInfo) {
        return -1;
    }

    public int registerPackageListener(IXRPackageEventListener listener) {
        return nativeRegisterPackageListener(listener);
    }

    /**
     * Takes no listener, so the native side decides which registration is dropped.
     */
    public int unRegisterPackageListener() {
        return nativeUnRegisterPackageListener();
    }

    public int setPackageInstallEventCallback(IXRPackageInstallEventCallback callback) {
        return nativeSetPackageInstallEventCallback(callback);
    }

    public int setPackageShow(String packageName, boolean show) {
        return nativeSetPackageShow(packageName, show);
    }

    // JNI
    private native long[] nativeGetInstallAppList();

    private native int nativeInstallPackage(String packageName);

    private native int nativeUninstallPackage(String packageName);

    private native int nativeRegisterPackageListener(IXRPackageEventListener listener);

    private native int nativeUnRegisterPackageListener();

    private native int nativeSetPackageInstallEventCallback(IXRPackageInstallEventCallback callback);

    private native int nativeSetPackageShow(String packageName, boolean show);
}
