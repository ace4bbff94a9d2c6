/*
 * One received video unit with its buffer, valid length and frame indices.
 */
package com.pelvovik.xrenv.cloudrender;

class NAL {
    public byte[] buf;
    public int length;
    public long netSend = 0;
    public long frameIndex;
    public long trackingIndex;
}
