/*
 * Keeps a native listener and Java callbacks informed of which Android, XR and web apps exist on
 * the device, and carries out install, uninstall and clear-data requests for them. Public requests
 * check their input on the caller's thread, then post a message to one private handler thread.
 * That thread hands APKs to AndroidHelper and other packages to IPRunnerManager. Results come back
 * through helper callbacks and are forwarded as install or uninstall events to native pointers set
 * by the register methods. System package broadcasts are queued to the same thread, and every app
 * change flows through handlePackageInfoUpdate. init must run once before use: it reads display
 * properties, loads the white list and then seeds the installed-app list, while exit undoes the
 * receiver, the thread and the watcher.
 */
package com.pelvovik.systemserver.manager.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.IPPropertyManager;
import com.pelvovik.systemserver.manager.IPSystemInfoManager;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;
import com.pelvovik.systemserver.manager.app.bean.PACKAGE_EVENT;
import com.pelvovik.systemserver.manager.callback.IPackageInstallCallback;
import com.pelvovik.systemserver.manager.callback.IPackageUninstallCallback;
import com.pelvovik.systemserver.manager.runner.IPRunnerManager;
import com.pelvovik.systemserver.manager.user.IPUserManager;
import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.ConvertUtil;
import com.pelvovik.systemserver.utils.IrisFileObserver;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.systemserver.utils.PropertyUtil;
import com.pelvovik.utils.FileIOUtil;
import com.pelvovik.utils.FileUtil;
import com.pelvovik.utils.IZipProgressCallback;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelvovik.systemserver.manager.pkg.IPPackageManagerConstants.ERR_PACKAGE_PARSE_FAILURE;
import static com.pelvovik.systemserver.manager.pkg.IPPackageManagerConstants.ERR_PERMISSION_DENIED;
import static com.pelvovik.systemserver.manager.pkg.IPPackageManagerConstants.ERR_VERSION_DOWNGRADE;
import static com.pelvovik.systemserver.manager.pkg.IPPackageManagerConstants.PACKAGE_INSTALL_EVENT_FINISH;
import static com.pelvovik.systemserver.manager.pkg.IPPackageManagerConstants.PACKAGE_INSTALL_EVENT_PROGRESS_UPDATE;
import static com.pelvovik.systemserver.manager.pkg.IPPackageManagerConstants.PACKAGE_INSTALL_EVENT_START;

/**
 * A process-wide singleton: the constructor is private and getInstance creates the one instance
 * lazily.
 */
public class IPPackageManager {
    private static final String TAG = "IPPackageManager";

    /**
     * Message codes for mHandler; MyHandlerThread.handleMessage switches on them, so each must
     * stay distinct.
     */
    private static final int PACKAGE_ADDED = 0;
    private static final int PACKAGE_REMOVED = 1;
    private static final int PACKAGE_INSTALL_APK = 3;
    private static final int PACKAGE_UNINSTALL = 4;
    private static final int PACKAGE_CLEAR_DATA = 5;
    private static final int LOCALE_CHANGED = 10;

    public static final int START_MODE_BACKGROUND = 0;
    public static final int START_MODE_ACTIVITY = 1;
    public static final int START_MODE_SERVICE = 2;
    public static final int START_MODE_WEB = 3;

    private final Context mContext;
    private PackageManager mPackageManager;
    private IPPackageReceiver myBroadcastReceiver;
    private MyHandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile IPPackageManager sIPPackageManager;
    /**
     * Guards prepareInstalledApp so the installed-app scan runs at most once per process, even
     * when init runs again after exit.
     */
    private final AtomicBoolean mIsInstalledAppInit = new AtomicBoolean(false);
    /**
     * Set only by checkLocaleChanged when the stored language differs; prepareInstalledApp then
     * re-adds packages the native side already knows.
     */
    private boolean mLocaleChanged = false;
    /**
     * Signing info of this app, captured once in the constructor and compared by
     * isSystemSignature.
     */
    private String mXRSignature;
    /**
     * Pairs init with exit: init does its work only when this flips from false to true, and exit
     * only when it flips from true to false.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);

    /**
     * Compared with native results: -2 from a PREPARE event or from nativeSetAndroidPackageShow
     * makes the package be added as white-listed, and prepareInstalledApp also treats 1 as
     * white-listed.
     */
    private final static int PACKAGE_NEED_UPDATE_WHITELIST = -2;
    private final static int PACKAGE_NO_NEED_UPDATE_WHITELIST =1;
    /**
     * Native listener pointer for package info events; 0 means none and suppresses the native call
     * in handlePackageInfoUpdate.
     */
    private long mCallerPtr = 0;
    private List<String> mWhiteAppList = new ArrayList<>();
    /**
     * Consulted by isOrientationSwitchable; a missing key counts as switchable.
     */
    private Map<String, Boolean> mPackageConfigMap = new HashMap<>();
    /**
     * Native pointers for install and uninstall events; 0 turns the matching handle...Event method
     * into a no-op.
     */
    private long mPackageInstallEventCallbackPtr;
    private long mPackageUninstallEventCallbackPtr = 0;
    /**
     * Maps an APK path to the package it holds and a step count, from the moment the handler
     * thread hands the path to AndroidHelper until that install is done. The helper's callbacks
     * report by path, so this map turns them into app names.
     */
    private Map<String, InstallFileInfo> mInstallFileMap = new ConcurrentHashMap<>();
    private String mInstallingAppName;

    /**
     * Loaded from properties in init. A display mode of 1 makes isWhiteListApp and
     * installAndroidApp show such apps automatically, and the installer white list names one
     * installer package allowed besides the default one.
     */
    private String mInstallerWhiteList;
    private int mXRAppDisplayMode;
    private int mAndroidAppDisplayMode;
    private final String mDefaultInstallerWhitelist = "com.pelvovik.androidhelper";
    /**
     * Watcher on applist.json; exit stops it when it was created.
     */
    private IrisFileObserver mFileObserver;

    /**
     * Java listeners told of every package event except APPLIST_UPDATE; registration skips
     * duplicates.
     */
    private List<IPackageEventCallback> mPackageEventCallbackList = new ArrayList<>();

