package standin;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for what the device's H.264 codecs behind MediaCodec share (DeviceDecoder,
 * DeviceEncoder): their buffers and the configured picture size.
 */
abstract class DeviceCodec implements ShadowMediaCodec.CodecConfig.Codec {
    static final int BUFFER_SIZE = 1 << 20;
    int mWidth;
    int mHeight;

    /** This codec, with input and output buffers of BUFFER_SIZE. */
    ShadowMediaCodec.CodecConfig config() {
        return new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, this);
    }

    /**
     * Only the width and height are kept, and the surface and crypto are ignored. Unlike
     * MediaCodec, which renders to an output surface when one is given, this codec still writes
     * its output to buffers.
     */
    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
    }
}
