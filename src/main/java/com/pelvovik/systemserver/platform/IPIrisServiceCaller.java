/*
 * Declares the calls the system server makes into a platform service. These cover plugin setup,
 * device scan and connection, layers and vsync, sound, system update, media, storage, packages and
 * permissions, apps, input method, accounts, telephony, audio, Wi-Fi, Bluetooth, display, battery,
 * language and notifications. Listeners and callbacks are passed as long values rather than Java
 * objects. Most operations return an int, and many queries return a single String. Only the
 * signatures are fixed here; result codes and string formats are left to the implementation.
 */
package com.pelvovik.systemserver.platform;

import android.view.Surface;

public interface IPIrisServiceCaller {

    void init(String pluginName);
    void setMsgListener(long instance);
    void setPeerListener(long instance);
    void postData(byte[] data);
    void setEventListener(long instance);

    int startProtocolScan(int protocolVal);

    int stopScan();

    int stopProtocolScan(int protocolVal);

    /**
     * connect and disConnect take the same eight arguments in the same order, so a caller can keep
     * one set of values to undo a connection.
     */
    int connect(String serial, String address, String password, int deviceType, int networkType, int network, int protocol, int timeout);

    int disConnect(String serial, String address, String password, int deviceType, int networkType, int network, int protocol, int timeout);

    int startScan(int timeout);

    int onCompositorReady();

    /**
     * load(String) sits beside unload(int layerId), while load(int) and load(int, String) sit
     * beside unloadSound(int soundID). Java picks the overload from the argument types alone, so
     * passing an int id instead of a String file name selects a different method.
     */
    int load(String fileName);

    int unload(int layerId);

    int play(int layerId);

    int play(String fileName);

    int soundPoolInit();

    int soundPoolExit();

    /**
     * Completion callbacks take two longs, a handle and an argv value, unlike one-long setters
     * such as setUpdateSystemEventCallback.
     */
    int setLoadCompletionCallback(long handle, long argv);

    int setCompletionCallback(long handle, long argv);

    int load(int id);

    int load(int id, String fileName);

    int unloadSound(int soundID);

    /**
     * All four update arguments, including the version code and the time, are passed as strings.
     */
    int updateSystem(String filePath,String checkSumFile,String versionCode,String time);

    int insertAudio(String filePath);

    int insertVideo(String filePath);

    int insertImage(String filePath);

    int requestRefreshAlbum(String path);

    int setUpdateSystemEventCallback(long instance);

    String getLocalBluetoothName();

    boolean enableWifiNetwork(int networkId, boolean disableOtherNetworks);

    boolean disableWifiNetwork(int networkId);

    int addWifiNetwork(String ssid, String passwd);

    String get(String key);

    int put(String key, String value);

    /**
     * The delay is a String, not a number. endTask takes only the TaskID, so that ID is what links
     * the two calls.
     */
    int beginTask(String delayTime, String TaskID);

    String getToken(String userName, String serverName);

    int setToken(String userName, String serverName, String token);

    int endTask(String TaskID);

    /**
     * Returns a String reply for a bus message; responseId is sent alongside the topic and the
     * message.
     */
    String sendBusData(String topic, int responseId, String message);

    int registerBusCallbackListener(long instance);

    int getSignalStrength();

    int getDisplayMode();

    int setDisplayMode(int mode);

    float getRefreshRate();

    int setRefreshRate(float rate);

    float[] getSupportedRefreshRates();

    int getMobileNetworkType();

    int getLevel();

    boolean isCharging();

    int getNetworkType();

    String getPathFromFd(int fd);

    void wifiLockAcquire();

    void wifiLockRelease();

    int setCheckUpdateInfoEventCallback(long instance);

    String getOtaVersionInfo(int softType);

    int checkUpdateInfo();

    long getTotalSize();

    long getAvailableSize();

    long getAppSize(String packageName);

    long getDataSize(String packageName);

    String getPackageInfo(String packageName);

    String findAppInfo(int pid, int uid, int window);

    int downloadUpdateFile(String name, String title, String desc, String respath);

    int getPairingKey(String address);

    int cancelDownloadUpdateFile(String name, String title, String desc, String respath);

    int setDownloadFileEventCallback(long instance);

    String getSystemInfo();

    int notifyConsume(String key);

    int registerNotificationEventListener(long handle, long argv);

    int unregisterNotificationEventListener();

    int getBrightness();

    /**
     * createLayerSurface, destroyLayer, startVSync, stopVSync and getTimeStamp have the same
     * signatures as the IPLayerCaller methods of those names.
     */
    Surface createLayerSurface(int left, int top, int right, int bottom);

    void destroyLayer(Surface surface);

    int setBrightness(int value);

    int startAppWithMessage(String packageName, String message, boolean bringToFront);

    int audioManagerInit();

    int audioManagerExit();

    int packageManagerInit();

    int packageManagerExit();

    int playSound(int soundID);

    int answerCall();

    int endCall();

    int quitSystem();

    int getWindowId(String packageName);

    int hideSoftInput(int mode, int x, int y);

    int[] getWindowIndex(String packageName);

    int installPackage(String path);

    int pauseApp(String packageName);

    int resumeApp(String packageName);

    int closeApp(String packageName);

    int uninstallPackage(String packageName);

    String getPermissionList(String packageName);

    int requestPermission(String packageName, String permissionId);

    int grantPermission(String packageName, String permissionId);

    int revokePermission(String packageName, String permissionId);

    int setPermissionEventCallback(long instance);

    int setNetServiceEventCallback(long instance);

