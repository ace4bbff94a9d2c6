/*
 * Watches the device's displays for one whose name contains "HDMI" and reports that display's
 * removal through an IXRGlassRemovedCallback. The constructor scans the displays present at
 * creation and remembers the HDMI one's id. addDisplayListener registers an inner listener that
 * replaces that id when another HDMI display is added and calls the callback when the remembered
 * id is removed. Removals are reported only after addDisplayListener has run and a callback has
 * been set; removeDisplayListener unregisters the listener.
 */
package com.pelvovik.systemserver.ixrsdk.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.pelvovik.utils.LogUtil;

/**
 * Tracks the HDMI display used by the glass and notifies the registered
 * IXRGlassRemovedCallback when that display is removed.
 */
@Deprecated
public class IXRDisplayListener {
    private static String TAG = "IXRDisplayListener";
    private static IXRDisplayListener sInstance = null;
    private DisplayManager mDisplayManager;
    /**
     * INVALID_DISPLAY means no HDMI display has been seen; removals are ignored while it stays so.
     */
    private int mSecondDisplayId = Display.INVALID_DISPLAY;
    private IXRGlassRemovedCallback mGlassRemovedCallback;
    Context mContext;
    private MyDisplayListener myDisplayListener;

    @Deprecated
    public static IXRDisplayListener getSingletonInstance(Context context) {
        // Lazy creation: only the first call's context is used, and later calls return the same
        // instance and ignore their argument.
        if (sInstance == null) {
            sInstance = new IXRDisplayListener(context);
        }

        return sInstance;
    }

    public IXRDisplayListener(Context context) {
        mContext = context;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();
        for (Display display : displays) {
            LogUtil.d(TAG, "onCreate: " + display.getDisplayId() + " " + display.getName());
            String name = display.getName();
            // If several displays match, the last one in the array wins; for example, ids 2 and 5
            // both named HDMI leave 5.
            if (name != null && name.contains("HDMI")) {
                mSecondDisplayId = display.getDisplayId();
            }
        }
    }

    public void addDisplayListener(){
        myDisplayListener = new MyDisplayListener();
        // The manager is fetched again from the stored context; if it is null, the listener object
        // is created but never registered.
        mDisplayManager=(DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager == null){
            return;
        }
        // A null handler makes the callbacks run on the calling thread's looper.
        mDisplayManager.registerDisplayListener(myDisplayListener, null);
    }

    public void removeDisplayListener(){
        if (myDisplayListener != null){
            if (mDisplayManager != null){
                mDisplayManager.unregisterDisplayListener(myDisplayListener);
            }
        }
    }

    public void setGlassRemovedCallback(IXRGlassRemovedCallback callback) {
        mGlassRemovedCallback = callback;
    }

    private class MyDisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
            Display display = mDisplayManager.getDisplay(displayId);
            LogUtil.d("onDisplayAdded: ", displayId + " " + display.getName());
            String name = display.getName();
            if (name != null && name.contains("HDMI")) {
                mSecondDisplayId = display.getDisplayId();
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            if (mSecondDisplayId != Display.INVALID_DISPLAY && displayId == mSecondDisplayId) {
                LogUtil.d(TAG, "onDisplayRemoved: glass removed ");
                if (mGlassRemovedCallback != null) {
                    mGlassRemovedCallback.onGlassRemoved();
                }
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            LogUtil.d("onDisplayChanged: ", "" + displayId);
        }
    }
}
