/*
 * Tracks an external display whose name contains "HDMI" and turns display events into callbacks.
 * The constructor scans the current displays and remembers an HDMI id. addDisplayListener
 * registers an inner listener: when a matching display appears it updates that id and fires the
 * added callback, and when the remembered id goes away it fires the removed callback. Every change
 * event is forwarded. Callbacks are plain fields that can be set at any time; a null one is
 * skipped. removeDisplayListener stops the events.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayListener {

    private static final boolean DEBUG = false;
    private static String TAG = DisplayListener.class.getSimpleName();

    /**
     * Id of the most recently seen HDMI display. It stays INVALID_DISPLAY until one is found, so
     * no removal event can match before then.
     */
    private int mSecondDisplayId = Display.INVALID_DISPLAY;
    Context mContext;
    private DisplayManager mDisplayManager;
    private MyDisplayListener myDisplayListener;
    private GlassRemovedCallback mGlassRemovedCallback;
    private GlassAddedCallback mGlassAddedCallback;
    private DisplayChangeListener mChangeListener;

    public DisplayListener(Context context) {
        mContext = context;
        // DisplayManager管理器
        mDisplayManager = (DisplayManager) context
                .getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = mDisplayManager.getDisplays();
        for (Display d : displays) {
            LogUtil.d(TAG, "onCreate: " + d.getDisplayId() + " " + d.getName());
            String name = d.getName();
            // If several displays have "HDMI" in their name, the loop keeps the last one's id.
            if (name != null && name.contains("HDMI")) {
                mSecondDisplayId = d.getDisplayId();
            }
        }
    }

    public void addDisplayListener() {
        // 注册DisplayListener
        myDisplayListener = new MyDisplayListener();
        // The manager is fetched again here; if it is null, the listener object is still created
        // but never registered.
        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager == null) {
            return;
        }
        // A null Handler makes the events arrive on the calling thread's looper.
        mDisplayManager.registerDisplayListener(myDisplayListener, null);
    }

    public void removeDisplayListener() {
        // Does nothing unless addDisplayListener has created the listener.
        if (myDisplayListener != null && mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(myDisplayListener);
        }
    }

    private class MyDisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
            // getDisplay can return null for an id that is already gone; the catch below then
            // swallows the NullPointerException and no callback fires.
            Display disp = mDisplayManager.getDisplay(displayId);
            try {
                // 获取显示设备信息
                LogUtil.d("onDisplayAdded: ", displayId + " " + disp.getName());
                String name = disp.getName();
                if (name != null && name.contains("HDMI")) {
                    mSecondDisplayId = disp.getDisplayId();
                    // 通知眼镜已连接
                    if (mGlassAddedCallback != null) {
                        mGlassAddedCallback.onGlassAdded();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Only the remembered HDMI id counts; the removal of any other display is ignored.
            if (mSecondDisplayId != Display.INVALID_DISPLAY && displayId == mSecondDisplayId) {
                LogUtil.d(TAG, "onDisplayRemoved: glass removed ");
                // 显示second屏幕移除
                if (mGlassRemovedCallback != null) {
                    mGlassRemovedCallback.onGlassRemoved();
                }
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            LogUtil.d("onDisplayChanged: ", "" + displayId);
            // Forwarded for every display, not only the HDMI one.
            if (mChangeListener != null) {
                mChangeListener.onDisplayChanged(displayId);
            }
        }
    }

    public void setGlassRemovedCallback(GlassRemovedCallback listener) {
        mGlassRemovedCallback = listener;
    }

    public void setGlassAddedCallback(GlassAddedCallback listener) {
        mGlassAddedCallback = listener;
    }

    public void setChangeListener(DisplayChangeListener listener) {
        mChangeListener = listener;
    }
}
