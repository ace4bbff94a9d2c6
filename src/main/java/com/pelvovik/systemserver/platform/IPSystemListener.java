/*
 * Three hooks that take no arguments and return nothing, so implementers report no result back.
 */
package com.pelvovik.systemserver.platform;

/**
 * Called by the native runtime as the XR system server starts, guards and stops.
 */
public interface IPSystemListener {
    void onGuard();

    void onXRSystemReady();

    void onXRSystemDestroy();
}
