package com.pelvovik.xrenv.surface;

import android.view.Surface;

/**
 * Implemented by the side that asks for a surface of a given width, height and flag.
 */
public interface XRSurfaceClient {

    /**
     * 创建surface
     *
     * @param width 创建surface texture的宽度
     * @param height 创建surface texture的高度
     * @param flag 创建surface texture标识位
     * @param handle 附加参数
     * @return 创建的surface
     */
    Surface createSurface(int width, int height, int flag, int[] handle);
}
