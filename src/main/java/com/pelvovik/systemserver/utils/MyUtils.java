/*
 * Sends a broadcast with the given action, limited to this app's own package so only its own
 * receivers get it.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.content.Intent;

import com.pelvovik.utils.Utils;

public class MyUtils {

    public static void sendBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        Context context = Utils.getApp();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
