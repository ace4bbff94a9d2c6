/*
 * Exposes the IPIrisServiceCaller entry points by forwarding each call to a singleton manager
 * (app, package, audio, sound pool, Wi-Fi, Bluetooth, telephony, OTA, permission and others) and
 * returning that manager's result unchanged. Most calls run on the caller's thread. The four app
 * lifecycle requests (start, close, pause and resume) are packed into Message objects and queued
 * on the shared IPPlatformLooper instead, and they come back through onMessage because the
 * constructor registers this object as the looper callback. For these queued requests and for the
 * init/exit pairs, the returned 0 only means the call was made or the request was queued. A few
 * methods build JSON replies locally, and onCompositorReady sets system properties, initializes
 * several proxies and sends a broadcast.
 */
package com.pelvovik.systemserver.platform;

import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.view.Surface;

import com.pelvovik.systemserver.handler.MessageHandler;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.manager.IPAccountManager;
import com.pelvovik.systemserver.manager.IPAudioManager;
import com.pelvovik.systemserver.manager.IPBatteryManager;
import com.pelvovik.systemserver.manager.IPBluetoothManager;
import com.pelvovik.systemserver.manager.IPBusManager;
import com.pelvovik.systemserver.manager.IPConnectivityManager;
import com.pelvovik.systemserver.manager.IPDeviceManagerProxy;
import com.pelvovik.systemserver.manager.IPMediaStoreManager;
import com.pelvovik.systemserver.manager.IPPowerManager;
import com.pelvovik.systemserver.manager.IPProfileManager;
import com.pelvovik.systemserver.manager.IPSettings;
import com.pelvovik.systemserver.manager.IPSoundPool;
import com.pelvovik.systemserver.manager.IPStorageManager;
import com.pelvovik.systemserver.manager.IPSystemInfoManager;
import com.pelvovik.systemserver.manager.IPTelephonyManager;
import com.pelvovik.systemserver.manager.IPTimeStatisticsManager;
import com.pelvovik.systemserver.manager.IPTimeZone;
import com.pelvovik.systemserver.manager.IPWifiManager;
import com.pelvovik.systemserver.manager.app.IPAppManager;
import com.pelvovik.systemserver.manager.inputmethod.IPInputMethodManager;
import com.pelvovik.systemserver.manager.inputmethod.InputMethodProxy;
import com.pelvovik.systemserver.manager.language.IPLanguageManager;
import com.pelvovik.systemserver.manager.netservice.IPNetServiceDetector;
import com.pelvovik.systemserver.manager.netservice.IPNetServiceManager;
import com.pelvovik.systemserver.manager.notification.IPNotificationManager;
import com.pelvovik.systemserver.manager.ota.IPOtaManager;
import com.pelvovik.systemserver.manager.permission.IPPermissionManager;
import com.pelvovik.systemserver.manager.pkg.IPPackageManager;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.MyUtils;
import com.pelvovik.systemserver.utils.PropertyUtil;
import com.pelvovik.systemserver.virtualdisplay.VirtualDisplayProxy;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object plays both roles: it implements the caller interface, and it is the looper callback
 * that receives its own queued messages. Messages with codes 122, 126, 127 and 128 are acted on
 * only after an instance has been constructed, because registration happens only in the
 * constructor.
 */
public class IPIrisServiceCallerImp implements IPIrisServiceCaller, IPPlatformLooper.LooperCallback {
    /**
     * Log tag used by every LogUtil call in this class.
     */
    private static final String TAG = "IPIrisServiceCallerImp";

    public IPIrisServiceCallerImp() {
        // Registers this instance with the looper singleton. Without this step onMessage would not
        // be called, so start, close, pause and resume requests would be queued but never reach
        // IPAppManager.
        IPPlatformLooper.getInstance().registerLooperCallback(this);
    }

    @Override
    public int appManagerInit() {
        // The result is a fixed 0, so what happens inside init is not reflected in it. The same
        // holds for the other init and exit wrappers in this class.
        IPAppManager.getInstance().init();
        return 0;
    }

    @Override
    public int appManagerExit() {
        IPAppManager.getInstance().exit();
        return 0;
    }

    @Override
    public int registerAppInfoListener(long callbackPtr, long dataPtr) {
        // Both pointer-sized values are passed through unchanged and nothing is stored here. The
        // matching unregister call therefore takes no arguments and relies on IPAppManager's own
        // state.
        return IPAppManager.getInstance().registerAppInfoListener(callbackPtr, dataPtr);
    }

    @Override
    public int unregisterAppInfoListener() {
        return IPAppManager.getInstance().unregisterAppInfoListener();
    }

    @Override
    public int startAppWithMessage(String startInfo, String jsonMessage, boolean isRunning) {
        // Logs only the start string. The JSON message is not written to the log.
        LogUtil.d(TAG, "startAppWithMessage: pkg=" + startInfo);
        // Bundles both strings into one object because a Message has a single obj slot. The
        // boolean travels separately in arg1.
        StartAppArgs args = new StartAppArgs();
        args.packageName = startInfo;
        args.jsonMessage = jsonMessage;

        // Message.obtain reuses a Message from Android's global pool rather than allocating a new
        // one for each request.
        Message msg = Message.obtain();
        // Code 122 is what onMessage matches to unpack StartAppArgs and start the app. Changing it
        // here requires the same change in the switch.
        msg.what = 122;
        msg.obj = args;
        // Encodes the flag as 1 or 0, and onMessage treats only 1 as true. For example,
        // isRunning=true gives arg1=1 and resume=true, while isRunning=false gives arg1=0 and
        // resume=false.
        msg.arg1 = isRunning ? 1 : 0;

        // The actual start happens later, when the looper delivers this message to onMessage, not
        // on the calling thread.
        IPPlatformLooper.getInstance().queueMessage(msg);

        // A fixed 0 that only confirms the request was queued. Whether the app really started is
        // not known at this point.
        return 0;
    }

