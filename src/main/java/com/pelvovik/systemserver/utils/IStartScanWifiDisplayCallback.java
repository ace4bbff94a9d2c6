/*
 * Callback that delivers a scan's device list in a Bundle.
 */
package com.pelvovik.systemserver.utils;

import android.os.Bundle;

public interface IStartScanWifiDisplayCallback {

    void onScanResult(Bundle devList);

}