    void startVSync();

    void stopVSync();

    void joinRoom(String roomId, String userId);

    void leftRoom();

    long getTimeStamp();

    int setLocaleChangedCallback(long instance);

    int setSettingChangedCallback(long instance);

    String getAllAccounts();

    int addAccount(String userName, String password);

    int removeAccount(String userName, String password);

    int setUserData(String key,String userName, String deviceId, String isStrong);

    String getUserData(String userName,String deviceId, String isStrong);

    int getTelephonyCallState();

    int setTelephonyCallStateCallback(long handle);

    int getPowerMode();

    int setPowerMode(int mode);

    int getSimCardState(int slotID);

    int getSlotCount(); 

    /**
     * Each of these three listeners is registered with a handle and a data value. The matching
     * unregister calls below take no arguments, so they cannot name which registration to remove.
     */
    int registerSimCardStateChangeListener(long handle, long data);
    int registerSignalStrengthChangeListener(long handle, long data);
    int registerNetworkTypeChangeListener(long handle, long data);

    int unregisterSimCardStateChangeListener();
    int unregisterSignalStrengthChangeListener();
    int unregisterNetworkTypeChangeListener();

    /**
     * Audio, Wi-Fi, display, package, connectivity, battery and app listeners follow the same
     * shape: register with two longs, unregister with none.
     */
    int registerAudioInfoListener(long instance, long data);
    int unregisterAudioInfoListener();

    /**
     * Audio levels are read and set per stream type, given as an int.
     */
    int getAudioMaxLevel(int streamtype);

    int getAudioMinLevel(int streamtype);

    int getAudioLevel(int streamtype);

    int setAudioLevel(int streamtype, int level);

    int getAudioRingerMode();

    int setAudioRingerMode(int mode);

    boolean isMicrophoneMute();

    int setMicrophoneMute(boolean mute);

    int registerWifiInfoListener(long instance, long data);
    int unregisterWifiInfoListener();

    /**
     * Device lists come back as one String whose format this interface does not define. This holds
     * for connected and bonded Bluetooth devices, Wi-Fi scan results and configured networks.
     */
    String getConnectedDevices();

    String getBluetoothName(String address);

    int registerBluetoothEventListener(long instance);

    String getLocalBluetoothAddress();

    boolean setPowerShutdown();

    boolean setPowerReboot();

    String getHostHardwareInfo();

    boolean setBluetoothEnabled(boolean enable);

    boolean startBluetoothDiscovery();

    boolean cancelBluetoothDiscovery();

    boolean connectDevice(String address);

    boolean disconnectDevice(String address);

    boolean isDeviceConnected(String address);

    int notifyCancel(String key);

    boolean isBluetoothEnabled();

    boolean isBluetoothSupported();

    boolean setDiscoverable(boolean enabled);

    boolean isDiscoverable();

    boolean isBluetoothDiscovering();

    boolean addBluetoothBondedDevice(String address);

    boolean removeBluetoothBondedDevice(String address);

    String getSupportedLanguageList();

    String getLanguage();

    int setLanguage(String language);

    String getWifiInfo();

    int setBrightnessMode(int mode);

    int getBrightnessMode();

    int notifyAction(int action);

    boolean isXRAppUpdated();

    boolean startWifiScan();

    boolean setWifiEnabled(boolean enabled);

    boolean isWifiEnabled();

    String getWifiConfiguredNetworks();

    String getWifiScanResults();

    String getBondedDevices();

    int updateNetwork(int networkId, String netName);

    boolean removeWifiNetwork(int networkId);

    int registerDisplayInfoListener(long instance, long data);

    int unregisterDisplayInfoListener();

    int appManagerInit();

    int appManagerExit();

    int notifyAppClosed(int pid, int uid,String key);

    int[] getProcessInfo(String packageName);

    String getComponentInfo(int componentType);

    /**
     * Package install and uninstall listeners take a single long callback, unlike the two-value
     * listeners elsewhere. They are removed with calls that take no arguments.
     */
    int registerPackageInstallEventListener(long callback);
    int registerPackageUninstallEventListener(long callback);
    int unregisterPackageInstallEventListener();
    int unregisterPackageUninstallEventListener();

    long getSizeByCategory(int category);

    int clearData(String packageName);
    int clearData();
    int setPackageUpdateEventCallback(long callback);

    String parsePackageInfo(String apkName);

    String getPermissionInfo(String pkgname, String permissionId);

    int[] getVirtualDisplayServiceProcessInfo();

    int showSoftInputWithType(int type);

    int showSoftInput();

    int commitText(String text);

    int commitSoftwareKey(String key, int action);

    int setInputMethodKeyboardStateCallback(long handle);

    boolean setBluetoothPin(String address, String pinKey);

    boolean setBluetoothPairingConfirmation(String address,boolean isConfirmed);

    int registerPackageInfoListener(long instance, long data);

    int unregisterPackageInfoListener();

    int registerConnectivityInfoListener(long instance, long data);

    int unregisterConnectivityInfoListener();

    int registerBatteryInfoListener(long instance, long data);

    int unregisterBatteryInfoListener();

    int registerAppInfoListener(long instance, long data);

    int unregisterAppInfoListener();

    boolean isSystemSignature(String appPackageName);

    String getProfile(int profileId);

    String getAppMemoryInfo(String packageName);

    int handleXRSystemMessage(long handle);

    /**
     * The thread id, priority and scheduling policy are all plain ints, so their valid ranges are
     * left to the implementation.
     */
    int setThreadPriority(int tid,int priority,int policy);
}
