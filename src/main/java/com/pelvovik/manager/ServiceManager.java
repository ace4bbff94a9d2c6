/*
 * A process-wide singleton that turns registry calls into plain return values. The registry binder
 * is fetched from IPServiceManager once, when the class loads, and wrapped as IServiceManager.
 */
package com.pelvovik.manager;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelvovik.servicemanager.IServiceManager;
import com.pelvovik.systemserver.manager.IPServiceManager;
import com.pelvovik.utils.LogUtil;

/**
 * Client of the name-to-binder registry that IPServiceManager publishes.
 */
public class ServiceManager {
    private static final String TAG = "ServiceManager";
    private static final ServiceManager INSTANCE = new ServiceManager();
    private final IServiceManager mService = IServiceManager.Stub.asInterface(IPServiceManager.getInstance().getService());

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public boolean addService(String name, IBinder binder) {
        try {
            // A RemoteException is logged and becomes false, the same result as a refused add.
            return mService.addService(name, binder);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "addService " + name + " failed: " + e.getMessage());
            return false;
        }
    }

    public IBinder getService(String name) {
        try {
            // A RemoteException is logged and becomes null, so null means either the name is
            // unknown or the call failed.
            return mService.getService(name);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "getService " + name + " failed: " + e.getMessage());
            return null;
        }
    }
}
