/*
 * Wraps a native package-info record through mNativePtr. Getters read each field from the native
 * object, and only four setters (icon, running icon, description, name) write back. Ownership
 * follows mReleaseByGc, which finalize checks before destroying the native record, so a wrapper
 * created with false never frees it.
 */
package com.pelvovik.systemserver.ixrsdk.app;

public class IXRPackageInfo {
    /**
     * Int codes 0 to 5 for package types; nothing in this class compares them with getType.
     */
    public static final int PACKAGE_TYPE_NORMAL = 0;
    public static final int PACKAGE_TYPE_LAUNCHER = 1;
    public static final int PACKAGE_TYPE_MENU = 2;
    public static final int PACKAGE_TYPE_INPUTMETHOD = 3;
    public static final int PACKAGE_TYPE_NOTIFICATION = 4;
    public static final int PACKAGE_TYPE_POPUP = 5;

    /**
     * 0 means no native object; finalize only destroys a pointer above 0.
     */
    private long mNativePtr = 0;
    /**
     * Defaults to true, so the no-argument constructor owns the record it creates without setting
     * this flag.
     */
    private boolean mReleaseByGc = true;

    public long getNativePtr() {
        return mNativePtr;
    }

    /**
     * Allocates a fresh native record, which finalize frees because mReleaseByGc keeps its default
     * of true.
     */
    public IXRPackageInfo() {
        mNativePtr = nativeCreate();
    }

    /**
     * Wraps an existing native pointer without copying it; with releaseByGc false, finalize leaves
     * the record alone.
     */
    public IXRPackageInfo(long nativePtr, boolean releaseByGc) {
        mNativePtr = nativePtr;
        mReleaseByGc = releaseByGc;
    }

    /**
     * Each getter returns the native field directly, so the value reflects the native record at
     * call time, not a snapshot.
     */
    public String getIcon() {
        return nativeGetIcon(mNativePtr);
    }

    public String getRunningIcon() {
        return nativeGetRunningIcon(mNativePtr);
    }

    public String getDesc() {
        return nativeGetDesc(mNativePtr);
    }

    public String getName() {
        return nativeGetName(mNativePtr);
    }

    /**
     * Boolean getters map to native methods named with either Is or Get, such as isPersist calling
     * nativeGetPersist; keep each pairing intact when adding fields.
     */
    public boolean isShow() {
        return nativeIsShow(mNativePtr);
    }

    public int getType() {
        return nativeGetType(mNativePtr);
    }

    public int getMode() {
        return nativeGetMode(mNativePtr);
    }

    public String getPreviewIcon() {
        return nativeGetPreviewIcon(mNativePtr);
    }

    public boolean isPersist() {
        return nativeGetPersist(mNativePtr);
    }

    public int getVersion() {
        return nativeGetVersion(mNativePtr);
    }

    public boolean isAutoLaunch() {
        return nativeIsAutoLaunch(mNativePtr);
    }

    public String getBgIcon() {
        return nativeGetBgIcon(mNativePtr);
    }

    public String getFgIcon() {
        return nativeGetFgIcon(mNativePtr);
    }

    public boolean isShowNotification() {
        return nativeIsShowNotification(mNativePtr);
    }

    public boolean isXrApp() {
        return nativeGetXrApp(mNativePtr);
    }

    public boolean isSystemApp() {
        return nativeGetSystemApp(mNativePtr);
    }

    public String getVersionName() {
        return nativeGetVersionName(mNativePtr);
    }

    public boolean isInstalled() {
        return nativeGetInstalled(mNativePtr);
    }

    public boolean isBeUninstalled() {
        return nativeGetBeUninstalled(mNativePtr);
    }

    public boolean isResCompleted() {
        return nativeGetResCompleted(mNativePtr);
    }

    public boolean isWhiteListApp() {
        return nativeGetWhiteListApp(mNativePtr);
    }

    public int getStartMode() {
        return nativeGetStartMode(mNativePtr);
    }

    public String getPkg() {
        return nativeGetPkg(mNativePtr);
    }

    /**
     * Returns the native long as is, with no unit conversion in Java.
     */
    public long getUpdateTime() {
        return nativeGetUpdateTime(mNativePtr);
    }

    public String getOrientation() {
        return nativeGetOrientation(mNativePtr);
    }

    public int getAndroidUid() {
        return nativeGetAndroidUid(mNativePtr);
    }

    /**
     * Setters return nothing, so unlike IXRMessage a failed write cannot be detected from Java.
     */
    public void setIcon(String icon) {
        nativeSetIcon(mNativePtr, icon);
    }

    public void setRunningIcon(String runningIcon) {
        nativeSetRunningIcon(mNativePtr, runningIcon);
    }

    public void setDesc(String desc) {
        nativeSetDesc(mNativePtr, desc);
    }

    public void setName(String name) {
        nativeSetName(mNativePtr, name);
    }

    /**
     * Frees the native record only when this wrapper owns it and the pointer is positive; the
     * ownership check is evaluated first.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mReleaseByGc && mNativePtr > 0)
            nativeDestroy(mNativePtr);
    }

    /**
     * Every native accessor except nativeCreate takes the record pointer as its first argument.
     */
    private native long nativeCreate();

    private native void nativeDestroy(long nativePtr);

    private native String nativeGetIcon(long nativePtr);

    private native String nativeGetRunningIcon(long nativePtr);

    private native String nativeGetDesc(long nativePtr);

    private native String nativeGetName(long nativePtr);

    private native boolean nativeIsShow(long nativePtr);

    private native int nativeGetType(long nativePtr);

    private native int nativeGetMode(long nativePtr);

    private native String nativeGetPreviewIcon(long nativePtr);

    private native boolean nativeGetPersist(long nativePtr);

    private native int nativeGetVersion(long nativePtr);

    private native boolean nativeIsAutoLaunch(long nativePtr);

    private native String nativeGetBgIcon(long nativePtr);

    private native String nativeGetFgIcon(long nativePtr);

    private native boolean nativeIsShowNotification(long nativePtr);

    private native boolean nativeGetXrApp(long nativePtr);

    private native boolean nativeGetSystemApp(long nativePtr);

    private native String nativeGetVersionName(long nativePtr);

    private native boolean nativeGetInstalled(long nativePtr);

    private native boolean nativeGetBeUninstalled(long nativePtr);

    private native boolean nativeGetResCompleted(long nativePtr);

    private native boolean nativeGetWhiteListApp(long nativePtr);

    private native int nativeGetStartMode(long nativePtr);

    private native String nativeGetPkg(long nativePtr);

    private native long nativeGetUpdateTime(long nativePtr);

    private native String nativeGetOrientation(long nativePtr);

    private native int nativeGetAndroidUid(long nativePtr);

    private native void nativeSetIcon(long nativePtr, String icon);

    private native void nativeSetRunningIcon(long nativePtr, String runningIcon);

    private native void nativeSetDesc(long nativePtr, String desc);

    private native void nativeSetName(long nativePtr, String name);

}
