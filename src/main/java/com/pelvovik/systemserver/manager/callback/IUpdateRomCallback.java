package com.pelvovik.systemserver.manager.callback;

/**
 * Rom升级回调
 *
 */
public interface IUpdateRomCallback {
    void updateBegin(); //Rom开始升级

    /**
     * progress is a plain int. This interface does not fix its range.
     */
    void updateOngoing(int progress); //Rom升级进度

    void updateSucceeded(); //Rom升级成功

    void updateFailed(); //Rom升级失败
}
