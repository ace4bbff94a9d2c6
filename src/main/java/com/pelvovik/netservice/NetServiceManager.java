/*
 * A process-wide singleton that packs one event into a Bundle and hands it to a callback binder.
 * It keeps no callback of its own: each call supplies the binder.
 */
package com.pelvovik.netservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvovik.utils.LogUtil;

/**
 * Sends a net service's events to the INetServiceCallback that the registry handed it through
 * "registerCallback".
 */
public class NetServiceManager {
    private static final String TAG = "NetServiceManager";

    /**
     * volatile lets the double-checked lock in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile NetServiceManager sInstance;

    private NetServiceManager() {
    }

    public static NetServiceManager getInstance() {
        if (sInstance == null) {
            synchronized (NetServiceManager.class) {
                if (sInstance == null) {
                    sInstance = new NetServiceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Events before a callback is registered are only logged.
     */
    public void onEventCallback(IBinder callback, int error, int eventType, NetServiceInfo netServiceInfo, String pin) {
        LogUtil.d(TAG, "onEventCallback error:" + error + " eventType:" + eventType + " " + netServiceInfo);
        if (callback == null) {
            LogUtil.e(TAG, "onEventCallback no callback registered");
            return;
        }
        // The receiver reads these keys: "event" names the call, and the info and the pin may be
        // null.
        Bundle bundle = new Bundle();
        bundle.putString("event", "onEventCallback");
        bundle.putParcelable("netserviceinfo", netServiceInfo);
        bundle.putInt("error", error);
        bundle.putInt("eventType", eventType);
        bundle.putString("pin", pin);
        try {
            // A RemoteException, such as the one raised when the callback's process has died, is
            // printed and ignored, so the caller gets no signal.
            INetServiceCallback.Stub.asInterface(callback).onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
