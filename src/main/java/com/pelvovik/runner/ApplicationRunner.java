/*
 * Base class for a concrete runner. Because it is an IRunner.Stub, the runner instance is itself
 * the binder handed to the manager service. Every incoming handleCommand is forwarded to the
 * RunnerManager singleton, which then calls back into this runner's RunnerInterface methods.
 */
package com.pelvovik.runner;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.pelvovik.utils.LogUtil;

/**
 * 应用执行器抽象类
 */
public abstract class ApplicationRunner extends IRunner.Stub implements RunnerInterface{
    private static final String TAG = "ApplicationRunner";

    @Override
    public Bundle handleCommand(Bundle bundle) throws RemoteException {
        // The stub marshals a null result as an absent Bundle, so the remote caller receives null.
        if (bundle == null) {
            LogUtil.e(TAG, "handleCommand error : bundle is null");
            return null;
        }

        return RunnerManager.getInstance().handleCommand(bundle);
    }

    /**
     * 执行器停止，继承的子类都可以重写该方法。
     */
    @Override
    public void onDisconnect() {
        LogUtil.i(TAG, "onDisconnect", true);
    }

    /**
     * 获取安装文件的后缀名
     *
     * @return 如 .apk .ipa
     */
    @Override
    public String getInstallationFileType() {
        return "";
    }

    /**
     * 安装应用包
     *
     * @param fd 文件描述符
     * @return 0 表示安装启动成功，其他表示启动失败
     */
    @Override
    public int installPackage(ParcelFileDescriptor fd) {
        // The default does nothing and reports 0, which callers read as a successful start.
        return 0;
    }

    /**
     * 安装应用包
     *
     * @param filePath 本地包路径
     * @return 0 表示安装启动成功，其他表示启动失败
     */
    @Override
    public int installPackage(String filePath) {
        return 0;
    }

    /**
     * 卸载应用
     *
     * @param packageName 应用包名
     * @return 0 表示卸载启动成功，其他表示启动失败
     */
    @Override
    public int uninstallPackage(String packageName) {
        return 0;
    }
}
