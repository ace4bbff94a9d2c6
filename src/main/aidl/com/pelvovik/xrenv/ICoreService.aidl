package com.pelvovik.xrenv;

import android.view.Surface;

interface ICoreService {
    // 0, 1, or 2 = boot completed (XRConnectUtil.SYSTEM_STATUS).
    int getXRServiceStatus();

    String getXRServiceVsersion();

    ParcelFileDescriptor[] getLibsFd(String abiDir, String libType);

    // Paired by index with getLibsFd.
    String[] getNameList(String libType);

    String getPreloadConfig();

    String getPackageName();

    Surface createSurface(int width, int height, int format, int pid, int uid, out int[] handle);

    void showWindow();

    void hideWindow();
}
