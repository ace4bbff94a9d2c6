package standin;

import android.media.MediaFormat;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's H.264 decoder behind MediaCodec ("video/avc"): each input unit goes to
 * jcodec's decoder; a decoded picture comes out as YUV 4:2:0 bytes, and is printed as its size and
 * the columns of its bright part. Parameter sets and a unit that makes no picture give empty output.
 */
public class DeviceDecoder extends DeviceCodec {
    private final H264Decoder mDecoder = new H264Decoder();
    public static volatile int pictures;

    public static void install() {
        pictures = 0;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new DeviceDecoder().config());
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        Picture picture;
        try {
            picture = mDecoder.decodeFrame(in, new byte[][]{new byte[mWidth * mHeight],
                    new byte[mWidth * mHeight / 4], new byte[mWidth * mHeight / 4]});
        } catch (RuntimeException e) {
            picture = null;
        }
        if (picture == null) {
            return;
        }
        int from = -1;
        int to = -1;
        byte[] luma = picture.getPlaneData(0);
        for (int x = 0; x < picture.getWidth(); x++) {
            if (luma[picture.getWidth() * (picture.getHeight() / 2) + x] > 0) {
                from = from < 0 ? x : from;
                to = x;
            }
        }
        for (int p = 0; p < 3; p++) {
            for (byte b : picture.getPlaneData(p)) {
                out.put((byte) (b + 128));
            }
        }
        pictures++;
        System.out.println("device decoder: picture " + pictures + " " + picture.getWidth() + "x"
                + picture.getHeight() + ", bright columns " + from + "-" + to);
    }
}
