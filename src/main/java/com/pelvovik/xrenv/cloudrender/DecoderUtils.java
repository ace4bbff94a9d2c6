/*
 * Receives a length-prefixed H.264 stream over TCP and hands each unit to a decoder thread, while
 * also feeding per-frame timing to StreamStatistics. The receive thread reads a 4-byte
 * little-endian length, the payload, then three 8-byte little-endian values. It fills a pooled NAL
 * and passes it to onFrame, which appends it to mNALList and wakes the decoder. The decoder pulls
 * units through MyNal.waitNal and gives them back to the pool with recycleNal. start must be
 * called once, after construction; an IO failure ends the connection and releases the decoder.
 */
package com.pelvovik.xrenv.cloudrender;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.pelvovik.xrenv.media.StreamStatistics;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DecoderUtils {

    private static final String TAG = "DecoderUtils";
    public static SurfaceTexture surfaceTexture;

    private Socket mSocket;
    private final DecoderThread mDecoderThread;
    private AudioStreamThread mAudioThread;
    /**
     * Frames waiting for the decoder, in arrival order: onFrame appends on the receive thread and
     * waitNal removes from the front on the decoder thread, with mLock used only for the
     * wait/notify handshake.
     */
    private final Vector<NAL> mNALList = new Vector<>();
    /**
     * Pool of reusable NAL objects: the receive loop polls one per packet and recycleNal offers it
     * back after decoding, so buffers are reused instead of reallocated per frame.
     */
    private Queue<NAL> mNalQueue = new ConcurrentLinkedQueue<>();
    private final Object mLock = new Object();
    /**
     * Starts at 1 and counts only frames that reach onFrame, so it is independent of the tracking
     * index carried in each packet.
     */
    private int frameIndex = 1;

    /**
     * Delay threshold in milliseconds; packets older than this are logged and not decoded.
     */
    private static final int MAX_DELAY_TIME = 250;
    private static final int CODEC_H264 = 0;
    private static final int NAL_QUEUE_SIZE = 20;
    /**
     * Upper bound on a payload, 8 MiB, so a corrupt length field cannot trigger a huge allocation.
     */
    private static final int MAX_NAL_SIZE = 8 * 1024 * 1024;

    private final String mIp;
    private final int mPort;

    private static final int STATISTICS_PORT = 9008;
    private StreamStatistics mStatistics;
    private long Delay;
    private int FPS;
    /**
     * Start of the current one-second window used to compute FPS and the average delay.
     */
    private long fpsTime = 0;
    private int count = 0;
    private long delay_total = 0;
    private long net_delay_time = 0;
    private int totalCount = 0;

    public DecoderUtils(Surface surface, String ip, int port, int width, int height) {

        mIp = ip;
        mPort = port;

        // Statistics go to a fixed port on the same host as the video stream.
        mStatistics = new StreamStatistics(mIp, STATISTICS_PORT);
        mDecoderThread = new DecoderThread(new MyNal(), mStatistics, surface, width, height);

        Log.i(TAG, "audio port " + (port + 1));
        mAudioThread = new AudioStreamThread(9005);
    }

    /**
     * Each Thread can be started only once, so calling start a second time throws
     * IllegalThreadStateException.
     */
    public void start() {
        mReceiveThread.start();
        mDecoderThread.start();
        mAudioThread.start();
        mStatistics.startConnect();
    }

    /**
     * Runs the blocking connect and read loop off the caller's thread; the run lasts as long as
     * the connection does.
     */
    private final Thread mReceiveThread = new Thread("CRReceiveThread") {
        @Override
        public void run() {
            startTcpConnection(mIp, mPort);
        }
    };

    /**
     * A single read may return fewer bytes than asked, so this loops until all 8 bytes are in and
     * fails with EOFException if the peer closes first.
     */
    private byte[] readTime(InputStream inputStream) throws IOException {
        byte[] timeByte = new byte[8];
        int timeOffset = 0;
        int timeRemaining = 8;
        do {
            int timeRead = inputStream.read(timeByte, timeOffset, timeRemaining);
            if (timeRead < 0) {
                throw new EOFException("stream closed");
            }
            timeOffset += timeRead;
            timeRemaining -= timeRead;
        } while (timeRemaining > 0);
        return timeByte;
    }

    /**
     * Connects if no socket exists, then loops reading packets until an IOException ends it; the
     * loop has no normal exit.
     */
    private void startTcpConnection(String ip, int port) {
        try {
            if (mSocket == null) {
                Log.e(TAG, "startTcpConnection: " + ip + " " + port);
                mSocket = new Socket(ip, port);
                mSocket.setKeepAlive(true);
                mSocket.setTcpNoDelay(true);
                mSocket.setReuseAddress(true);

                // onConnect runs on its own thread so the receive loop can start reading without
                // waiting for decoder setup.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderThread.onConnect(CODEC_H264, 1);
                    }
                }).start();
            }
            InputStream inputStream = mSocket.getInputStream();

            // Each connection starts with exactly NAL_QUEUE_SIZE fresh units in the pool.
            mNalQueue.clear();
            for (int i = 0; i < NAL_QUEUE_SIZE; i++) {
                mNalQueue.offer(new NAL());
            }
            byte[] sizeByte = new byte[4];
            int sizeOffset;
            int sizeRemaining;
            fpsTime = System.currentTimeMillis();
            while (true) {
                sizeOffset = 0;
                sizeRemaining = 4;
                do {
                    int sizeRead = inputStream.read(sizeByte, sizeOffset, sizeRemaining);
                    if (sizeRead < 0) {
                        throw new EOFException("stream closed");
                    }
                    sizeOffset += sizeRead;
                    sizeRemaining -= sizeRead;
                } while (sizeRemaining > 0);
                // the length field also counts the three trailing 8-byte timestamps
                int packageLen = ByteBuffer.wrap(sizeByte).order(ByteOrder.LITTLE_ENDIAN).getInt() - 24;
                // A length field below 24 gives a negative payload, for example 10 gives -14, and
                // is rejected together with oversize values.
                if (packageLen < 0 || packageLen > MAX_NAL_SIZE) {
                    throw new IOException("invalid packet length: " + packageLen);
                }
                NAL nal = mNalQueue.poll();
                if (nal == null) {
                    Log.w(TAG, "mNalQueue poll failed, create new nal");
                    nal = new NAL();
                }
                // Buffers only grow, so a reused buf can be longer than this packet; nal.length,
                // set below, records the valid byte count.
                if (nal.buf == null || nal.buf.length < packageLen) {
                    nal.buf = new byte[packageLen];
                }
                int nalOffset = 0;
                int nalRemaining = packageLen;
                do {
                    int nalRead = inputStream.read(nal.buf, nalOffset, nalRemaining);
                    if (nalRead < 0) {
                        throw new EOFException("stream closed");
                    }
                    nalOffset += nalRead;
                    nalRemaining -= nalRead;
                } while (nalRemaining > 0);

                byte[] encodeTimeByte = readTime(inputStream);
                byte[] trackingTimeByte = readTime(inputStream);
                byte[] sendTimeByte = readTime(inputStream);
                long encodeTime = ByteBuffer.wrap(encodeTimeByte).order(ByteOrder.LITTLE_ENDIAN).getLong();
                // Divided by 1000 so it can be subtracted from the millisecond value of
                // System.nanoTime on the next line.
                encodeTime = encodeTime / 1000;
                long delay = (System.nanoTime() / 1000000) - encodeTime;
                long trackingFrameIndex = ByteBuffer.wrap(trackingTimeByte).order(ByteOrder.LITTLE_ENDIAN).getLong();
                nal.trackingIndex = trackingFrameIndex;

                // A late packet is not decoded, but its statistics calls below still run.
                if (delay > MAX_DELAY_TIME) {
                    Log.w(TAG, "net delay too long , please check , delay is: " + delay + "ms");
                } else {
                    count++;
                    totalCount++;
                    delay_total += delay;
                    // FPS is at least 1 here because count was just incremented, so the division
                    // cannot be by zero; for example 30 frames with 900 ms total delay give an
                    // average of 30 ms.
                    if (System.currentTimeMillis() - fpsTime >= 1000) {
                        fpsTime = System.currentTimeMillis();
                        FPS = count;
                        count = 0;
                        net_delay_time = delay_total / FPS;
                        Log.d(TAG, "Count" + totalCount + " FPS " + FPS + " delay_total: " + net_delay_time);
                        delay_total = 0;

                    }
                    nal.length = packageLen;
                    nal.netSend = encodeTime;

                    onFrame(nal);
                }

                long estimatedSendTimestamp = ByteBuffer.wrap(sendTimeByte).order(ByteOrder.LITTLE_ENDIAN).getLong();
                // nalReceived must come before estimatedSent, because without a clock offset the
                // estimate is computed from the nalReceived time.
                mStatistics.nalReceived(trackingFrameIndex);
                mStatistics.estimatedSent(trackingFrameIndex, estimatedSendTimestamp);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            Log.e(TAG, "startTcpConnection: IO exception " + ioException.getMessage());
            // Closes the socket and releases the decoder; mSocket ends up null on every path, so a
            // later call would reconnect.
            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (Exception e) {
                mSocket = null;
            } finally {
                mSocket = null;
                release();
            }
        } finally {
            // Runs on every exit, after release on the IO failure path.
            mDecoderThread.onDisconnect();
        }
    }

    /**
     * Requires buf to hold at least five bytes; byte 4 is read as the unit header that follows a
     * 4-byte start code.
     */
    public void onFrame(NAL nal) {
        nal.frameIndex = frameIndex++;
        // NAL unit type 7 is an SPS: drop pending frames
        if ((nal.buf[4] & 0x1F) == 7) {
            mNALList.clear();
        }
        mNALList.add(nal);
        // notify wakes one thread blocked in waitNal; it must be called while holding mLock.
        synchronized (mLock) {
            mLock.notify();
        }
    }

    /**
     * Wraps the caller's array directly without copying, so the caller must not reuse it until the
     * decoder is done with the unit.
     */
    public void onFrame(byte[] buf, int offset, int length, long netSend) {
        NAL nal = new NAL();
        nal.netSend = netSend;
        nal.buf = buf;
        nal.length = length;
        nal.frameIndex = frameIndex++;
        // NAL unit type 7 is an SPS: drop pending frames
        if ((nal.buf[4] & 0x1F) == 7) {
            mNALList.clear();
        }
        mNALList.add(nal);

        synchronized (mLock) {
            mLock.notify();
        }
    }

    /**
     * Releases only the decoder thread; the socket is closed by the receive loop.
     */
    public void release() {
        Log.d(TAG, "release");
        if (mDecoderThread != null) {
            mDecoderThread.release();
        }
    }

    /**
     * Only waitNal and recycleNal do work; the other methods return null, 0 or nothing.
     */
    private class MyNal implements NALParser {

        @Override
        public void flushNALList() {

        }

        @Override
        public NAL getNal() {
            return null;
        }

        @Override
        public int getNalListSize() {
            return 0;
        }


        @Override
        public NAL waitNal() {
            synchronized (mLock) {
                // The while loop rechecks emptiness after each wakeup, which also covers spurious
                // wakeups.
                while (mNALList.isEmpty()) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // the decoder is being released: no unit, and the interrupt stays set
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
            // Takes the oldest unit; the size log shows when the decoder falls more than five
            // frames behind.
            NAL nal = mNALList.get(0);
            if (mNALList.size() > 5) {
                Log.d(TAG, "NALList size: " + mNALList.size());
            }
            mNALList.remove(nal);
            return nal;
        }

        @Override
        public void recycleNal(NAL nal) {
            // Returns the unit and its buffer to the pool for a later packet.
            mNalQueue.offer(nal);
        }

        @Override
        public void notifyWaitingThread() {

        }

        @Override
        public void clearStopped() {
        }
    }

}
