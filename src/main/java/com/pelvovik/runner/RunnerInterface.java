/*
 * Lists what a concrete runner must supply: its identity and install file type for registration,
 * package and process queries, app open and close, install and uninstall, and a disconnect hook.
 * RunnerManager reads the identity methods when it registers a runner, and calls the rest from its
 * handleXxx methods, one per incoming command. ApplicationRunner supplies defaults only for the
 * install methods, the file type and onDisconnect.
 */
package com.pelvovik.runner;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

/* 执行器相关接口抽象类，包含获取信息，app相关运行控制等操作接口
 */
public interface RunnerInterface
{
    /* 获取执行器名称
     * @return 执行器名称
     */
    String getName();

    /*
     * 获取执行器APP的包名前缀
     * @return 执行器APP的包名前缀
     */
    String getPackagePrefix();

    /*
     * 注册回调接口
     * @param callback IBinder通知binder对象，binder对象会跟踪进程的状态，当进程不存在时，binder监听到进程不存在，会调用运行器的onDisconnect。
     */
    void registerRunnerCallback(IBinder callback);

    /*
     * 获取安装包信息
     * @return ArrayList<RunnerPackageBean>应用包列表
     */
    ArrayList<RunnerPackageBean> getPackageList();

    /*
     * @brief 调用APP应用
     * @param[in] packageName APP应用的包名称
     * @param[in] extras      调用参数
     * @return 0 表示程序成功启动，其他表示失败
     */
    int openApp(final String packageName, final Bundle extras);

    /*
     * 后台服务关闭目标APP应用
     * @param packageName 应用包名
     * @return 0 表示启动成功，其他表示启动失败
     */
    int closeApp(final String packageName);

    /*
     * 根据应用id获取App名称
     * @param pid 进程id
     * @param uid 用户id
     * @param winId 窗口id
     * @result 返回包名
     */
    String getAppName( int pid, int uid, int winId);

    /*
     * 获取运行的App列表
     * @result tasks 返回运行的App列表
     */
    List<String> getRunningAppList();

    /*
     * 根据App 名称获取当前运行的进程id，和用户id
     * @param packageName App 名称
     */
    AppProcessInfo getAppProcessInfo( String packageName);

    /*
     * 获取安装文件类型，eg: .apk, .ipa
     * @return 安装包文件类型
     */
    String getInstallationFileType();

    /*
     * 安装特定包
     * @param fd 文件句柄
     * @return 0 表示安装启动成功，其他表示启动失败
     */
    int installPackage(final ParcelFileDescriptor fd);

    /*
     * 安装特定包名
     * @param filePath 本地包路径
     * @return 0 表示安装启动成功，其他表示启动失败
     */
    int installPackage(final String filePath);

    /*
     * 卸载应用程序
     * @param packageName 应用程序包名
     * @return 0 表示卸载启动成功，其他表示启动失败
     */
    int uninstallPackage(final String packageName);

    /**
     * Called by RunnerManager when a callback binder passed in a registerCallback command dies;
     * the death link is removed just before this call.
     */
    void onDisconnect();
}
