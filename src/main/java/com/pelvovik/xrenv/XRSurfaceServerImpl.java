/*
 * Keeps the SurfaceTexture and Surface made for each GL texture id, so later calls can attach,
 * latch, resize or release them by that id. convertTexture2Surface must come first for an id;
 * until then every other call answers -1.
 */
package com.pelvovik.xrenv;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.pelvovik.utils.LogUtil;
import com.pelvovik.xrenv.surface.XRSurfaceServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "SurfaceServer" object handed to the native runtime: surface textures made on its GL
 * textures, addressed by the texture id. Answers 0 on success, -1 for an id it doesn't hold.
 */
public class XRSurfaceServerImpl implements XRSurfaceServer {
    private static final String TAG = "XRSurfaceServerImpl";
    private final Map<Integer, SurfaceTexture> mSurfaceTextures = new ConcurrentHashMap<>();
    private final Map<Integer, Surface> mSurfaces = new ConcurrentHashMap<>();

    @Override
    public int attachToGLContext(int id, int gl_ctx) {
        SurfaceTexture texture = mSurfaceTextures.get(id);
        if (texture == null) {
            return -1;
        }
        // Android attaches to the GL context that is current on the calling thread, so this must
        // run on the rendering thread that owns that context.
        texture.attachToGLContext(gl_ctx);
        return 0;
    }

    @Override
    public int detachFromGLContext(int id) {
        SurfaceTexture texture = mSurfaceTextures.get(id);
        if (texture == null) {
            return -1;
        }
        texture.detachFromGLContext();
        return 0;
    }

    /**
     * Latches the newest frame; answers its timestamp (ns), or -1.
     */
    @Override
    public long updateSurfaceTexture(int id) {
        SurfaceTexture texture = mSurfaceTextures.get(id);
        if (texture == null) {
            return -1;
        }
        // updateTexImage must run on the thread whose GL context holds the texture; getTimestamp
        // then gives the time of the latched frame.
        texture.updateTexImage();
        return texture.getTimestamp();
    }

    @Override
    public int releaseSurfaceTexture(int id) {
        SurfaceTexture texture = mSurfaceTextures.remove(id);
        // Both removals happen before the null test, so a stray Surface leaves its map even when
        // no texture was held.
        Surface surface = mSurfaces.remove(id);
        if (texture == null) {
            return -1;
        }
        if (surface != null) {
            surface.release();
        }
        texture.release();
        return 0;
    }

    @Override
    public int resizeSurfaceTexture(int id, int width, int height) {
        SurfaceTexture texture = mSurfaceTextures.get(id);
        if (texture == null) {
            return -1;
        }
        texture.setDefaultBufferSize(width, height);
        return 0;
    }

    @Override
    public Surface convertTexture2Surface(int id, int width, int height) {
        LogUtil.d(TAG, "convertTexture2Surface id:" + id + " " + width + "x" + height);
        // id serves both as the GL texture name the SurfaceTexture streams into and as the map
        // key; a repeated id replaces the stored pair.
        SurfaceTexture texture = new SurfaceTexture(id);
        texture.setDefaultBufferSize(width, height);
        Surface surface = new Surface(texture);
        mSurfaceTextures.put(id, texture);
        mSurfaces.put(id, surface);
        return surface;
    }
}
