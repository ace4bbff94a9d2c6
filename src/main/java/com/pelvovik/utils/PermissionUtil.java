/*
 * Fluent one-shot permission check: call instance, then permission and callback, then request,
 * which reports the result synchronously on the calling thread.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    private final Context mContext;
    /**
     * Empty until permission is called, so a bare request reports onGranted.
     */
    private String[] mPermissions = new String[0];
    private SimpleCallback mCallback;

    private PermissionUtil(Context context) {
        mContext = context;
    }

    public static PermissionUtil instance(Context context) {
        return new PermissionUtil(context);
    }

    public PermissionUtil permission(String... permissions) {
        // Replaces any earlier list instead of adding to it.
        mPermissions = permissions;
        return this;
    }

    public PermissionUtil callback(SimpleCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * Checks the grants only: onGranted when every permission is granted, otherwise onDenied. No
     * system dialog is shown, because the caller has no hook for the request result.
     */
    public void request() {
        for (String permission : mPermissions) {
            // The first missing grant ends the check, so onDenied fires once and later permissions
            // are not looked at.
            if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // With no callback set, the result is simply dropped.
                if (mCallback != null) {
                    mCallback.onDenied();
                }
                return;
            }
        }
        if (mCallback != null) {
            mCallback.onGranted();
        }
    }
}
