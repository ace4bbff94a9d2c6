/*
 * Wraps each net-service operation as one binder call to INetService.handleCommand. Each call
 * packs a Bundle whose "command" string names the operation, plus its argument under "callback",
 * "netserviceinfo" or "pin". handleCommand adapts the raw IBinder and returns the reply Bundle, or
 * null after a RemoteException. The int-returning methods read the reply's "ret" value and return
 * -1 when there is no reply.
 */
package com.pelvovik.systemserver.manager.netservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvovik.netservice.INetService;
import com.pelvovik.netservice.NetServiceInfo;

public final class IPNetServiceUtil {
    private static final String TAG = "IPNetServiceUtil";
    private static final String COMMAND = "command";

    /**
     * Fire-and-forget: the reply and any failure are discarded, so a caller cannot tell whether
     * registration reached the service.
     */
    public static void registerNetServiceCallback(IBinder service, IBinder callback) {
        Bundle bundle = new Bundle();
        bundle.putString("command", "registerCallback");
        bundle.putBinder("callback", callback);
        handleCommand(service, bundle);
    }

    /**
     * asInterface yields the local object when the service lives in the same process, otherwise a
     * proxy whose calls can throw RemoteException.
     */
    private static Bundle handleCommand(IBinder service, Bundle request) {
        INetService inetService = INetService.Stub.asInterface(service);
        try {
            return inetService.handleCommand(request);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int connect(IBinder service, NetServiceInfo info) {
        Bundle request = new Bundle();
        request.putString("command", "connect");
        request.putParcelable("netserviceinfo", info);

        Bundle response = handleCommand(service, request);
        if (response != null) {
            // Bundle.getInt gives 0 when the key is absent, so a reply without "ret" reads as 0
            // rather than -1.
            return response.getInt("ret");
        }
        return -1;
    }

    public static int disconnect(IBinder service, NetServiceInfo info) {
        Bundle request = new Bundle();
        request.putString("command", "disconnect");
        request.putParcelable("netserviceinfo", info);

        Bundle response = handleCommand(service, request);
        if (response != null) {
            return response.getInt("ret");
        }
        return -1;
    }

    public static int confirmPin(IBinder service, String pin) {
        // Null or empty pins return -1 without any binder call.
        if (TextUtils.isEmpty(pin)) {
            return -1;
        }
        Bundle request = new Bundle();
        request.putString("command", "confirmPin");
        request.putString("pin", pin);

        Bundle response = handleCommand(service, request);
        if (response != null) {
            return response.getInt("ret");
        }
        return -1;
    }

    public static int startScan(IBinder service) {
        Bundle request = new Bundle();
        request.putString("command", "startScan");

        Bundle response = handleCommand(service, request);
        if (response != null) {
            return response.getInt("ret");
        }
        return -1;
    }

    public static int stopScan(IBinder service) {
        Bundle request = new Bundle();
        request.putString("command", "stopScan");

        Bundle response = handleCommand(service, request);
        if (response != null) {
            return response.getInt("ret");
        }
        return -1;
    }
}
