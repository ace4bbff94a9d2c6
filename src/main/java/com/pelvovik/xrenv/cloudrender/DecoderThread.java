/*
 * mCodecLock guards mCodec between the control calls (onConnect, onDisconnect, release) and the
 * decode loop in run, and each notifyAll wakes the loop when the codec appears or goes away.
 * Control calls come from other threads, while run owns the parser side: it takes a unit, decodes
 * it under the lock, then recycles it outside the lock. The loop ends when waitNal returns null,
 * when release sets mStopped, or on an interrupt during a wait.
 */
package com.pelvovik.xrenv.cloudrender;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pelvovik.xrenv.media.StreamStatistics;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the NAL units the parser hands over (waitNal) with a MediaCodec decoder that renders
 * to the surface, and gives each unit back (recycleNal). The decoder is made on onConnect and
 * dropped on onDisconnect; statistics are kept by the unit's tracking index (decoder input,
 * output, release).
 */
class DecoderThread extends Thread {
    private static final String TAG = "DecoderThread";
    private static final int CODEC_H264 = 0;
    /**
     * Waits 10 ms for a free input buffer before the unit is dropped.
     */
    private static final long TIMEOUT_US = 10000;

    private final NALParser mParser;
    private final StreamStatistics mStatistics;
    private final Surface mSurface;
    private final int mWidth;
    private final int mHeight;
    private final Object mCodecLock = new Object();
    private MediaCodec mCodec;
    /**
     * volatile because release writes it from another thread while run reads it.
     */
    private volatile boolean mStopped;
    private int mDecodedFrames;

    DecoderThread(NALParser parser, StreamStatistics statistics, Surface surface, int width, int height) {
        super("CRDecoderThread");
        // waitNal blocks until a unit arrives; release interrupts it.
        setDaemon(true);
        mParser = parser;
        mStatistics = statistics;
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Makes and starts the decoder for the stream's codec: 0 is H.264, anything else H.265.
     */
    public void onConnect(int codec, int mode) {
        String mime = codec == CODEC_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;
        Log.i(TAG, "onConnect " + mime + " " + mWidth + "x" + mHeight + " mode " + mode);
        synchronized (mCodecLock) {
            try {
                MediaCodec codecInstance = MediaCodec.createDecoderByType(mime);
                codecInstance.configure(MediaFormat.createVideoFormat(mime, mWidth, mHeight), mSurface, null, 0);
                codecInstance.start();
                // Set only after start succeeds, so the loop never sees a half-made codec; on
                // failure the field is not touched.
                mCodec = codecInstance;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "onConnect: decoder failed " + e);
            }
            // Wakes the loop in both outcomes; after a failure it rechecks and, finding no codec,
            // waits again.
            mCodecLock.notifyAll();
        }
    }

    public void onDisconnect() {
        Log.i(TAG, "onDisconnect, decoded frames " + mDecodedFrames);
        stopCodec();
    }

    public void release() {
        mStopped = true;
        interrupt();
        stopCodec();
    }

    private void stopCodec() {
        synchronized (mCodecLock) {
            if (mCodec != null) {
                // Holding the lock means stop cannot run while decode is using the same codec.
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }
            // Lets a waiting loop recheck: after release it sees mStopped and exits, and after a
            // plain disconnect it waits again.
            mCodecLock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (!mStopped) {
            NAL nal = mParser.waitNal();
            if (nal == null) {
                return;
            }
            synchronized (mCodecLock) {
                // Units that come before the decoder is made (the SPS first) wait for it.
                while (mCodec == null && !mStopped) {
                    try {
                        mCodecLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Still null here only when release ended the wait; the unit is then skipped but
                // still recycled.
                if (mCodec != null) {
                    decode(nal);
                }
            }
            mParser.recycleNal(nal);
        }
    }

    private void decode(NAL nal) {
        int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex < 0) {
            Log.w(TAG, "no input buffer, frame " + nal.frameIndex + " dropped");
        } else {
            ByteBuffer input = mCodec.getInputBuffer(inIndex);
            input.clear();
            input.put(nal.buf, 0, nal.length);
            mStatistics.decoderInput(nal.trackingIndex);
            // trackingIndex is passed in as the presentation time, so each output's
            // presentationTimeUs hands the same index back to the statistics.
            mCodec.queueInputBuffer(inIndex, 0, nal.length, nal.trackingIndex, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        // Drains every ready output without waiting (timeout 0), so each pass queues one input but
        // may release several outputs. Negative status codes, such as a format change, are
        // skipped.
        while ((outIndex = mCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex >= 0) {
                mStatistics.decoderOutput(info.presentationTimeUs);
                // true renders the frame onto the configured Surface.
                mCodec.releaseOutputBuffer(outIndex, true);
                mStatistics.releaseFrame(info.presentationTimeUs);
                mDecodedFrames++;
            }
        }
    }
}
