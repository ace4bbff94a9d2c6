/*
 * Starts a native system server for an XR runtime and gives it access to Android services. XRMain
 * stores the app context, starts a HandlerThread and binds to a binder pool service in this
 * package. Once connected, the layer and vsync binders are wrapped in an IPLayerCaller, and a new
 * thread reads module.json, initialises the Java-side managers, registers Java objects with native
 * code and calls nativeStartSystemServer. Native code reports back through mSystemListener: on
 * ready it registers broadcast receivers and announces readiness; on destroy it unregisters them,
 * releases managers and announces destruction.
 */
package com.pelvovik.systemserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvovik.iriscoreservice.binderpool.IBinderPool;
import com.pelvovik.iriscoreservice.binderpool.ILayerManager;
import com.pelvovik.iriscoreservice.binderpool.IVSyncManager;
import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.handler.MessageHandler;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.IPAccountManager;
import com.pelvovik.systemserver.manager.IPAudioManager;
import com.pelvovik.systemserver.manager.IPBatteryManager;
import com.pelvovik.systemserver.manager.IPBluetoothManager;
import com.pelvovik.systemserver.manager.IPConnectivityManager;
import com.pelvovik.systemserver.manager.IPDeviceManagerProxy;
import com.pelvovik.systemserver.manager.IPSettings;
import com.pelvovik.systemserver.manager.IPSoundPool;
import com.pelvovik.systemserver.manager.IPTelephonyManager;
import com.pelvovik.systemserver.manager.IPTimeZone;
import com.pelvovik.systemserver.manager.IPWifiManager;
import com.pelvovik.systemserver.manager.app.IPAppManager;
import com.pelvovik.systemserver.manager.language.IPLanguageManager;
import com.pelvovik.systemserver.manager.netservice.IPNetServiceManager;
import com.pelvovik.systemserver.manager.notification.IPNotificationManager;
import com.pelvovik.systemserver.manager.ota.IPOtaManager;
import com.pelvovik.systemserver.manager.runner.IPRunnerManager;
import com.pelvovik.systemserver.platform.IPDeviceInfoReceiver;
import com.pelvovik.systemserver.platform.IPIrisServiceCallerImp;
import com.pelvovik.systemserver.platform.IPLayerCaller;
import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.systemserver.platform.IPSystemListener;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.virtualdisplay.VirtualDisplayProxy;
import com.pelvovik.utils.FileIOUtil;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;
import com.pelvovik.xrenv.util.XRNativeHandler;

/**
 * provide android-platform interface, provide android service interface
 */
public class ModuleBridge {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed instance.
     */
    private volatile static ModuleBridge sInstance = null;

    private ModuleBridge() {

    }

    /**
     * The unlocked fast path serves every call after the first; the second null check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static ModuleBridge getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (ModuleBridge.class) {
            if (sInstance == null) {
                sInstance = new ModuleBridge();
            }
        }
        return sInstance;
    }

    public String TAG = "ModuleBridge_SystemServer";
    Context mContext;
    HandlerThread mHandlerThread;
    IPIrisServiceCallerImp mCaller;

    /**
     * Always returns 0; the server itself starts later and asynchronously, from the binder pool
     * connection callback. mContext and mHandlerThread are set before binding because
     * SystemServerRunnable reads mContext and posts to this thread's looper.
     */
    public int XRMain() {
        Log.d(TAG, "init system server");

        mContext = Utils.getApp();
        mHandlerThread = new HandlerThread("SystemServer");
        mHandlerThread.start();
        initLayerManager();
        return 0;
    }

    /**
     * Only calls into native code and always returns 0; receivers and managers are released in
     * onXRSystemDestroy, not here.
     */
    public int XRExit() {
        Log.d(TAG, "exit system server");
        nativeXRExit();
        return 0;
    }

    /**
     * The native methods resolve against libsystemserver, which the static initializer loads
     * before any instance exists.
     */
    private native String nativeGetComponentRootDirectory();

    private native void nativeStartSystemServer(IPSystemListener listener,
        String jModuleConfig, String resourceRootPath);

    private native void nativeXRExit();

