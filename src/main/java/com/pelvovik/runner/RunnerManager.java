/*
 * Process-wide singleton that connects one ApplicationRunner to a remote manager service and turns
 * that service's commands into runner calls. registerRunner must run first, because it stores the
 * runner that every handler uses, and it sends the service a Bundle describing the runner along
 * with the runner's own binder. The service then calls back through IRunner.handleCommand, which
 * reaches handleCommand here and is dispatched by reflection to a private handler that builds a
 * reply Bundle. The on... and notify... methods work in the other direction, sending event Bundles
 * to a callback binder supplied by their caller.
 */
package com.pelvovik.runner;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RunnerManager {

    private static final String TAG = "RunnerManager";

    /**
     * Name under which ServiceManager is asked for the manager service binder.
     */
    public static final String SERVICE_RUNNER_MANAGER = "runner_manager";

    public static final int RUNNER_PACKAGE_INSTALL_EVENT_START = 0;
    public static final int RUNNER_PACKAGE_INSTALL_EVENT_FINISH = 1;
    public static final int RUNNER_PACKAGE_INSTALL_EVENT_PROGRESS_UPDATE = 2;

    /**
     * Volatile so that the double-checked lock in getInstance publishes the reference only after
     * the constructed object is visible to other threads.
     */
    private static volatile RunnerManager sInstance;

    private IRunnerManager mRunnerManager;
    /**
     * Set by registerRunner even when registration then fails, and read by every handler.
     */
    private ApplicationRunner mApplicationRunner;

    private RunnerManager() {

    }

    public static RunnerManager getInstance() {
        if (sInstance == null) {
            synchronized (RunnerManager.class) {
                if (sInstance == null) {
                    sInstance = new RunnerManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the service's status, or -1 when getService yields no binder or the remote call
     * throws RemoteException.
     */
    public int registerRunner(final ApplicationRunner runner) {
        mApplicationRunner = runner;
        final IBinder binder = ServiceManager.getInstance().getService(SERVICE_RUNNER_MANAGER);
        if (binder != null && (mRunnerManager = IRunnerManager.Stub.asInterface(binder)) != null) {
            try {
                final Bundle bundle = new Bundle();
                bundle.putString("name", runner.getName());
                bundle.putString("packagePrefix", runner.getPackagePrefix());
                bundle.putString("fileType", runner.getInstallationFileType());
                // The runner is an IRunner.Stub, so the service receives a binder it can use to
                // send commands back.
                bundle.putBinder("binder", runner);
                return mRunnerManager.registerRunner(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public Bundle handleCommand(Bundle data) {
        // The "command" value selects the handler; a null or empty value gives a null reply.
        String action = data.getString("command");
        if (TextUtils.isEmpty(action)){
            LogUtil.e(TAG, "handleCommand invalid action");
            return null;
        }
        LogUtil.d(TAG, "handleCommand:" + data.get("command"));
        // 命令名映射为本类中的 handleXxx(Bundle) 方法
        String methodName = "handle" + action.substring(0,1).toUpperCase(Locale.ROOT)+action.substring(1);
        try {
            // getDeclaredMethod also finds private handlers, and invoking them needs no
            // setAccessible because the caller is this same class. An unknown command ends in
            // NoSuchMethodException and a null reply.
            Method method = RunnerManager.class.getDeclaredMethod(methodName, Bundle.class);
            return (Bundle) method.invoke(this, data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Bundle handleRegisterCallback(Bundle data) {
        // Without a "callback" binder nothing is registered, but an empty Bundle is still
        // returned.
        IBinder binder = data.getBinder("callback");
        if (binder != null) {
            mApplicationRunner.registerRunnerCallback(binder);
            try {
                // When the callback's process dies, the recipient unlinks itself and then tells
                // the runner through onDisconnect. If linking throws, the runner keeps the
                // callback but never gets that notice.
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        binder.unlinkToDeath(this,0);
                        mApplicationRunner.onDisconnect();
                    }
                },0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new Bundle();
    }

    private Bundle handleGetPackageList(Bundle data) {
        ArrayList<RunnerPackageBean> runnerPackageBeans;
        Bundle bundle = new Bundle();
        runnerPackageBeans = mApplicationRunner.getPackageList();
        // A null list leaves "packageList" out of the reply, while an empty list is still stored.
        if (runnerPackageBeans != null) {
            LogUtil.d(TAG, "handleGetPackageList package list size:" + runnerPackageBeans.size());
            bundle.putParcelableArrayList("packageList", runnerPackageBeans);
        }
        return bundle;
    }

    private Bundle handleOpenApp(Bundle data) {
        String packageName = data.getString("packageName");
        LogUtil.d(TAG, "handleOpenApp " + packageName);
        // The whole incoming Bundle is passed as extras, so the runner also sees the "command" and
        // "packageName" entries.
        int ret = mApplicationRunner.openApp(packageName, data);
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        return bundle;
    }

    private Bundle handleCloseApp(Bundle data) {
        String packageName = data.getString("packageName");
        int ret = mApplicationRunner.closeApp(packageName);
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        return bundle;
    }

    private Bundle handleGetAppName(Bundle data) {
        // Missing keys read as 0, so an absent pid, uid or windowId reaches the runner as 0.
        int pid = data.getInt("pid");
        int uid = data.getInt("uid");
        int windowId = data.getInt("windowId");
        String packageName = mApplicationRunner.getAppName(pid, uid, windowId);
        Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        return bundle;
    }

    private Bundle handleGetRunningAppList(Bundle data) {
        List<String> appList = mApplicationRunner.getRunningAppList();
        Bundle bundle = new Bundle();
        // Converted to a String array under "appList", keeping the list's order.
        bundle.putStringArray("appList", appList.toArray(new String[0]));
        return bundle;
    }

    private Bundle handleGetAppProcessInfo(Bundle data) {
        String packageName = data.getString("packageName");
        AppProcessInfo appProcessInfo = mApplicationRunner.getAppProcessInfo(packageName);
        Bundle bundle = new Bundle();
        // Without process info the reply is an empty Bundle with no "appInfo" key.
        if (appProcessInfo != null) {
            bundle.putParcelable("appInfo", appProcessInfo);
        }
        return bundle;
    }

    private Bundle handleInstallPackage(Bundle data) {
        ParcelFileDescriptor fd = data.getParcelable("fd");
        Bundle bundle = new Bundle();
        // A file descriptor under "fd" takes priority. Only when there is none is "filePath" used,
        // and a missing path is passed on as null.
        if (fd != null) {
            int ret = mApplicationRunner.installPackage(fd);
            bundle.putInt("ret", ret);
        } else {
            String filePath = data.getString("filePath");
            int ret = mApplicationRunner.installPackage(filePath);
            bundle.putInt("ret", ret);
        }
        return bundle;
    }

    private Bundle handleUninstallPackage(Bundle data) {
        String packageName = data.getString("packageName");
        int ret = mApplicationRunner.uninstallPackage(packageName);
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        return bundle;
    }

    public void onPackageAdded(IBinder remote, RunnerPackageBean bean) {
        // Each event method wraps the given binder with asInterface and sends a Bundle whose
        // "name" entry names the event. A RemoteException from the listener is only printed.
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "onPackageAdded");
            bundle.putParcelable("packageBean", bean);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onPackageRemoved(IBinder remote, String packageName) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "onPackageRemoved");
            bundle.putString("packageName", packageName);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onPackageUpdate(IBinder remote, RunnerPackageBean bean) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "onPackageUpdate");
            bundle.putParcelable("packageBean", bean);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onAppClosed(IBinder remote, String name) {
        // The two-argument form sends "close" as the reason.
        onAppClosed(remote, name, "close");
    }

    public void onAppClosed(IBinder remote, String name, String reason) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "onAppClosed");
            bundle.putString("packageName", name);
            bundle.putString("reason", reason);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onAppOpened(IBinder remote, String name) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "onAppOpened");
            bundle.putString("packageName", name);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onPackageInstallEvent(IBinder remote, String name, int event, int value) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "onPackageInstallEvent");
            bundle.putString("packageName", name);
            // The event and value arguments are passed through unchanged as ints under "event" and
            // "value".
            bundle.putInt("event", event);
            bundle.putInt("value", value);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onPackageUninstallEvent(IBinder remote, String name, int event, int value) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            // The event name sent is "onPackageUninstall", not the method name, so listeners must
            // match on that string.
            bundle.putString("name", "onPackageUninstall");
            bundle.putString("packageName", name);
            bundle.putInt("event", event);
            bundle.putInt("value", value);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyAppMetricsInfo(IBinder remote, String name, String info) {
        final IRunnerCallback callback = IRunnerCallback.Stub.asInterface(remote);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", "notifyAppMetricsInfo");
            // Here the app is named under "appName", whereas the other events use "packageName".
            bundle.putString("appName", name);
            bundle.putString("info", info);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