    /**
     * Double-checked locking: once the instance exists it is returned without locking, and the
     * second check inside the lock stops two first callers from each building one.
     */
    public static IPPackageManager getInstance() {
        if (sIPPackageManager != null) {
            return sIPPackageManager;
        }
        synchronized (IPPackageManager.class) {
            if (sIPPackageManager == null) {
                sIPPackageManager = new IPPackageManager();
            }
        }
        return sIPPackageManager;
    }

    /**
     * Forwards archive extraction progress and failure as install events for mInstallingAppName. A
     * failure is reported as FINISH with -6, and onDone sends no event.
     */
    private final IZipProgressCallback mZipProgressCallback = new IZipProgressCallback() {
        @Override
        public void onProgress(int progress) {
            LogUtil.d(TAG, "zip progress :"+progress);
            handlePackageInstallEvent(mInstallingAppName, PACKAGE_INSTALL_EVENT_PROGRESS_UPDATE, progress);
        }

        @Override
        public void onError(String msg) {
            Log.e(TAG, "App "+ mInstallingAppName + " install failed : "+ msg);
            handlePackageInstallEvent(mInstallingAppName, PACKAGE_INSTALL_EVENT_FINISH, -6);
        }

        @Override
        public void onDone() {
            LogUtil.d(TAG, "Zip success");
        }
    };

    private final IPackageUninstallCallback mPackageUninstallCallback = new IPackageUninstallCallback() {
        @Override
        public void uninstallSucceeded(String packageName) {
            LogUtil.d(TAG, "uninstallSucceeded:"+packageName );
            handlePackageUninstallEvent(convertNameIfNeeded(packageName), 0);
        }

        @Override
        public void uninstallFailed(String packageName) {
            LogUtil.d(TAG, "uninstallFailed :" +packageName);
            handlePackageUninstallEvent(convertNameIfNeeded(packageName), -22);
        }
    };

    /**
     * A runner's packages that were there before it registered reach native as it registers.
     */
    private final IPRunnerManager.IRunnerManagerCallback mRunnerManagerCallback = runnerBean -> {
        // Each bean goes through handlePackageInfoUpdate as ADD_RUNNER_PACKAGE, so both the native
        // listener and the Java callbacks hear of it.
        for (IPAppPackageInfo.AppBean bean : IPRunnerManager.getInstance().getPackageList(runnerBean)) {
            handlePackageInfoUpdate(bean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD_RUNNER_PACKAGE);
        }
    };

    /**
     * Receives AndroidHelper install progress keyed by APK file path; paths missing from
     * mInstallFileMap, which are installs not queued by this class, are ignored.
     */
    private IPackageInstallCallback mPackageInstallCallback = new IPackageInstallCallback() {
        @Override
        public void installBeginning(String fileName) {
            if (mInstallFileMap.containsKey(fileName)) {
                LogUtil.d(TAG, "installBeginning :" + fileName);
                String appName = convertNameIfNeeded(mInstallFileMap.get(fileName).mPackageName);
                // Step 1 of 3. installBeginning, installSucceeded and the package-added broadcast
                // handled in installAndroidApp each add one, and whichever comes last removes the
                // entry.
                mInstallFileMap.get(fileName).mStep++;
                handlePackageInstallEvent(appName, PACKAGE_INSTALL_EVENT_START, 0);
            }
        }

        @Override
        public void installSucceeded(String fileName) {
            LogUtil.d(TAG, "installSucceded: 000 "+fileName );
            if (mInstallFileMap.containsKey(fileName)) {
                LogUtil.d(TAG, "installSucceded:" +fileName );
                String appName = convertNameIfNeeded(mInstallFileMap.get(fileName).mPackageName);
                handlePackageInstallEvent(appName, PACKAGE_INSTALL_EVENT_FINISH, 0);
                // Counted after FINISH is sent. For example, beginning made it 1 and an already
                // handled broadcast made it 2, so this makes it 3 and the entry is dropped. If the
                // broadcast is still pending, the step stays at 2 for installAndroidApp to finish.
                mInstallFileMap.get(fileName).mStep++;
                if (mInstallFileMap.get(fileName).mStep == 3) {
                    mInstallFileMap.remove(fileName);
                }
            }
        }

        @Override
        public void installFailed(String fileName) {
            if (mInstallFileMap.containsKey(fileName)) {
                LogUtil.d(TAG, "installFailed:" + fileName );
                String appName = convertNameIfNeeded(mInstallFileMap.get(fileName).mPackageName);
                handlePackageInstallEvent(appName, PACKAGE_INSTALL_EVENT_FINISH, -16);
                // A failure sends FINISH with -16 and drops the entry at once, whatever its step.
                mInstallFileMap.remove(fileName);
            }
        }

        @Override
        public void installProcess(String fileName, int progress) {
            if (mInstallFileMap.containsKey(fileName)) {
                LogUtil.d(TAG, "installProcess :" + fileName + " progress:" + progress);
                String appName = convertNameIfNeeded(mInstallFileMap.get(fileName).mPackageName);
                handlePackageInstallEvent(appName, PACKAGE_INSTALL_EVENT_PROGRESS_UPDATE, progress);
            }
        }
    };

