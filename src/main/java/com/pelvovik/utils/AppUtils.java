/*
 * Reads facts about the running app: its label, and a JSON string with package, version and device
 * build fields.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * The label of the context's own application.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * JSON {packageName, versionName, model, id} describing the app and the device build.
     */
    public static String getBuildInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", context.getPackageName());
            // Nested so that a missing package only loses versionName; the model and id keys are
            // still written.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // In org.json, put with a null value removes the key, so a null versionName leaves
                // the key out.
                jsonObject.put("versionName", info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e(TAG, "getBuildInfo: " + e);
            }
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("id", Build.ID);
        } catch (JSONException e) {
            // On failure the keys put so far are still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
