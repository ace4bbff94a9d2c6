/*
 * Starts, resumes, pauses and closes apps named by a start-info string, and looks up their
 * identity, process and memory. The scheme of that string picks the path. Android activities go to
 * the default display or to a virtual display through VirtualDisplayProxy. A running "service:"
 * app goes through Context.startService, and other non-web schemes go through IPRunnerManager.
 * Outcomes are reported as OPENED or CLOSED events by handleAppEvent, which calls a native
 * callback stored by registerAppInfoListener and attaches the message of the latest start. init
 * must run before any method that reads virtualDisplayProxy.
 */
package com.pelvovik.systemserver.manager.app;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;

import com.pelvovik.runner.AppProcessInfo;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.IPProfileManager;
import com.pelvovik.systemserver.manager.app.bean.APP_EVENT;
import com.pelvovik.systemserver.manager.runner.IPRunnerManager;
import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.systemserver.virtualdisplay.OnAppClosedCallback;
import com.pelvovik.systemserver.virtualdisplay.VirtualDisplayProxy;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.ScreenUtil;
import com.pelvovik.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPAppManager implements OnAppClosedCallback {
    private static final String TAG = "IPAppManagerDebug";
    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile IPAppManager mAppManager = null;
    /**
     * Native callback pointer; 0 means no listener is registered, and handleAppEvent then sends
     * nothing but still returns its result.
     */
    private long mCallbackPtr = 0;
    private long mDataPtr = 0;
    private final List<String> mClosingApp = new CopyOnWriteArrayList();
    private VirtualDisplayProxy virtualDisplayProxy;
    /**
     * Message of the latest startAppWithMessage call, sent with every later event. It is null
     * after a start without a message, such as resumeApp, and handleAppEvent sends "" in its
     * place.
     */
    private String mMessage = "";
    private final Context mContext;
    ActivityManager mActivityManager;
    private int mUid = 0;

    /**
     * Result codes: 0 is success and negatives are failures. Statuses from IPRunnerManager are
     * passed on unchanged beside these.
     */
    public static final int APP_ERROR_CODE_NO_ERROR = 0;
    public static final int APP_ERROR_CODE_NO_APP_FOUND = -1;
    public static final int APP_ERROR_CODE_ALREADY_RUNNING = -2;
    public static final int APP_ERROR_CODE_UNKNOWN_ERROR = -3;
    public static final int APP_ERROR_CODE_APP_CLOSED_EXCEPTION = -4;
    private IPAppMetricsLogger appMetricsLogger = new IPAppMetricsLogger();

    private static final String IRIS_BROWSER_ACTIVITY_NAME= "org.chromium.chrome.browser.ChromeTabbedActivity";

    private IPAppManager() {
        mContext = IrisService.getAppContext();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mUid = mContext.getApplicationInfo().uid;
    }

    /**
     * Double-checked locking: once the instance exists, no lock is taken. The second check inside
     * the lock stops two racing threads from each building an instance.
     */
    public static IPAppManager getInstance() {
        if (null != mAppManager) {
            return mAppManager;
        }
        synchronized (IPAppManager.class) {
            if (null == mAppManager) {
                mAppManager = new IPAppManager();
            }
        }
        return mAppManager;
    }

    /**
     * Sets virtualDisplayProxy, which findAppInfo, getWindowId, getWindowIndex and both
     * startActivity overloads dereference. It also registers this object for window-closed
     * callbacks (onAppClosed) and with the stack listener.
     */
    public void init() {
        LogUtil.d(TAG,"init ...");
        virtualDisplayProxy = VirtualDisplayProxy.getInstance();
        virtualDisplayProxy.setAppClosedCallback(this);
        AndroidHelper.getInstance().registerStackListener(this);
    }

    /**
     * A second registration replaces the first; always returns 0.
     */
    public int registerAppInfoListener(long msg, long data) {
        LogUtil.d(TAG,"registerAppInfoListener: " + msg + " " + data);
        mCallbackPtr = msg;
        mDataPtr = data;
        return 0;
    }

    public int unregisterAppInfoListener() {
        LogUtil.d(TAG,"unregisterAppInfoListener: ");
        mCallbackPtr = 0;
        mDataPtr = 0;
        return 0;
    }
    /**
     * A resume is a start with both flags true, so the already-running branch is skipped and the
     * launch switch runs. The null message also clears mMessage for later events.
     */
    public int resumeApp(String startInfo) {
        LogUtil.d(TAG, "resumeApp :" + startInfo);
        return startAppWithMessage(startInfo,null,true, true);
    }

    /**
     * The runner is tried first; a 0 status means it closed the app. Otherwise the package is
     * force-stopped, except this service's own package. No CLOSED event is raised on either path.
     */
    public int pauseApp(String startInfo) {
        LogUtil.d(TAG, "pauseApp :" + startInfo);
        if (IPRunnerManager.getInstance().closeApp(startInfo) == 0) {
            return 0;
        }
        String packageName = PackageUtil.getPkgClsAndStartModeByStartInfo(startInfo)[0];
        if (mContext.getPackageName().equals(packageName)) {
            Log.e(TAG, "close App :" + packageName + " denied");
            return APP_ERROR_CODE_NO_APP_FOUND;
        }

        AndroidHelper.getInstance().forceStopPackage(packageName);
        return APP_ERROR_CODE_NO_ERROR;
    }

    /**
     * containsRunningInfo says the app is already running; needSwitchApp asks for it to be brought
     * up anyway. Only when the first is true and the second false is a relaunch avoided and the
     * message re-delivered.
     */
    public int startAppWithMessage(String startInfo, String jsonMessage, boolean containsRunningInfo, boolean needSwitchApp) {
        LogUtil.d(TAG, "startAppWithMessage: " + startInfo + " isRunning: " + containsRunningInfo + " message: " + jsonMessage);
        if (TextUtils.isEmpty(startInfo)) {
            Log.e(TAG, "startAppWithMessage: try to start app with empty startInfo !");
            return  APP_ERROR_CODE_NO_APP_FOUND;
        }
        // Start infos naming this package are refused with NO_APP_FOUND, and no event is raised.
        if (startInfo.contains("com.pelvovik.nodemanager")) {
            return  APP_ERROR_CODE_NO_APP_FOUND;
        }

        // Set before any event so that events from this start carry its message.
        mMessage = jsonMessage;
        if (!startInfo.contains("://")) {
            startInfo = "android://" + startInfo;
        }
        int result = APP_ERROR_CODE_UNKNOWN_ERROR;
        String[] pkgClsAndStartMode = PackageUtil.getPkgClsAndStartModeByStartInfo(startInfo);
        String pkg = pkgClsAndStartMode[0];
        String cls = pkgClsAndStartMode[1];
        String startMode = pkgClsAndStartMode[2];

        boolean isLegacyApp = TextUtils.equals(startMode, "android://");
        if (containsRunningInfo && !needSwitchApp) {
            Log.w(TAG, "startAppWithMessage containsRunningInfo " + startInfo);
            if (isLegacyApp) {
                boolean xrAppLegacyStartMode = PackageUtil.getXRAppLegacyStartMode(mContext, pkg);
                LogUtil.d(TAG, "startAppWithMessage: startMode=" + xrAppLegacyStartMode);
                if (xrAppLegacyStartMode || !AndroidHelper.getInstance().checkHelper() || PackageUtil.isVRApp(mContext, pkg)) {
                    result = startActivityAtDefaultDisplay(pkg, cls, jsonMessage);
                } else {
                    // If a wrapping intent can be built from the message, it carries the message
                    // as START_XRAPP. For the browser package, it also targets the tabbed activity
                    // explicitly.
                    Intent wrapIntent = Utils.createIntentWithMessage(jsonMessage);
                    if (null != wrapIntent) {
                        wrapIntent.putExtra("START_XRAPP", jsonMessage);
                        if (!TextUtils.isEmpty(pkg) && pkg.equals("com.pelvovik.browser")) {
                            wrapIntent.setClassName(pkg, IRIS_BROWSER_ACTIVITY_NAME);
                        }
                    } else {
                        // With no wrapping intent, only Gsxr apps get their launch intent re-sent
                        // with the message. Any other app is just reported as already running.
                        if (!PackageUtil.isGsxrApp(mContext, pkg)) {
                            return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, APP_ERROR_CODE_ALREADY_RUNNING);
                        }
                        wrapIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
                        if (wrapIntent == null) {
                            return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, APP_ERROR_CODE_ALREADY_RUNNING);
                        }
                        wrapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (jsonMessage != null && jsonMessage.length() > 0) {
                            wrapIntent.putExtra("START_XRAPP", jsonMessage);
                            Utils.fillIntentWithMessage(wrapIntent, jsonMessage);
                        }
                    }
                    AndroidHelper.getInstance().startActivityWithMessage(pkg, wrapIntent);
                    // Reported as ALREADY_RUNNING even though the message was delivered.
                    return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, APP_ERROR_CODE_ALREADY_RUNNING);
                }
            } else {
                // Only "service:" apps are restarted to receive the message. A running app of any
                // other non-Android scheme is reported ALREADY_RUNNING.
                if (!TextUtils.equals(startMode, "service:")) {
                    return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, APP_ERROR_CODE_ALREADY_RUNNING);
                }
                result = startService(pkg, cls, jsonMessage);
                return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, result);
            }
        }

        // Timing is keyed by the full start info, scheme included. notifyAppMetricsInfo must
        // receive the same string or the entry is never closed.
        appMetricsLogger.notifyAppOpening(startInfo);

        // A legacy app that is running although the caller did not say so is force-stopped, so the
        // launch below starts it fresh.
        if (isLegacyApp && AndroidHelper.getInstance().isRunning(pkg) && !containsRunningInfo) {
            AndroidHelper.getInstance().forceStopPackage(pkg);
        }
        switch (startMode) {
            case "android://":
                if (!containsRunningInfo || needSwitchApp) {
                    result = startActivity(PackageUtil.isXRApp(mContext, pkg), pkg, cls, jsonMessage);
                }
                return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, result);
            // Web schemes launch nothing. The break leads to the final report with result still
            // APP_ERROR_CODE_UNKNOWN_ERROR (-3).
            case "http://":
            case "https://":
                break;
            default:
                // A status of 0 raises no event here. A non-zero status is reported as OPENED with
                // that status, posted to the platform looper so the callback runs on that looper's
                // thread after this method has returned.
                int status = IPRunnerManager.getInstance().openApp(startInfo, jsonMessage);
                if (status != 0) {
                    String openedStartInfo = startInfo;
                    Looper looper = IPPlatformLooper.getInstance().getLooper();
                    Handler handler = new Handler(looper);
                    handler.post(() -> {
                        handleAppEvent(openedStartInfo, APP_EVENT.APP_EVENT_OPENED, status);
                    });
                }
                return status;
        }
        return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_OPENED, result);
    }
    public  int notifyAppClosed(int pid, int uid, String startInfo) {
        LogUtil.i(TAG, "notifyAppClosed app: " + startInfo,true);
        if (startInfo.startsWith("android://")) {
            String packageName = PackageUtil.getPkgClsAndStartModeByStartInfo(startInfo)[0];
            if (PackageUtil.isXRApp(mContext, packageName) && !PackageUtil.getXRAppLegacyStartMode(mContext, packageName)) {
                VirtualDisplayProxy.getInstance().closeWindow(packageName);
            }
        }
        return APP_ERROR_CODE_NO_ERROR;
    }
    /**
     * An Android app with an PelvoVik window is closed through that window, and its CLOSED event
     * is left to the closed callback. Any other Android app is force-stopped and reported at once.
     * A runner app raises CLOSED here only when closing fails.
     */
    public int closeApp(String startInfo) {
        LogUtil.i(TAG, "closeApp: " + startInfo,true);
        if (TextUtils.isEmpty(startInfo)) {
            Log.e(TAG, "close App :startInfo is empty");
            return APP_ERROR_CODE_NO_APP_FOUND;
        }

        String[] pkgClsAndStartMode = PackageUtil.getPkgClsAndStartModeByStartInfo(startInfo);
        String packageName = pkgClsAndStartMode[0];
        // This service never closes its own package.
        if (mContext.getPackageName().equals(packageName)) {
            Log.e(TAG, "close App :" + packageName + " denied");
            return APP_ERROR_CODE_NO_APP_FOUND;
        }
        if (TextUtils.equals(pkgClsAndStartMode[2], "android://")) {
            if (VirtualDisplayProxy.getInstance().getPackageListInPelvoVik().contains(packageName)) {
                VirtualDisplayProxy.getInstance().closeWindow(packageName);
            } else {
                AndroidHelper.getInstance().forceStopPackage(packageName);
                return handleAppEvent(startInfo, APP_EVENT.APP_EVENT_CLOSED, APP_ERROR_CODE_NO_ERROR);
            }
        } else {
            int status = IPRunnerManager.getInstance().closeApp(startInfo);
            if (status != 0) {
                handleAppEvent(startInfo, APP_EVENT.APP_EVENT_CLOSED, status);
            }
            return status;
        }
        return APP_ERROR_CODE_NO_ERROR;
    }

    /**
     * Tries three sources in order, each only when the one before gave an empty string. The first
     * is the virtual-display window at that index, checked only for this service's uid. Next comes
     * the runner's app name, and last the pid lookup. The last step yields "" rather than null.
     */
    public String findAppInfo(int pid, int uid, int index) {
        LogUtil.d(TAG, "findAppInfo :" + pid + "," + uid + ","+ index);
        String appInfo = "";
        if (uid == mContext.getApplicationInfo().uid) {
            appInfo = virtualDisplayProxy.findPackageFromWindowInfoIndex(pid,uid,index);
        }
        if (TextUtils.isEmpty(appInfo)) {
            LogUtil.d(TAG, "findAppInfo from IPRunnerManager");
            appInfo = IPRunnerManager.getInstance().getAppName(pid,uid,index);
        }
        if (TextUtils.isEmpty(appInfo)) {
            appInfo = findAppInfoByPid(pid,uid);
        }
        LogUtil.d(TAG, "findAppInfo appInfo:"+appInfo);
        return appInfo;
    }

    // Debug.getMemoryInfo(int, MemoryInfo) is not public API, so it is called by reflection.
    void getMemoryInfo(int pid, Debug.MemoryInfo memoryInfo) {
        try {
            Debug.class.getMethod("getMemoryInfo", int.class, Debug.MemoryInfo.class)
                    .invoke(null, pid, memoryInfo);
        } catch (NoSuchMethodException exc) {
            exc.printStackTrace();
        } catch (IllegalAccessException exc) {
            exc.printStackTrace();
        } catch (InvocationTargetException exc) {
            exc.printStackTrace();
        }
    }
    /**
     * Input items are separated by ";;;". Each measured item becomes "startInfo,,,totalPss;;;",
     * with PSS in kB as Debug.MemoryInfo reports it. For example, two running apps A and B give
     * "A,,,51234;;;B,,,8000;;;". Empty items and items with no pid found are left out.
     */
    public String getAppMemoryInfo(String packages) {
        LogUtil.d(TAG, "getAppMemoryInfo:" + packages);
        String result = "";
        if (TextUtils.isEmpty(packages)) {
            LogUtil.d(TAG, "appPackages is empty");
            return result;
        }
        String[] packageList = packages.split(";;;");
        if (packageList != null && packageList.length != 0) {
            StringBuilder resultBuilder = new StringBuilder();
            for (String startInfo : packageList) {
                if (TextUtils.isEmpty(startInfo)) {
                    LogUtil.d(TAG, "item is empty" );
                    continue;
                }
                int pid = -1;
                if (startInfo.startsWith("android://")) {
                    String packageName = PackageUtil.getPkgClsAndStartModeByStartInfo(startInfo)[0];
                    pid = AndroidHelper.getInstance().getAppPid(packageName);
                    // VR, OpenXR and Gsxr apps are not measured and always report -1. This check
                    // comes after the pid lookup, so they are listed even when no process is
                    // found.
                    if (PackageUtil.isVRApp(mContext, packageName) || PackageUtil.isOpenXRApp(mContext, packageName) || PackageUtil.isGsxrApp(mContext, packageName)) {
                        resultBuilder.append(startInfo).append(",,,").append(-1).append(";;;");
                        continue;
                    }
                } else {
                    AppProcessInfo appProcessInfo = IPRunnerManager.getInstance().getAppProcessInfo(startInfo);
                    if (appProcessInfo != null) {
                        pid = appProcessInfo.pid;
                    }
                }
                if (pid >= 0) {
                    // A fresh info for each app: a failed lookup reads 0, not the previous app's.
                    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
                    getMemoryInfo(pid, memoryInfo);
                    int totalPss = memoryInfo.getTotalPss();
                    // A total of 0 means the reflective read gave nothing, so the helper's own
                    // per-pid figure is used instead.
                    if (totalPss == 0) {
                        totalPss = AndroidHelper.getInstance().getMemoryInfo(pid);
                    }
                    resultBuilder.append(startInfo).append(",,,").append(totalPss).append(";;;");
                } else {
                    LogUtil.d(TAG, "pid is " + pid);
                }
            }
            result = resultBuilder.toString();
            LogUtil.d(TAG, "getAppMemoryInfo is:" + result);
        } else {
            LogUtil.d(TAG, "packages is empty");
        }
        return result;
    }
    @Deprecated
    public int getWindowId(String pkgName) {
        return virtualDisplayProxy.findWindowIdForPackage(pkgName);
    }

    public int[] getWindowIndex(String pkgName) {
        return virtualDisplayProxy.findWindowIndexForPackage(pkgName);
    }

    /**
     * Launches on the default display, unless the app is marked for the external display. Then a
     * GLASS_OFF broadcast is sent under a permission and the launch display becomes the external
     * one. The target is the given class, else the package launch intent, else the XR main entry.
     * Returns NO_APP_FOUND only when none of these exists, and 0 once startActivity has been
     * called.
     */
    private int startActivityAtDefaultDisplay(String pkgName, String clsName, String message) {
        boolean isStartOnExternalDisplay = PackageUtil.isXRAppStartOnExternalDisplay(mContext, pkgName);
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
        if (isStartOnExternalDisplay) {
            Intent intent = new Intent("xr.intent.action.GLASS_OFF");
            mContext.sendBroadcast(intent, "ixr.permission.BROADCAST_MESSAGE");
            options.setLaunchDisplayId(ScreenUtil.getExternalDisplayId(mContext));
        }
        LogUtil.d(TAG, "startActivity displayId:" + options.getLaunchDisplayId());
        Bundle bundle = options.toBundle();
        Intent launchIntent = null;
        if (!TextUtils.isEmpty(clsName)) {
            launchIntent = new Intent();
            launchIntent.setClassName(pkgName, clsName);
        } else {
            launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launchIntent == null) {
                String mainPageName = PackageUtil.getXRActivityMainEntry(mContext, pkgName);
                if (mainPageName == null) {
                    return APP_ERROR_CODE_NO_APP_FOUND;
                }
                launchIntent = new Intent();
                launchIntent.setClassName(pkgName, mainPageName);
            }
        }
        // Registered under DEFAULT_DISPLAY even when the launch display was switched to the
        // external one.
        AndroidHelper.getInstance().addStackListenerInfo(Display.DEFAULT_DISPLAY, pkgName);
        // setFlags replaces any flags the package launch intent already had.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        launchIntent.putExtra("START_XRAPP", message);
        launchIntent.putExtra("XRLegacyStartMode", true);
        Utils.fillIntentWithMessage(launchIntent, message);
        mContext.startActivity(launchIntent, bundle);
        return 0;
    }
    /**
     * Always launches on a virtual display, with session sync on.
     */
    public int startActivity(ComponentName componentName, String jsonMessage) {
        return  virtualDisplayProxy.startActivityAtVirtualDisplay(componentName.getPackageName(), componentName.getClassName(), true, jsonMessage);
    }
    /**
     * Uses the default display when the app is in legacy start mode, the helper check fails, or it
     * is a VR app. Otherwise it uses a virtual display, with session sync taken from the app's
     * launch show mode.
     */
    private int startActivity(boolean isXR, String packageName, String className, String message) {
        int result;
        if (PackageUtil.getXRAppLegacyStartMode(mContext, packageName) || !AndroidHelper.getInstance().checkHelper() || PackageUtil.isVRApp(mContext, packageName)) {
            LogUtil.d(TAG, "startActivityAtDefaultDisplay:  " + packageName + " activityName :" + className);
            result = startActivityAtDefaultDisplay(packageName, className, message);
        }else{
            LogUtil.d(TAG, "startActivity at virtual display :  " + packageName);
            boolean needSessionSync = PackageUtil.getXRAppLaunchShowMode(mContext, packageName);
            result = virtualDisplayProxy.startActivityAtVirtualDisplay(packageName, className, needSessionSync, message);
        }
        return  result;
    }
    private int startService(String packageName, String className, String message) {
        LogUtil.d("startService: ", packageName + " " + className);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.putExtra("START_XRAPP", message);
        Utils.fillIntentWithMessage(intent, message);
        // startService returns null when no such service exists, which maps to NO_APP_FOUND.
        ComponentName componentName = mContext.startService(intent);
        if (componentName == null) {
            return APP_ERROR_CODE_NO_APP_FOUND;
        }
        return APP_ERROR_CODE_NO_ERROR;
    }

    private int closeService(String packageName, String activityName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityName ));
        // stopService returns false when no running service matched.
        boolean result = mContext.stopService(intent);
        if (!result){
        return APP_ERROR_CODE_NO_APP_FOUND;
        }
        return APP_ERROR_CODE_NO_ERROR;
    }

    @Override
    public void onAppClosed(String startInfo, String state) {
        if (TextUtils.isEmpty(state)){
            state = "close";
        }
        LogUtil.i(TAG, "onAppClosed: " + startInfo + " reason :" + state,true);
        int status = APP_ERROR_CODE_NO_ERROR;
        if (!TextUtils.equals(state, "close")) {
            status = APP_ERROR_CODE_APP_CLOSED_EXCEPTION;
        }
        handleAppEvent(startInfo, APP_EVENT.APP_EVENT_CLOSED, status);
        IPProfileManager.getInstance().wakeupCheckerThread();
    }

    /**
     * The event is sent as its enum ordinal, so the order of APP_EVENT constants is part of the
     * native contract. The result comes back unchanged so callers can report and return in one
     * expression.
     */
    public int handleAppEvent(String startInfo, APP_EVENT event, int result) {
        if(mCallbackPtr != 0) {
            LogUtil.d(TAG, "handleAppEvent: " + startInfo + "," + event + "," + result);
            String message = mMessage == null ? "" : mMessage;
            NativeUtil.nativeCallAppFunction(mCallbackPtr, event.ordinal(), startInfo, message, result);
        }
        return result;
    }

    /**
     * May return null; getComponentInfo turns that into "".
     */
    private String findAppInfoByPid(int pid) {
        String processName = AndroidHelper.getInstance().getProcessNameByPid(pid);
        if (processName != null) {
            LogUtil.d(TAG, "findAppInfoByPid: " + pid + " " + processName);
        } else {
            LogUtil.e(TAG, "findAppInfoByPid: " + pid + ", processName is null!");
        }
        return processName;
    }
    /**
     * Without the helper, returns the first package sharing the uid, or "" if there is none. With
     * the helper, it looks up the process name by pid alone and returns "" in place of null.
     */
    private String findAppInfoByPid(int pid, int uid) {
        String processName = "";
        if (!AndroidHelper.getInstance().checkHelper()) {
            String pkg[] = mContext.getPackageManager().getPackagesForUid(uid);
            if (pkg != null) {
                return pkg[0];
            }
            return processName;
        }
        processName = AndroidHelper.getInstance().getProcessNameByPid(pid);
        if (processName != null) {
            LogUtil.d(TAG, "findAppInfoByPid: " + pid + " " + processName);
        } else {
            LogUtil.e(TAG, "findAppInfoByPid: " + pid + ", processName is null!");
            processName = "";
        }
        return processName;
    }
    /**
     * Clearing only the callback pointer is enough to stop handleAppEvent from calling native
     * code.
     */
    public void exit() {
        LogUtil.d(TAG, "exit ...");
        mCallbackPtr = 0;
        AndroidHelper.getInstance().unregisterStackListener();
    }

    public String getComponentInfo(int pid) {
        String packageName = findAppInfoByPid(pid);
        if (packageName == null) {
            packageName = "";
        }
        LogUtil.d(TAG, "getComponentInfo pid: " + pid + " " + packageName);
        return packageName;
    }

    public int[] getProcessInfo(String packageName) {
        int[] processInfo = new int[2];
        if (packageName.startsWith("android://")) {
            packageName = packageName.substring("android://".length());
            processInfo[0] = AndroidHelper.getInstance().getAppPid(packageName);
            processInfo[1] = PackageUtil.getPackageUid(mContext, packageName);
        }else {
            AppProcessInfo appProcessInfo = IPRunnerManager.getInstance().getAppProcessInfo(packageName);
            if (appProcessInfo != null) {
                processInfo[0] = appProcessInfo.pid;
                processInfo[1] = appProcessInfo.uid;
            }else {
                LogUtil.e(TAG, "getProcessInfo failed, package :" + packageName);
                return null;
            }
        }
        return processInfo;
    }

    /**
     * Returns {virtual display service pid, this service's uid}.
     */
    public int[] getVirtualDisplayServiceProcessInfo() {
        VirtualDisplayProxy proxy = VirtualDisplayProxy.getInstance();
        int[] result = new int[2];
        result[0] = proxy.getPid();
        result[1] = mContext.getApplicationInfo().uid;
        return result;
    }

    /**
     * A drawn window closes the timing with result 0. Service binding and XR init only record
     * stage delays. The app name must equal the start info passed to notifyAppOpening, and unknown
     * metric names are ignored.
     */
    public void notifyAppMetricsInfo(String appName, String metricsInfo) {
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(metricsInfo)) {
            return;
        }
        switch (metricsInfo) {
            case "windowDrawn":
                appMetricsLogger.notifyWindowDrawn(appName);
                appMetricsLogger.notifyAppOpened(appName, 0);
                break;
            case "serviceBound":
                appMetricsLogger.notifyServiceBound(appName);
                break;
            case "XRInit":
                appMetricsLogger.notifyXRInit(appName);
                break;
            default:
                break;
        }
    }
}
