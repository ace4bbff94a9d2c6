package com.pelvovik.virtualdisplay;

import android.os.Bundle;
import com.pelvovik.virtualdisplay.IVirtualDisplayCallBack;

interface IVirtualDisplay {
    void registerCallBack(IVirtualDisplayCallBack callBack);

    // args: boolean "visible", String "message".
    void startActivityAtVirtualDisplay(String packageName, String className, in Bundle args);

    void hideWindow(String packageName);

    void showWindow(String packageName);

    void closeWindow(String packageName);

    void setWindowStatus(String packageName, boolean visible, boolean isFocus);

    String findPackageFromWindowInfoIndex(int pid, int uid, int wid);

    // [0] is the window id.
    int[] getWindowIndexByPkg(String packageName);

    List<String> getPackageListInPelvoVik();

    void setAppStatus(int status);

    void setAppStatusByName(String packageName, int status);

    int getPid();
}
