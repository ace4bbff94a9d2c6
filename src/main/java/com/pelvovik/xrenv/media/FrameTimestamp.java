/*
 * Timing marks for one frame, written from different threads and kept volatile so each thread sees
 * others' writes. reset zeroes every field except nalReceived.
 */
package com.pelvovik.xrenv.media;

public class FrameTimestamp {
    volatile long frameIndex;
    volatile long tracking;
    volatile long mcRelease;
    volatile long estimatedSent;
    volatile long received;
    volatile long decoderInput;
    volatile long decoderOutput;
    volatile long nalReceived;

    public FrameTimestamp() {
    }

    public void reset() {
        frameIndex = 0;
        tracking = 0;
        estimatedSent = 0;
        received = 0;
        decoderInput = 0;
        decoderOutput = 0;
        mcRelease = 0;
    }
}
