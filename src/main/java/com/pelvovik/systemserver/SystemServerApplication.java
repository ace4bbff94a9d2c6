/*
 * Stores the application for Utils, then runs ModuleBridge's XRMain once when the process starts.
 */
package com.pelvovik.systemserver;

import android.app.Application;

import com.pelvovik.utils.Utils;

/**
 * Starts the XR system server with the process.
 */
public class SystemServerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The application is stored before XRMain, so that code reached from XRMain can read
        // Utils.getApp(), as IPRoomBuilder does.
        Utils.setApplication(this);
        ModuleBridge.getInstance().XRMain();
    }
}
