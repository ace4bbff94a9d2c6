/*
 * Receives a single notification that the tracked HDMI display was removed.
 */
package com.pelvovik.systemserver.ixrsdk.utils;

public interface IXRGlassRemovedCallback {
    void onGlassRemoved();
}