    private String convertNameIfNeeded(final String pkgName) {
        if (!pkgName.contains("://")) {
            return "android://" + pkgName;
        } else {
            return pkgName;
        }
    }

    @Override
    public int closeApp(String startInfo) {
        // Close is the only lifecycle request that normalizes its name. Pause and resume queue
        // startInfo exactly as it was received.
        final String flattenName = convertNameIfNeeded(startInfo);
        Message msg = Message.obtain();
        // Code 126 selects the closeApp branch in onMessage, which casts obj back to String.
        msg.what = 126;
        msg.obj = flattenName;
        IPPlatformLooper.getInstance().queueMessage(msg);
        return 0;
    }

    @Override
    public int pauseApp(String startInfo) {
        Message msg = Message.obtain();
        // Code 127 selects the pauseApp branch in onMessage.
        msg.what = 127;
        msg.obj = startInfo;
        // Queued like close, so the pause runs later on the looper, and the 0 below does not
        // reflect its outcome.
        IPPlatformLooper.getInstance().queueMessage(msg);
        return 0;
    }

    @Override
    public int resumeApp(String startInfo) {
        Message msg = Message.obtain();
        // Code 128 selects the resumeApp branch in onMessage.
        msg.what = 128;
        msg.obj = startInfo;
        IPPlatformLooper.getInstance().queueMessage(msg);
        return 0;
    }

    @Override
    public String getAppMemoryInfo(String packageNames) {
        // A direct read through IPAppManager on the calling thread, unlike the queued lifecycle
        // requests above. The packageNames string is passed unchanged.
        return IPAppManager.getInstance().getAppMemoryInfo(packageNames);
    }

    @Override
    public String findAppInfo(int pid, int uid, int wid) {
        // The pid, uid and window id are forwarded as given, and the lookup itself is done inside
        // IPAppManager.
        return IPAppManager.getInstance().findAppInfo(pid, uid, wid);
    }

    @Override
    @Deprecated
    public int getWindowId(String pkgName) {
        // Annotated as deprecated. getWindowIndex below takes the same package name and returns an
        // int array instead of a single int.
        return IPAppManager.getInstance().getWindowId(pkgName);
    }

    @Override
    public int[] getWindowIndex(String pkgName) {
        return IPAppManager.getInstance().getWindowIndex(pkgName);
    }

    @Override
    public String getLanguage() {
        // Calls the manager's getLanguageJson, so the method name here differs from the manager's.
        return IPLanguageManager.getInstance().getLanguageJson();
    }

    @Override
    public String getSupportedLanguageList() {
        return IPLanguageManager.getInstance().getSupportedLanguageList();
    }

    @Override
    public int setLanguage(String language) {
        return IPLanguageManager.getInstance().setLanguage(language);
    }

    @Override
    public int setLocaleChangedCallback(long callbackPtr) {
        // Stores only a callback pointer, with no data pointer, unlike the listener registrations
        // that take two values.
        return IPLanguageManager.getInstance().setLocaleChangedCallback(callbackPtr);
    }

    @Override
    public int onCompositorReady() {
        // The boot animation exit property is set first, before the helper check and before any of
        // the init calls below.
        PropertyUtil.setInt("ro.bootanim.loading.exit", 1);
        // Everything in this block runs only when the helper check passes. Without the helper, the
        // helper_installed property stays unset and VirtualDisplayProxy is not initialized by this
        // method.
        if (AndroidHelper.getInstance().checkHelper()) {
            LogUtil.i(TAG, "set ro.android.helper_installed true", true);
            PropertyUtil.setBoolean("ro.android.helper_installed", true);
            // Uses the application object from Utils.getApp, the same context passed to
            // InputMethodProxy below.
            VirtualDisplayProxy.getInstance().init(Utils.getApp());
        }

        // Input method, profile and time zone setup run whether or not the helper is present.
        InputMethodProxy.getInstance().init(Utils.getApp());
        IPProfileManager.getInstance().init();
        // Sends the time zone notification first and then the time-changed notification, so both
        // go out once the compositor is ready.
        IPTimeZone.getInstance().notifyTimeZone();
        IPTimeZone.getInstance().notifyTimeChanged();

        // Sent last, so receivers are signalled only after every init call above has returned.
        MyUtils.sendBroadcast("xr.intent.action.ACTION_IRIS_COMPOSITOR_READY");

        return 0;
    }

    @Override
    public int handleXRSystemMessage(long messagePtr) {
        // Wraps the message address in a fresh IXRMessage and hands it to MessageHandler. The
        // result is a fixed 0 regardless of what the handler does with it.
        IXRMessage xrMessage = new IXRMessage();
        xrMessage.setMessageExtra(messagePtr);
        MessageHandler.getInstance().handleMessage(xrMessage);
        return 0;
    }

    @Override
    public int[] getProcessInfo(String packageName) {
        // Returns the manager's int array unchanged. Its layout is defined by IPAppManager.
        return IPAppManager.getInstance().getProcessInfo(packageName);
    }

    @Override
    public int[] getVirtualDisplayServiceProcessInfo() {
        return IPAppManager.getInstance().getVirtualDisplayServiceProcessInfo();
    }

    @Override
    public int packageManagerInit() {
        IPPackageManager.getInstance().init();
        return 0;
    }

    @Override
    public int packageManagerExit() {
        IPPackageManager.getInstance().exit();
        return 0;
    }

    @Override
    public boolean isXRAppUpdated() {
        // Answered by IPSystemInfoManager, not IPPackageManager, even though it sits among the
        // package calls.
        return IPSystemInfoManager.getInstance().isXRAppUpdated();
    }

    @Override
    public int installPackage(String filePath) {
        // Every install through this entry point passes true as the second argument to
        // IPPackageManager.
        return IPPackageManager.getInstance().installPackage(filePath, true);
    }

    @Override
    public int uninstallPackage(String appName) {
        // appName is forwarded unchanged, and the success code comes from IPPackageManager.
        return IPPackageManager.getInstance().uninstallPackage(appName);
    }

