package com.pelvovik.xrenv.surface;

import android.view.Surface;

/**
 * Every method addresses a surface texture by its integer id; the int results report success or
 * failure.
 */
public interface XRSurfaceServer {

    /**
     * IXRSurfaceServer接口方法, 通过指定surface texture id来获取其对应的surface，并建立到一个gl context
     *
     * @param id 要连接到gl context的surface texture id
     * @param gl_ctx 要连接的gl context
     * @return 返回成功与否
     */
    int attachToGLContext(int id, int gl_ctx);

    /**
     * IXRSurfaceServer接口方法, 通过指定surface texture id来获取其对应的surface, 并把surface和gl contenxt进行断开
     *
     * @param id 要断开gl context的surface texture id
     * @return 返回成功与否
     */
    int detachFromGLContext(int id);

    /**
     * The only method here that returns a long; what that value holds is left to the
     * implementation.
     */
    long updateSurfaceTexture(int id);

    /**
     * IXRSurfaceServer接口方法, 根据id使用变量的参数进行释放surface texture以及其对应的surface
     * @param id 要释放的surface texture id
     * @return 返回成功与否
     */
    int releaseSurfaceTexture(int id);

    /**
     * IXRSurfaceServer接口方法, 根据id使用新的参数来进行调整surface的buffer大小
     * @param id 要调整的surface texture id
     * @return 返回成功与否
     */
    int resizeSurfaceTexture(int id, int width, int height);

    /**
     * IXRSurfaceServer接口方法, 根据id创建surface
     *
     * @param id 要指定的surface texture id
     * @param width 创建的surface buffer大小（width）
     * @param height 创建的surface buffer大小（height）
     * @return 返回创建surface
     */
    Surface convertTexture2Surface(int id, int width, int height);
}
