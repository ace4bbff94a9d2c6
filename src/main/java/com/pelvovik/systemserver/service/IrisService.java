/*
 * Exposes the application-wide Context from Utils.getApp() and the platform volume-change
 * broadcast action string as static members.
 */
package com.pelvovik.systemserver.service;

import android.content.Context;

import com.pelvovik.utils.Utils;

public class IrisService {
    public static final String BROAD_AUDIO_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    public static final Context getAppContext(){
        return Utils.getApp();
    }
}
