/*
 * Contract for a video encoder: configure it, take its input surface, then start, pause and stop.
 * Implementations return 0 on success and negative codes on failure.
 */
package com.pelvovik.xrenv.media;

import android.view.Surface;

public abstract class XREncoder {

    /**
     * @param outputFile : 编码输出路径
     * @param width : 编码视频宽
     * @param height : 编码视频高
     * @param bitRate : 编码视频码率
     * @param fps : 编码视频帧率
     * @param audioSource : 编码音频源
     */
    public abstract int configEncoder(String outputFile, int width, int height, int bitRate, int fps, int audioSource);

    protected Surface mSurface;

    public abstract Surface getEncoderSurface();

    public abstract int startEncode();

    public abstract int pauseEncode();

    public abstract int stopEncode();
}
