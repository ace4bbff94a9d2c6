/*
 * Lets this process's native code take part in IpcProvider. init stores the application context
 * and the namespace, then registers sIpc through the content provider. From then on, the
 * provider's notices arrive on sIpc and are passed straight to XRNativeHandler. init must run
 * before call, because call uses the stored context.
 */
package com.pelvovik.ipc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.pelvovik.utils.LogUtil;
import com.pelvovik.xrenv.util.XRNativeHandler;

/**
 * This process's client of IpcProvider. init registers the process's IIpc binder for notices
 * (reg_notify). What arrives on the IIpc binder goes on to native code through XRNativeHandler,
 * each descriptor detached so that native code owns it.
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
            // A null descriptor is passed as -1. Otherwise detachFd hands the raw number to native
            // code, and the ParcelFileDescriptor no longer closes it.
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
            // The namespace given to init is sent with every change, while protocol is only
            // logged.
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

    private static Bundle call(String method, Bundle extras) {
        Bundle res = sContext.getContentResolver().call(URI, method, null, extras);
        // Logs the name, or serviceName when there is no name, together with the answer, which is
        // returned unchanged even when null.
        LogUtil.i(TAG, method + " " + extras.getString("name", extras.getString("serviceName", "")) + " -> " + res);
        return res;
    }
}
