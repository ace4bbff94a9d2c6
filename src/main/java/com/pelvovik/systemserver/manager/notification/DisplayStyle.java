/*
 * Ways a notification can be shown: normal or floating.
 */
package com.pelvovik.systemserver.manager.notification;

public enum DisplayStyle {
    DISPLAY_STYLE_NORMAL,
    DISPLAY_STYLE_FLOAT,
}
