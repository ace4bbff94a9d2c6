/*
 * Adapts XREncoder to AndroidHelper. Each of the five overridden encoder methods forwards its
 * arguments to the AndroidHelper singleton and returns that result unchanged, so this class holds
 * no state and every encoder call goes through the one shared helper instance.
 */
package com.pelvovik.systemserver.helper;

import android.view.Surface;

import com.pelvovik.xrenv.media.XREncoder;

public class ScreenRecorderHelper extends XREncoder {

    @Override
    public int configEncoder(String path, int width, int height, int bitRate, int fps, int audioSource) {
        return AndroidHelper.getInstance().configEncoder(path, width, height, bitRate, fps, audioSource);
    }

    @Override
    public Surface getEncoderSurface() {
        return AndroidHelper.getInstance().getEncoderSurface();
    }

    @Override
    public int startEncode() {
        return AndroidHelper.getInstance().startEncode();
    }

    @Override
    public int pauseEncode() {
        return AndroidHelper.getInstance().pauseEncode();
    }

    @Override
    public int stopEncode() {
        return AndroidHelper.getInstance().stopEncode();
    }
}