    /**
     * The pool returns a different binder for each index passed to queryBinder: 0 for the layer
     * manager and 1 for the vsync manager.
     */
    private static final String ACTION_BINDER_POOL = "com.xr.action.binderPool";
    private static final int BINDER_LAYER_MANAGER = 0x00;
    private static final int BINDER_VSYNC_MANAGER = 0x01;
    private IPLayerCaller mLayerCaller;
    /**
     * Holds the boolean returned by bindService, which is false when no matching service could be
     * bound.
     */
    private boolean mServiceBinded;
    /**
     * Callbacks for the binder pool binding, delivered after initLayerManager's bindService call.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected: " + service.toString());
            IBinderPool binderPool = IBinderPool.Stub.asInterface(service);
            // If either queryBinder call throws RemoteException, mLayerCaller is left unset and
            // SystemServerRunnable never starts; only a stack trace is printed.
            try {
                ILayerManager layerManagerBinder = ILayerManager.Stub.asInterface(
                    binderPool.queryBinder(BINDER_LAYER_MANAGER));
                IVSyncManager vSyncManager = IVSyncManager.Stub.asInterface(
                    binderPool.queryBinder(BINDER_VSYNC_MANAGER));
                mLayerCaller = new IPLayerCaller(layerManagerBinder, vSyncManager);
                // The native server runs on its own thread rather than on the thread that delivers
                // this callback.
                new Thread(new SystemServerRunnable()).start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing is torn down on disconnect; mLayerCaller keeps the old binders.
            LogUtil.d(TAG, "onServiceConnected: " + name.toString());
        }
    };

    /**
     * setPackage limits the intent to services in this app's package. BIND_AUTO_CREATE makes the
     * system create the service if it is not already running.
     */
    private void initLayerManager() {
        // connect binder pool service
        Context context = Utils.getApp();
        Intent intent = new Intent(ACTION_BINDER_POOL);
        intent.setPackage(context.getPackageName());
        mServiceBinded = context.bindService(intent, mServiceConnection,
            Context.BIND_AUTO_CREATE);
    }

    /**
     * Native code receives this object under the name "AndroidUtil", so public methods like this
     * one are reachable from it. With a usable AndroidHelper the helper's result is returned.
     * Otherwise the request is broadcast within this package for a receiver handling
     * ACTION_SET_PRIORITY, and -1 is returned because the priority has not been applied by the
     * time this returns.
     */
    public int setThreadPriority(int pid, int tid, int pri) {
        LogUtil.d(TAG, "setThreadPriority tid:(" + tid + "),pri(" + pri + ")");
        if (AndroidHelper.getInstance().checkHelper()) {
            return AndroidHelper.getInstance().setThreadPriority(pid, tid, pri);
        } else {
            String ACTION_SET_PRIORITY = "ACTION_SET_PRIORITY";
            Intent priIntent = new Intent(ACTION_SET_PRIORITY);
            priIntent.setPackage(mContext.getPackageName());
            priIntent.putExtra("tid", tid);
            priIntent.putExtra("pid", pid);
            priIntent.putExtra("pri", pri);
            mContext.sendBroadcast(priIntent);
            LogUtil.d(TAG, "sendbroadcast ACTION_SET_PRIORITY, tid:" + tid);
            return -1;
        }
    }

    /**
     * Runs once per binder pool connection. Config loading, library preloading and manager setup
     * all complete before nativeStartSystemServer.
     */
    private class SystemServerRunnable implements Runnable {

        @Override
        public void run() {
            LogUtil.i(TAG, "Running System Server ...", true);
            Thread.currentThread().setName("SystemServer-Native");

            // The config path is the native component root plus a fixed suffix; for a root of
            // "/data/app/x" it becomes "/data/app/x/assets/module.json".
            String configFile = nativeGetComponentRootDirectory() + "/assets/module.json";
            LogUtil.d(TAG, "configFile:" + configFile);
            final String jModuleConfig = FileIOUtil.readFile2String(configFile);
            // Libraries named in the config are preloaded before any manager or the native server
            // starts.
            XRNativeHandler.nativePreloadLibrary(jModuleConfig);
            // Manager initialisation runs in this order on this thread; only some of the managers
            // take the context.
            IPAccountManager.getInstance().init(mContext);
            IPBatteryManager.getInstance().init();
            IPBluetoothManager.getInstance().init(mContext);
            IPWifiManager.getInstance().init();
            IPSettings.getInstance().init();
            IPRunnerManager.getInstance().init();
            IPNetServiceManager.getInstance().init();
            IPLanguageManager.getInstance().init();
            IPNotificationManager.getInstance().init();
            IPTimeZone.getInstance().init(mContext);
            // Telephony and connectivity setup runs later on the SystemServer HandlerThread, which
            // has a Looper. It is not awaited, so it may finish after nativeStartSystemServer has
            // been called.
            new Handler(mHandlerThread.getLooper()).post(() -> {
                IPTelephonyManager.init();
                IPConnectivityManager.getInstance().init();
            });
            // Set the calling interface of native layer
            mCaller = new IPIrisServiceCallerImp();
            // Both objects are registered by name before nativeStartSystemServer, so native code
            // can find them when the server starts.
            XRNativeHandler.nativeSetJavaObject("IPIrisServiceCaller", mCaller);
            XRNativeHandler.nativeSetJavaObject("AndroidUtil", ModuleBridge.this);

            nativeStartSystemServer(mSystemListener, jModuleConfig,
                CoreConfig.getResourceRootPath(mContext));

            // Reached only after nativeStartSystemServer returns.
            LogUtil.i(TAG, "system server native thread end", true);
        }
    }

