/*
 * Single-method listener receiving a backlight value as an int.
 */
package com.pelvovik.devicemanager;

public interface OnBackLightChangedCallBack {
    void onBackLightChanged(int state);

}
