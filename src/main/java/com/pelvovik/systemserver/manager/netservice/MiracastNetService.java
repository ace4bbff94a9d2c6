/*
 * Miracast screen-casting back end for the net-service framework, reported as protocol 4. A single
 * lazily created instance forwards scan, connect and disconnect requests to the XREncodeUtil
 * singleton. Events go back out through NetServiceManager to the callback binder saved by
 * registerCallback.
 */
package com.pelvovik.systemserver.manager.netservice;

import android.os.IBinder;
import android.util.Log;

import com.pelvovik.netservice.AbstractNetService;
import com.pelvovik.netservice.NetServiceInfo;
import com.pelvovik.netservice.NetServiceManager;
import com.pelvovik.systemserver.utils.XREncodeUtil;

public class MiracastNetService extends AbstractNetService {
    private static final String TAG = "MiracastNetService";
    public static final int PROTOCOL_TYPE_MIRACAST = 4;
    private static volatile MiracastNetService sInstance= null;
    private IBinder mCallback;

    private MiracastNetService() {
    }

    /**
     * Double-checked locking on the volatile field builds one instance even when first calls run
     * concurrently.
     */
    public static MiracastNetService getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (MiracastNetService.class) {
            if (sInstance == null) {
                sInstance = new MiracastNetService();
            }
        }
        return sInstance;
    }

    @Override
    public int startScan() {
        Log.d(TAG, "startScan: ");
        return XREncodeUtil.getInstance().startScanScreenDevice();
    }

    @Override
    public int stopScan() {
        return XREncodeUtil.getInstance().stopScanScreenDevice();
    }

    @Override
    public int connect(NetServiceInfo netServiceInfo) {
        if (netServiceInfo == null) {
            Log.d(TAG, "netServiceInfo == null");
            return -1;
        }
        Log.d(TAG, "connect name: " + netServiceInfo.name);
        // No result from connectScreen is used, so any non-null info returns 0 and only a null
        // info returns -1.
        XREncodeUtil.getInstance().connectScreen(netServiceInfo.name);
        return 0;
    }

    @Override
    public int disconnect(NetServiceInfo netServiceInfo) {
        if (netServiceInfo == null) {
            Log.d(TAG, "netServiceInfo == null");
            return -1;
        }
        Log.d(TAG, "disconnect name: " + netServiceInfo.name);
        // Only the null check uses the info: disconnectScreen takes no name, so the disconnect
        // does not depend on which device is passed.
        XREncodeUtil.getInstance().disconnectScreen();
        return 0;
    }

    @Override
    public void registerCallback(IBinder callback) {
        mCallback = callback;
    }

    public void onEventCallback(int protocol, int eventType, NetServiceInfo netServiceInfo, String extraId) {
        // Passes whatever callback is stored, which is null until registerCallback runs; a later
        // registerCallback replaces it.
        NetServiceManager.getInstance().onEventCallback(mCallback, protocol, eventType, netServiceInfo, extraId);
    }

    public void onEventCallback(int protocol, int eventType, NetServiceInfo netServiceInfo) {
        onEventCallback(protocol, eventType, netServiceInfo, "");
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int getProtocol() {
        return PROTOCOL_TYPE_MIRACAST;
    }
}
