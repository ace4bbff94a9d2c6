/*
 * Keeps 4096 long values indexed by the low 12 bits of a frame index, so indices 1 and 4097 share
 * a slot. find returns the stored value and leaves -1 in the slot.
 */
package com.pelvovik.xrenv.media;

import java.util.concurrent.atomic.AtomicLongArray;

public class FrameMap {

    private final AtomicLongArray mFakeFrameHashMap = new AtomicLongArray(4096);

    public void put(long frameIndex, long frameOut) {
        mFakeFrameHashMap.set((int) (frameIndex & 0xFFF), frameOut);
    }

    public long find(long frameId) {
        return mFakeFrameHashMap.getAndSet((int) (frameId & 0xFff), -1);
    }

}
