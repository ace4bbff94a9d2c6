/*
 * Pulls H.264 output from a MediaCodec encoder on its own thread and sends each SPS, slice and IDR
 * unit as a binary WebSocket message to one client on port 16886. startServer starts the server
 * and startVideoEncode starts this thread. run starts the codec itself, so the codec must be
 * configured but not yet started. onEncodedAvcFrame runs on this thread, while the server
 * callbacks replace mWebSocket and read spsPpsBuf from the server's own threads. stopVideoEncode
 * clears the loop flag, stops the codec and stops the server.
 */
package com.pelvovik.systemserver.ixrsdk.media;

import android.media.MediaCodec;

import com.pelvovik.utils.LogUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EncoderThread extends Thread{
    private static final String TAG = "EncoderThread";

    private boolean mVideoEncoderLoop;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private MyWebSocketServer myWebSocketServer = new MyWebSocketServer(16886);

    /**
     * Holds the most recent connection from onOpen and is cleared by onClose; while it is null,
     * encoded units are read but not sent.
     */
    private WebSocket mWebSocket;

    /**
     * Frame counter and window start for the once-a-second fps log; lastTS starts at 0, so the
     * first frame always logs and opens the first real window.
     */
    int count = 0;
    long lastTS = 0L;

    public static final int NAL_SLICE = 1;
    public static final int NAL_SLICE_IDR = 5;
    public static final int NAL_SPS = 7;
    public static final int NAL_PPS = 8;
    public EncoderThread(MediaCodec encoder) {
        this.mEncoder = encoder;
    }

    @Override
    public void run() {
        mEncoder.start();
        while (mVideoEncoderLoop && !Thread.interrupted()) {
            try {
                // A negative timeout blocks until output is ready; negative ids, such as
                // format-change notices, are skipped with nothing to release.
                int outputBufferId = mEncoder.dequeueOutputBuffer(mBufferInfo, -1);
                if (outputBufferId >= 0) {
                    ByteBuffer encodedData = mEncoder.getOutputBuffer(outputBufferId);
                    try {
                        onEncodedAvcFrame(encodedData, mBufferInfo);
                    } catch (WebsocketNotConnectedException e) {
                        // The client left while the unit was sent; encoding goes on.
                    }

                    mEncoder.releaseOutputBuffer(outputBufferId, false);
                }
            } catch (Exception e) {
                // Any other failure ends the loop and the thread for good, since a Thread cannot
                // be started twice.
                e.printStackTrace();
                break;
            }
        }
    }

    public void startServer(){
        myWebSocketServer.start();
    }

    /**
     * A null encoder is only logged, and run then throws on mEncoder.start(); calling this a
     * second time throws because the thread is already started.
     */
    public void startVideoEncode() {
        if (null == mEncoder) {
            LogUtil.d(TAG,"startVideoEncode mEncoder is null !");
        }
        mVideoEncoderLoop = true;
        this.start();
    }

    public void stopVideoEncode() {
        mVideoEncoderLoop = false;
        if (null != mEncoder) {
            mEncoder.stop();
        }
        try {
            myWebSocketServer.stop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private byte[] spsPpsBuf;
    private void onEncodedAvcFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
        count++;
        long now = System.currentTimeMillis();
        if (now - lastTS > 1000) {
            // Example: 45 frames over 1500 ms give 45 * 1000 / 1500 = 30; the division is done on
            // integers before the float cast.
            LogUtil.d(TAG,"output fps " + (float) (count * 1000 / (now - lastTS)));
            count = 0;
            lastTS = now;
        }
        // NAL header follows a 3-byte or 4-byte start code
        int offset = 4;
        // The absolute get leaves the position alone; 00 00 01 puts the header at index 3,
        // otherwise 00 00 00 01 puts it at index 4.
        if (data.get(2) == 0x01) {
            offset = 3;
        }
        // The low five bits of the header give the type, e.g. 0x67 & 0x1f = 7, 0x65 gives 5 and
        // 0x41 gives 1; any other type falls through and is not sent.
        int type = data.get(offset) & 0x1f;
        if (type == NAL_SPS) {
            // Copies info.size bytes from the current position, start code included, and keeps
            // them so that onOpen can replay them to each new client before any slices.
            spsPpsBuf = new byte[info.size];
            data.get(spsPpsBuf);
            LogUtil.d(TAG,"解析得到 sps:"+ Arrays.toString(spsPpsBuf));
            // Reading the field once into a local means an onClose that clears it between the
            // check and the send cannot cause a null dereference.
            WebSocket webSocket = mWebSocket;
            if (webSocket != null) {
                webSocket.send(spsPpsBuf);
            }
            LogUtil.d(TAG,"NAL_SPS");
        }
        else if (type == NAL_SLICE) {
            byte[] buffer = new byte[info.size];
            data.get(buffer);
            byte[] copyBuffer = new byte[buffer.length];
            System.arraycopy(buffer, 0, copyBuffer, 0, buffer.length);
            LogUtil.d(TAG,"NAL_SLICE");
            WebSocket webSocket = mWebSocket;
            if (webSocket != null) {
                webSocket.send(copyBuffer);
            }
        } else if (type == NAL_SLICE_IDR) {
            byte[] buffer = new byte[info.size];
            data.get(buffer);
            byte[] copyBuffer = new byte[buffer.length];
            System.arraycopy(buffer, 0, copyBuffer, 0, buffer.length);
            LogUtil.d(TAG,"NAL_SLICE_IDR");
            WebSocket webSocket = mWebSocket;
            if (webSocket != null) {
                webSocket.send(copyBuffer);
            }
        }


    }

    private class MyWebSocketServer extends WebSocketServer {

        public MyWebSocketServer(int port) {
            super(new InetSocketAddress(port));
            // A server started after a stopped one binds the port at once.
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Replaces any earlier connection, so only the newest client receives frames.
            mWebSocket = conn;
            LogUtil.v(TAG,"onOpen");
            if (mWebSocket != null && spsPpsBuf != null) {
                mWebSocket.send(spsPpsBuf);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            LogUtil.v(TAG,"onClose");
            mWebSocket = null;
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            LogUtil.v(TAG,"onMessage");
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            LogUtil.v(TAG,"onError");
        }

        @Override
        public void onStart() {

        }
    }

}
