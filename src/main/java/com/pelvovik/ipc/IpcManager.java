package com.pelvovik.ipc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.pelvovik.utils.LogUtil;
import com.pelvovik.xrenv.util.XRNativeHandler;

/**
 * This process's client of IpcProvider. init registers the process's IIpc binder for notices
 * (reg_notify); the other calls, made for native code, send the provider what it reads of this
 * process (its IIpc binder, pid, uid, tid, namespace) and answer its Bundle. What arrives on the
 * IIpc binder goes on to native code through XRNativeHandler, each descriptor detached so that
 * native code owns it.
 */
public class IpcManager {
    private static final String TAG = "IpcManager";
    public static final Uri URI = Uri.parse("content://com.pelvovik.systemserver.ipc");

    private static Context sContext;
    private static String sNamespaceDesc;

    private static final IIpc.Stub sIpc = new IIpc.Stub() {
        @Override
        public void onServiceFdCreated(String name, ParcelFileDescriptor fd, int clientPid, int clientUid, String clientNamespaceDesc) {
            LogUtil.i(TAG, "onServiceFdCreated " + name + " client:" + clientPid + "_" + clientNamespaceDesc + " fd:" + fd);
            XRNativeHandler.nativeIpcFdCreated(name, fd == null ? -1 : fd.detachFd(), clientPid, clientUid, 0);
        }

        @Override
        public void onServiceSyncHandle(ParcelFileDescriptor fd, int clientPid, int clientTid) {
            LogUtil.i(TAG, "onServiceSyncHandle client:" + clientPid + " tid:" + clientTid);
            XRNativeHandler.onServiceSyncHandle(fd.detachFd(), clientPid, clientTid);
        }

        @Override
        public void onServiceChanged(String name, String protocol, String desc, int characteristics, boolean added) {
            LogUtil.i(TAG, "onServiceChanged " + name + " " + protocol + " added:" + added);
            XRNativeHandler.nativeServiceChanged(sNamespaceDesc, name, desc, characteristics, added);
        }
    };

    public static void init(Context context, String namespaceDesc) {
        sContext = context.getApplicationContext();
        sNamespaceDesc = namespaceDesc;
        Bundle extras = new Bundle();
        extras.putBinder("binder", sIpc);
        extras.putString("name", context.getPackageName());
        extras.putString("namespaceDesc", namespaceDesc);
        extras.putInt("clientPid", Process.myPid());
        call(IpcProvider.REG_NOTIFY, extras);
    }

    public static Bundle addService(String name, String protocol, String desc, int characteristics) {
        Bundle extras = new Bundle();
        extras.putBinder("binder", sIpc);
        extras.putString("name", name);
        extras.putString("protocol", protocol);
        extras.putString("desc", desc);
        extras.putInt("characteristics", characteristics);
        extras.putString("namespaceDesc", sNamespaceDesc);
        extras.putInt("servicePid", Process.myPid());
        return call(IpcProvider.ADD_SERVICE, extras);
    }

    public static Bundle removeService(String name) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putString("namespaceDesc", sNamespaceDesc);
        extras.putInt("servicePid", Process.myPid());
        return call(IpcProvider.REMOVE_SERVICE, extras);
    }

    /**
     * The first answer for a service carries this process's end of the socket pair ("serverFd").
     */
    public static Bundle getService(String name) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putString("namespaceDesc", sNamespaceDesc);
        extras.putInt("pid", Process.myPid());
        extras.putInt("uid", Process.myUid());
        return call(IpcProvider.GET_SERVICE, extras);
    }

    public static Bundle getServiceSyncHandle(String serviceName) {
        Bundle extras = new Bundle();
        extras.putString("serviceName", serviceName);
        extras.putInt("clientPid", Process.myPid());
        extras.putInt("clientTid", Process.myTid());
        return call(IpcProvider.GET_SERVICE_SYNC_HANDLE, extras);
    }

    /**
     * Answers the controller pointer kept for this process: this one, or the one saved earlier by
     * this process (same start time).
     */
    public static long syncIpcControllerPtr(long controllerPtr) {
        Bundle extras = new Bundle();
        extras.putInt("pid", Process.myPid());
        extras.putLong("processStartTime", Process.getStartUptimeMillis());
        extras.putLong("controllerPtr", controllerPtr);
        return call(IpcProvider.SYNC_IPC_CONTROLLER_PTR, extras).getLong("controllerPtr");
    }

    public static IBinder query(String name) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        return call(IpcProvider.QUERY, extras).getBinder("binder");
    }

    /**
     * "" or "ALL" lists every service. The answer holds "count" and "Service0".. (IpcServerInfo).
     */
    public static Bundle getServiceList(String protocol) {
        Bundle extras = new Bundle();
        extras.putString("protocol", protocol);
        return call(IpcProvider.GET_SERVICE_LIST, extras);
    }

    private static Bundle call(String method, Bundle extras) {
        Bundle res = sContext.getContentResolver().call(URI, method, null, extras);
        LogUtil.i(TAG, method + " " + extras.getString("name", extras.getString("serviceName", "")) + " -> " + res);
        return res;
    }
}
