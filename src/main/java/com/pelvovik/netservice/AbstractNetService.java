/*
 * Base for one protocol's plug-in. Subclasses supply scanning, connection and identity, and this
 * class does the binder work around them. register() builds the announcement from getName() and
 * getProtocol() and passes this object as the binder. After that, every handleCommand request is
 * dispatched by its command string to one abstract method, and that method's int result is sent
 * back. A command that is missing or not recognised answers -1.
 */
package com.pelvovik.netservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.utils.LogUtil;

/**
 * A net service plug-in for one protocol. It is the INetService binder registered with
 * "netservice_manager" (Bundle "name", "protocol", "binder"); handleCommand turns each request's
 * "command" into a call of the subclass and answers its result as int "ret".
 */
public abstract class AbstractNetService extends INetService.Stub {
    private static final String TAG = "AbstractNetService";

    /**
     * The int results of startScan, stopScan, connect and disconnect go straight back to the
     * remote caller as "ret", unchanged.
     */
    public abstract int startScan();

    public abstract int stopScan();

    public abstract int connect(NetServiceInfo netServiceInfo);

    public abstract int disconnect(NetServiceInfo netServiceInfo);

    /**
     * The callback binder is an INetServiceCallback; events go to it through
     * NetServiceManager.onEventCallback.
     */
    public abstract void registerCallback(IBinder callback);

    public abstract String getName();

    public abstract int getProtocol();

    /**
     * Services without pairing do not override this and answer -1.
     */
    public int confirmPin(String pin) {
        return -1;
    }

    /**
     * Registers this service with "netservice_manager"; answers its result, or -1 when the call
     * fails.
     */
    public int register() {
        // getName() and getProtocol() are called here, so a subclass must be able to answer them
        // before it registers.
        Bundle bundle = new Bundle();
        bundle.putString("name", getName());
        bundle.putInt("protocol", getProtocol());
        bundle.putBinder("binder", this);
        try {
            // The manager's own return value is passed through unchanged; only a RemoteException
            // is turned into -1.
            return INetServiceManager.Stub.asInterface(
                    ServiceManager.getInstance().getService("netservice_manager")).registerNetService(bundle);
        } catch (RemoteException e) {
            LogUtil.e(TAG, getName() + " register failed: " + e);
            return -1;
        }
    }

    @Override
    public Bundle handleCommand(Bundle request) throws RemoteException {
        // The class loader must be set before any getParcelable call, or unparcelling
        // "netserviceinfo" may not find the NetServiceInfo class.
        request.setClassLoader(NetServiceInfo.class.getClassLoader());
        String command = request.getString("command");
        LogUtil.d(TAG, getName() + " handleCommand " + command);
        // -1 stays as the answer when the command is null or matches no case below.
        int ret = -1;
        if (command != null) {
            switch (command) {
                case "registerCallback":
                    // registerCallback returns nothing, so this case reports 0 unless it throws; a
                    // request without "callback" passes null through.
                    registerCallback(request.getBinder("callback"));
                    ret = 0;
                    break;
                case "connect":
                    // A request without "netserviceinfo" hands null to connect or disconnect, so
                    // subclasses must cope with a null argument.
                    ret = connect(request.getParcelable("netserviceinfo"));
                    break;
                case "disconnect":
                    ret = disconnect(request.getParcelable("netserviceinfo"));
                    break;
                case "confirmPin":
                    ret = confirmPin(request.getString("pin"));
                    break;
                case "startScan":
                    ret = startScan();
                    break;
                case "stopScan":
                    ret = stopScan();
                    break;
                default:
                    LogUtil.e(TAG, "handleCommand unknown command " + command);
            }
        }
        // A new response is built for every request and holds only "ret".
        Bundle response = new Bundle();
        response.putInt("ret", ret);
        return response;
    }
}
