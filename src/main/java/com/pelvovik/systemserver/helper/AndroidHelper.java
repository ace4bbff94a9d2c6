/*
 * Singleton client that sends system requests to a separate helper app through that app's content
 * provider and turns the replies into plain Java values. Each request packs its arguments into a
 * Bundle and goes through the private call(). Most methods read one typed value back and fall back
 * to a default when the reply is null or lacks the key. Events travel the other way through one
 * binder stub, mCallback, which is registered with the provider once per named monitor; onCallback
 * picks the handler by method name and hands the data to stored listeners or to other manager
 * singletons. Building the instance sends a handshake that carries the virtual display monitor
 * mode, then records whether the helper package is installed. mMonitorList keeps each monitor name
 * sent for registration so that release() can unregister them again.
 */
package com.pelvovik.systemserver.helper;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.InputEvent;
import android.view.Surface;

import com.pelvovik.androidhelper.IAndroidHelperCallback;
import com.pelvovik.systemserver.manager.IPBluetoothManager;
import com.pelvovik.systemserver.manager.IPPropertyManager;
import com.pelvovik.systemserver.manager.callback.IPackageInstallCallback;
import com.pelvovik.systemserver.manager.callback.IPackageUninstallCallback;
import com.pelvovik.systemserver.manager.callback.IPermissionEventCallback;
import com.pelvovik.systemserver.manager.callback.IUpdateRomCallback;
import com.pelvovik.systemserver.manager.notification.IPNotificationManager;
import com.pelvovik.systemserver.manager.permission.IPPermissionManager;
import com.pelvovik.systemserver.utils.IStartScanWifiDisplayCallback;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.systemserver.virtualdisplay.OnAppClosedCallback;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No public method reads mHelperStatus before sending a request, so callers that need the helper
 * check checkHelper() themselves; every request goes through call() whether or not the package is
 * present.
 */
public class AndroidHelper {
    private static final String TAG = AndroidHelper.class.getSimpleName();
    /**
     * volatile is required by the double-checked locking in getInstance(), so a thread that sees a
     * non-null reference also sees the fully built object.
     */
    private volatile static AndroidHelper sInstance;
    private Context mContext;
    /**
     * Authority of the helper's content provider; the constructor turns it into mHelperUri, and
     * the same literal is used as the package name for the install check.
     */
    private static String authorities = "com.pelvovik.androidhelper";
    /**
     * Target URI for every ContentResolver.call made by call(); it is set once in the constructor
     * before the handshake uses it.
     */
    private Uri mHelperUri;
    // Whether the helper package is installed on the device
    private boolean mHelperStatus;
    /**
     * Copy-on-write lists let onCallback loop over listeners on a binder thread while register and
     * unregister change the list, without a ConcurrentModificationException; whether each list is
     * empty decides when its monitor is registered with the provider.
     */
    private List<IPackageInstallCallback> mPkgInstallCallback = new CopyOnWriteArrayList<>();
    private List<IPackageUninstallCallback> mPkgUninstallCallback = new CopyOnWriteArrayList<>();
    /**
     * The single-slot listeners below each hold only the most recent registration, so a second
     * register call replaces the earlier listener instead of adding to it.
     */
    private OnAppClosedCallback mStackListenerCallback;
    private IUpdateRomCallback mUpdateRomCallback;
    private IStartScanWifiDisplayCallback mScanWifiDisplayCallback;
    private IPermissionEventCallback mPermissionEventCallback;

    /**
     * Gets one entry per registerCallback call, so registering the same monitor twice stores its
     * name twice and release() then sends two unregister requests for it.
     */
    private List<String> mMonitorList = new CopyOnWriteArrayList<>();