    @Override
    public int clearData(String packageName) {
        // Clears data for one package. The no-argument clearData further down goes to IPOtaManager
        // instead.
        return IPPackageManager.getInstance().clearData(packageName);
    }


    @Override
    public int registerPackageInfoListener(long callbackPtr, long dataPtr) {
        // Package info listeners take a callback pointer plus a data pointer, both passed through
        // unchanged.
        return IPPackageManager.getInstance().registerPackageInfoListener(callbackPtr, dataPtr);
    }

    @Override
    public int unregisterPackageInfoListener() {
        return IPPackageManager.getInstance().unregisterPackageInfoListener();
    }

    @Override
    public int registerPackageInstallEventListener(long callbackPtr) {
        // Install and uninstall event listeners take only a callback pointer, with no data
        // pointer.
        return IPPackageManager.getInstance().registerPackageInstallEventListener(callbackPtr);
    }

    @Override
    public int unregisterPackageInstallEventListener() {
        return IPPackageManager.getInstance().unregisterPackageInstallEventListener();
    }
    @Override
    public int registerPackageUninstallEventListener(long callbackPtr) {
        return IPPackageManager.getInstance().registerPackageUninstallEventListener(callbackPtr);
    }
    @Override
    public int unregisterPackageUninstallEventListener() {
        // Takes no arguments, so IPPackageManager decides which registered uninstall listener is
        // removed.
        return IPPackageManager.getInstance().unregisterPackageUninstallEventListener();
    }

    @Override
    public String getPackageInfo(String packageName) {
        return IPPackageManager.getInstance().getPackageInfo(packageName);
    }

    @Override
    public String parsePackageInfo(String path) {
        // Takes a file path rather than a package name, and returns the manager's string
        // unchanged.
        return IPPackageManager.getInstance().parsePackageInfo(path);
    }

    @Override
    public boolean isSystemSignature(String packageName) {
        return IPPackageManager.getInstance().isSystemSignature(packageName);
    }

    @Override
    public int notifyAppClosed(int pid, int uid, String appName) {
        // Forwards the closing app's pid, uid and name to IPAppManager and returns its result.
        return IPAppManager.getInstance().notifyAppClosed(pid, uid, appName);
    }

    @Override
    public int setPowerMode(int mode) {
        // The power, display, brightness and refresh-rate calls all go to IPDeviceManagerProxy.
        return IPDeviceManagerProxy.getInstance().setPowerMode(mode);
    }

    @Override
    public int getPowerMode() {
        return IPDeviceManagerProxy.getInstance().getPowerMode();
    }

    @Override
    public int setDisplayMode(int mode) {
        return IPDeviceManagerProxy.getInstance().setDisplayMode(mode);
    }

    @Override
    public int getDisplayMode() {
        return IPDeviceManagerProxy.getInstance().getDisplayMode();
    }

    @Override
    public int setBrightnessMode(int mode) {
        // The brightness names map to the manager's backlight methods: the mode goes to
        // setBackLightMode and the level to setBackLight.
        return IPDeviceManagerProxy.getInstance().setBackLightMode(mode);
    }

    @Override
    public int getBrightnessMode() {
        return IPDeviceManagerProxy.getInstance().getBackLightMode();
    }

    @Override
    public int setBrightness(int brightness) {
        return IPDeviceManagerProxy.getInstance().setBackLight(brightness);
    }

    @Override
    public int getBrightness() {
        // Returns the manager's getBackLight value unchanged.
        return IPDeviceManagerProxy.getInstance().getBackLight();
    }

    @Override
    public float getRefreshRate() {
        return IPDeviceManagerProxy.getInstance().getRefreshRate();
    }

    @Override
    public float[] getSupportedRefreshRates() {
        // Returns the manager's float array unchanged, including its order.
        return IPDeviceManagerProxy.getInstance().getSupportedRefreshRates();
    }

    @Override
    public int setRefreshRate(float refreshRate) {
        // The float rate is forwarded as given. Whether it must match an entry from
        // getSupportedRefreshRates is decided by the manager.
        return IPDeviceManagerProxy.getInstance().setRefreshRate(refreshRate);
    }

