/*
 * Starts the activity for "xr.intent.action.IRIS_CONTROLLER" on the default display. Any launch
 * failure, such as no matching activity, is only logged.
 */
package com.pelvovik.systemserver.utils;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

import com.pelvovik.utils.LogUtil;

public class IrisLaunchUtil {

    private static final String TAG = "IrisLaunchUtil";

    public static void startController(Context context) {
        try {
            Intent it = new Intent("xr.intent.action.IRIS_CONTROLLER");
            // NEW_TASK lets the launch work from a Context that is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
            context.startActivity(it, options.toBundle());
        } catch (Exception e) {
            LogUtil.d(TAG, "startPhoneController failed: " + e.toString());
        }
    }

}
