/*
 * Wraps the layer and vsync binder interfaces. The constructor stores both and publishes itself as
 * the static instance, so getInstance returns null until one is constructed and the latest one
 * afterwards. Every call catches any exception: createLayerSurface then returns null, getTimeStamp
 * returns 0, and the others do nothing.
 */
package com.pelvovik.systemserver.platform;

import android.view.Surface;

import com.pelvovik.iriscoreservice.binderpool.ILayerManager;
import com.pelvovik.iriscoreservice.binderpool.IVSyncManager;
import com.pelvovik.utils.LogUtil;

public class IPLayerCaller {

    public static final String TAG = "IPLayerCaller";

    private static volatile IPLayerCaller sInstance;

    private ILayerManager mLayerManager;

    private IVSyncManager mVSyncManager;

    public static IPLayerCaller getInstance() {
        return sInstance;
    }

    public IPLayerCaller(ILayerManager layerManager, IVSyncManager vSyncManager) {
        mLayerManager = layerManager;
        mVSyncManager = vSyncManager;
        sInstance = this;
    }

    public Surface createLayerSurface(int x, int y, int right, int bottom) {
        // Width and height are logged as right minus x and bottom minus y; for example, x 100 and
        // right 500 give w 400.
        LogUtil.i(TAG, "TimeWarp::WarpThread line createLayerSurface: " + Thread.currentThread().getName() + " w is " + (right - x) + " h is " + (bottom - y));
        try {
            return mLayerManager.createLayerSurface(x, y, right, bottom);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void destroyLayer(Surface surface) {
        LogUtil.d(TAG, "destroyLayer surface: " + surface);
        try {
            mLayerManager.destroyLayer(surface);
        } catch (Exception e) {

        }
    }

    public void startVSync() {
        LogUtil.d(TAG, "startVSync");
        try {
            mVSyncManager.startVSync();
        } catch (Exception e) {

        }

    }

    public void stopVSync() {
        LogUtil.d(TAG, "stopVSync");
        try {
            mVSyncManager.stopVSync();
        } catch (Exception e) {

        }
    }

    public long getTimeStamp() {
        try {
            return mVSyncManager.getTimeStamp();
        } catch (Exception e) {

        }

        // Reached only when the vsync call throws, so 0 is the failure value.
        return 0L;
    }
}
