package standin;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stand-in for the device's H.264 encoder behind MediaCodec ("video/avc", buffer input): each input
 * is a YUV 4:2:0 planar picture of the configured size, encoded with jcodec (a key frame every
 * KEY_I_FRAME_INTERVAL seconds) and given out as Annex-B units with 4-byte start codes. As a
 * hardware encoder does, the first output is the codec config (SPS and PPS), and each picture comes
 * out one input later (IDR or slice unit); the SPS/PPS jcodec repeats before later IDRs are left out.
 */
public class DeviceEncoder extends DeviceCodec {
    private static final byte[] START = {0, 0, 0, 1};
    private final H264Encoder mEncoder = H264Encoder.createH264Encoder();
    private final ArrayDeque<byte[]> mPending = new ArrayDeque<>();
    private final ByteBuffer mOut = ByteBuffer.allocate(BUFFER_SIZE);
    private boolean mConfigDone;

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new DeviceEncoder().config());
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        super.onConfigured(format, surface, crypto, flags);
        // Only the frame rate and the key-frame interval are read, and KEY_BIT_RATE is ignored,
        // whereas a real encoder aims for the configured bit rate.
        mEncoder.setKeyInterval(Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
                * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)));
        mConfigDone = false;
        mPending.clear();
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        Picture picture = Picture.create(mWidth, mHeight, ColorSpace.YUV420J);
        for (int p = 0; p < 3; p++) {
            byte[] plane = picture.getPlaneData(p);
            for (int i = 0; i < plane.length; i++) {
                plane[i] = (byte) ((in.get() & 0xff) - 128);
            }
        }
        mOut.clear();
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        for (ByteBuffer nal : H264Utils.splitFrame(mEncoder.encodeFrame(picture, mOut).getData())) {
            byte[] unit = new byte[START.length + nal.remaining()];
            System.arraycopy(START, 0, unit, 0, START.length);
            nal.get(unit, START.length, nal.remaining());
            int type = unit[START.length] & 0x1f;
            if (type == 7 || type == 8) {
                if (!mConfigDone) {
                    config.write(unit, 0, unit.length);
                }
            } else {
                if (!mConfigDone) {
                    mPending.add(config.toByteArray());
                    mConfigDone = true;
                }
                mPending.add(unit);
            }
        }
        out.put(mPending.poll());
    }
}
