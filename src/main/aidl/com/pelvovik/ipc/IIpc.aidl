package com.pelvovik.ipc;

interface IIpc {
    // fd is null when the client already has its end.
    void onServiceFdCreated(String name, in ParcelFileDescriptor fd, int clientPid, int clientUid, String clientNamespaceDesc);

    void onServiceSyncHandle(in ParcelFileDescriptor fd, int clientPid, int clientTid);

    void onServiceChanged(String name, String protocol, String desc, int characteristics, boolean added);
}
