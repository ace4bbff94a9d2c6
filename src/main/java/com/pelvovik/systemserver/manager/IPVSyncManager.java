/*
 * Collects display vsync timestamps from the main thread's Choreographer and hands them to a
 * consumer thread one at a time. startVSync posts a frame callback through the main looper. Each
 * doFrame puts frameTimeNanos into an unbounded queue and posts itself again, so frames keep
 * arriving until stopVSync removes the callback on the same thread. pollTimestamp blocks until a
 * timestamp is queued, so it must not be called on the main thread, which produces them.
 * Timestamps left in the queue after stopping are returned by later polls.
 */
package com.pelvovik.systemserver.manager;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IPVSyncManager {
    private static final String TAG = "IPVSyncManager";
    private static volatile IPVSyncManager sManager;

    public static IPVSyncManager getInstance() {
        if (sManager == null) {
            synchronized (IPVSyncManager.class) {
                if (sManager == null) {
                    sManager = new IPVSyncManager();
                }
            }
        }
        return sManager;
    }

    private final BlockingQueue<Long> mVSyncQueue = new LinkedBlockingQueue<>();
    private final UiRunnable mUiRunnable = new UiRunnable();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * If the wait is interrupted, the method returns 0 instead of a timestamp.
     */
    public long pollTimestamp () {
        try {
            return mVSyncQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void startVSync() {
        // Choreographer.getInstance() is per thread, so posting through the main looper registers
        // the callback with the main thread's Choreographer, the same one stopVSync removes it
        // from.
        mHandler.post(mUiRunnable);
    }

    public void stopVSync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().removeFrameCallback(mCallback);
            }
        });
    }

    public void startV() {

    }

    public void stopV() {

    }

    private class UiRunnable implements Runnable {
        @Override
        public void run() {
            Choreographer.getInstance().postFrameCallback(mCallback);
        }
    }

    private final Choreographer.FrameCallback mCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            try {
                mVSyncQueue.put(frameTimeNanos);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Frame callbacks fire only once, so each frame posts the callback again to receive
            // the next one, at once on this thread: a stopVSync already queued then removes it.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };
}
