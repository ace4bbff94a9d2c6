package com.pelvovik.xrenv.media;

/**
 * The window surface manager object handed to the native runtime through
 * XRNativeHandler.nativeSetXRSurfaceManagerObject. The runtime keeps it; Java calls none of its
 * members.
 */
public class XRSurface {
}
