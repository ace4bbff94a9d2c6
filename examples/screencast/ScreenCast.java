/*
 * Encodes made-up YUV pictures and watches them arrive over a WebSocket. cast configures an H.264
 * encoder and gives it to EncoderThread, which serves the encoded units, while pictures are queued
 * from the calling thread. The viewer connects after the first picture and collects each binary
 * message as one unit in a synchronized list, because its callbacks run on the client's own
 * thread. Afterwards cast waits for the units, closes the viewer and stops the encoder thread;
 * types labels the NAL units for printing.
 */
package screencast;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvovik.systemserver.ixrsdk.media.EncoderThread;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceEncoder;

/**
 * Example caller of EncoderThread (nothing in the tree constructs it; a screen-cast app plays it)
 * and a viewer: makes the device's H.264 encoder (standin.DeviceEncoder), hands it to an
 * EncoderThread, starts its WebSocket server (port 16886) and encoding, and feeds FRAMES pictures
 * of a moving bar; after the first picture a WebSocket client joins on ws://127.0.0.1:16886 and
 * prints each unit it receives. "run screencast.ScreenCast FRAMES WIDTH HEIGHT".
 */
public class ScreenCast {
    public static void main(String[] args) throws Exception {
        cast(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    /** Returns the units the client received, in order. */
    public static List<byte[]> cast(int frames, int width, int height) throws Exception {
        DeviceEncoder.install();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Planar YUV 4:2:0 fixes each input at width*height luma bytes plus width*height/2 chroma
        // bytes, which is exactly what the fill below writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        EncoderThread encoder = new EncoderThread(codec);
        encoder.startServer();
        encoder.startVideoEncode();

        List<byte[]> got = Collections.synchronizedList(new ArrayList<>());
        WebSocketClient viewer = new WebSocketClient(new URI("ws://127.0.0.1:16886")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                print("open " + getURI());
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] unit = new byte[bytes.remaining()];
                bytes.get(unit);
                got.add(unit);
                print("got " + types(unit) + ", " + unit.length + " bytes");
            }

            @Override
            public void onMessage(String message) {
                print("got text " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                print("close " + code);
            }

            @Override
            public void onError(Exception ex) {
                print("error " + ex);
            }
        };
        for (int f = 0; f < frames; f++) {
            // Waits up to 5 s for a free input buffer; the timeout is in microseconds.
            int index = codec.dequeueInputBuffer(5000000);
            ByteBuffer in = codec.getInputBuffer(index);
            in.clear();
            for (int i = 0; i < width * height; i++) {
                // A bright band about width/4 wide on a dark ground, moving right by one step per
                // picture. With width 320 and 10 frames, picture 5 centres the band on column 160
                // and lights columns 121 to 199.
                in.put((byte) (Math.abs(i % width - f * width / frames) < width / 8 ? 228 : 28));
            }
            for (int i = 0; i < width * height / 2; i++) {
                // Both chroma planes are set to the middle value 128, so the picture has no
                // colour.
                in.put((byte) 128);
            }
            // Timestamps are in microseconds at 30 pictures per second: picture 3 is stamped
            // 100000.
            codec.queueInputBuffer(index, 0, in.position(), f * 1000000L / 30, 0);
            if (f == 0) {
                Thread.sleep(200);
                print("connect " + viewer.connectBlocking());
            }
        }
        // The encoder holds the last picture until more input comes: frames units in all.
        for (int i = 0; i < 100 && got.size() < frames; i++) {
            // Polls at most 100 times at 50 ms, about 5 s, before giving up on units that haven't
            // arrived.
            Thread.sleep(50);
        }
        viewer.closeBlocking();
        encoder.stopVideoEncode();
        encoder.interrupt();
        encoder.join(1000);
        print("received " + got.size() + " units");
        return got;
    }

    /** The NAL types after each start code of a unit, e.g. "SPS+PPS". */
    public static String types(byte[] unit) {
        StringBuilder sb = new StringBuilder();
        // Scans for the three-byte start code 00 00 01, which also finds four-byte codes one byte
        // in. The type is the low five bits of the next byte (0x67 & 0x1f gives 7), and i then
        // skips past that byte.
        for (int i = 0; i + 3 < unit.length; i++) {
            if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1) {
                int type = unit[i + 3] & 0x1f;
                sb.append(sb.length() > 0 ? "+" : "").append(type == EncoderThread.NAL_SPS ? "SPS"
                        : type == EncoderThread.NAL_PPS ? "PPS" : type == EncoderThread.NAL_SLICE_IDR ? "IDR"
                        : type == EncoderThread.NAL_SLICE ? "slice" : "type " + type);
                i += 3;
            }
        }
        return sb.toString();
    }

    private static void print(String s) {
        System.out.println("screencast: " + s);
    }
}
