/*
 * Publishes time settings to the rest of the system. notifyTimeZone sends the default time zone's
 * ID as a sticky message on the XR_ACTION_SYSTEM_TIME_ZONE_REPORT channel. notifyTimeChanged
 * stores the user's 12- or 24-hour clock choice in IPSettings. init must supply a Context before
 * notifyTimeChanged is called, because that method reads the format from it.
 */
package com.pelvovik.systemserver.manager;

import android.content.Context;
import android.text.format.DateFormat;

import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;
import com.pelvovik.utils.Log;

import java.util.TimeZone;

public class IPTimeZone {
    private static final String TAG = "IPTimeZone";
    private static volatile IPTimeZone sManager;
    private Context mContext;

    public static IPTimeZone getInstance() {
        if (sManager == null) {
            synchronized (IPTimeZone.class) {
                if (sManager == null) {
                    sManager = new IPTimeZone();
                }
            }
        }
        return sManager;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void notifyTimeZone() {
        Log.i(TAG, "notifyTimeZone broadcast message  XR_ACTION_SYSTEM_TIME_ZONE_REPORT");
        IXRMessage message = new IXRMessage();
        message.setChannel("XR_ACTION_SYSTEM_TIME_ZONE_REPORT");

        message.setStringExtra("id", TimeZone.getDefault().getID());
        IXRAppManager.getInstance().broadcastStickyMessage(message);
    }

    public void notifyTimeChanged() {
        // DateFormat.is24HourFormat follows the user's 12/24-hour setting and falls back to the
        // locale's default when that setting is unset.
        boolean is24HourFormat = DateFormat.is24HourFormat(mContext);
        Log.i(TAG, "updateDateFormat is24HourFormat " + is24HourFormat);
        if (is24HourFormat) {
            IPSettings.getInstance().put("xr.setting.time.format", "24");
        } else {
            IPSettings.getInstance().put("xr.setting.time.format", "12");
        }
    }
}
