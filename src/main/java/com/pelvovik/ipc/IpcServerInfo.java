/*
 * A plain record of a registered service: every field is public, and init sets them all together
 * without any checks.
 */
package com.pelvovik.ipc;

import android.os.IBinder;

import java.io.Serializable;

/**
 * A service registered with IpcProvider. Copies handed out by getServiceList carry a null binder so
 * they can be serialized.
 */
public class IpcServerInfo implements Serializable {
    public String mServiceName;
    public String mServiceProtocol;
    public String mServiceDesc;
    public String mNamespaceDesc;
    public int mServerPid;
    public int mCharacteristics;
    public IBinder mBinder;

    public IpcServerInfo() {
    }

    /**
     * Overwrites all seven fields, so a reused object keeps nothing from its previous
     * registration.
     */
    public void init(String serviceName, String serviceProtocol, String serviceDesc, String namespaceDesc,
                     int serverPid, int characteristics, IBinder binder) {
        mServiceName = serviceName;
        mServiceProtocol = serviceProtocol;
        mServiceDesc = serviceDesc;
        mNamespaceDesc = namespaceDesc;
        mServerPid = serverPid;
        mCharacteristics = characteristics;
        mBinder = binder;
    }
}
