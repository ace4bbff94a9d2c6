package com.pelvovik.iriscoreservice.binderpool;

interface IBinderPool {
    // 0 = ILayerManager, 1 = IVSyncManager (ModuleBridge).
    IBinder queryBinder(int code);
}
