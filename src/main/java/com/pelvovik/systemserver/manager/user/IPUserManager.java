/*
 * Lazily created singleton that looks users up through native methods and builds per-user
 * directory paths. Each path method returns "" for an empty name or an unknown user. Otherwise it
 * appends the user's home directory and a fixed suffix to the app's files directory. init only
 * logs, and only on its first call.
 */
package com.pelvovik.systemserver.manager.user;

import android.content.Context;
import android.text.TextUtils;

import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class IPUserManager {

    private static final String TAG = "IPUserManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile IPUserManager sManager;

    private AtomicBoolean mInited;
    private Context mContext;

    enum IPUserEventType {
        IP_USER_EVENT_LOGIN,
        IP_USER_EVENT_LOGOUT
    }

    public static IPUserManager getInstance() {
        if (sManager != null) {
            return sManager;
        }

        synchronized (IPUserManager.class) {
            if (sManager == null) {
                sManager = new IPUserManager();
            }
        }

        return sManager;
    }

    private IPUserManager() {
        mInited = new AtomicBoolean(false);
        mContext = Utils.getApp();

        init();
    }

    public void init() {
        // getAndSet lets only the first call log, including the call from the constructor; later
        // or concurrent calls do nothing.
        if (!mInited.getAndSet(true)) {
            LogUtil.i(TAG, "IPUserManager init");
        }
    }

    public void exit() {
        LogUtil.i(TAG, "IPUserManager exit");
    }

    public String getCurrentUserName() {
        return nativeGetCurrentUserName();
    }

    public IPUserInfo getUserInfo(String userName) {
        return nativeGetUserInfo(userName);
    }

    public String getUserAppDataPath(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return "";
        }
        IPUserInfo userInfo = getUserInfo(userName);
        if (userInfo == null) {
            return "";
        }

        // No separator is added, so the home directory needs a leading slash. For example, files
        // dir "/data/files" and home dir "/home/u1" give "/data/files/home/u1/app".
        return mContext.getFilesDir() + userInfo.getHomedir() + "/app";
    }

    public String getUserConfigFilePath(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return "";
        }
        IPUserInfo userInfo = getUserInfo(userName);
        if (userInfo == null) {
            return "";
        }

        return mContext.getFilesDir() + userInfo.getHomedir() + "/etc";
    }

    public String getUserSharedDataPath(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return "";
        }
        IPUserInfo userInfo = getUserInfo(userName);
        if (userInfo == null) {
            return "";
        }

        // Unlike the app and config paths, this one ends with a slash.
        return mContext.getFilesDir() + userInfo.getHomedir() + "/data/";
    }

    private native String nativeGetCurrentUserName();
    private native IPUserInfo nativeGetUserInfo(String userName);

}
