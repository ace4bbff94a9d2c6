/*
 * Display modes for a package, stored in AppInfo.mode by ordinal.
 */
package com.pelvovik.systemserver.manager.pkg;

public enum IP_PACKAGE_MODE {
    normal,
    window,
    immersive,
}
