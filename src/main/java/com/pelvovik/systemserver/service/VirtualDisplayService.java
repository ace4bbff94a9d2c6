/*
 * Owns one virtual display, created in onCreate at the screen's size and backed by an off-screen
 * Surface. Apps are started on it by setting the launch display id in their ActivityOptions. Each
 * started package gets a WindowInfo with an index that is never reused. The other binder calls
 * look that record up by package or by index to change or report its visibility, focus or status.
 * A window lives until closeWindow, which force-stops the package and tells every registered
 * callback. The display and surface are released in onDestroy.
 */
package com.pelvovik.systemserver.service;

import android.app.ActivityOptions;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;
import com.pelvovik.virtualdisplay.IVirtualDisplay;
import com.pelvovik.virtualdisplay.IVirtualDisplayCallBack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The virtual display that VirtualDisplayProxy binds (com.xr.action.bind_virtualdisplay): one
 * VirtualDisplay, apps started on it, one window per package with its visibility, focus and status,
 * and onAppClosed to the registered callbacks when a window closes.
 */
public class VirtualDisplayService extends Service {
    private static final String TAG = "VirtualDisplayService";
    private static final String DISPLAY_NAME = "PelvoVik";

    /**
     * Set in onCreate; binder calls read its display id when starting apps and reporting windows.
     */
    private VirtualDisplay mVirtualDisplay;
    /**
     * The backing Surface of the display; released after the display in onDestroy.
     */
    private Surface mSurface;
    /**
     * Windows by package name, in the order they were opened. Guarded by itself.
     */
    private final Map<String, WindowInfo> mWindows = new LinkedHashMap<>();
    private final RemoteCallbackList<IVirtualDisplayCallBack> mCallbacks = new RemoteCallbackList<>();
    /**
     * Index for the next new window, guarded by mWindows. It is only ever incremented, so indexes
     * are not reused: open A (0), close A, then open B gives 1.
     */
    private int mNextIndex = 0;

    /**
     * Per-package record; its fields are read and written only while holding mWindows.
     */
    private static class WindowInfo {
        String packageName;
        String className;
        int index;
        boolean visible;
        boolean focus;
        /**
         * Stored as given by setAppStatus or setAppStatusByName; this class never interprets it.
         */
        int status;
    }

    private final IVirtualDisplay.Stub mBinder = new IVirtualDisplay.Stub() {
        @Override
        public void registerCallBack(IVirtualDisplayCallBack callBack) {
            mCallbacks.register(callBack);
        }

        @Override
        public void startActivityAtVirtualDisplay(String packageName, String className, Bundle args) {
            Intent intent;
            // Without a class name the package's launch activity is used; a package that has none
            // is logged, and nothing is started or recorded.
            if (TextUtils.isEmpty(className)) {
                intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    Log.e(TAG, "startActivityAtVirtualDisplay " + packageName + " has no launch intent");
                    return;
                }
            } else {
                intent = new Intent();
                intent.setClassName(packageName, className);
            }
            // The "message" value is passed both as the START_XRAPP extra and through
            // Utils.fillIntentWithMessage.
            String message = args.getString("message");
            // NEW_TASK is needed because the activity is started from a Service context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("START_XRAPP", message);
            Utils.fillIntentWithMessage(intent, message);
            ActivityOptions options = ActivityOptions.makeBasic();
            // Places the activity on this service's virtual display instead of the default
            // display.
            options.setLaunchDisplayId(mVirtualDisplay.getDisplay().getDisplayId());
            // The app is started first and recorded after, so an exception from startActivity
            // leaves no record.
            startActivity(intent, options.toBundle());
            synchronized (mWindows) {
                WindowInfo window = mWindows.get(packageName);
                // Restarting a package keeps its existing index; only the first start of a package
                // takes a new one.
                if (window == null) {
                    window = new WindowInfo();
                    window.packageName = packageName;
                    window.index = mNextIndex++;
                    mWindows.put(packageName, window);
                }
                // Read back from the intent, so the launch-intent path records the resolved class
                // as well.
                window.className = intent.getComponent().getClassName();
                window.visible = args.getBoolean("visible", true);
                // A window started visible also takes focus; one started hidden gets neither.
                window.focus = window.visible;
                LogUtil.d(TAG, "window " + window.index + " " + intent.getComponent().flattenToShortString()
                        + " on display " + options.getLaunchDisplayId() + " visible=" + window.visible);
            }
        }

