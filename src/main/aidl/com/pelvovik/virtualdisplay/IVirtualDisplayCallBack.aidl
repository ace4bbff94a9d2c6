package com.pelvovik.virtualdisplay;

interface IVirtualDisplayCallBack {
    void onAppClosed(String pkgName, String className);
}
