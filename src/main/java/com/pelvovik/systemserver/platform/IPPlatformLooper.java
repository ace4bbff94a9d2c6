/*
 * A lazily created singleton that owns one HandlerThread. Messages sent through queueMessage run
 * on that thread and go to the LooperCallback registered last. exit() stops the thread and clears
 * the singleton, so a later getInstance builds a fresh thread.
 */
package com.pelvovik.systemserver.platform;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * The platform worker thread. Managers build their handlers on its looper, and messages queued
 * here are delivered to the registered callback on that thread.
 */
public class IPPlatformLooper {
    private static IPPlatformLooper sInstance;

    private final HandlerThread mThread;
    private final Handler mHandler;
    private LooperCallback mCallback;

    public interface LooperCallback {
        void onMessage(Message msg);
    }

    private IPPlatformLooper() {
        mThread = new HandlerThread("platform looper");
        mThread.start();
        // The handler always returns true, so a message is consumed even when no callback is set,
        // and it is then dropped.
        mHandler = new Handler(mThread.getLooper(), msg -> {
            // The callback is read once into a local, so a re-registration on another thread
            // cannot swap it between the null check and the call.
            LooperCallback callback = mCallback;
            if (callback != null) {
                callback.onMessage(msg);
            }
            return true;
        });
    }

    /**
     * After exit() the next call starts a new thread.
     */
    public static synchronized IPPlatformLooper getInstance() {
        if (sInstance == null) {
            sInstance = new IPPlatformLooper();
        }
        return sInstance;
    }

    public Looper getLooper() {
        return mThread.getLooper();
    }

    public void registerLooperCallback(LooperCallback callback) {
        // This replaces any earlier callback; only one is kept.
        mCallback = callback;
    }

    public void queueMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void exit() {
        synchronized (IPPlatformLooper.class) {
            // The static slot is cleared only if it still points at this object, so exiting an old
            // instance leaves a newer one in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // quitSafely lets messages that are already due finish and then stops the loop. Messages
        // queued on this object afterwards are not delivered.
        mThread.quitSafely();
    }
}