    @Override
    public int registerDisplayInfoListener(long callerPtr, long dataPtr) {
        // Registers through the device manager proxy. The matching unregister call takes no
        // arguments.
        return IPDeviceManagerProxy.getInstance().registerDisplayInfoListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterDisplayInfoListener() {
        return IPDeviceManagerProxy.getInstance().unregisterDisplayInfoListener();
    }

    @Override
    public int getLevel() {
        // Reads the battery level from IPBatteryManager. isCharging further down uses the same
        // manager.
        return IPBatteryManager.getInstance().getLevel();
    }

    @Override
    public int registerBatteryInfoListener(long callerPtr, long dataPtr) {
        return IPBatteryManager.getInstance().registerBatteryInfoListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterBatteryInfoListener() {
        return IPBatteryManager.getInstance().unregisterBatteryInfoListener();
    }

    @Override
    public int audioManagerInit() {
        // Fixed 0 result, as with the other init wrappers.
        IPAudioManager.getInstance().init();
        return 0;
    }

    @Override
    public int audioManagerExit() {
        IPAudioManager.getInstance().exit();
        return 0;
    }

    @Override
    public int getAudioLevel(int type) {
        // type is forwarded unchanged, and its meaning is defined by IPAudioManager. The max and
        // min level calls below take the same type.
        return IPAudioManager.getInstance().getLevel(type);
    }

    @Override
    public int setAudioLevel(int type, int level) {
        // Both the type and the level are forwarded as given. Any range limits are set by
        // IPAudioManager.
        return IPAudioManager.getInstance().setLevel(type, level);
    }

    @Override
    public int getAudioMaxLevel(int type) {
        return IPAudioManager.getInstance().getMaxLevel(type);
    }

    @Override
    public int getAudioMinLevel(int type) {
        return IPAudioManager.getInstance().getMinLevel(type);
    }

    @Override
    public boolean isMicrophoneMute() {
        return IPAudioManager.getInstance().isMicrophoneMute();
    }

    @Override
    public int setMicrophoneMute(boolean on) {
        // The manager's int result is returned as is, unlike isMicrophoneMute, which returns a
        // boolean.
        return IPAudioManager.getInstance().setMicrophoneMute(on);
    }

    @Override
    public int play(String audioSource) {
        // play(String) goes to IPAudioManager, while play(int) further down goes to IPSoundPool.
        // The argument type decides which manager handles the call.
        return IPAudioManager.getInstance().play(audioSource);
    }

    @Override
    public int load(String name) {
        // load(String) and load(int) go to IPAudioManager, but load(int, String) goes to
        // IPSoundPool. Within this class, sound ids are passed back to IPAudioManager through
        // playSound and unload, and to IPSoundPool through play(int) and unloadSound.
        return IPAudioManager.getInstance().load(name);
    }

    @Override
    public int load(int fd) {
        return IPAudioManager.getInstance().load(fd);
    }

    @Override
    public int playSound(int soundId) {
        return IPAudioManager.getInstance().playSound(soundId);
    }

    @Override
    public int unload(int soundId) {
        return IPAudioManager.getInstance().unload(soundId);
    }

    @Override
    public int setCompletionCallback(long ptr, long data) {
        // Reaches IPAudioManager.setCompletionCallback. setLoadCompletionCallback below reaches
        // the sound pool's method of the same name.
        return IPAudioManager.getInstance().setCompletionCallback(ptr, data);
    }

    @Override
    public int registerAudioInfoListener(long callerPtr, long dataPtr) {
        return IPAudioManager.getInstance().registerAudioInfoListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterAudioInfoListener() {
        return IPAudioManager.getInstance().unregisterAudioInfoListener();
    }

    @Override
    public int getAudioRingerMode() {
        return IPAudioManager.getInstance().getAudioRingerMode();
    }

    @Override
    public int setAudioRingerMode(int mode) {
        return IPAudioManager.getInstance().setAudioRingerMode(mode);
    }

    @Override
    public int load(int fd, String path) {
        // This two-argument overload goes to IPSoundPool, not IPAudioManager.
        return IPSoundPool.getInstance().load(fd, path);
    }

    @Override
    public int play(int soundId) {
        return IPSoundPool.getInstance().play(soundId);
    }

    @Override
    public int unloadSound(int soundId) {
        // Named unloadSound to keep it apart from unload(int), which reaches IPAudioManager.
        return IPSoundPool.getInstance().unload(soundId);
    }

    @Override
    public int setLoadCompletionCallback(long ptr, long data) {
        // Reaches IPSoundPool.setCompletionCallback, passing both values unchanged.
        return IPSoundPool.getInstance().setCompletionCallback(ptr, data);
    }

    @Override
    public int soundPoolInit() {
        // Fixed 0 result, as with the audio manager init.
        IPSoundPool.getInstance().init();
        return 0;
    }

    @Override
    public int soundPoolExit() {
        IPSoundPool.getInstance().exit();
        return 0;
    }

    @Override
    public String getWifiInfo() {
        return IPWifiManager.getInstance().getWifiInfo();
    }

    @Override
    public int registerWifiInfoListener(long callerPtr, long dataPtr) {
        // The matching unregisterWifiInfoListener sits after the Bluetooth block.
        return IPWifiManager.getInstance().registerWifiInfoListener(callerPtr, dataPtr);
    }

    @Override
    public int registerBluetoothEventListener(long callerPtr) {
        // Takes only a caller pointer, with no data pointer.
        return IPBluetoothManager.getInstance().registerBluetoothEventListener(callerPtr);
    }

    @Override
    public boolean isBluetoothEnabled() {
        return IPBluetoothManager.getInstance().isBluetoothEnabled();
    }

    @Override
    public boolean setBluetoothEnabled(boolean enabled) {
        // Returns the manager's boolean directly.
        return IPBluetoothManager.getInstance().setBluetoothEnabled(enabled);
    }

    @Override
    public boolean isBluetoothDiscovering() {
        return IPBluetoothManager.getInstance().isBluetoothDiscovering();
    }

    @Override
    public boolean startBluetoothDiscovery() {
        return IPBluetoothManager.getInstance().startBluetoothDiscovery();
    }

    @Override
    public boolean cancelBluetoothDiscovery() {
        return IPBluetoothManager.getInstance().cancelBluetoothDiscovery();
    }

    @Override
    public boolean isBluetoothSupported() {
        return IPBluetoothManager.getInstance().isBluetoothSupported();
    }

    @Override
    public String getBluetoothName(String address) {
        // Looks up a name by address. The local name and local address have their own getters
        // below.
        return IPBluetoothManager.getInstance().getBluetoothName(address);
    }

    @Override
    public String getLocalBluetoothAddress() {
        return IPBluetoothManager.getInstance().getLocalBluetoothAddress();
    }

    @Override
    public String getLocalBluetoothName() {
        return IPBluetoothManager.getInstance().getLocalBluetoothName();
    }

    @Override
    public boolean addBluetoothBondedDevice(String address) {
        // Returns the manager's boolean directly, and the address is passed unchanged.
        return IPBluetoothManager.getInstance().addBluetoothBondedDevice(address);
    }

    @Override
    public boolean removeBluetoothBondedDevice(String address) {
        return IPBluetoothManager.getInstance().removeBluetoothBondedDevice(address);
    }

    @Override
    public boolean setBluetoothPairingConfirmation(String address, boolean confirm) {
        // The call is renamed on the way: the manager method is setPairingConfirmation.
        return IPBluetoothManager.getInstance().setPairingConfirmation(address, confirm);
    }

    @Override
    public boolean setBluetoothPin(String address, String pin) {
        // The call is renamed on the way: the manager method is setPin.
        return IPBluetoothManager.getInstance().setPin(address, pin);
    }

    @Override
    public String getBondedDevices() {
        // Returns the manager's string unchanged. Its format is set by IPBluetoothManager.
        return IPBluetoothManager.getInstance().getBondedDevices();
    }

    @Override
    public String getConnectedDevices() {
        return IPBluetoothManager.getInstance().getConnectedDevices();
    }

    @Override
    public int unregisterWifiInfoListener() {
        // The counterpart of registerWifiInfoListener, taking no arguments.
        return IPWifiManager.getInstance().unregisterWifiInfoListener();
    }

    @Override
    public boolean isWifiEnabled() {
        return IPWifiManager.getInstance().isWifiEnabled();
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        return IPWifiManager.getInstance().setWifiEnabled(enabled);
    }

    @Override
    public int addWifiNetwork(String ssid, String password) {
        // Returns an int, while the remove, enable and disable calls below take a netId and return
        // a boolean.
        return IPWifiManager.getInstance().addWifiNetwork(ssid, password);
    }

    @Override
    public boolean removeWifiNetwork(int netId) {
        return IPWifiManager.getInstance().removeWifiNetwork(netId);
    }

    @Override
    public boolean enableWifiNetwork(int netId, boolean attemptConnect) {
        // attemptConnect is forwarded unchanged alongside netId.
        return IPWifiManager.getInstance().enableWifiNetwork(netId, attemptConnect);
    }

    @Override
    public boolean disableWifiNetwork(int netId) {
        return IPWifiManager.getInstance().disableWifiNetwork(netId);
    }

    @Override
    public boolean startWifiScan() {
        // startWifiScan and getWifiScanResults map to startScan and getScanResults on
        // IPWifiManager. The startScan method in this class is a different method that reaches
        // IPNetServiceDetector.
        return IPWifiManager.getInstance().startScan();
    }

    @Override
    public String getWifiScanResults() {
        return IPWifiManager.getInstance().getScanResults();
    }

    @Override
    public String getWifiConfiguredNetworks() {
        // Returns IPWifiManager.getConfiguredNetworks unchanged.
        return IPWifiManager.getInstance().getConfiguredNetworks();
    }

    @Override
    public boolean connectDevice(String address) {
        // Despite the generic names, connectDevice, disconnectDevice and isDeviceConnected go to
        // IPBluetoothManager. The eight-argument connect near the end goes to
        // IPNetServiceDetector.
        return IPBluetoothManager.getInstance().connectDevice(address);
    }

    @Override
    public boolean disconnectDevice(String address) {
        return IPBluetoothManager.getInstance().disconnectDevice(address);
    }

    @Override
    public boolean isDeviceConnected(String address) {
        return IPBluetoothManager.getInstance().isDeviceConnected(address);
    }

    @Override
    public int getPairingKey(String address) {
        // Returns the manager's int for the given address unchanged.
        return IPBluetoothManager.getInstance().getPairingKey(address);
    }

    @Override
    public boolean isDiscoverable() {
        return IPBluetoothManager.getInstance().isDiscoverable();
    }

    @Override
    public boolean setDiscoverable(boolean discoverable) {
        // Returns the manager's boolean directly.
        return IPBluetoothManager.getInstance().setDiscoverable(discoverable);
    }

    @Override
    public int updateNetwork(int netId, String password) {
        // updateNetwork reaches IPWifiManager.updateWifiNetwork with the network id and the new
        // password.
        return IPWifiManager.getInstance().updateWifiNetwork(netId, password);
    }

    @Override
    public int addAccount(String type, String userName) {
        // The account calls identify an entry by type and userName together. Token and user-data
        // calls add their own key or value on top of that.
        return IPAccountManager.getInstance().addAccount(type, userName);
    }

    @Override
    public int removeAccount(String type, String userName) {
        return IPAccountManager.getInstance().removeAccount(type, userName);
    }

    @Override
    public String getAllAccounts() {
        return IPAccountManager.getInstance().getAllAccounts();
    }

    @Override
    public int setToken(String type, String userName, String token) {
        return IPAccountManager.getInstance().setToken(type, userName, token);
    }

    @Override
    public String getToken(String type, String userName) {
        return IPAccountManager.getInstance().getToken(type, userName);
    }

    @Override
    public int setUserData(String type, String userName, String key, String userData) {
        // Passes type, userName, key and value to IPAccountManager in that order.
        return IPAccountManager.getInstance().setUserData(type, userName, key, userData);
    }

    @Override
    public String getUserData(String type, String userName, String key) {
        return IPAccountManager.getInstance().getUserData(type, userName, key);
    }

    @Override
    public boolean isCharging() {
        return IPBatteryManager.getInstance().isCharging();
    }

    @Override
    public String getProfile(int type) {
        // The profile type is forwarded unchanged, and the manager's string is returned.
        return IPProfileManager.getInstance().getProfile(type);
    }

    @Override
    public String sendBusData(String target, int cmd, String data) {
        // Sends through IPBusManager.send and returns its String reply. The callback listener
        // below takes only a caller pointer.
        return IPBusManager.getInstance().send(target, cmd, data);
    }

    @Override
    public int registerBusCallbackListener(long callerPtr) {
        return IPBusManager.getInstance().registerCallbackListener(callerPtr);
    }

    @Override
    public String getOtaVersionInfo(int type) {
        // Builds the reply locally. For example, a version of "1.2" with a null serial number
        // produces version "1.2", desc "" and icon "".
        JSONObject jsonObject = new JSONObject();

        String version = IPDeviceManagerProxy.getInstance().getVersion(type);
        // A null version becomes an empty string, so the version key is always present in the
        // reply.
        if (version == null) {
            version = "";
        }

        String sn = IPDeviceManagerProxy.getInstance().getSN();
        // A null serial number becomes an empty string in the same way.
        if (sn == null) {
            sn = "";
        }

        try {
            jsonObject.put("version", version);
            // The serial number is stored under "desc", and "icon" is always an empty string.
            jsonObject.put("desc", sn);
            jsonObject.put("icon", "");
        } catch (JSONException e) {
            // A JSONException is only printed, and the method still returns whatever keys were put
            // before it.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String getSystemInfo() {
        LogUtil.d(TAG, "getSystemInfo");
        JSONObject jsonObject = new JSONObject();

        try {
            // The name and version are fixed literals, not values read from the device.
            jsonObject.put("name", "irisos");
            jsonObject.put("version", "1.0.0");
            jsonObject.put("auxiliary", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public String getHostHardwareInfo() {
        LogUtil.d(TAG, "getHostHardwareInfo");
        JSONObject jsonObject = new JSONObject();

        try {
            // Device, model and build id come from android.os.Build, while udid and auxiliary are
            // always empty strings.
            jsonObject.put("name", Build.DEVICE);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("version", Build.ID);
            jsonObject.put("udid", "");
            jsonObject.put("auxiliary", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public int checkUpdateInfo() {
        // Returns IPOtaManager's result. Outcomes are reported through the event callbacks set
        // below.
        return IPOtaManager.getInstance().checkUpdateInfo();
    }

    @Override
    public int downloadUpdateFile(String name, String vendor, String version, String latest_version) {
        // All four strings are forwarded in the same order. Cancel and update below take the same
        // list.
        return IPOtaManager.getInstance().downloadUpdateFile(name, vendor, version, latest_version);
    }

    @Override
    public int cancelDownloadUpdateFile(String name, String vendor, String version, String latest_version) {
        return IPOtaManager.getInstance().cancelDownload(name, vendor, version, latest_version);
    }

    @Override
    public int updateSystem(String name, String vendor, String version, String latest_version) {
        return IPOtaManager.getInstance().updateSystem(name, vendor, version, latest_version);
    }

    @Override
    public int clearData() {
        // The no-argument clearData clears through IPOtaManager, unlike clearData(String), which
        // goes to IPPackageManager.
        return IPOtaManager.getInstance().clearData();
    }

    @Override
    public int setCheckUpdateInfoEventCallback(long callbackPtr) {
        // The three OTA event callbacks are each set separately, and each takes a single pointer.
        return IPOtaManager.getInstance().setCheckUpdateInfoEventCallback(callbackPtr);
    }

    @Override
    public int setDownloadFileEventCallback(long callbackPtr) {
        return IPOtaManager.getInstance().setDownloadFileEventCallback(callbackPtr);
    }

    @Override
    public int setUpdateSystemEventCallback(long callbackPtr) {
        return IPOtaManager.getInstance().setUpdateSystemEventCallback(callbackPtr);
    }

    @Override
    public int registerNotificationEventListener(long callerPtr, long dataPtr) {
        // Registers a notification listener with a caller pointer and a data pointer, both passed
        // unchanged.
        return IPNotificationManager.getInstance().registerNotificationEventListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterNotificationEventListener() {
        return IPNotificationManager.getInstance().unregisterNotificationEventListener();
    }

    @Override
    public int notifyAction(int action) {
        // notifyAction passes the action to IPNotificationManager.notification.
        return IPNotificationManager.getInstance().notification(action);
    }

    @Override
    public int notifyCancel(String pending) {
        // The pending string goes to notificationCancel. notifyConsume below passes it to
        // notificationConsume.
        return IPNotificationManager.getInstance().notificationCancel(pending);
    }

    @Override
    public int notifyConsume(String pending) {
        return IPNotificationManager.getInstance().notificationConsume(pending);
    }

    @Override
    public int getNetworkType() {
        // Network type from IPConnectivityManager. The mobile network type further down comes from
        // IPTelephonyManager instead.
        return IPConnectivityManager.getInstance().getNetworkType();
    }

    @Override
    public int registerConnectivityInfoListener(long callerPtr, long dataPtr) {
        return IPConnectivityManager.getInstance().registerConnectivityInfoListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterConnectivityInfoListener() {
        return IPConnectivityManager.getInstance().unregisterConnectivityInfoListener();
    }

    @Override
    public int getTelephonyCallState() {
        // The telephony call state maps to IPTelephonyManager.getPhoneState.
        return IPTelephonyManager.getInstance().getPhoneState();
    }

    @Override
    public int setTelephonyCallStateCallback(long callerPtr) {
        // The callback maps to setPhoneStateCallback, which takes only a caller pointer.
        return IPTelephonyManager.getInstance().setPhoneStateCallback(callerPtr);
    }

    @Override
    public int answerCall() {
        return IPTelephonyManager.getInstance().answerCall();
    }

    @Override
    public int endCall() {
        return IPTelephonyManager.getInstance().endCall();
    }

    @Override
    public int getMobileNetworkType() {
        return IPTelephonyManager.getInstance().getMobileNetworkType();
    }

    @Override
    public int registerNetworkTypeChangeListener(long callerPtr, long dataPtr) {
        return IPTelephonyManager.getInstance().registerNetworkTypeChangeListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterNetworkTypeChangeListener() {
        return IPTelephonyManager.getInstance().unregisterNetworkTypeChangeListener();
    }

    @Override
    public int getSimCardState(int slotIndex) {
        // slotIndex is forwarded as given. getSlotCount below reports the number of slots from the
        // same manager.
        return IPTelephonyManager.getInstance().getSimState(slotIndex);
    }

    @Override
    public int getSlotCount() {
        return IPTelephonyManager.getInstance().getSlotCount();
    }

    @Override
    public int registerSimCardStateChangeListener(long callerPtr, long dataPtr) {
        return IPTelephonyManager.getInstance().registerSimCardStateChangeListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterSimCardStateChangeListener() {
        return IPTelephonyManager.getInstance().unregisterSimCardStateChangeListener();
    }

    @Override
    public int getSignalStrength() {
        // Returns the manager's current signal value. Change notifications use the listener pair
        // below.
        return IPTelephonyManager.getInstance().getSignalStrength();
    }

    @Override
    public int registerSignalStrengthChangeListener(long callerPtr, long dataPtr) {
        return IPTelephonyManager.getInstance().registerSignalStrengthChangeListener(callerPtr, dataPtr);
    }

    @Override
    public int unregisterSignalStrengthChangeListener() {
        return IPTelephonyManager.getInstance().unregisterSignalStrengthChangeListener();
    }

    @Override
    public int quitSystem() {
        // Asks for shutdown by broadcast rather than through IPPowerManager. setPowerShutdown
        // further down calls IPPowerManager.shutdown directly.
        Intent intent = new Intent("xr.intent.action.ACTION_REQUEST_SHUTDOWN");
        // Passing the permission string limits delivery to receivers that hold that permission.
        IrisService.getAppContext().sendBroadcast(intent, "ixr.permission.BROADCAST_MESSAGE");
        // Returns 0 as soon as the broadcast is sent, without waiting for any shutdown.
        return 0;
    }

    @Override
    public void setMsgListener(long listener) {
        LogUtil.w(TAG, "setMsgListener: ");
    }

    @Override
    public void setPeerListener(long listener) {
        LogUtil.w(TAG, "setPeerListener: ");
    }

    @Override
    public void init(String server) {

    }

    @Override
    public void joinRoom(String peerId, String roomId) {

    }

    @Override
    public void leftRoom() {

    }

    @Override
    public void postData(byte[] data) {

    }

    @Override
    public void setEventListener(long listener) {
        LogUtil.w(TAG, "setEventListener: ");
    }

    @Override
    public int showSoftInput() {
        LogUtil.i(TAG, "showSoftInput: ");
        // Calls show() with no argument. showSoftInputWithType passes its input type to the
        // overload instead.
        IPInputMethodManager.getInstance().show();
        return 0;
    }

    @Override
    public int showSoftInputWithType(int inputType) {
        LogUtil.i(TAG, "showSoftInputWithType: inputType=" + inputType);
        IPInputMethodManager.getInstance().show(inputType);
        return 0;
    }

    @Override
    public int hideSoftInput(int pid, int uid, int wid) {
        LogUtil.i(TAG, "hideSoftInput: pid=" + pid + ", uid=" + uid + ", wid=" + wid);
        // Forwards the three ids that identify which window's input should be hidden.
        IPInputMethodManager.getInstance().hide(pid, uid, wid);
        return 0;
    }

    @Override
    public int setInputMethodKeyboardStateCallback(long callerPtr) {
        LogUtil.i(TAG, "setInputMethodKeyboardStateCallback: ");
        // Unlike the show and hide calls, this returns the manager's result rather than a fixed 0.
        return IPInputMethodManager.getInstance().setInputMethodKeyboardStateCallback(callerPtr);
    }

    @Override
    public int commitText(String text) {
        LogUtil.i(TAG, "commitText:text=" + text);
        // The manager's commitText result is returned unchanged.
        return IPInputMethodManager.getInstance().commitText(text);
    }

    @Override
    public int commitSoftwareKey(String axisName, int action) {
        LogUtil.i(TAG, "commitSoftwareKey: axisName=" + axisName +",action="+ action);
        // Forwards the key name and action unchanged and returns the manager's result.
        return IPInputMethodManager.getInstance().commitSoftwareKey(axisName, action);
    }

    @Override
    public int insertImage(String fileName) {
        // Image, audio and video inserts each pass a file name to IPMediaStoreManager and return
        // its int.
        return IPMediaStoreManager.getInstance().insertImage(fileName);
    }

    @Override
    public int insertAudio(String fileName) {
        return IPMediaStoreManager.getInstance().insertAudio(fileName);
    }

    @Override
    public int insertVideo(String fileName) {
        return IPMediaStoreManager.getInstance().insertVideo(fileName);
    }

    @Override
    public String getPathFromFd(int fd) {
        // Resolves a path from a file descriptor number through IPMediaStoreManager.
        return IPMediaStoreManager.getInstance().getPathFromFd(fd);
    }
    
    @Override
    public int requestRefreshAlbum(String path) {
        return IPMediaStoreManager.getInstance().requestRefreshAlbum(path);
    }

    @Override
    public boolean setPowerShutdown() {
        // Returns IPPowerManager's boolean directly. setPowerReboot below does the same for
        // reboot.
        return IPPowerManager.getInstance().shutdown();
    }

    @Override
    public boolean setPowerReboot() {
        return IPPowerManager.getInstance().reboot();
    }

    @Override
    public String get(String name) {
        // get and put are plain setting accessors backed by IPSettings, and changes are reported
        // through setSettingChangedCallback.
        return IPSettings.getInstance().get(name);
    }

    @Override
    public int put(String name, String value) {
        return IPSettings.getInstance().put(name, value);
    }

    @Override
    public int setSettingChangedCallback(long callerPtr) {
        return IPSettings.getInstance().setSettingChangedCallback(callerPtr);
    }

    @Override
    public int setThreadPriority(int pid, int tid, int pri) {
        // Logs only tid and pri, so pid does not appear in this message.
        LogUtil.d(TAG, "setThreadPriority tid:(" + tid + "),pri(" + pri + ")");
        // Priority changes need the helper. When checkHelper fails, the method returns -1 without
        // attempting a change; otherwise it returns the helper's result unchanged.
        if (AndroidHelper.getInstance().checkHelper()) {
            return AndroidHelper.getInstance().setThreadPriority(pid, tid, pri);
        }
        return -1;
    }

    @Override
    public int startScan(int protocolType) {
        // startScan, stopScan and the event callback go to IPNetServiceDetector.
        return IPNetServiceDetector.getInstance().startScan(protocolType);
    }

    @Override
    public int stopScan() {
        return IPNetServiceDetector.getInstance().stopScan();
    }

    @Override
    public int startProtocolScan(int protocolType) {
        // Protocol scans go to IPNetServiceManager instead, and stopProtocolScan takes a protocol
        // type while stopScan takes none.
        return IPNetServiceManager.getInstance().startScan(protocolType);
    }

    @Override
    public int stopProtocolScan(int protocolType) {
        return IPNetServiceManager.getInstance().stopScan(protocolType);
    }

    @Override
    public int setNetServiceEventCallback(long callbackPtr) {
        return IPNetServiceDetector.getInstance().setScanEventCallback(callbackPtr);
    }

    @Override
    public int connect(String name, String desc, String ip, int port, int protocolType, int screen_width, int screen_height, int tcp_port) {
        // All eight values are forwarded in the same order. connect and disConnect share one
        // parameter list.
        return IPNetServiceDetector.getInstance().connect(name, desc, ip, port, protocolType, screen_width, screen_height, tcp_port);
    }

    @Override
    public int disConnect(String name, String desc, String ip, int port, int protocolType, int screen_width, int screen_height, int tcp_port) {
        return IPNetServiceDetector.getInstance().disConnect(name, desc, ip, port, protocolType, screen_width, screen_height, tcp_port);
    }

    @Override
    public void wifiLockAcquire() {
        // Acquire and release are separate calls to IPNetServiceDetector, and neither returns a
        // result.
        IPNetServiceDetector.getInstance().wifiLockAcquire();
    }

    @Override
    public void wifiLockRelease() {
        IPNetServiceDetector.getInstance().wifiLockRelease();
    }

    @Override
    public long getTotalSize() {
        // Sizes come back as long from IPStorageManager, and their units are set there.
        return IPStorageManager.getInstance().getTotalSize();
    }

    @Override
    public long getAvailableSize() {
        return IPStorageManager.getInstance().getAvailableSize();
    }

    @Override
    public long getDataSize(String name) {
        return IPStorageManager.getInstance().getDataSize(name);
    }

    @Override
    public long getAppSize(String name) {
        return IPStorageManager.getInstance().getAppSize(name);
    }

    @Override
    public long getSizeByCategory(int category) {
        // category is forwarded unchanged, and its values are defined by IPStorageManager.
        return IPStorageManager.getInstance().getSizeByCategory(category);
    }

    @Override
    public String getComponentInfo(int pid) {
        // Looks up component info by pid in IPAppManager.
        return IPAppManager.getInstance().getComponentInfo(pid);
    }

    @Override
    public int beginTask(String task, String parentTask) {
        // Returns 0 regardless of what IPTimeStatisticsManager does. parentTask is passed through
        // unchanged.
        IPTimeStatisticsManager.getInstance().begin(task, parentTask);
        return 0;
    }

    @Override
    public int endTask(String task) {
        // Returns a fixed 0, as beginTask does.
        IPTimeStatisticsManager.getInstance().end(task);
        return 0;
    }

    @Override
    public Surface createLayerSurface(int left, int top, int right, int bottom) {
        LogUtil.d(TAG, "createLayerSurface is called");
        // Layer and vsync calls go to the IPLayerCaller singleton, and the four ints are forwarded
        // as left, top, right and bottom.
        return IPLayerCaller.getInstance().createLayerSurface(left, top, right, bottom);
    }

    @Override
    public void destroyLayer(Surface surface) {
        // Receives a Surface, the same type that createLayerSurface returns.
        IPLayerCaller.getInstance().destroyLayer(surface);
    }

    @Override
    public void startVSync() {
        IPLayerCaller.getInstance().startVSync();
    }

    @Override
    public void stopVSync() {
        IPLayerCaller.getInstance().stopVSync();
    }

    @Override
    public long getTimeStamp() {
        // Returns IPLayerCaller's timestamp unchanged.
        return IPLayerCaller.getInstance().getTimeStamp();
    }

    @Override
    public int grantPermission(String name, String permission) {
        // Grant and revoke both take a name and a permission string, passed unchanged.
        return IPPermissionManager.getInstance().grantPermission(name, permission);
    }

    @Override
    public int revokePermission(String name, String permission) {
        return IPPermissionManager.getInstance().revokePermission(name, permission);
    }

    @Override
    public String getPermissionList(String name) {
        return IPPermissionManager.getInstance().getPermissionList(name);
    }

    @Override
    public String getPermissionInfo(String name, String permission) {
        return IPPermissionManager.getInstance().getPermissionInfo(name, permission);
    }

    @Override
    public int setPermissionEventCallback(long callbackPtr) {
        return IPPermissionManager.getInstance().setPermissionEventCallback(callbackPtr);
    }

    @Override
    public int setPackageUpdateEventCallback(long callbackPtr) {
        // Package update events are registered through IPPermissionManager here, not
        // IPPackageManager.
        return IPPermissionManager.getInstance().setPackageUpdateEventCallback(callbackPtr);
    }

    @Override
    public int requestPermission(String name, String permissions) {
        // The permissions argument is a single String passed through unchanged.
        return IPPermissionManager.getInstance().requestPermission(name, permissions);
    }

    // Handles app requests queued on the platform looper: 122 start, 126 close, 127 pause, 128 resume.
    @Override
    public void onMessage(Message msg) {
        // Runs when the looper delivers a message queued by the lifecycle methods above. Any other
        // code falls through to default and is ignored.
        switch (msg.what) {
            case 122: {
                // Within this class only startAppWithMessage queues code 122, and it always puts a
                // StartAppArgs in obj, so this cast matches.
                StartAppArgs args = (StartAppArgs)msg.obj;
                // Reverses the encoding in startAppWithMessage: an arg1 of 1 gives true, and any
                // other value gives false.
                boolean resume = msg.arg1 == 1;
                // The fourth argument is always false on this path.
                IPAppManager.getInstance().startAppWithMessage(args.packageName, args.jsonMessage, resume, false);
                break;
            }
            case 126: {
                // obj holds the scheme-qualified name produced by convertNameIfNeeded.
                IPAppManager.getInstance().closeApp((String)msg.obj);
                break;
            }
            case 127: {
                // obj holds the startInfo string as received, without any scheme added.
                IPAppManager.getInstance().pauseApp((String)msg.obj);
                break;
            }
            case 128: {
                // obj holds the startInfo string as received, as in the pause branch.
                IPAppManager.getInstance().resumeApp((String)msg.obj);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A non-static inner class carrying the two start strings for one Message. Its fields are set
     * in startAppWithMessage and read only in onMessage.
     */
    private class StartAppArgs {
        private String jsonMessage;
        private String packageName;
    }

}