    /**
     * Selector strings passed as the method argument of ContentResolver.call; each must equal the
     * name the helper's provider dispatches on, or the request is not handled.
     */
    private static String METHOD_FORCE_STOP_PACKAGE = "forceStopPackage";
    private static String METHOD_GET_PROCESS_NAME = "getProcessNameByPid";
    private static String METHOD_POWER_OFF = "powerOff";
    private static String METHOD_GET_CHARGING_STATUS= "getChargingStatus";
    private static String METHOD_CANCEL_NOTIFICATION = "cancelNotification";
    private static String METHOD_ADD_STACK_LISTENER_INFO = "addStackListenerInfo";
    private static String METHOD_BRIGHTNESS_EVENT = "brightnessEvent";
    private static String METHOD_INSTALL_PACKAGE = "installPackage";
    private static String METHOD_INSTALL_PACKAGE_LIST = "installPackageList";
    private static String METHOD_CLEAR_DATA = "clearData";
    private static String METHOD_UNINSTALL_PACKAGE = "uninstallPackage";
    private static String METHOD_UPDATE_ROM = "updateRom";
    private static String METHOD_IS_RUNNING = "isRunning";
    private static String METHOD_GET_PID = "getPid";
    private static String METHOD_GET_CPU = "getCpuProfile";
    private static String METHOD_SET_LANGUAGE = "setLanguage";
    private static String METHOD_GET_GROUP_OF_PLATFORM_PERMISSION = "getGroupOfPlatformPermission";
    private static String METHOD_SET_PRIORITY = "setPriority";
    private static String METHOD_START_SCAN_WIFIDISPLAY = "startScanWifiDisplay";
    private static String METHOD_CONNECT_WIFIDISPLAY ="connectWifiDisplay";
    private static String METHOD_DISCONNECT_WIFIDISPLAY = "disconnectWifiDisplay";
    private static String METHOD_GET_BLUETOOTH_ADDRESS="getBluetoothAddress";
    private static String METHOD_CONFIG_ENCODER="configEncoder";
    private static String METHOD_GET_ENCODER_SURFACE = "getEncoderSurface";
    private static String METHOD_START_ENCODE = "startEncode";
    private static String METHOD_PAUSE_ENCODE = "pauseEncode";
    private static String METHOD_STOP_ENCODE = "stopEncode";
    private static String METHOD_OPEN_NOTIFICATION_POLICY = "openNotificationPolicy";
    private static String METHOD_START_ACTIVITY_WITH_MESSAGE = "startActivityWithMessage";
    private static String METHOD_STOP_SCAN_WIFIDISPLAY = "stopScanWifiDisplay";
    private static String METHOD_GET_TOP_PACKAGE = "getTopPackage";
    private static String METHOD_GET_DATA_SIZE = "getDataSize";
    private static String METHOD_GET_APP_SIZE = "getAppSize";
    private static String METHOD_GET_SIZE_BY_CATEGORY = "getSizeByCategory";
    private static String METHOD_CHECK_TOP_ACTIVITY = "checkTopActivity";
    private static String METHOD_DISABLE_SCREEN_ROTATION = "disableScreenRotation";
    private static String METHOD_GRANT_PERMISSION = "grantPermission";
    private static String METHOD_REVOKE_PERMISSION = "revokePermission";
    private static String METHOD_SET_POWER_MODE = "setPowerMode";
    private static String METHOD_SET_SYSTEM_PROPERTY = "setSystemProperty";
    private static String METHOD_GET_SYSTEM_PROPERTY = "getSystemProperty";
    private static String METHOD_FACTORY_RESET = "factoryReset";
    private static String METHOD_GET_SN = "getSn";
    /**
     * Monitor names sent as the "monitor" value by registerCallback and unregisterCallback, which
     * pick the event stream the helper delivers to mCallback.
     */
    private static String MONITOR_SL = "StackListener";
    private static String MONITOR_BT = "BluetoothManager";
    private static String MONITOR_KM = "KeyEventMonitor";
    private static String MONITOR_PKG = "PackageInstall";
    private static String MONITOR_PKG_UNINSTALL = "PackageUninstall";
    private static String MONITOR_UPDATE_ROM = "UpdateRom";
    private static String MONITOR_NM = "NotificationManager";
    private static String MONITOR_APP = "AppManager";
    private static String MONITOR_START_SCAN_WIFIDISPLAY="StartScanWifiDisplay";
    private static String MONITOR_PERMISSION_EVENT = "PermissionEvent";
    private static final String METHOD_FORWARD_EVENT = "forwardEvent";
    private static final String METHOD_SET_REFRESH_RATE = "setRefreshRate";

