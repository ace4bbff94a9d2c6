/*
 * Called by DisplayListener when the remembered HDMI display is removed.
 */
package com.pelvovik.utils;

public interface GlassRemovedCallback {
    void onGlassRemoved();
}