    /**
     * The thread is started before its looper is requested, because a HandlerThread has no looper
     * until it runs. The thread object is also the handler's callback, so every message lands in
     * MyHandlerThread.handleMessage.
     */
    private IPPackageManager() {
        mContext = Utils.getApp();
        mPackageManager = mContext.getPackageManager();
        mHandlerThread = new MyHandlerThread("PMHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerThread);
        mXRSignature = PackageUtil.getSigningInfo(mContext, mContext.getPackageName());
    }

    public void init() {
        if (mIsInit.getAndSet(true)) {
            return;
        }
        LogUtil.d(TAG, "init ...");
        // Display modes and the installer white list must be loaded before prepareInstalledApp,
        // which reads them through isWhiteListApp.
        mXRAppDisplayMode = PropertyUtil.getInt("api.xrapp.autoshow", 1);
        mAndroidAppDisplayMode = PropertyUtil.getInt("api.androidapp.autoshow", 0);
        mInstallerWhiteList = PropertyUtil.getString("api.package.installer", mDefaultInstallerWhitelist);

        // Runs before the scan so mLocaleChanged is already set when prepareInstalledApp decides
        // whether to re-add known packages.
        checkLocaleChanged();
        registerMyReceiver();
        // The white list must be loaded before the scan, which uses it to let listed packages skip
        // the filters.
        initWhiteList();
        AndroidHelper.getInstance().registerPackageInstallEventCallback(mPackageInstallCallback);
        AndroidHelper.getInstance().registerPackageUninstallEventCallback(mPackageUninstallCallback);
        IPRunnerManager.getInstance().registerRunnerManagerCallback(mRunnerManagerCallback);
        // The installed-app scan runs only when the helper is available or Android app support is
        // forced by property.
        if (AndroidHelper.getInstance().checkHelper() ||
                IPPropertyManager.getInstance().forceSupportAndroidApp()) {
            prepareInstalledApp();
        }
    }

    /**
     * Web runner type 0 calls WebApplicationRunner.registerRunner by reflection, and type 1 calls
     * the content provider's start method. Any other type does nothing. The result is always 0,
     * even when the call failed.
     */
    public int startNodeManager() {
        if (IPPropertyManager.getInstance().getWebRunnerType() == 0) {
            return invokeNodeManager("registerRunner");
        } else if (IPPropertyManager.getInstance().getWebRunnerType() == 1){
            return callNodeManagerProvider("start");
        }
        return 0;
    }

    private void initWebRunner() {
        if (IPPropertyManager.getInstance().getWebRunnerType() == 0) {
            callNodeManagerInit(IPPropertyManager.getInstance().isEnableSignVerify());
        } else if (IPPropertyManager.getInstance().getWebRunnerType() == 1) {
            callNodeManagerProvider("init");
        }
    }

    /**
     * Looks the runner up through this class's own class loader. Any reflection failure is printed
     * and ignored, and 0 is still returned.
     */
    private int callNodeManagerInit(boolean enableSignVerify) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("com.pelvovik.nodemanager.WebApplicationRunner");
            Method getInstance = cls.getMethod("getInstance");
            Method init = cls.getMethod("init", Boolean.TYPE);
            Object runner = getInstance.invoke(null);
            init.invoke(runner, enableSignVerify);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Invokes a no-argument instance method named func on the WebApplicationRunner singleton, with
     * the same failure handling as callNodeManagerInit.
     */
    private int invokeNodeManager(String func) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("com.pelvovik.nodemanager.WebApplicationRunner");
            Method getInstance = cls.getMethod("getInstance");
            Method funcMethod = cls.getMethod(func);
            Object runner = getInstance.invoke(null);
            funcMethod.invoke(runner);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Calls method func on the provider and passes the sign-verify property as the
     * enableSignVerify extra. Any exception, including a missing provider, is printed and 0 is
     * returned.
     */
    private int callNodeManagerProvider(String func) {
        try {
            Uri uri = Uri.parse("content://com.pelvovik.nodemanager");
            boolean enableSignVerify = IPPropertyManager.getInstance().isEnableSignVerify();
            Bundle args = new Bundle();
            args.putBoolean("enableSignVerify", enableSignVerify);
            mContext.getContentResolver().call(uri, func, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * On each CLOSE_WRITE of applist.json, tells native the list changed with a null bean, reloads
     * the white list and its web icons, then broadcasts APPLIST_CHANGED limited to this app's own
     * package.
     */
    private void startWatchFile(){
        String appListFile = CoreConfig.getSystemEtcPath()+"/applist.json";
        mFileObserver = new IrisFileObserver(appListFile,FileObserver.CLOSE_WRITE);
        mFileObserver.setCallback(new IrisFileObserver.FileObserverCallback() {
            @Override
            public void onEvent(int event) {
                handlePackageInfoUpdate(null, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_APPLIST_UPDATE);
                initWhiteList();
                Intent intent = new Intent("xr.intent.action.APPLIST_CHANGED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        });
        mFileObserver.startWatching();
    }
    /**
     * Rebuilds mWhiteAppList from the appList array of the app list JSON and starts icon updates
     * for web entries. Because the list is cleared first, a parse failure leaves only the entries
     * read before the exception.
     */
    private void initWhiteList() {
        mWhiteAppList.clear();
        try {
            String appListJson = PackageUtil.getPackageList(mContext);
            JSONObject jObj = new JSONObject(appListJson);
            JSONArray appArray = jObj.getJSONArray("appList");
            int len = appArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject appInfo = appArray.getJSONObject(i);
                String name = appInfo.getString("name");
                if (name.startsWith("android://")) { // for android apps
                    name = name.substring(10);
                }
                mWhiteAppList.add(name);

                boolean isWebpage = name.startsWith("http") || name.startsWith("https");
                if (isWebpage) {
                    // The icon is named after the text following the first //; when that text is
                    // host/a, the file is the icon directory plus host/a.png. An existing file is
                    // reported at once, and otherwise getUrlIcon fetches it and reports through
                    // the callback.
                    int start = name.indexOf("//");
                    String iconFile = CoreConfig.getAppIconPath(mContext) + name.substring(start+2) + ".png";

                    if (new File(iconFile).exists()) {
                        updateWebpageIcon(name, iconFile);
                    } else {
                        PackageUtil.getUrlIcon(name, iconFile, new IWebpageIconUpdate() {
                            @Override
                            public void onUpdate(String appName, String iconFile) {
                                updateWebpageIcon(appName, iconFile);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bean carries only the name and icon and is sent as a WEBPAGE_ICON_UPDATE.
     */
    private void updateWebpageIcon(String appName, String iconFile) {
        IPAppPackageInfo.AppBean appBean = new IPAppPackageInfo.AppBean();
        appBean.setName(appName);
        appBean.setIcon(iconFile);
        handlePackageInfoUpdate(appBean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_WEBPAGE_ICON_UPDATE);
    }

    /**
     * Stores the native callback pointer, replacing any earlier one; param is only logged.
     */
    public int registerPackageInfoListener(long callback, long param) {
        LogUtil.d(TAG, "registerPackageInfoListener: " + callback + " " + param);

        mCallerPtr = callback;
        return 0;
    }

    /**
     * Returns -1 when no listener is set, and 0 after clearing it.
     */
    public int unregisterPackageInfoListener() {
        LogUtil.d(TAG, "unregisterPackageInfoListener ");
        if (mCallerPtr == 0) {
            return -1;
        }
        mCallerPtr = 0;
        return 0;
    }

    /**
     * Stores the pointer that handlePackageInstallEvent calls into; passing 0 stops delivery, as
     * does the unregister method.
     */
    public int registerPackageInstallEventListener(long callback) {
        LogUtil.d(TAG, "registertPackageInstallEventListener: "+callback);
        mPackageInstallEventCallbackPtr = callback;
        return 0;
    }

    public int unregisterPackageInstallEventListener() {
        LogUtil.d(TAG, "unregistertPackageInstallEventListener");
        mPackageInstallEventCallbackPtr = 0;
        return 0;
    }

    public int registerPackageUninstallEventListener(long callback) {
        LogUtil.d(TAG, "registerPackageUninstallEventListener");
        mPackageUninstallEventCallbackPtr = callback;
        return 0;
    }

    public int unregisterPackageUninstallEventListener() {
        LogUtil.d(TAG, "unregistertPackageUninstallEventListener");
        mPackageUninstallEventCallbackPtr = 0;
        return 0;
    }

    private String getPackageNameFromAppInfoName(String appName) {
        if (appName.startsWith("android://")) {
            return appName.substring(10);
        }
        return appName;
    }

    /**
     * Seeds the native side once per process with every installed package except this app.
     * Packages that are neither XR apps nor white-listed must also be non-system (unless system
     * apps are supported) and have a launcher activity.
     */
    private void prepareInstalledApp() {
        if (mIsInstalledAppInit.getAndSet(true)) {
            return;
        }
        // get package list
        List<PackageInfo> packageInfoList = mPackageManager.getInstalledPackages(0);
        Iterator<PackageInfo> iter = packageInfoList.iterator();
        while (iter.hasNext()) {
            PackageInfo packageInfo = iter.next();
            String pkg = packageInfo.packageName;
            if (pkg.equals(mContext.getPackageName())) continue;

            // XR apps and white list apps skip the filters below
            if (!PackageUtil.isXRApp(IrisService.getAppContext(), pkg)) {
                if (!mWhiteAppList.contains(pkg)) {
                    // skip system apps unless they are supported
                    if (!IPPropertyManager.getInstance().isSupportAndroidSystemApp()
                            && ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)) {
                        continue;
                    }

                    // require a launcher activity
                    Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
                    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    resolveIntent.setPackage(pkg);
                    List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(resolveIntent,0);
                    if (resolveInfoList == null || resolveInfoList.size() <= 0) continue;
                }
            }

            AppInfo appInfo = new AppInfo();
            appInfo.pkg = pkg;
            appInfo.name = convertNameIfNeeded(pkg);
            appInfo.updateTime = packageInfo.lastUpdateTime;

            // PREPARE asks native about the package first; when a native listener is set, the
            // native result comes back without the Java callbacks being notified.
            int whiteListState = handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo), PACKAGE_EVENT.IPPACKAGEINFO_EVENT_PREPARE);
            // A non-negative result with no locale change needs no more work. Otherwise -2 or 1
            // counts as white-listed and any other result falls back to isWhiteListApp. For
            // example, 1 with mLocaleChanged set re-parses and re-adds the package after a
            // language change.
            if (whiteListState < 0 || mLocaleChanged) {
                if (whiteListState == PACKAGE_NEED_UPDATE_WHITELIST || whiteListState == PACKAGE_NO_NEED_UPDATE_WHITELIST) {
                    appInfo.whiteListApp = true;
                } else {
                    appInfo.whiteListApp = isWhiteListApp(pkg);
                }

                if (appInfo.whiteListApp) {
                    // Only white-listed packages are parsed and sent as ADD with installed set.
                    PackageUtil.parsePackageAttribute(IrisService.getAppContext(), pkg, appInfo);
                    appInfo.installed = true;
                    handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo), PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD);
                }
            }
        }
    }

    /**
     * An app is shown if it is an XR app in auto display mode, if Android apps are in auto display mode,
     * or if it was installed by a white-listed installer.
     * @param pkg
     * @return
     */
    private boolean isWhiteListApp(String pkg) {
        // XR app
        if (PackageUtil.isXRApp(IrisService.getAppContext(), pkg) && mXRAppDisplayMode == 1) {
            return true;
        }
        if (mAndroidAppDisplayMode == 1) {
            return true;
        }
        // The installer check runs only when the property gave a non-empty name, so an empty
        // property also turns off the default installer match.
        if (!TextUtils.isEmpty(mInstallerWhiteList)) {
            String installerPackage = mContext.getPackageManager().getInstallerPackageName(pkg);
            if (TextUtils.equals(mInstallerWhiteList, installerPackage)
                    || TextUtils.equals(mDefaultInstallerWhitelist, installerPackage)) {
                LogUtil.i(TAG, "isWhiteListApp installer white list app :" + pkg, true);
                return true;
            }
        }

        return false;
    }

    public Map<String, IPAppPackageInfo.AppBean> getInstalledAndroidAppList() {
        Map<String, IPAppPackageInfo.AppBean> packageList = new HashMap<>();
        List<AppInfo> appInfoList = NativeUtil.nativeGetPackageList();
        if (appInfoList.size()==0) {
            LogUtil.e(TAG,"getInstalledAndroidAppList nativeGetPackageList count=0!");
        }
        for (AppInfo appInfo : appInfoList) {
            IPAppPackageInfo.AppBean appBean = ConvertUtil.convertAppInfo2AppBean(appInfo);
            String [] pkgClsAndType = PackageUtil.getPkgClsAndStartModeByStartInfo(appBean.getName());
            if (!pkgClsAndType[2].equals("web://")) { // Android App
                // exclude XR apps when they are shown automatically
                if (mXRAppDisplayMode == 1 && PackageUtil.isXRApp(IrisService.getAppContext(), pkgClsAndType[0])) continue;
                packageList.put(pkgClsAndType[0], appBean);
            }
        }

        return packageList;
    }

    public List<AppInfo> getInstalledAppList() {
        return NativeUtil.nativeGetPackageList();
    }

    /**
     * Only queues the work; updatePackageDesc runs on the handler thread.
     */
    public void onLocaleChanged() {
        Message msg = Message.obtain();
        msg.what = LOCALE_CHANGED;
        mHandler.sendMessage(msg);
    }

    /**
     * For each non-web native entry, fetches the description again and sends UPDATE only when one
     * was found. Afterwards the current language is stored, so the next checkLocaleChanged
     * compares against it.
     */
    private void updatePackageDesc() {
        LogUtil.d(TAG, "updatePackageDesc begin");

        List<AppInfo> appInfoList = NativeUtil.nativeGetPackageList();
        for (AppInfo appInfo : appInfoList) {
            IPAppPackageInfo.AppBean appBean = ConvertUtil.convertAppInfo2AppBean(appInfo);
            String [] pkgClsAndType = PackageUtil.getPkgClsAndStartModeByStartInfo(appInfo.name);
            if (pkgClsAndType[2].equals("web://")) { // skip web apps
                continue;
            }

            String desc = PackageUtil.getPackageDesc(mContext, pkgClsAndType[0]);
            if (!TextUtils.isEmpty(desc)) {
                appBean.setDesc(desc);
                handlePackageInfoUpdate(appBean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_UPDATE );
            }
        }

        String newLanguage = Locale.getDefault().getLanguage();
        IPSystemInfoManager.getInstance().setLanguage(newLanguage);

        LogUtil.d(TAG, "updatePackageDesc end");
    }

    public int uninstallPackage(String appName) {
        LogUtil.d(TAG, "uninstallApp: " + appName);
        if (appName.startsWith("android://")) {
            String pkg = appName.substring(10);
            if (!PackageUtil.isPkgInstalled(mContext, pkg)) {
                return -6;
            }
        }

        Message msg = Message.obtain();
        msg.what = PACKAGE_UNINSTALL;
        msg.obj = appName;
        mHandler.sendMessage(msg);

        LogUtil.d(TAG, "uninstallApp: " + appName + " end");
        return 0;
    }

    /**
     * Web names skip both checks. Other names must be installed (-21 otherwise) and need the
     * helper (ERR_PERMISSION_DENIED otherwise) before being queued, and 0 only means queued.
     */
    public int clearData(String appName) {
        LogUtil.d(TAG, "clearData: " + appName);
        if (!appName.startsWith("web://")) {
            String pkg = appName;
            if (appName.startsWith("android://")) {
                pkg = appName.substring(10);
            }
            if (!PackageUtil.isPkgInstalled(mContext, pkg)) {
                return -21;
            }

            if (!AndroidHelper.getInstance().checkHelper()) {
                LogUtil.e(TAG,"clearData:permission denyed!");
                return ERR_PERMISSION_DENIED;
            }
        }

        Message msg = Message.obtain();
        msg.what = PACKAGE_CLEAR_DATA;
        msg.obj = appName;
        mHandler.sendMessage(msg);

        LogUtil.d(TAG, "clearData: " + appName + " end");
        return 0;
    }

    public boolean setAndroidPackageShow(String appName, boolean show, String category) {
        LogUtil.d(TAG, "setAndroidPackageShow: " + appName + " " + show + " orientation:"+ category);

        String name = convertNameIfNeeded(appName);
        int res = NativeUtil.nativeSetAndroidPackageShow(name, show, category);
        if (res == PACKAGE_NEED_UPDATE_WHITELIST && show) {
            IPAppPackageInfo.AppBean appBean = new IPAppPackageInfo.AppBean();
            appBean.setName(name);
            appBean.setShow(show);
            AppInfo appInfo = ConvertUtil.convertAppBean2AppInfo(appBean, null);
            // pkg keeps the name as passed, while the bean's name is the converted form.
            appInfo.pkg = appName;
            PackageUtil.parsePackageAttribute(mContext, appName, appInfo);
            appInfo.installed = true;
            appInfo.whiteListApp = true;
            handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo), PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD);
            return true;
        }
        if (res != 0) {
            return false;
        }
        return true;
    }

    /**
     * Central fan-out for app changes. The pointer is read once into a local, so an unregister
     * between the test and the call cannot hand 0 to native. With a listener set, PREPARE returns
     * the native result at once. In every other case the Java callbacks run, and res stays 0 when
     * no listener is set.
     */
    public int handlePackageInfoUpdate(IPAppPackageInfo.AppBean appBean, PACKAGE_EVENT type) {
        long callerPtr = mCallerPtr;
        int res = 0;
        if (callerPtr != 0) {
            res = NativeUtil.nativeCallPackageFunction(callerPtr, type.ordinal(), appBean, null);
            if (type == PACKAGE_EVENT.IPPACKAGEINFO_EVENT_PREPARE) return res;
         }

        // APPLIST_UPDATE comes from the file watcher with a null bean, and the loop reads
        // appBean.getName(), so that event is kept away from the Java callbacks.
        if (type != PACKAGE_EVENT.IPPACKAGEINFO_EVENT_APPLIST_UPDATE) {
            for (IPackageEventCallback callback : mPackageEventCallbackList) {
                callback.onPackageEvent(appBean.getName(), type);
            }
        }

        return res;
    }

    /**
     * Same flow as the two-argument form, with permissionList turned into a String array for
     * native; a null list passes null.
     */
    public int handlePackageInfoUpdate(IPAppPackageInfo.AppBean appBean, PACKAGE_EVENT type, List<String> permissionList) {
        int res = 0;
        if (mCallerPtr != 0) {
            String[] permissions = null;
            if (permissionList != null) {
                permissions = permissionList.toArray(new String[0]);
            }
            res = NativeUtil.nativeCallPackageFunction(mCallerPtr, type.ordinal(), appBean, permissions);
            if (type == PACKAGE_EVENT.IPPACKAGEINFO_EVENT_PREPARE) return res;
        }

        if (type != PACKAGE_EVENT.IPPACKAGEINFO_EVENT_APPLIST_UPDATE) {
            for (IPackageEventCallback callback : mPackageEventCallbackList) {
                callback.onPackageEvent(appBean.getName(), type);
            }
        }

        return res;
    }

    /**
     * Drops the event when no native install listener is set.
     */
    public void handlePackageInstallEvent(String appName, int eventType, int value) {
        if (mPackageInstallEventCallbackPtr != 0) {
            LogUtil.d(TAG, "handlePackageInstallEvent " + appName + " " + eventType + " " + value);
            NativeUtil.nativeHandlePackageInstallEvent(mPackageInstallEventCallbackPtr, appName, eventType, value);
        }
    }

    public void handlePackageUninstallEvent(String appName, int value) {
        if (mPackageUninstallEventCallbackPtr != 0) {
            LogUtil.d(TAG, "handlePackageUninstallEvent " + appName + " value:" + value);
            NativeUtil.nativeHandlePackageUninstallEvent(mPackageUninstallEventCallbackPtr, appName, value);
        }
    }

    public boolean isOrientationSwitchable(String pkg) {
        Boolean res = mPackageConfigMap.get(pkg);
        if (res != null) {
            return res.booleanValue();
        }
        return true;
    }

    /**
     * Maps internal codes for callers: -9, -4, -2 and -1 become -10000, -8 becomes -16, -5 becomes
     * -10001, and -6 and every other value pass through unchanged.
     */
    public int installPackage(String path, boolean isOverwrite) {
        int result = installPackageInternal(path, false, isOverwrite);
        if (result == -9 ||
                result == -4 || result == -2 || result == -1) {
            result = -10000;
        } else if (result == -8) {
            result = -16;
        } else if (result == -6) {
            result = -6;
        } else if (result == -5) {
            result = -10001;
        }
        return result;
    }

    /**
     * Only paths ending in apk are checked here: the helper must be present, the archive must
     * parse, and an installed copy with a higher versionCode produces a downgrade result. Every
     * other path, and each APK that passes, is queued for the handler thread.
     */
    private int installPackageInternal(String path, boolean isXRApp, boolean isOverwrite) {
        LogUtil.i(TAG,"installPackage: " + path);

        if (path.endsWith("apk")) {
            if (!AndroidHelper.getInstance().checkHelper()) {
                return ERR_PERMISSION_DENIED;
            }

            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
            if (packageInfo == null) {
                return ERR_PACKAGE_PARSE_FAILURE;
            }

            String pkg = packageInfo.packageName;
            try {
                // MATCH_UNINSTALLED_PACKAGES also finds packages that were uninstalled with their
                // data kept. NameNotFoundException means nothing is installed, and the install
                // goes ahead.
                PackageInfo installedPackageInfo = pm.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                if (packageInfo.versionCode < installedPackageInfo.versionCode) {
                    LogUtil.e(TAG,"installPackage failed : version downgrade");
                    final String appName = convertNameIfNeeded(pkg);
                    // The refusal is posted as START then FINISH with ERR_VERSION_DOWNGRADE on the
                    // platform looper rather than sent inline. The method still returns 0, so
                    // callers learn of it only from the events.
                    Handler handler = new Handler(IPPlatformLooper.getInstance().getLooper());
                    handler.post(()->{
                        handlePackageInstallEvent(appName, PACKAGE_INSTALL_EVENT_START, 0);
                        handlePackageInstallEvent(appName, PACKAGE_INSTALL_EVENT_FINISH, ERR_VERSION_DOWNGRADE);
                    });
                    return 0;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        Message msg = Message.obtain();
        msg.what = PACKAGE_INSTALL_APK;
        msg.obj = path;
        mHandler.sendMessage(msg);

        return 0;
    }

    /**
     * Handles a system PACKAGE_ADDED on the handler thread. PREPARE is asked first, and a result
     * of 0, which is also what comes back with no native listener, returns -1 and adds nothing.
     */
    private int installAndroidApp(String packageName) {
        LogUtil.d(TAG, "installAndroidApp: " + packageName);
        AppInfo appInfo = new AppInfo();
        appInfo.pkg = packageName;
        appInfo.name = convertNameIfNeeded(packageName);

        String installerPackageName = mContext.getPackageManager().getInstallerPackageName(packageName);

        int res = handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo), PACKAGE_EVENT.IPPACKAGEINFO_EVENT_PREPARE);
        if (res == 0) {
            return -1;
        }
        // White-listed if Android apps show automatically, if the installer is one of the allowed
        // ones, if native answered PACKAGE_NEED_UPDATE_WHITELIST, or if it is an XR app. A match
        // in the loop below overrides all of these.
        if (mAndroidAppDisplayMode == 1) {
            appInfo.whiteListApp = true;
        } else if (TextUtils.equals(mInstallerWhiteList, installerPackageName)
                || TextUtils.equals(mDefaultInstallerWhitelist, installerPackageName)) {
            appInfo.whiteListApp = true;
        } else {
            appInfo.whiteListApp = (res==PACKAGE_NEED_UPDATE_WHITELIST) || PackageUtil.isXRApp(IrisService.getAppContext(), packageName);
        }
        // An install queued by installPackage is always shown. This broadcast is one of the three
        // steps counted in InstallFileInfo, and only the first entry for the package is counted.
        // Removing during iteration is allowed on a ConcurrentHashMap, and the loop breaks right
        // after.
        for (Map.Entry<String, InstallFileInfo> entry : mInstallFileMap.entrySet()) {
            if (packageName.equals(entry.getValue().mPackageName)) {
                appInfo.whiteListApp = true;
                entry.getValue().mStep++;
                if (entry.getValue().mStep == 3) {
                    mInstallFileMap.remove(entry.getKey());
                }
                break;
            }
        }
        appInfo.installed = true;
        appInfo.beUninstalled = false;
        PackageUtil.parsePackageAttribute(mContext,packageName, appInfo);
        IPAppPackageInfo.AppBean appBean = ConvertUtil.convertAppInfo2AppBean(appInfo);
        // A package that is not white-listed is parsed but never sent.
        if (appInfo.whiteListApp) {
            handlePackageInfoUpdate(appBean, PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD);
        }
        return 0;
    }

    // add android app on the "xr.intent.action.PACKAGE_ADDED" broadcast
    private int addAndroidApp(String packageName) {
        LogUtil.d(TAG, "addAndroidApp: " + packageName);
        if (packageName.contains("://")
                && !packageName.startsWith("android://")) { // for webapp, do nothing
            LogUtil.e(TAG, "addAndroidAppp invalid pkgName:"+packageName);
            return -1;
        }

        if (packageName.startsWith("android://")) {
            packageName = packageName.substring(10); // remove android://
        }

        AppInfo appInfo = new AppInfo();
        appInfo.pkg = packageName;
        appInfo.name = convertNameIfNeeded(packageName);
        appInfo.whiteListApp = true;
        appInfo.installed = PackageUtil.isPkgInstalled(mContext, packageName);
        appInfo.beUninstalled = false;
        PackageUtil.parsePackageAttribute(mContext, packageName, appInfo);
        handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo),PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD);

        return 0;
    }

    // remove android app on the "xr.intent.action.PACKAGE_REMOVED" broadcast
    private void removeAndroidApp(String pkgName) {
        LogUtil.d(TAG, "removeAndroidApp: " + pkgName);
        // Same name handling as addAndroidApp; the REMOVE bean carries only pkg and beUninstalled.
        if (pkgName.contains("://")
                && !pkgName.startsWith("android://")) { // for webapp, do nothing
            LogUtil.e(TAG, "removeAndroidApp invalid pkgName:"+pkgName);
            return;
        }

        if (pkgName.startsWith("android://")) {
            pkgName = pkgName.substring(10); // remove android://
        }

        AppInfo appInfo = new AppInfo();
        appInfo.beUninstalled = true;
        appInfo.pkg = pkgName;
        handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo), PACKAGE_EVENT.IPPACKAGEINFO_EVENT_REMOVE);
    }

    private String convertNameIfNeeded(final String packageName) {
        if (!packageName.startsWith("web://")
            && !packageName.startsWith("android://")) {
            return "android://" + packageName;
        }

        return packageName;
    }

    private void uninstallAndroidApp(String packageName) {
        LogUtil.i(TAG, "uninstallAndroidApp: " + packageName);
        AppInfo appInfo = new AppInfo();
        appInfo.installed = false;
        appInfo.pkg = packageName;
        appInfo.name = convertNameIfNeeded(packageName);
        handlePackageInfoUpdate(ConvertUtil.convertAppInfo2AppBean(appInfo), PACKAGE_EVENT.IPPACKAGEINFO_EVENT_REMOVE);
    }

    private void removeWebAppFile(String appName) {
        LogUtil.i(TAG, "removeWebAppFile " + appName);
        String name = appName.substring(6); // remove "web://"
        String rootPath = CoreConfig.getWebAppRootPath(mContext);
        String appPath = rootPath + name + File.separator;
        LogUtil.d(TAG, "removeWebAppFile " + appPath);
        if (!isInsideFolder(rootPath, appPath)) {
            LogUtil.e(TAG, "removeWebAppFile invalid app name:" + appName);
            return;
        }
        FileUtil.delete(appPath);
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. A separator is
     * appended to base so a sibling such as /r2 does not match /r. target must also be longer than
     * base, so base itself is refused. For example, with base /r/ and name ../x, the target /x
     * fails. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.startsWith(base) && target.length() > base.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the data folder of the named web app for the current user, checked against that
     * user's app data folder the same way as removeWebAppFile.
     */
    private void removeWebDataFile(String appName) {
        LogUtil.i(TAG, "removeWebDataFile " + appName);
        String name = appName.substring(6); // remove "web://"
        String userName = IPUserManager.getInstance().getCurrentUserName();
        String userAppDataPath = IPUserManager.getInstance().getUserAppDataPath(userName);
        String appPath = userAppDataPath + File.separator + name + "/data/";

        LogUtil.d(TAG, "removeWebDataFile " + appPath);
        if (!isInsideFolder(userAppDataPath + File.separator, appPath)) {
            LogUtil.e(TAG, "removeWebDataFile invalid app name:" + appName);
            return;
        }
        FileUtil.delete(appPath);
    }

    /**
     * Only undoes an init that ran. It unregisters the receiver, quits the handler thread so
     * queued messages are dropped and later ones are not handled, and stops the watcher if there
     * is one.
     */
    public void exit() {
        LogUtil.d(TAG, "exit ...");
        if (!mIsInit.getAndSet(false)) {
            return;
        }

        if (myBroadcastReceiver != null && IrisService.getAppContext() != null) {
            IrisService.getAppContext().unregisterReceiver(myBroadcastReceiver);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
    }

    private void registerMyReceiver() {
        // No handler is passed, so onReceive runs on the main thread of the context returned by
        // IrisService.
        Context appContext = IrisService.getAppContext();
        myBroadcastReceiver = new IPPackageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("xr.intent.action.PACKAGE_ADDED");
        filter.addAction("xr.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        // The xr actions come from other apps: only senders holding this permission (the system
        // holds all) reach this receiver.
        appContext.registerReceiver(myBroadcastReceiver, filter, "ixr.permission.BROADCAST_MESSAGE", null);
    }

    /**
     * Runs every queued request in order on the PMHandlerThread, so installs, uninstalls,
     * clear-data and package-added or removed handling never overlap each other.
     */
    private class MyHandlerThread extends HandlerThread implements Handler.Callback {

        MyHandlerThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PACKAGE_INSTALL_APK:
                    String path = (String) msg.obj;
                    if (path.endsWith("apk")) {
                        // The path is recorded with its package name before the helper starts, so
                        // the helper's path-keyed callbacks can find it. Installing the same path
                        // again replaces the entry and resets its step.
                        String pkg = PackageUtil.getPackageName(mContext, path);
                        InstallFileInfo info = new InstallFileInfo();
                        info.mPackageName = pkg;
                        info.mStep = 0;
                        mInstallFileMap.put(path, info);
                        AndroidHelper.getInstance().installPackage((String) msg.obj);
                    } else {
                        // Non-APK paths go to the runner manager, and their progress is not
                        // tracked in mInstallFileMap.
                        IPRunnerManager.getInstance().installPackage(path);
                    }
                    break;
                case PACKAGE_UNINSTALL:
                    IPPackageManager.this.handlePackageUninstall((String) msg.obj);
                    break;
                case PACKAGE_CLEAR_DATA:
                    IPPackageManager.this.handlePackageClearData((String) msg.obj);
                    break;
                case PACKAGE_REMOVED:
                    uninstallAndroidApp((String) msg.obj);
                    break;
                case PACKAGE_ADDED:
                    installAndroidApp((String) msg.obj);
                    break;
                case LOCALE_CHANGED:
                    updatePackageDesc();
                    break;
            }
            // Every message counts as handled, unknown codes included.
            return true;
        }
    }

    /**
     * mStep counts installBeginning, installSucceeded and the package-added broadcast; the entry
     * leaves mInstallFileMap when it reaches 3 or on a failed install.
     */
    private static class InstallFileInfo {
        String mPackageName;
        int mStep;
    }

    /**
     * Fills a fresh AppInfo through parsePackageAttribute, which other callers give a package
     * name, and returns that AppInfo as JSON.
     */
    public String getPackageInfo(String path) {
        AppInfo packageInfo = new AppInfo();
        PackageUtil.parsePackageAttribute(mContext, path, packageInfo);

        return packageInfo.getJson();
    }

    /**
     * Reads an archive file into an AppInfo and returns its JSON.
     */
    public String parsePackageInfo(String path) {
        AppInfo packageInfo = PackageUtil.parsePackageArchiveInfo(mContext, path);

        return packageInfo.getJson();
    }

    private class IPPackageReceiver extends BroadcastReceiver {
        public IPPackageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // System ADDED and REMOVED broadcasts only queue the package name for the handler
            // thread, and REPLACED is only logged. The xr actions are handled right here on the
            // receiver's thread; they take the name from the packageName extra and ignore intents
            // without it.
            String action = intent.getAction();
            if (null == action) return;

            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    LogUtil.d("onReceive: added ", intent.getData().getSchemeSpecificPart());
                    if (intent.getData() != null) {
                        Message msg = Message.obtain();
                        msg.what = PACKAGE_ADDED;
                        msg.obj = intent.getData().getSchemeSpecificPart();
                        mHandler.sendMessage(msg);
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    LogUtil.d("onReceive: removed ", intent.getData().getSchemeSpecificPart());
                    if (intent.getData() != null) {
                        Message msg = Message.obtain();
                        msg.what = PACKAGE_REMOVED;
                        msg.obj = intent.getData().getSchemeSpecificPart();
                        mHandler.sendMessage(msg);
                    }
                    break;
                case Intent.ACTION_PACKAGE_REPLACED:
                    LogUtil.d("onReceive: replaced ", intent.getData().getSchemeSpecificPart());
                    break;
                case "xr.intent.action.PACKAGE_ADDED":
                    String name = intent.getStringExtra("packageName");
                    if (name != null) {
                        addAndroidApp(name);
                    }
                    break;
                case "xr.intent.action.PACKAGE_REMOVED":
                    String pkgName = intent.getStringExtra("packageName");
                    if (pkgName != null) {
                        removeAndroidApp(pkgName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handlePackageUninstall(String appName) {
        LogUtil.d(TAG, "handlePackageUninstall name:" + appName);

        // Names with a non-android scheme go to the runner manager. Others resolve to a package
        // through index 0 of the start info. A package that is not installed is reported at once
        // as -6, and a helper result of -1 as -22. Any other result waits for
        // mPackageUninstallCallback.
        if (appName.contains("://") && !appName.startsWith("android://")) {// for web app
            IPRunnerManager.getInstance().uninstallPackage(appName);
        } else {
            String pkg = PackageUtil.getPkgClsAndStartModeByStartInfo(appName)[0];
            if (!PackageUtil.isPkgInstalled(mContext, pkg)) {
                handlePackageUninstallEvent(appName, -6);
                return;
            }
            int res = AndroidHelper.getInstance().uninstallPackage(pkg);
            if (res == -1) {
                handlePackageUninstallEvent(appName, -22);
            }
        }
    }

    private void handlePackageClearData(String appName) {
        LogUtil.d(TAG, "handlePackageClearData name:" + appName);
        if (appName.startsWith("web://")) {
            removeWebDataFile(appName);
        } else {
            String pkg = getPackageNameFromAppInfoName(appName); // remove android://
            AndroidHelper.getInstance().clearData(pkg);
        }
    }

    /**
     * Compares the current language with the one IPSystemInfoManager stored. On a difference it
     * sets mLocaleChanged and stores the new language, so one change raises the flag only once.
     */
    private void checkLocaleChanged() {
        LogUtil.d(TAG, "checkLocaleChanged");
        String oldLanguage = IPSystemInfoManager.getInstance().getLanguage();
        String newLanguage = Locale.getDefault().getLanguage();
        if (!newLanguage.equals(oldLanguage)) {
            mLocaleChanged = true;
            IPSystemInfoManager.getInstance().setLanguage(newLanguage);
        }
    }

    /**
     * True when pkg has the same signing info string as this app.
     */
    public boolean isSystemSignature(String pkg) {
        String signature = PackageUtil.getSigningInfo(mContext, pkg);

        return mXRSignature.equals(signature);
    }

    /**
     * Reads the name of each entry in the user's packages_config.json. A JSON error ends the read
     * and returns the names collected so far.
     */
    private List<String> getPackageList(String userName) {
        List<String> packageList = new ArrayList<>();
        try {
            String userConfigPath = IPUserManager.getInstance().getUserConfigFilePath(userName);
            String configPath = userConfigPath + "/packages_config.json";
            String configStr = FileIOUtil.readFile2String(configPath);
            JSONObject jObj = new JSONObject(configStr);
            JSONArray configArray = jObj.getJSONArray("packages_config");
            int len = configArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject configInfo = configArray.getJSONObject(i);
                String name = configInfo.getString("name");
                packageList.add(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packageList;
    }

    private void addToPackageList(String userName, String packageName) {
    }

    private void removeFromPackageList(String userName, String packageName) {
    }

    public void initPackageList(String userName) {
    }

    // PackageEvent Callback

    public interface IPackageEventCallback {
        /**
         * Receives the bean's name and the event type for each event except APPLIST_UPDATE.
         */
        void onPackageEvent(String packageName, PACKAGE_EVENT type);
    }

    /**
     * Duplicates are skipped by equals. Callbacks run in registration order on whichever thread
     * sends the event.
     */
    public void registerPackageEventCallback(IPackageEventCallback callback) {
        if (!mPackageEventCallbackList.contains(callback)) {
            mPackageEventCallbackList.add(callback);
        }
    }

    // webpage icon

    public interface IWebpageIconUpdate {
        /**
         * Passed to PackageUtil.getUrlIcon by initWhiteList; its onUpdate forwards the icon as a
         * WEBPAGE_ICON_UPDATE.
         */
        void onUpdate(String appName, String iconFile);
    }
}
