/*
 * Singleton that exposes reboot and shutdown. Both delegate to AndroidHelper.powerOff, passing
 * true for reboot and false for shutdown, and both return true without checking the outcome.
 */
package com.pelvovik.systemserver.manager;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.utils.LogUtil;

public class IPPowerManager {

    private static final String TAG = "IPPowerManager";

    private static volatile IPPowerManager sManager;

    public static IPPowerManager getInstance() {
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPPowerManager.class) {
            if (sManager == null) {
                sManager = new IPPowerManager();
            }
        }
        return sManager;
    }

    private IPPowerManager() {
    }

    public static final int NUMBER_LEVEL = 10;

    public boolean reboot() {
        LogUtil.d(TAG, "reboot ...", true);
        AndroidHelper.getInstance().powerOff(true);
        return true;
    }

    public boolean shutdown() {
        LogUtil.d(TAG, "shutdown ...", true);
        AndroidHelper.getInstance().powerOff(false);
        return true;
    }

}
