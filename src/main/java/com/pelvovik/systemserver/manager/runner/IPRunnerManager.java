/*
 * Keeps a registry of runner processes and routes package and app operations to them over binder;
 * each runner owns one package-name prefix ending in "://". Runners reach registerRunner only
 * through the "runner_manager" service that init publishes. Open, close and uninstall choose the
 * runner by the prefix of the package name, install chooses it by file extension, and queries ask
 * every runner in turn. A per-prefix cache of each runner's packages follows the runner's events
 * and is forwarded to IPPackageManager. When a runner's binder dies, the runner and its packages
 * are removed. All shared state is guarded by the IPRunnerManager class lock.
 */
package com.pelvovik.systemserver.manager.runner;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.runner.AppProcessInfo;
import com.pelvovik.runner.IRunnerCallback;
import com.pelvovik.runner.IRunnerManager;
import com.pelvovik.runner.RunnerPackageBean;
import com.pelvovik.systemserver.manager.app.IPAppManager;
import com.pelvovik.systemserver.manager.app.bean.APP_EVENT;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;
import com.pelvovik.systemserver.manager.app.bean.PACKAGE_EVENT;
import com.pelvovik.systemserver.manager.pkg.AppInfo;
import com.pelvovik.systemserver.manager.pkg.IPPackageManager;
import com.pelvovik.systemserver.utils.ConvertUtil;
import com.pelvovik.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPRunnerManager {
    private static final String TAG = "IPRunnerManager";
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile IPRunnerManager sInstance = null;
    /**
     * Keyed by packagePrefix; every key ends with "://" because registerRunner only stores beans
     * that pass RunnerBean.isValid.
     */
    private final Map<String, RunnerBean> mRunnerMap = new HashMap<>();
    /**
     * Last known package list for each runner prefix; removeRunner uses it to announce the removal
     * of every package a dead runner owned.
     */
    private final Map<String, List<RunnerPackageBean>> mPackageListMap = new HashMap<>();
    /**
     * Notified with onRunnerAdd after each registration; registerRunnerManagerCallback keeps
     * duplicates out.
     */
    private List<IRunnerManagerCallback> mRunnerManagerCallbackList = new ArrayList<>();

    private IPRunnerManager() {
    }

    /**
     * Double-checked locking: once the instance exists it is returned without locking, and the
     * same class lock that guards the maps serializes its creation.
     */
    public static IPRunnerManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (IPRunnerManager.class) {
            if (sInstance == null) {
                sInstance = new IPRunnerManager();
            }
        }
        return sInstance;
    }

    /**
     * Returns -1 when the bundle is incomplete or the prefix is already taken, otherwise 0. The
     * runner is put in the map only if linkToDeath succeeded, so a stored runner is removed
     * through removeRunner when its process dies.
     */
    public int registerRunner(Bundle bundle) {
        RunnerBean runnerBean = getRunner(bundle);
        if (runnerBean == null) {
            return -1;
        }
        synchronized (IPRunnerManager.class) {
            if (mRunnerMap.get(runnerBean.packagePrefix) != null) {
                LogUtil.e(TAG, "registerRunner failed ,duplicate runner package prefix :" + runnerBean.packagePrefix);
                return -1;
            }
            try {
                runnerBean.binder.linkToDeath(new RunnerDeathRecipient(runnerBean), 0);
                mRunnerMap.put(runnerBean.packagePrefix, runnerBean);
                IPRunnerUtil.registerRunnerCallback(runnerBean.binder, new RunnerCallbackImpl(runnerBean));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Listeners run while the class lock is held; synchronized is reentrant, so on the
            // same thread they may call back into this manager.
            for (IRunnerManagerCallback callback : mRunnerManagerCallbackList) {
                callback.onRunnerAdd(runnerBean);
            }
        }
        return 0;
    }

    public int openApp(String packageName, String param) {
        if (TextUtils.isEmpty(packageName) || !packageName.contains("://")) {

            return -1;
        }
        String packagePrefix = packageName.substring(0, packageName.indexOf("://")) + "://";
        synchronized (IPRunnerManager.class) {
            RunnerBean runnerBean = mRunnerMap.get(packagePrefix);
            if (runnerBean == null) {
                Log.e(TAG, "openApp failed ,runnerBean is null");
                return -1;
            }
            // The binder call is made while holding the class lock, so other manager calls wait
            // until it returns.
            return IPRunnerUtil.openApp(runnerBean.binder, packageName, param);
        }
    }

    /**
     * Uses the same prefix routing as openApp but returns -1 without logging when no runner owns
     * the prefix.
     */
    public int closeApp(String packageName) {
        if (TextUtils.isEmpty(packageName) || !packageName.contains("://")) {

            return -1;
        }

        String packagePrefix = packageName.substring(0, packageName.indexOf("://")) + "://";
        synchronized (IPRunnerManager.class) {
            RunnerBean runnerBean = mRunnerMap.get(packagePrefix);
            if (runnerBean == null) {
                return -1;
            }
            return IPRunnerUtil.closeApp(runnerBean.binder, packageName);
        }
    }

    /**
     * Refreshes the cache from every runner and announces each package to IPPackageManager as an
     * ADD_RUNNER_PACKAGE event with its permission list. A runner that returns null keeps its
     * previous cached list and sends no events.
     */
    public void getPackageList() {
        synchronized (IPRunnerManager.class) {
            for (RunnerBean runnerBean : mRunnerMap.values()) {
                ArrayList<RunnerPackageBean> packageBeans = IPRunnerUtil.getPackageList(runnerBean.binder);
                if (packageBeans != null) {
                    mPackageListMap.put(runnerBean.packagePrefix, packageBeans);
                    for (RunnerPackageBean runnerPackageBean : packageBeans) {
                        IPAppPackageInfo.AppBean bean = ConvertUtil.convertPackageBean2AppBean(runnerPackageBean);
                        IPPackageManager.getInstance().handlePackageInfoUpdate(bean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD_RUNNER_PACKAGE, runnerPackageBean.permissionList);
                    }
                }
            }
        }
    }

    /**
     * Unlike the no-argument overload, this refreshes only this runner's cache entry and only
     * converts the packages, without sending events. A null reply gives an empty list.
     */
    public ArrayList<IPAppPackageInfo.AppBean> getPackageList(RunnerBean runnerBean) {
        ArrayList<IPAppPackageInfo.AppBean> runnerPackageList = new ArrayList<>();
        ArrayList<RunnerPackageBean> packageBeans = IPRunnerUtil.getPackageList(runnerBean.binder);
        if (packageBeans != null) {
            mPackageListMap.put(runnerBean.packagePrefix, packageBeans);
            for (RunnerPackageBean runnerPackageBean : packageBeans) {
                runnerPackageList.add(ConvertUtil.convertPackageBean2AppBean(runnerPackageBean));
            }
        }
        return runnerPackageList;
    }

    /**
     * Asks the runners one after another and returns the first non-empty name; which runner is
     * asked first depends on HashMap iteration order. Returns an empty string when none answers.
     */
    public String getAppName(int pid, int uid, int windowId) {
        synchronized (IPRunnerManager.class) {
            for (RunnerBean runnerBean : mRunnerMap.values()) {
                String packageName = IPRunnerUtil.getAppName(runnerBean.binder, pid, uid, windowId);
                if (!TextUtils.isEmpty(packageName)) {
                    return packageName;
                }
            }

            return "";
        }
    }

    /**
     * The first non-null process info wins; returns null when no runner knows the package.
     */
    public AppProcessInfo getAppProcessInfo(String packageName) {
        synchronized (IPRunnerManager.class) {
            for (RunnerBean runnerBean : mRunnerMap.values()) {
                AppProcessInfo appProcessInfo = IPRunnerUtil.getAppProcessInfo(runnerBean.binder, packageName);
                if (appProcessInfo != null) {
                    return appProcessInfo;
                }
            }
            return null;
        }
    }

    /**
     * Joins every runner's running list without removing duplicates; a runner that returns null
     * adds nothing.
     */
    public List<String> getRunningAppList() {
        synchronized (IPRunnerManager.class) {
            List<String> runningAppList = new ArrayList<>();
            for (RunnerBean runnerBean : mRunnerMap.values()) {
                String[] packageArray = IPRunnerUtil.getRunningAppList(runnerBean.binder);
                if (packageArray == null) {
                    continue;
                }
                for (String packageName : packageArray) {
                    runningAppList.add(packageName);
                }
            }
            return runningAppList;
        }
    }

    /**
     * Chooses the runner by file extension, not by prefix. The extension starts at the last dot
     * and keeps it, so "/data/app.v2/game.pkg" gives ".pkg", which must equal a runner's fileType
     * exactly. A runner registered with the default empty fileType never matches.
     */
    public int installPackage(String packagePath) {
        if (TextUtils.isEmpty(packagePath) || !packagePath.contains(".")) {
            return -1;
        }
        String suffixName = packagePath.substring(packagePath.lastIndexOf("."));
        LogUtil.d(TAG, "installPackage file type: " + suffixName);
        RunnerBean runnerBean = null;
        synchronized (IPRunnerManager.class) {
            for (RunnerBean bean : mRunnerMap.values()) {
                if (TextUtils.equals(suffixName, bean.getFileType())) {
                    runnerBean = bean;
                    break;
                }
            }
        }
        // The lock was released before this point, so a long install does not block other manager
        // calls.
        if (runnerBean == null) {
            Log.e(TAG, "installPackage failed ,runnerBean is null");
            return -1;
        }
        // true when the runner lives in a process with a different uid
        boolean remoteRunner = true;
        // Compares the uid recorded at registration with this process's uid, so a runner that
        // registered from this same process is treated as local.
        if (runnerBean.uid == android.os.Process.myUid()) {
            remoteRunner = false;
        }
        return IPRunnerUtil.installPackage(runnerBean.binder, packagePath, remoteRunner);
    }

    /**
     * Same prefix routing as closeApp; returns -1 when the name has no "://" or no runner owns its
     * prefix.
     */
    public int uninstallPackage(String packageName) {
        if (TextUtils.isEmpty(packageName) || !packageName.contains("://")) {
            return -1;
        }
        String packagePrefix = packageName.substring(0, packageName.indexOf("://")) + "://";
        synchronized (IPRunnerManager.class) {
            RunnerBean runnerBean = mRunnerMap.get(packagePrefix);
            if (runnerBean == null) {
                return -1;
            }
            return IPRunnerUtil.uninstallPackage(runnerBean.binder, packageName);
        }
    }

    /**
     * Runs when a runner's binder dies. It drops the runner and its cached list, then sends a
     * remove event for every package in that list so IPPackageManager drops them too. A runner
     * whose list was never cached produces no events.
     */
    private void removeRunner(RunnerBean runnerBean) {
        synchronized (IPRunnerManager.class) {
            mRunnerMap.remove(runnerBean.packagePrefix);
            List<RunnerPackageBean> packageList = mPackageListMap.remove(runnerBean.packagePrefix);
            if (packageList != null) {
                for (RunnerPackageBean runnerPackageBean : packageList) {
                    onPackageRemoved(runnerPackageBean.name);
                }
            }
        }
    }

    /**
     * Reads the registration bundle. The calling pid and uid come from the current binder
     * transaction, so this must run on the incoming call's thread, as it does through
     * RunnerManagerImpl. A missing fileType defaults to empty. Returns null when isValid fails.
     */
    private RunnerBean getRunner(Bundle bundle) {
        RunnerBean runnerBean = new RunnerBean();
        runnerBean.name = bundle.getString("name");
        runnerBean.packagePrefix = bundle.getString("packagePrefix");
        runnerBean.fileType = bundle.getString("fileType", "");
        runnerBean.binder = bundle.getBinder("binder");
        runnerBean.pid = Binder.getCallingPid();
        runnerBean.uid = Binder.getCallingUid();
        return runnerBean.isValid() ? runnerBean : null;
    }

    /**
     * Creates the prefix's list on first use and keeps at most one entry equal to the bean, but
     * forwards the ADD event even when that entry was already there.
     */
    private void onPackageAdded(RunnerBean runnerBean, RunnerPackageBean runnerPackageBean) {
        LogUtil.d(TAG, "onPackageAdded name:" + runnerPackageBean.name);
        synchronized (IPRunnerManager.class) {
            List<RunnerPackageBean> packageList = mPackageListMap.get(runnerBean.packagePrefix);
            if (packageList == null) {
                packageList = new ArrayList<>();
                mPackageListMap.put(runnerBean.packagePrefix, packageList);
            }
            boolean contains = packageList.contains(runnerPackageBean);
            if (!contains) {
                packageList.add(runnerPackageBean);
            }
            onPackageAdded(runnerPackageBean);
        }
    }

    /**
     * Converts the runner bean and passes it, with its permission list, to IPPackageManager; its
     * caller holds the class lock.
     */
    private void onPackageAdded(RunnerPackageBean runnerPackageBean) {
        IPAppPackageInfo.AppBean bean = ConvertUtil.convertPackageBean2AppBean(runnerPackageBean);
        IPPackageManager.getInstance().handlePackageInfoUpdate(bean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD_RUNNER_PACKAGE, runnerPackageBean.permissionList);
    }

    /**
     * Removing and then re-adding replaces an equal existing entry with the new bean and moves it
     * to the end of the list. A prefix with no cached list gets a new list holding only this bean.
     * An UPDATE event is sent afterwards.
     */
    private void onPackageUpdate(RunnerBean runnerBean, RunnerPackageBean runnerPackageBean) {
        LogUtil.d(TAG, "onPackageUpdate name:" + runnerPackageBean.name);
        synchronized (IPRunnerManager.class) {
            List<RunnerPackageBean> packageList = mPackageListMap.get(runnerBean.packagePrefix);
            if (packageList != null) {
                packageList.remove(runnerPackageBean);
                packageList.add(runnerPackageBean);
            } else {
                packageList = new ArrayList<>();
                packageList.add(runnerPackageBean);
                mPackageListMap.put(runnerBean.packagePrefix, packageList);
            }
            IPAppPackageInfo.AppBean appBean = ConvertUtil.convertPackageBean2AppBean(runnerPackageBean);
            IPPackageManager.getInstance().handlePackageInfoUpdate(appBean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_UPDATE_RUNNER_PACKAGE, runnerPackageBean.permissionList);
        }
    }

    /**
     * Removal matches by equality against a bean that carries only the name. The remove event is
     * sent only when this prefix has a cached list, whether or not an entry was actually removed.
     */
    private void onPackageRemoved(RunnerBean runnerBean, String packageName) {
        LogUtil.d(TAG, "onPackageRemoved :" + packageName);
        synchronized (IPRunnerManager.class) {
            List<RunnerPackageBean> packageList = mPackageListMap.get(runnerBean.packagePrefix);
            if (packageList != null) {
                RunnerPackageBean runnerPackageBean = new RunnerPackageBean();
                runnerPackageBean.name = packageName;
                packageList.remove(runnerPackageBean);
                onPackageRemoved(packageName);
            }
        }
    }

    /**
     * Wraps the name in a default AppInfo so it can pass through convertAppInfo2AppBean; every
     * other field keeps its default, and no permission list is passed.
     */
    private void onPackageRemoved(String packageName) {
        AppInfo packageInfo = new AppInfo();
        packageInfo.name = packageName;
        IPAppPackageInfo.AppBean bean = ConvertUtil.convertAppInfo2AppBean(packageInfo);
        IPPackageManager.getInstance().handlePackageInfoUpdate(bean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_REMOVE_RUNNER_PACKAGE);
    }

    /**
     * Must run before any runner can register, since runners find the manager only through this
     * published service.
     */
    public void init() {
        ServiceManager.getInstance().addService("runner_manager", new RunnerManagerImpl());
    }

    /**
     * Ignores a callback that is already registered, so each listener gets onRunnerAdd once per
     * runner.
     */
    public void registerRunnerManagerCallback(IRunnerManagerCallback callback) {
        synchronized (IPRunnerManager.class) {
            if (!mRunnerManagerCallbackList.contains(callback)) {
                mRunnerManagerCallbackList.add(callback);
            }
        }
    }

    public void unregisterRunnerManagerCallback(IRunnerManagerCallback callback) {
        synchronized (IPRunnerManager.class) {
            mRunnerManagerCallbackList.remove(callback);
        }
    }

    public interface IRunnerManagerCallback {
        void onRunnerAdd(RunnerBean runnerBean);
    }

    /**
     * Binder entry point for runners. It only logs and delegates, so the calling identity that
     * getRunner reads is still that of the remote runner.
     */
    private static class RunnerManagerImpl extends IRunnerManager.Stub {
        @Override
        public int registerRunner(Bundle runner) throws RemoteException {
            LogUtil.d(TAG, "registerRunner runner name:" + runner.getString("name"));
            return IPRunnerManager.getInstance().registerRunner(runner);
        }
    }

    private static class RunnerDeathRecipient implements IBinder.DeathRecipient {
        RunnerBean mRunnerBean;

        RunnerDeathRecipient(RunnerBean runnerBean) {
            mRunnerBean = runnerBean;
        }

        /**
         * Unlinks itself first, then removes the runner together with all of its cached packages.
         */
        @Override
        public void binderDied() {
            mRunnerBean.binder.unlinkToDeath(this, 0);
            IPRunnerManager.getInstance().removeRunner(mRunnerBean);
        }
    }

    public static class RunnerBean {
        String name;
        String packagePrefix;
        String fileType;
        IBinder binder;
        int pid;
        int uid;

        public String getFileType() {
            return fileType;
        }

        /**
         * Requires a name, a binder and a prefix ending in "://", so that prefixes cut from
         * package names in openApp and similar methods can match the map keys.
         */
        boolean isValid() {
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(packagePrefix) || binder == null || !packagePrefix.endsWith("://")) {
                return false;
            }

            return true;
        }
    }

    /**
     * Receives events from one runner and holds the RunnerBean it was registered with, so package
     * events update that runner's cache entry.
     */
    public static class RunnerCallbackImpl extends IRunnerCallback.Stub {
        RunnerBean mRunnerBean;

        RunnerCallbackImpl(RunnerBean runnerBean) {
            mRunnerBean = runnerBean;
        }

        @Override
        public void onEvent(Bundle bundle) throws RemoteException {
            // Without this class loader the bundle could not unmarshal the RunnerPackageBean
            // parcelables read below.
            bundle.setClassLoader(RunnerPackageBean.class.getClassLoader());
            String eventName = bundle.getString("name");
            // Dispatches on the event name; names that match no case are ignored.
            switch (eventName) {
                case "onPackageAdded": {
                    RunnerPackageBean runnerPackageBean = bundle.getParcelable("packageBean");
                    IPRunnerManager.getInstance().onPackageAdded(mRunnerBean, runnerPackageBean);
                    break;
                }
                case "onPackageUpdate": {
                    RunnerPackageBean runnerPackageBean = bundle.getParcelable("packageBean");
                    IPRunnerManager.getInstance().onPackageUpdate(mRunnerBean, runnerPackageBean);
                    break;
                }
                case "onPackageRemoved": {
                    String uri = bundle.getString("packageName", "");
                    IPRunnerManager.getInstance().onPackageRemoved(mRunnerBean, uri);
                    break;
                }
                // App open and close events go to IPAppManager with value 0; install and uninstall
                // progress goes to IPPackageManager.
                case "onAppOpened": {
                    String uri = bundle.getString("packageName", "");
                    IPAppManager.getInstance().handleAppEvent(uri, APP_EVENT.APP_EVENT_RUNNER_APP_OPENED, 0);
                    break;
                }
                case "onPackageUninstall": {
                    IPPackageManager.getInstance().handlePackageUninstallEvent(bundle.getString("packageName"), bundle.getInt("value"));
                    break;
                }
                case "onPackageInstallEvent": {
                    String packageName = bundle.getString("packageName");
                    int event = bundle.getInt("event");
                    int value = bundle.getInt("value");
                    IPPackageManager.getInstance().handlePackageInstallEvent(packageName, event, value);
                    break;
                }
                case "notifyAppMetricsInfo": {
                    String appName = bundle.getString("appName");
                    String info = bundle.getString("info");
                    IPAppManager.getInstance().notifyAppMetricsInfo(appName, info);
                    break;
                }
                case "onAppClosed": {
                    String appName = bundle.getString("packageName", "");
                    IPAppManager.getInstance().handleAppEvent(appName, APP_EVENT.APP_EVENT_CLOSED, 0);
                    break;
                }

            }
        }
    }

}