    /**
     * Callbacks invoked by native code on system server lifecycle events.
     */
    IPSystemListener mSystemListener = new IPSystemListener() {

        @Override
        public void onGuard() {
            LogUtil.i(TAG, "onGuard", true);
        }

        @Override
        public void onXRSystemReady() {
            LogUtil.i(TAG, "onXRSystemReady", true);
            registerReceiver();
            // Resumes an OTA bundle that restarted the system server before it finished.
            IPOtaManager.getInstance().checkUpdateStatus();
            Intent intentReady =
                new Intent("xr.intent.action.ACTION_IRIS_SERVICE_READY");
            intentReady.setPackage(mContext.getPackageName());
            // Delivered only to receivers in this package that hold the broadcast permission.
            mContext.sendBroadcast(intentReady,
                "ixr.permission.BROADCAST_MESSAGE");
        }

        @Override
        public void onXRSystemDestroy() {
            // Receivers are removed before releaseAll, so broadcasts stop reaching managers that
            // are being shut down.
            LogUtil.i("Shutdown", "onXRSystemDestroy", true);
            unregisterReceiver();
            releaseAll();
            Intent intentDestroy =
                new Intent("xr.intent.action.ACTION_IRIS_SERVICE_DESTROY");
            intentDestroy.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intentDestroy,
                "ixr.permission.BROADCAST_MESSAGE");
        }
    };

    /**
     * Non-null exactly while the receivers are registered; registerReceiver and unregisterReceiver
     * use it as that flag.
     */
    private IPDeviceInfoReceiver mDeviceInfoReceiver;
    public static final String BROAD_AUDIO_CHANGED =
        "android.media.VOLUME_CHANGED_ACTION";

    private void registerReceiver() {
        // Guards against registering the receivers twice, which would deliver every system
        // broadcast twice.
        if (mDeviceInfoReceiver != null) {
            throw new IllegalStateException("registerReceiver more than one time !");
        }

        IntentFilter systemIntentFilter = new IntentFilter();
        // Audio
        systemIntentFilter.addAction(BROAD_AUDIO_CHANGED);
        systemIntentFilter.addAction(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED);
        // Battery
        systemIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Wifi
        systemIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        systemIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        systemIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        systemIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        systemIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Bluetooth
        systemIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        systemIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        systemIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        systemIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        systemIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Timezone
        systemIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        systemIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        systemIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        systemIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        systemIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        systemIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        systemIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        systemIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        systemIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        systemIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered without a permission, so it receives the system broadcasts listed above.
        mDeviceInfoReceiver = new IPDeviceInfoReceiver();
        mContext.registerReceiver(mDeviceInfoReceiver, systemIntentFilter);

        // permission request
        IntentFilter permissionIntentFilter = new IntentFilter();
        permissionIntentFilter.addAction("xr.intent.action.HIDE_WINDOW");
        permissionIntentFilter.addAction("xr.intent.action.SHOW_WINDOW");
        permissionIntentFilter.addAction("xr.intent.action.GLASS_ON");
        permissionIntentFilter.addAction("xr.intent.action.GLASS_OFF");
        permissionIntentFilter.addAction("xr.intent.action.ACTION_QUIT_IRIS_SERVICE");
        permissionIntentFilter.addAction("xr.intent.action.RESUME_TOP_APP");
        mPermissionReceiver = new IPPermissionBroadReceiver();
        // Requiring the permission means only senders holding it can deliver these control
        // actions. The null scheduler runs onReceive on the main thread.
        mContext.registerReceiver(mPermissionReceiver, permissionIntentFilter,
            "ixr.permission.BROADCAST_MESSAGE", null);
        LogUtil.d(TAG, "registerReceiver PermissionReceiver");
    }

    private IPPermissionBroadReceiver mPermissionReceiver;

    /**
     * Handles the permission-protected control actions; any action not matched by the switch is
     * ignored.
     */
    private class IPPermissionBroadReceiver extends BroadcastReceiver {

        private static final String TAG = "IPPermissionBroadReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action is dropped before the switch.
            if (action == null) {
                return;
            }

            switch (action) {
                case "xr.intent.action.GLASS_ON":
                    LogUtil.i(TAG, "onReceive: ACTION_GLASS_ON", true);
                    // Power mode 1 means glasses on; GLASS_OFF passes 0.
                    IPDeviceManagerProxy.getInstance().onPowerModeChanged(1);
                    break;
                case "xr.intent.action.GLASS_OFF":
                    LogUtil.i(TAG, "onReceive: ACTION_GLASS_OFF", true);
                    IPDeviceManagerProxy.getInstance().onPowerModeChanged(0);
                    break;
                case "xr.intent.action.HIDE_WINDOW": {
                    LogUtil.d(TAG, "ACTION_HIDE_WINDOW");
                    String pkg = intent.getStringExtra("packageName");
                    // The "enable" extra defaults to false for HIDE_WINDOW and to true for
                    // SHOW_WINDOW. A missing packageName is passed on as null.
                    boolean focus = intent.getBooleanExtra("enable", false);
                    VirtualDisplayProxy.getInstance().setWindowStatus(pkg, false, focus);
                    break;
                }
                case "xr.intent.action.SHOW_WINDOW": {
                    LogUtil.d(TAG, "ACTION_SHOW_WINDOW");
                    String pkg = intent.getStringExtra("packageName");
                    boolean focus = intent.getBooleanExtra("enable", true);
                    VirtualDisplayProxy.getInstance().setWindowStatus(pkg, true, focus);
                    break;
                }
                case "xr.intent.action.ACTION_QUIT_IRIS_SERVICE": {
                    LogUtil.i("Shutdown", "onReceive: ACTION_QUIT_IRIS_SERVICE", true);
                    quitIrisSystem();
                    break;
                }
                case "xr.intent.action.RESUME_TOP_APP": {
                    LogUtil.i(TAG, "onReceive: ACTION_RESUME_TOP_APP", true);
                    String packageName = intent.getStringExtra("topPackage");
                    // A missing topPackage extra is passed on as null.
                    MessageHandler.sendResumeMsg(packageName);
                    break;
                }
            }
        }
    }

    /**
     * Posts a native semaphore; this is the only shown code path triggered by
     * ACTION_QUIT_IRIS_SERVICE.
     */
    private void quitIrisSystem() {
        LogUtil.i("Shutdown", "quitIrisSystem", true);
        NativeUtil.nativeSemaphorePost();
    }

    /**
     * Each receiver field is nulled after unregistering, so a repeated call does nothing and
     * registerReceiver can run again. If the first unregister throws, the exception is caught and
     * the permission receiver stays registered, with its field still set.
     */
    private void unregisterReceiver() {
        try {
            if (mDeviceInfoReceiver != null) {
                mContext.unregisterReceiver(mDeviceInfoReceiver);
                mDeviceInfoReceiver = null;
            }
            if (mPermissionReceiver != null) {
                mContext.unregisterReceiver(mPermissionReceiver);
                mPermissionReceiver = null;
                LogUtil.d(TAG, "unregisterReceiver PermissionReceiver");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this instance so that overlapping calls release the managers one after
     * another rather than concurrently.
     */
    private synchronized void releaseAll() {
        IPAppManager.getInstance().exit();
        IPPlatformLooper.getInstance().exit();
        IPAudioManager.getInstance().exit();
        IPSoundPool.getInstance().exit();
        IPConnectivityManager.getInstance().exit();
        IPNotificationManager.getInstance().exit();
        VirtualDisplayProxy.getInstance().release();
    }

    static {
        // Loaded once with the class, before any native method in this class can be called.
        System.loadLibrary("systemserver");
    }
}
