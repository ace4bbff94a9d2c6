/*
 * Called by DisplayListener when a display whose name contains HDMI is added.
 */
package com.pelvovik.utils;

public interface GlassAddedCallback {
    void onGlassAdded();
}
