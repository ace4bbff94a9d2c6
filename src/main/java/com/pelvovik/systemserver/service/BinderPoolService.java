/*
 * Exposes two services through one bound binder: a client binds once, receives the pool, then asks
 * queryBinder for the service it needs by code. The layer manager hands out Surfaces backed by
 * fresh SurfaceTextures sized to a rectangle. The vsync manager forwards start, stop and timestamp
 * polling to the IPVSyncManager singleton, so this service keeps no vsync state of its own.
 */
package com.pelvovik.systemserver.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.view.Surface;

import com.pelvovik.iriscoreservice.binderpool.IBinderPool;
import com.pelvovik.iriscoreservice.binderpool.ILayerManager;
import com.pelvovik.iriscoreservice.binderpool.IVSyncManager;
import com.pelvovik.systemserver.manager.IPVSyncManager;
import com.pelvovik.utils.LogUtil;

/**
 * The binder pool that ModuleBridge binds: queryBinder(0) is the layer manager, (1) the vsync
 * manager.
 */
public class BinderPoolService extends Service {
    private static final String TAG = "BinderPoolService";

    private final ILayerManager.Stub mLayerManager = new ILayerManager.Stub() {
        @Override
        public Surface createLayerSurface(int left, int top, int right, int bottom) {
            // Texture name 0, with a buffer the size of the rectangle; for example, left 10, right
            // 110, top 0 and bottom 50 give 100x50.
            SurfaceTexture texture = new SurfaceTexture(0);
            texture.setDefaultBufferSize(right - left, bottom - top);
            LogUtil.d(TAG, "createLayerSurface " + (right - left) + "x" + (bottom - top));
            return new Surface(texture);
        }

        @Override
        public void destroyLayer(Surface surface) {
            surface.release();
        }
    };

    private final IVSyncManager.Stub mVSyncManager = new IVSyncManager.Stub() {
        @Override
        public void startVSync() {
            IPVSyncManager.getInstance().startVSync();
        }

        @Override
        public void stopVSync() {
            IPVSyncManager.getInstance().stopVSync();
        }

        @Override
        public long getTimeStamp() {
            // Returns whatever IPVSyncManager.pollTimestamp yields at the moment of the call.
            return IPVSyncManager.getInstance().pollTimestamp();
        }
    };

    private final IBinderPool.Stub mBinderPool = new IBinderPool.Stub() {
        @Override
        public IBinder queryBinder(int code) {
            switch (code) {
                case 0:
                    return mLayerManager;
                case 1:
                    return mVSyncManager;
                default:
                    // Unknown codes yield null, so callers must check the result before casting it
                    // to a service interface.
                    return null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinderPool;
    }
}
