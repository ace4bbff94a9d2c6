package com.pelvovik.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtil {

    private static final String TAG = "IntentUtil";

    /**
     * num must have at least one slot, because num[0] receives the number of matching services.
     * Returns null unless exactly one service matches.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent, int[] num) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo.size() == 0) {
            LogUtil.e(TAG, "QueryIntentServices failed , Try to queryIntentActivities ~");
            List<ResolveInfo> activities = pm.queryIntentActivities(implicitIntent, 0);
            if (activities.size() == 0) {
                LogUtil.e(TAG, "QueryIntentActivities failed ~ ");
            }
            resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        }

        num[0] = resolveInfo.size();

        for (ResolveInfo r : resolveInfo) {
            LogUtil.i(TAG, "XRConnectUtil: readyXR:" + r.toString());
        }

        // Make sure only one match was found
        if (resolveInfo.size() != 1) {
            LogUtil.w(TAG, "XRConnectUtil: Find more than one servers !");
            return null;
        }

        // Get component info and create ComponentName
        ResolveInfo match = resolveInfo.get(0);
        String packageName = match.serviceInfo.packageName;
        String className = match.serviceInfo.name;
        LogUtil.d(TAG, "packageName " + packageName + " className " + className);
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
}
