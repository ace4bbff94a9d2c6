/*
 * Watches a path with FileObserver, logs every event, and passes only the event code to one
 * registered callback. stopWatching drops the callback, so no events reach it afterwards.
 */
package com.pelvovik.systemserver.utils;

import android.os.FileObserver;

import com.pelvovik.utils.LogUtil;

public class IrisFileObserver extends FileObserver {

    private static final String TAG = "IrisFileObserver";
    private FileObserverCallback mCallback;

    public interface FileObserverCallback {
        void onEvent(int event);
    }

    public IrisFileObserver(String path, int mask) {
        super(path, mask);
    }

    public void setCallback(FileObserverCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onEvent(int event, String path) {
        LogUtil.d(TAG, "onEvent event : " + event + " path:" + path);
        // Reading the field once into a local prevents a null pointer error if stopWatching clears
        // it between the check and the call.
        FileObserverCallback callback = mCallback;
        if (callback != null) {
            callback.onEvent(event);
        }
    }

    @Override
    public void startWatching() {
        LogUtil.d(TAG, "startWatching: ");
        super.startWatching();
    }

    @Override
    public void stopWatching() {
        LogUtil.d(TAG, "stopWatching: ");
        mCallback = null;
        super.stopWatching();
    }
}