    /**
     * Order matters here: mContext and mHelperUri must be set before call() runs, because call()
     * reads both. A failed handshake is swallowed inside call(), so construction still finishes
     * when the helper is absent.
     */
    private AndroidHelper() {
        mContext = Utils.getApp();
        mHelperUri = Uri.parse("content://" + AndroidHelper.authorities);
        // Reads a setting from IPPropertyManager, so that singleton must be usable when this one
        // is first built.
        int monitor = IPPropertyManager.getInstance().getVirtualDisplayMonitorMode();
        Bundle params = new Bundle();
        params.putInt("vdMonitorMode", monitor);
        call("handshake", params);
        // Checked after the handshake and only once; installing or removing the helper later does
        // not change checkHelper().
        mHelperStatus = PackageUtil.isPkgInstalled(mContext, "com.pelvovik.androidhelper");
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static AndroidHelper getInstance() {
        if (null == sInstance) {
            synchronized (AndroidHelper.class) {
                if (null == sInstance) {
                    sInstance = new AndroidHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Emptying the listener lists first keeps their emptiness in step with the monitors being
     * dropped, so a later registerPackageInstallEventCallback registers MONITOR_PKG with the
     * provider again. Each recorded name is unregistered, then the record is cleared.
     */
    public void release() {
        mPkgInstallCallback.clear();
        mPkgUninstallCallback.clear();
        for(String monitor : mMonitorList) {
            unregisterCallback(monitor);
        }
        mMonitorList.clear();
    }

    /**
     * Filled by getTopPackage() and passed back unchanged to checkTopActivity(); with a null reply
     * its fields keep Java defaults (null, 0, 0).
     */
    public static class TopPackageInfo {
        public String packageName;
        public int stackId;
        public int displayId;
    }

    /**
     * One binder object is shared by every monitor, so events are told apart only by the method
     * string, not by which monitor was registered. As an IPC stub it runs on a binder thread, not
     * the main thread.
     */
    private IBinder mCallback = new IAndroidHelperCallback.Stub() {
        @Override
        public Bundle onCallback(String method, Bundle params) throws RemoteException {
            LogUtil.d(TAG, "onCallback " + method);
            // A null or empty method name is answered with null straight away, before any
            // dispatch.
            if (TextUtils.isEmpty(method)) {
                return null;
            }
            switch (method) {
                // Grant and revoke events carry an error code, the package and the permission
                // name; the name is turned into a MyPermissionInfo through IPPermissionManager
                // before the listener is told. Without a registered listener or params, the event
                // is dropped.
                case "OnGrantEvent":
                    if (mPermissionEventCallback != null && params != null) {
                        int result = params.getInt("error");
                        String packageName = params.getString("packageName");
                        String name = params.getString("permName");
                        IPPermissionManager.MyPermissionInfo permissionInfo = IPPermissionManager.getInstance().getPermissionInfoByName(packageName, name);
                        mPermissionEventCallback.onGrantPermission(result, packageName, permissionInfo);
                    }
                    break;
                case "OnRevokeEvent":
                    if (mPermissionEventCallback != null && params != null) {
                        int result = params.getInt("error");
                        String packageName = params.getString("packageName");
                        String name = params.getString("permName");
                        IPPermissionManager.MyPermissionInfo permissionInfo = IPPermissionManager.getInstance().getPermissionInfoByName(packageName, name);
                        mPermissionEventCallback.onRevokePermission(result, packageName, permissionInfo);
                    }
                    break;
                // Bluetooth events go straight to IPBluetoothManager, whether or not a local
                // listener exists.
                case "onBluetoothEvent":
                    Intent intent = params.getParcelable("intent");
                    IPBluetoothManager.getInstance().handleEvent(intent);
                    break;
                // The only branch that returns a non-null Bundle; every other handled event falls
                // through to the null at the end.
                case "onKeyEvent":
                    return new Bundle();
                // Status codes map to listener calls: 0 beginning, 1 succeeded, 2 progress (read
                // from "progress"), 3 failed. For example, status 2 with progress 40 calls
                // installProcess(fileName, 40) on each listener. An unknown status is logged once
                // per listener.
                case "onPackageInstall":
                    if (params != null) {
                        int status = params.getInt("status");
                        String fileName = params.getString("fileName");
                        LogUtil.d(TAG, "onPackageInstall fileName:" + fileName
                                + " status :" + status);
                        for (IPackageInstallCallback callback : mPkgInstallCallback) {
                            switch (status) {
                                case 0:
                                    callback.installBeginning(fileName);
                                    break;
                                case 1:
                                    callback.installSucceeded(fileName);
                                    break;
                                case 2: {
                                    int progress = params.getInt("progress");
                                    callback.installProcess(fileName, progress);
                                    break;
                                }
                                case 3:
                                    callback.installFailed(fileName);
                                    break;
                                default:
                                    LogUtil.e(TAG, "onPackageInstall invalid "
                                            + " status :" + status);
                                    break;
                            }
                        }
                    }
                    break;
                // getBoolean defaults to false, so a reply without "success" is reported to every
                // listener as a failed uninstall.
                case "onPackageUninstall":
                    if (params != null) {
                        boolean success = params.getBoolean("success");
                        String packageName = params.getString("packageName");
                        for (IPackageUninstallCallback callback : mPkgUninstallCallback) {
                            if (success) {
                                callback.uninstallSucceeded(packageName);
                            } else {
                                callback.uninstallFailed(packageName);
                            }
                        }
                    }
                    break;
                // Status 0 begin, 1 succeeded, 2 ongoing with progress, -1 failed; other values
                // are ignored. progress is read every time but used only for status 2.
                case "onUpdateRom":
                    if (mUpdateRomCallback != null && params != null) {
                        int status = params.getInt("status");
                        int progress = params.getInt("progress");
                        if (status == 0) {
                            mUpdateRomCallback.updateBegin();
                        } else if (status == 1) {
                            mUpdateRomCallback.updateSucceeded();
                        } else if (status == 2) {
                            mUpdateRomCallback.updateOngoing(progress);
                        } else if (status == -1) {
                            mUpdateRomCallback.updateFailed();
                        }
                    }
                    break;
                // Needs no registered listener: the calling package, the requested permissions and
                // the reply binder from the helper go to IPPermissionManager for it to answer
                // later.
                case "onPermissionRequest":
                    if (params != null) {
                        String callingPackage = params.getString("CallingPackage");
                        String[] requestPermissions = params.getStringArray("RequestedPermissions");
                        IBinder callback = params.getBinder("Callback");
                        LogUtil.i(TAG, "onPermissionRequest, callingPackage " + callingPackage);
                        LogUtil.i(TAG, "onPermissionRequest, requestPermissions " + requestPermissions);
                        LogUtil.i(TAG, "onPermissionRequest, callback " + callback);
                        IPPermissionManager.getInstance().setRequestPermissionsInfo(callingPackage, requestPermissions, callback);
                    }
                    break;
                // The whole params bundle, possibly null, goes to the notification manager
                // unchecked.
                case "notificationMessage":
                    IPNotificationManager.getInstance().transmitNotification(params);
                    break;
                // The four name and address fields are only logged; the listener gets the whole
                // bundle and reads what it needs from it.
                case "onStartScanWifiDisplay":
                    if (mScanWifiDisplayCallback != null && params != null) {
                        String availablewifiname = params.getString("availablewifiname");
                        String availablewifiaddress = params.getString("availablewifiaddress");
                        String connectedwifiname = params.getString("connectedwifiname");
                        String connectedwifiaddress = params.getString("connectedwifiaddress");
                        LogUtil.d(TAG, "onStartScanWifiDisplay: availableWifiName="+availablewifiname+",availableWifiAddress="+availablewifiaddress);
                        LogUtil.d(TAG, "onStartScanWifiDisplay: connectedWifiName="+connectedwifiname+",connectedWifiAddress="+connectedwifiaddress);
                        mScanWifiDisplayCallback.onScanResult(params);
                    }
                    break;
            }
            // Unmatched method names and every handled event except onKeyEvent end here with a
            // null reply.
            return null;
        }
    };

    /**
     * The name is recorded even when the provider call fails, because call() swallows the error
     * and returns an empty Bundle.
     */
    private void registerCallback(String monitor) {
        Bundle params = new Bundle();
        params.putBinder("callback", mCallback);
        params.putString("monitor", monitor);
        call("registerCallback", params);
        mMonitorList.add(monitor);
    }

    /**
     * Sends the same shared binder with the name, so the helper can match it to the earlier
     * registration; mMonitorList is left as it is.
     */
    private void unregisterCallback(String monitor) {
        Bundle params = new Bundle();
        params.putBinder("callback", mCallback);
        params.putString("monitor", monitor);
        call("unregisterCallback", params);
    }

    /**
     * Stores the listener, then registers MONITOR_SL; calling again stores the new listener and
     * registers the monitor again.
     */
    public void registerStackListener(OnAppClosedCallback callback) {
        mStackListenerCallback = callback;
        registerCallback(MONITOR_SL);
    }

    public void unregisterStackListener() {
        unregisterCallback(MONITOR_SL);
    }

    public void registerBluetoothCallback() {
        registerCallback(MONITOR_BT);
    }

    public void unregisterBluetoothCallback() {
        unregisterCallback(MONITOR_BT);
    }

    public void registerNotificationCallback() {
        registerCallback(MONITOR_NM);
    }

    public void unregisterNotificationCallback() {
        unregisterCallback(MONITOR_NM);
    }

    /**
     * Key events are answered inside onCallback with an empty Bundle; this only registers the
     * monitor with the helper.
     */
    public void registerKeyEventCallback(IKeyEventCallback callback) {
        LogUtil.d(TAG, "registerKeyEventCallback");
        registerCallback(MONITOR_KM);
    }

    public void unregisterKeyEventCallback() {
        unregisterCallback(MONITOR_KM);
    }

    /**
     * Only the first listener causes a provider registration. For example, adding A then B
     * registers MONITOR_PKG once; removing A keeps it, and removing B empties the list and
     * unregisters it.
     */
    public void registerPackageInstallEventCallback(
            IPackageInstallCallback callback) {
        LogUtil.d(TAG, "registerPackageInstallEventCallback");
        if (mPkgInstallCallback.isEmpty()) {
            registerCallback(MONITOR_PKG);
        }
        mPkgInstallCallback.add(callback);
    }

    /**
     * Unregistering happens whenever the list is empty after the removal, including when the
     * callback was never in the list.
     */
    public void unregisterPackageInstallEventCallback(
            IPackageInstallCallback callback) {
        mPkgInstallCallback.remove(callback);
        if (mPkgInstallCallback.isEmpty()) {
            unregisterCallback(MONITOR_PKG);
        }
    }

    /**
     * Same first-in and last-out registration rule as the install listeners, applied to
     * MONITOR_PKG_UNINSTALL.
     */
    public void registerPackageUninstallEventCallback(
            IPackageUninstallCallback callback) {
        LogUtil.d(TAG, "registerPackageUninstallEventCallback");
        if (mPkgUninstallCallback.isEmpty()) {
            registerCallback(MONITOR_PKG_UNINSTALL);
        }
        mPkgUninstallCallback.add(callback);
    }

    public void unregisterPackageUninstallEventCallback(
            IPackageUninstallCallback callback) {
        mPkgUninstallCallback.remove(callback);
        if (mPkgUninstallCallback.isEmpty()) {
            unregisterCallback(MONITOR_PKG_UNINSTALL);
        }
    }

    /**
     * Replaces any earlier ROM-update listener and registers MONITOR_UPDATE_ROM again on every
     * call.
     */
    public void registerUpdateRomEventCallback(IUpdateRomCallback callback) {
        LogUtil.d(TAG, "registerUpdateRomEventCallback");
        mUpdateRomCallback = callback;
        registerCallback(MONITOR_UPDATE_ROM);
    }

    public void unregisterUpdateRomEventCallback() {
        unregisterCallback(MONITOR_UPDATE_ROM);
    }

    /**
     * Scan results arrive later through the onStartScanWifiDisplay event and go to this listener;
     * startScanWifiDisplay() itself returns nothing.
     */
    public void registerStartScanWifiDisplayCallback(IStartScanWifiDisplayCallback callback) {
        LogUtil.d(TAG, "registerStartScanWifiDisplayCallback");
        mScanWifiDisplayCallback = callback;
        registerCallback(MONITOR_START_SCAN_WIFIDISPLAY);
    }

    public void unregisterStartScanWifiDisplayCallback() {
        unregisterCallback(MONITOR_START_SCAN_WIFIDISPLAY);
    }

    /**
     * The listener receives grant and revoke results, which come back as events after
     * grantPermission() or revokePermission() return.
     */
    public void registerPermissionEventCallback(IPermissionEventCallback callback) {
        LogUtil.d(TAG, "registerPermissionEventCallback");
        mPermissionEventCallback = callback;
        registerCallback(MONITOR_PERMISSION_EVENT);
    }

    public void unregisterPermissionEventCallback() {
        unregisterCallback(MONITOR_PERMISSION_EVENT);
    }

    /**
     * Returns null for a null reply; a failed call gives an empty Bundle, which lacks
     * "filedescriptor" and so also yields null.
     */
    public ParcelFileDescriptor getUsbFileDescriptor(UsbDevice device) {
        Bundle params = new Bundle();
        params.putParcelable("deivce", device);
        Bundle result = call("getUsbFileDescriptor", params);
        if (null == result) {
            return null;
        }
        return result.getParcelable("filedescriptor");
    }

    /**
     * -1 comes only from a null reply. A failed call returns an empty Bundle, and getInt("result")
     * on that gives 0.
     */
    public int setLanguage(String languageTag) {
        Bundle params = new Bundle();
        params.putString("language", languageTag);
        Bundle result = call(METHOD_SET_LANGUAGE, params);
        if (null == result) {
            return -1;
        }
        return result.getInt("result");
    }

    public void forceStopPackage(String packageName) {
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        call(METHOD_FORCE_STOP_PACKAGE, params);
    }

    /**
     * The helper answers under the "packageName" key. A null reply gives "", while a reply without
     * the key (such as the empty Bundle from a failed call) gives null.
     */
    public String getProcessNameByPid(int pid) {
        Bundle params = new Bundle();
        params.putInt("pid", pid);
        Bundle result = call(METHOD_GET_PROCESS_NAME, params);
        if (result == null) {
           return "";
        }
        return result.getString("packageName");
    }

    /**
     * Returns false both for a null reply and for a reply without "result".
     */
    public boolean isRunning(String pkgName) {
        Bundle params = new Bundle();
        params.putString("packageName", pkgName);
        Bundle result = call(METHOD_IS_RUNNING, params);
        if (result == null) {
            return false;
        }
        return result.getBoolean("result");
    }

    /**
     * Both the null reply and a missing "result" give -1, so callers see one failure value.
     */
    public int getAppPid(String pkgName) {
        Bundle params = new Bundle();
        params.putString("packageName", pkgName);
        Bundle result = call(METHOD_GET_PID, params);
        if (result == null) {
            return -1;
        }
        return result.getInt("result", -1);
    }

    /**
     * Returns 0 when there is no reply or no "result" value; the unit of the number is set by the
     * helper.
     */
    public int getMemoryInfo(int pid) {
        Bundle params = new Bundle();
        params.putInt("pid", pid);
        Bundle result = call("getMemoryInfo", params);
        if (result == null) {
            return 0;
        }
        return result.getInt("result", 0);
    }

    /**
     * One request serves both shutdown and reboot, picked by the isReboot flag.
     */
    public boolean powerOff(boolean isReboot) {
        Bundle params = new Bundle();
        params.putBoolean("isReboot", isReboot);
        Bundle result = call(METHOD_POWER_OFF, params);
        if (result == null) {
            return false;
        }
        return result.getBoolean("result");
    }

    /**
     * Sends null params; false covers both "not charging" and a failed or empty reply.
     */
    public boolean getChargingStatus() {
        Bundle result = call(METHOD_GET_CHARGING_STATUS, null);
        if (result == null) {
            return false;
        }
        return result.getBoolean("result");
    }

    public void cancelNotification(int id) {
        Bundle params = new Bundle();
        params.putInt("notifyId", id);
        call(METHOD_CANCEL_NOTIFICATION, params);
    }

    /**
     * Tells the helper which package a display belongs to; no reply is read.
     */
    public void addStackListenerInfo(int displayId, String pkgName) {
        Bundle params = new Bundle();
        params.putInt("displayId", displayId);
        params.putString("packageName", pkgName);
        call(METHOD_ADD_STACK_LISTENER_INFO, params);
    }

    /**
     * Returns 0 for a null reply and for a reply without "result", the same value as a helper
     * answer of 0.
     */
    public int handleBrightnessEvent(int type, int action, int value) {
        LogUtil.d(TAG, "handleBrightnessEvent :" + type + " " + action + " " + value);
        Bundle params = new Bundle();
        params.putInt("type", type);
        params.putInt("action", action);
        params.putInt("value", value);
        Bundle result = call(METHOD_BRIGHTNESS_EVENT, params);
        if (result == null) {
            return 0;
        }
        return result.getInt("result");
    }

    /**
     * Returns the value cached at construction, without asking the package manager again.
     */
    public boolean checkHelper() {
        return mHelperStatus;
    }

    /**
     * Returns null when the reply is null or has no "result".
     */
    public String getCpuProfile() {
        Bundle result = call(METHOD_GET_CPU, null);
        if (result == null) {
            return  null;
        }
        return result.getString("result");
    }

    /**
     * The Wi-Fi methods below follow one pattern: booleans default to false, and network ids to -1
     * when the reply is null or lacks "result".
     */
    public boolean enableWifiNetwork(int netId, boolean attemptConnect) {
        Bundle params = new Bundle();
        params.putInt("netId", netId);
        params.putBoolean("attemptConnect", attemptConnect);
        Bundle result = call("enableWifiNetwork", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    public boolean disableWifiNetwork(int netId) {
        Bundle params = new Bundle();
        params.putInt("netId", netId);
        Bundle result = call("disableWifiNetwork", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    public boolean startWifiScan() {
        Bundle result = call("startWifiScan", null);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    /**
     * The WifiInfo is unparcelled from the reply's "result"; a failed call gives null because the
     * empty Bundle lacks that key.
     */
    public WifiInfo getWifiConnectionInfo() {
        Bundle result = call("getWifiConnectionInfo", null);
        if (result == null) {
            return  null;
        }
        return  result.getParcelable("result");
    }

    /**
     * Returns null, not an empty list, when the reply is missing or has no "result".
     */
    public List<ScanResult> getWifiScanResults() {
        Bundle result = call("getWifiScanResults", null);
        if (result == null) {
            return  null;
        }
        return result.getParcelableArrayList("result");
    }

    public boolean setWifiEnabled(boolean enabled) {
        Bundle params = new Bundle();
        params.putBoolean("enabled", enabled);
        Bundle result = call("setWifiEnabled", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    public boolean removeWifiNetwork(int netId) {
        Bundle params = new Bundle();
        params.putInt("netId", netId);
        Bundle result = call("removeWifiNetwork", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    /**
     * Both the null reply and a missing "result" give -1 instead of a network id.
     */
    public int addWifiNetwork(WifiConfiguration config) {
        Bundle params = new Bundle();
        params.putParcelable("config", config);
        Bundle result = call("addWifiNetwork", params);
        if (result == null) {
            return  -1;
        }
        return result.getInt("result", -1);
    }

    public int updateWifiNetwork(WifiConfiguration config) {
        Bundle params = new Bundle();
        params.putParcelable("config", config);
        Bundle result = call("updateWifiNetwork", params);
        if (result == null) {
            return  -1;
        }
        return result.getInt("result", -1);
    }

    /**
     * The accept flag is sent under the key "confirm".
     */
    public boolean setPairingConfirmation(String address, boolean accept) {
        Bundle params = new Bundle();
        params.putString("address", address);
        params.putBoolean("confirm", accept);
        Bundle result = call("setPairingConfirmation", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    /**
     * The Bluetooth device methods below key the device by its address string and report false on
     * a null or empty reply.
     */
    public boolean connectBtDevice(String address) {
        Bundle params = new Bundle();
        params.putString("address", address);
        Bundle result = call("connectBtDevice", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    public boolean disconnectBtDevice(String address) {
        Bundle params = new Bundle();
        params.putString("address", address);

        Bundle result = call("disconnectBtDevice", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    public boolean isBtDeviceConnected(String address) {
        Bundle params = new Bundle();
        params.putString("address", address);

        Bundle result = call("isBtDeviceConnected", params);
        if (result == null) {
            return  false;
        }
        return result.getBoolean("result");
    }

    /**
     * Sends an empty Bundle rather than null; the connected devices come back as one string under
     * "result", or null.
     */
    public String getBtConnectedDevices() {
        Bundle result = call("getBtConnectedDevices", new Bundle());
        if (result == null) {
            return null;
        }
        return result.getString("result");
    }

    /**
     * Has no effect: the context is taken from Utils.getApp() in the constructor.
     */
    public void init(Context context) {
    }

    /**
     * The display id is sent under the key "windowId".
     */
    public void forwardEvent(int displayId, InputEvent event) {
        LogUtil.d(TAG, "forwardEvent");
        Bundle params = new Bundle();
        params.putInt("windowId", displayId);
        params.putParcelable("event", event);
        call(METHOD_FORWARD_EVENT, params);
    }

    /**
     * Single-file install; progress and result arrive later as onPackageInstall events for
     * listeners added with registerPackageInstallEventCallback.
     */
    public void installPackage(String filePath) {
        LogUtil.i(TAG, "installPackage:" + filePath, true);
        Bundle params = new Bundle();
        params.putString("filePath", filePath);
        call(METHOD_INSTALL_PACKAGE, params);
    }

    /**
     * The list overload uses a different selector, METHOD_INSTALL_PACKAGE_LIST, and the key
     * "filePathList".
     */
    public void installPackage(ArrayList<String> filePathList) {
        LogUtil.d(TAG, "installPackageList");
        Bundle params = new Bundle();
        params.putStringArrayList("filePathList", filePathList);
        call(METHOD_INSTALL_PACKAGE_LIST, params);
   }

    /**
     * -1 comes only from a null reply; a failed call's empty Bundle gives 0 from getInt.
     */
    public int uninstallPackage(String packageName) {
        LogUtil.d(TAG, "uninstallPackage:" + packageName);
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        Bundle result = call(METHOD_UNINSTALL_PACKAGE, params);
        if (null != result) {
            return result.getInt("result");
        }
        return -1;
    }

    public void clearData(String packageName) {
        LogUtil.d(TAG, "clearData:" + packageName);
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        call(METHOD_CLEAR_DATA, params);
    }

    /**
     * The path is sent as "filePath"; progress comes back through onUpdateRom to the registered
     * listener.
     */
    public void updateRom(String path) {
        LogUtil.d(TAG, "updateRom:" + path);
        Bundle params = new Bundle();
        params.putString("filePath", path);
        call(METHOD_UPDATE_ROM, params);
    }

    /**
     * Gives "" for a null reply, a missing key or a null value, so callers never get null.
     */
    public String getGroupInfoOfPlatformPermission(String permission) {
        Bundle params = new Bundle();
        params.putString("permissionName", permission);
        Bundle result = call(METHOD_GET_GROUP_OF_PLATFORM_PERMISSION, params);
        return result != null ? result.getString("group", "") : "";
    }

    /**
     * Every request goes through here. Any exception, such as the provider being absent, turns
     * into an empty Bundle, so callers read their defaults, for example getInt("result", -1) gives
     * -1. A null reply from the resolver is returned as it is.
     */
    private Bundle call(String method, Bundle params) {
        try {
            return mContext.getContentResolver().call(mHelperUri, method, null, params);
        } catch (Exception e) {
            return new Bundle();
        }
    }

    /**
     * An empty reply gives -1.
     */
    public int setThreadPriority(int pid, int tid, int pri) {
        Bundle params = new Bundle();
        params.putInt("pid", pid);
        params.putInt("tid", tid);
        params.putInt("pri", pri);
        Bundle result = call(METHOD_SET_PRIORITY, params);
        return result.getInt("result", -1);
    }

    /**
     * Sends an empty Bundle; found displays are reported later through onStartScanWifiDisplay.
     */
    public void startScanWifiDisplay() {
        LogUtil.d(TAG, "startScanWifiDisplay");
        Bundle params = new Bundle();
        call(METHOD_START_SCAN_WIFIDISPLAY,params);
    }

    public void stopScanWifiDisplay() {
        LogUtil.d(TAG, "stopScanWifiDisplay");
        Bundle params = new Bundle();
        call(METHOD_STOP_SCAN_WIFIDISPLAY,params);
    }

    /**
     * The display is picked by the address string that scan results report.
     */
    public void connectWifiDisplay(String address) {
        LogUtil.d(TAG, "connectWifiDisplay:address="+address);
        Bundle params = new Bundle();
        params.putString("address", address);
        call(METHOD_CONNECT_WIFIDISPLAY,params);
    }

    public void disconnectWifiDisplay() {
        LogUtil.d(TAG, "disconnectWifiDisplay");
        Bundle params = new Bundle();
        call(METHOD_DISCONNECT_WIFIDISPLAY,params);
    }

    /**
     * Returns null when the reply has no "macAddress", for example after a failed call.
     */
    public String getBluetoothAddress() {
        LogUtil.d(TAG, "getBluetoothAddress");
        Bundle params = new Bundle();
        Bundle result = call(METHOD_GET_BLUETOOTH_ADDRESS, params);
        String address = result.getString("macAddress");
        LogUtil.d(TAG, "getBluetoothAddress address="+address);
        return address;
    }

    /**
     * The audiosource argument is sent under the key "audioSource"; the result is -1 when the
     * reply lacks "result".
     */
    public int configEncoder(String saveFilePath, int width, int height,
                             int bitRate, int fps, int audiosource) {
        Bundle params = new Bundle();
        params.putString("path", saveFilePath);
        params.putInt("width", width);
        params.putInt("height", height);
        params.putInt("bitRate", bitRate);
        params.putInt("fps", fps);
        params.putInt("audioSource", audiosource);
        Bundle result = call(METHOD_CONFIG_ENCODER, params);
        int ret = result.getInt("result", -1);
        LogUtil.d(TAG, "configEncoder ret:" + ret);
        return ret;
    }

    /**
     * Returns null when the reply has no "surface".
     */
    public Surface getEncoderSurface() {
        Bundle params = new Bundle();
        Bundle result = call(METHOD_GET_ENCODER_SURFACE, params);
        Surface surface = result.getParcelable("surface");
        LogUtil.d(TAG, "getEncoderSurface surface:" + surface);
        return surface;
    }

    /**
     * The encoder control methods below each send an empty Bundle and return -1 when the reply
     * lacks "result".
     */
    public int startEncode() {
        Bundle params = new Bundle();
        Bundle result = call(METHOD_START_ENCODE, params);
        int ret = result.getInt("result", -1);
        LogUtil.d(TAG, "startEncode ret:" + ret);
        return ret;
    }

    public int pauseEncode() {
        Bundle params = new Bundle();
        Bundle result = call(METHOD_PAUSE_ENCODE, params);
        int ret = result.getInt("result", -1);
        LogUtil.d(TAG, "pauseEncode ret:" + ret);
        return ret;
    }

    public int stopEncode() {
        Bundle params = new Bundle();
        Bundle result = call(METHOD_STOP_ENCODE, params);
        int ret = result.getInt("result", -1);
        LogUtil.d(TAG, "stopEncode ret:" + ret);
        return ret;
    }

    public void openNotificationPolicy() {
        Bundle params = new Bundle();
        call(METHOD_OPEN_NOTIFICATION_POLICY, params);
    }

    /**
     * Always returns 0; whatever the helper replies is not read.
     */
    public int startActivityWithMessage(String packageName,Intent intent) {
        LogUtil.d(TAG, "startActivityWithMessage: packageName="+packageName);
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        params.putParcelable("intent", intent);
        call(METHOD_START_ACTIVITY_WITH_MESSAGE, params);
        return 0;
    }

    /**
     * displayId is copied from the argument, not from the reply. A reply missing keys gives
     * packageName "" and stackId -1; a null reply leaves null, 0 and 0.
     */
    public TopPackageInfo getTopPackage(int displayId) {
        Bundle params = new Bundle();
        params.putInt("displayId", displayId);
        Bundle result = call(METHOD_GET_TOP_PACKAGE, params);
        TopPackageInfo packageInfo = new TopPackageInfo();
        if (result != null) {
            packageInfo.packageName = result.getString("package", "");
            packageInfo.displayId = displayId;
            packageInfo.stackId = result.getInt("stackId", -1);
        }
        return packageInfo;
    }

    /**
     * Uses the lowercase key "packagename", unlike the "packageName" used elsewhere; the size is 0
     * when absent.
     */
    public long getDataSize(String packageName) {
        LogUtil.d(TAG, "getDataSize: name="+packageName);
        Bundle params = new Bundle();
        params.putString("packagename", packageName);
        Bundle result = call(METHOD_GET_DATA_SIZE, params);
        return result.getLong("size", 0);
    }

    public long getAppSize(String packageName) {
        LogUtil.d(TAG, "getAppSize: name="+packageName);
        Bundle params = new Bundle();
        params.putString("packagename", packageName);
        Bundle result = call(METHOD_GET_APP_SIZE, params);
        return result.getLong("size", 0);
    }

    /**
     * The category number is passed through unchanged; its meaning is set by the helper.
     */
    public long getSizeByCategory(int category) {
        LogUtil.d(TAG, "getSizeByCategory: category="+category);
        Bundle params = new Bundle();
        params.putInt("category", category);
        Bundle result = call(METHOD_GET_SIZE_BY_CATEGORY, params);
        return result.getLong("size", 0);
    }

    /**
     * Sends back all three fields of the given TopPackageInfo; returns false when the reply lacks
     * "result".
     */
    public boolean checkTopActivity(TopPackageInfo packageInfo) {
        Bundle params = new Bundle();
        params.putInt("displayId", packageInfo.displayId);
        params.putInt("stackId", packageInfo.stackId);
        params.putString("package", packageInfo.packageName);
        Bundle result = call(METHOD_CHECK_TOP_ACTIVITY, params);
        return result.getBoolean("result");
    }

    public void disableScreenRotation() {
        Bundle params = new Bundle();
        call(METHOD_DISABLE_SCREEN_ROTATION, params);
    }

    public void setRefreshRate(float refreshRate) {
        Bundle params = new Bundle();
        params.putFloat("refreshRate", refreshRate);
        call(METHOD_SET_REFRESH_RATE, params);
    }

    /**
     * Returns 0 when the reply lacks "result". The outcome is also reported later through the
     * OnGrantEvent listener.
     */
    public int grantPermission(String packageName, String permission) {
        LogUtil.d(TAG, "grantPermission: name="+packageName+",permission="+permission);
        Bundle params = new Bundle();
        params.putString("packagename", packageName);
        params.putString("permission", permission);
        Bundle result = call(METHOD_GRANT_PERMISSION, params);
        return result.getInt("result", 0);
    }

    /**
     * Returns 0 when the reply lacks "result"; the OnRevokeEvent listener receives the outcome as
     * well.
     */
    public int revokePermission(String packageName, String permission) {
        LogUtil.d(TAG, "revokePermission: name="+packageName+",permission="+permission);
        Bundle params = new Bundle();
        params.putString("packagename", packageName);
        params.putString("permission", permission);
        Bundle result = call(METHOD_REVOKE_PERMISSION, params);
        return result.getInt("result", 0);
    }

    public void setPowerMode(int mode) {
        LogUtil.d(TAG, "setPowerMode: mode="+mode);
        Bundle params = new Bundle();
        params.putInt("mode", mode);
        call(METHOD_SET_POWER_MODE, params);
    }

    public void setSystemProperty(String name, String value) {
        LogUtil.d(TAG, "setSystemProperty: name="+name+", value="+value);
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("value", value);
        call(METHOD_SET_SYSTEM_PROPERTY, params);
    }

    /**
     * Falls back to "1" when "value" is missing, so a failed call reads as the property being "1".
     */
    public String getSystemProperty(String name) {
        Bundle params = new Bundle();
        params.putString("name", name);
        Bundle result = call(METHOD_GET_SYSTEM_PROPERTY, params);
        return result.getString("value", "1");
    }

    public void factoryReset() {
        LogUtil.d(TAG, "factoryReset: ");
        Bundle params = new Bundle();
        call(METHOD_FACTORY_RESET, params);
    }

    /**
     * Gives "" for a null reply and for a reply without "SN".
     */
    public String getSN() {
        Bundle result = call(METHOD_GET_SN, null);
        if (result == null) {
            return "";
        }
        return result.getString("SN", "");
    }
}
