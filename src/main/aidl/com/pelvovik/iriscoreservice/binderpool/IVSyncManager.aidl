package com.pelvovik.iriscoreservice.binderpool;

interface IVSyncManager {
    void startVSync();

    void stopVSync();

    long getTimeStamp();
}