        @Override
        public void hideWindow(String packageName) {
            // hide and show change focus together with visibility.
            setWindowStatus(packageName, false, false);
        }

        @Override
        public void showWindow(String packageName) {
            setWindowStatus(packageName, true, true);
        }

        @Override
        public void closeWindow(String packageName) {
            WindowInfo window;
            synchronized (mWindows) {
                // The record is removed under the lock; the slower force-stop and callbacks then
                // run outside it.
                window = mWindows.remove(packageName);
            }
            if (window == null) {
                LogUtil.d(TAG, "closeWindow: no window for " + packageName);
                return;
            }
            // Only packages that had a window get here, so closing an unknown package stops
            // nothing.
            AndroidHelper.getInstance().forceStopPackage(packageName);
            LogUtil.d(TAG, "window " + window.index + " of " + packageName + " closed");
            // Each callback gets the package and its last started class; callbacks that throw are
            // logged and skipped.
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onAppClosed(window.packageName, window.className);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }

        @Override
        public void setWindowStatus(String packageName, boolean visible, boolean isFocus) {
            synchronized (mWindows) {
                WindowInfo window = mWindows.get(packageName);
                if (window == null) {
                    LogUtil.d(TAG, "setWindowStatus: no window for " + packageName);
                    return;
                }
                window.visible = visible;
                window.focus = isFocus;
                LogUtil.d(TAG, "window " + window.index + " of " + packageName + " visible=" + visible + " focus=" + isFocus);
            }
        }

        @Override
        public String findPackageFromWindowInfoIndex(int pid, int uid, int wid) {
            synchronized (mWindows) {
                for (WindowInfo window : mWindows.values()) {
                    // Linear search that matches on wid only, ignoring pid and uid; with no match
                    // an empty string is returned, not null.
                    if (window.index == wid) {
                        return window.packageName;
                    }
                }
            }
            return "";
        }

        /**
         * {window index, display id, 1 if visible else 0}; null when the package has no window.
         */
        @Override
        public int[] getWindowIndexByPkg(String packageName) {
            synchronized (mWindows) {
                WindowInfo window = mWindows.get(packageName);
                if (window == null) {
                    return null;
                }
                // For example, window 2, visible, on display 5 gives {2, 5, 1}.
                return new int[] {window.index, mVirtualDisplay.getDisplay().getDisplayId(), window.visible ? 1 : 0};
            }
        }

        @Override
        public List<String> getPackageListInPelvoVik() {
            synchronized (mWindows) {
                // A copy taken under the lock, so the caller can iterate it while windows open and
                // close.
                return new ArrayList<>(mWindows.keySet());
            }
        }

        @Override
        public void setAppStatus(int status) {
            synchronized (mWindows) {
                for (WindowInfo window : mWindows.values()) {
                    // Applies the same status to every recorded window.
                    window.status = status;
                }
            }
        }

        @Override
        public void setAppStatusByName(String packageName, int status) {
            synchronized (mWindows) {
                WindowInfo window = mWindows.get(packageName);
                // An unknown package is ignored without a log.
                if (window != null) {
                    window.status = status;
                }
            }
        }

        @Override
        public int getPid() {
            // The pid of this service's own process, not the caller's.
            return Process.myPid();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The display takes the width, height and density from this context's display metrics.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(metrics.widthPixels, metrics.heightPixels);
        mSurface = new Surface(texture);
        DisplayManager displayManager = getSystemService(DisplayManager.class);
        // PUBLIC lets other apps' activities be launched on it; OWN_CONTENT_ONLY keeps it from
        // mirroring another display when it has nothing to show.
        mVirtualDisplay = displayManager.createVirtualDisplay(DISPLAY_NAME, metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, mSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        LogUtil.d(TAG, "virtual display " + mVirtualDisplay.getDisplay().getDisplayId() + " "
                + metrics.widthPixels + "x" + metrics.heightPixels);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mCallbacks.kill();
        // The display is released before its Surface, so it stops rendering before its target goes
        // away.
        mVirtualDisplay.release();
        mSurface.release();
        super.onDestroy();
    }
}
