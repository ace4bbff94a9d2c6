/*
 * Single-method listener receiving a power mode as an int.
 */
package com.pelvovik.devicemanager;

public interface OnPowerModeChangedCallBack {
    void onPowerModeChanged(int mode);
}
