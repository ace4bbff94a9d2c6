/*
 * Bridges Android Wi-Fi state to a native listener and to bus commands: it reads connection, scan
 * and saved-network data from WifiManager, makes changes through AndroidHelper, and reports
 * changes to native code as enum-ordinal events through NativeUtil. Broadcast intents enter
 * through handleWifiEvent, which hands network state changes to handleNetworkStateChanged. That
 * method, enableWifiNetwork, disableWifiNetwork and removeWifiNetwork share connectingNetworkId
 * and pendingConnectNetworkId with a worker thread that starts one queued join at a time,
 * coordinated on waitObject. getScanResults must run before addWifiNetwork, since
 * createWifiConfiguration reads the capabilities it caches. init must run once, after getInstance,
 * to register the bus handler, fill the id map and start the worker.
 */
package com.pelvovik.systemserver.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.MacUtils;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class IPWifiManager implements IBusEventHandler {

    /**
     * Native code receives these values by ordinal() through handleWifiChange, so inserting or
     * reordering constants changes the number native code sees for every event after that point.
     */
    enum IPWifiInfoEventType {
        IPWIFIINFO_EVENT_CONNECT,
        IPWIFIINFO_EVENT_DISCONNECT,
        IPWIFIINFO_EVENT_LEVEL_UPDATE,
        IPWIFIINFO_EVENT_SCAN_COMPLETE,
        IPWIFIINFO_EVENT_STATE_ENABLED,
        IPWIFIINFO_EVENT_STATE_DISABLED,
        IPWIFIINFO_EVENT_CONNECT_FAILED,
        IPWIFIINFO_EVENT_CONNECTING,
        IPWIFIINFO_EVENT_AUTHENTICATE_FAILED
    }

    private static final String TAG = "IPWifiManagerDebug";
    public static final int NUMBER_LEVEL = 10; //WifiManager.calculateSignalLevel 的numberLevel取值
    private static String WIFI_SSID_NONE = "<unknown ssid>";

    /**
     * Zero means no native listener is registered; handleWifiEvent drops every broadcast while it
     * is zero.
     */
    private final AtomicLong mCallerPtr = new AtomicLong(0);
    private final WifiManager mWifiManager;
    private ConnectivityManager mConnectionManager;
    /**
     * Opaque value handed back to native code unchanged with each event; set and cleared together
     * with mCallerPtr.
     */
    private long mDataPtr = 0;
    private boolean mIsConnect = false;
    private String mLastSsid = WIFI_SSID_NONE;
    private final Gson mGson = new Gson();

    private NetworkInfo mWifiNetworkInfo;
    private Context mContext;

    private boolean mIsScanning = false;

    private int mWifiState = WifiManager.WIFI_STATE_UNKNOWN;
    /**
     * Last network state seen; getWifiInfo returns data only while this is CONNECTED.
     */
    private NetworkInfo.State mState = NetworkInfo.State.UNKNOWN;

    private static final int UPDATENETWORK = 0;
    /**
     * Last state a successful setWifiEnabled asked for, used by isWifiEnabled while the framework
     * reports a transitional state.
     */
    private boolean lastUpdateState = false;
    private int mIsEnabling = 0;
    /**
     * SSID (without quotes, as ScanResult gives it) to capability string from the latest
     * getScanResults; createWifiConfiguration relies on it.
     */
    private Map<String, String> mWifiCaps = new HashMap<>();
    /**
     * Network ids whose join ended in an authentication failure; entries are only added, so
     * retryNext skips such a network on every later call.
     */
    private Set<Integer> mTryFailed = new HashSet<>();
    /**
     * Last CONNECT or DISCONNECT reported by handleNetworkStateChanged, used to suppress a
     * repeated CONNECT for the same SSID.
     */
    private EventInfo mLastEventInfo = new EventInfo();


    /**
     * Volatile so the unlocked first check in getInstance never sees a partly built instance.
     */
    private volatile static IPWifiManager sManager = null;

    private IPWifiManager() {
        mWifiManager = (WifiManager) IrisService.getAppContext().getSystemService(Context.WIFI_SERVICE);
        mConnectionManager =  (ConnectivityManager) IrisService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mContext = IrisService.getAppContext();
    }

    public void init() {
        // Starting pendingActionThread a second time throws IllegalThreadStateException, so init
        // must run only once.
        IPBusManager.getInstance().registerEventHandler("Wifi", this);
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        if (!TextUtils.equals(ssid, WIFI_SSID_NONE)) {
            // Seeds activeSsid with the current connection so an enable request for the network
            // already joined can be answered without a new attempt.
            activeSsid = ssid;
        }
        updateIdMap();
        pendingActionThread.start();
    }

    public static IPWifiManager getInstance() {
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPWifiManager.class) {
            if (sManager == null) {
                sManager = new IPWifiManager();
            }
            return sManager;
        }
    }

    @Override
    public Map handleEvent(int cmd, Map args) {
        LogUtil.i(TAG, "handleEvent cmd " + cmd);
        Map ret = new HashMap();
        ret.put("result", 0);

        switch (cmd) {
            case UPDATENETWORK:
                // The netId value must be a Double; a missing entry makes intValue throw a
                // NullPointerException, and another numeric type makes the cast fail.
                Double netId = (Double) args.get("netId");
                String pwd = (String) args.get("password");
                // The returned map carries result 0 for any command; the outcome of the update, -1
                // when no saved network has that id, is put under netId.
                int updateRet = updateWifiNetwork(netId.intValue(), pwd);
                ret.put("netId", updateRet);
                break;
            default:
                LogUtil.i(TAG, "handleEvent default");
                break;
        }
        return ret;
    }

    public String getWifiInfo() {
        // Returns null unless the last network broadcast left the state CONNECTED.
        if (mState != NetworkInfo.State.CONNECTED) {
            return null;
        }
        WifiInfo currentInfo = mWifiManager.getConnectionInfo();
        String ssid = currentInfo.getSSID();
        LogUtil.d(TAG, "getWifiInfo: ssid" + ssid);

        // When the framework hides the SSID, the helper's connection info is used instead, and its
        // RSSI and IP then come from that object too.
        if(TextUtils.equals(ssid, WIFI_SSID_NONE)) {
            if (AndroidHelper.getInstance().checkHelper()) {
                WifiInfo helperInfo = AndroidHelper.getInstance().getWifiConnectionInfo();
                if (helperInfo != null) {
                    currentInfo = helperInfo;
                    ssid = currentInfo.getSSID();
                }
            }
        }

        int rssi = currentInfo.getRssi();
        // With NUMBER_LEVEL 10 the result is in the range 0 to 9, so the JSON field named rssi
        // carries a level bucket rather than dBm.
        int level = WifiManager.calculateSignalLevel(rssi, NUMBER_LEVEL);
        JSONObject jObject = new JSONObject();
        try {
            if (ssid != null) {
                // Strips the double quotes the framework puts around a UTF-8 SSID, e.g. "\"Home\""
                // becomes "Home".
                ssid = ssid.replace("\"", "");
            }
            jObject.put("ssid", ssid);
            jObject.put("rssi", level);
            jObject.put("mac", MacUtils.getMacFromHardware());
            jObject.put("ip", MacUtils.intIP2StringIP(currentInfo.getIpAddress()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = jObject.toString();
        LogUtil.d(TAG, "getWifiInfo: " + ret);
        return ret;
    }

    public int registerWifiInfoListener(long callerPtr, long dataPtr) {
        LogUtil.d(TAG, "registerWifiInfoListener: " + callerPtr + " " + dataPtr);
        // Only one listener is held; a later registration replaces the earlier pointers.
        mCallerPtr.set(callerPtr);
        mDataPtr = dataPtr;
        return 0;
    }

    public int unregisterWifiInfoListener() {
        // Returns -1 when nothing is registered, 0 after clearing.
        if (mCallerPtr.get() == 0){
            return -1;
        }
        mCallerPtr.set(0);
        mDataPtr = 0;
        return 0;
    }

    /*
    * 处理wifi广播事件并通知native的listener
    * */
    public void handleWifiEvent(Intent intent) {
        // Without a registered listener broadcasts are ignored, so mState and the other tracked
        // fields are not updated either.
        if (mCallerPtr.get() == 0) {
            return;
        }
        String action = intent.getAction();
        LogUtil.d(TAG, "handleWifiEvent " + action);
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { //当wifi状态改变时触发
            // Network state changes are handled entirely by handleNetworkStateChanged, which
            // updates mState, the connection queue and the events sent.
            if (handleNetworkStateChanged(intent)) {
                return;
            }

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            LogUtil.d(TAG, "handleWifiEvent mNetworkInfo " + networkInfo.toString());
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) { // 当前为已连接状态
                int rssi = mWifiManager.getConnectionInfo().getRssi();
                int level = WifiManager.calculateSignalLevel(rssi, NUMBER_LEVEL);
                String ssid = mWifiManager.getConnectionInfo().getSSID();
                if (mState != NetworkInfo.State.CONNECTED) {
                    mState = NetworkInfo.State.CONNECTED;
                    handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT, ssid, level);
                }
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) { // 当前为未连接状态
                if (mWifiNetworkInfo != null) {
                    if (mWifiNetworkInfo.getState() == NetworkInfo.State.CONNECTING) {
                        handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT_FAILED, "", 0);
                    }
                }
                if (mState != NetworkInfo.State.DISCONNECTED) {
                    mState = NetworkInfo.State.DISCONNECTED;
                    handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT, "", 0);
                }
            }
            mWifiNetworkInfo = networkInfo;
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { // 当wifi打开/关闭时触发
            // Only ENABLED and DISABLED produce events; ENABLING, DISABLING and UNKNOWN update
            // mWifiState silently.
            mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            LogUtil.d(TAG, "handleWifiEvent WIFI_STATE_CHANGED_ACTION " + mWifiState);
            if (mWifiState == WifiManager.WIFI_STATE_ENABLED) {
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_STATE_ENABLED, "", 0);
            } else if (mWifiState == WifiManager.WIFI_STATE_DISABLED) {
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_STATE_DISABLED, "", 0);
            }
        } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            // Reports the current level 0 to 9 with the connected SSID on every RSSI broadcast,
            // without comparing against the previous level.
            int rssi = mWifiManager.getConnectionInfo().getRssi();
            int level = WifiManager.calculateSignalLevel(rssi, NUMBER_LEVEL);
            String ssid = mWifiManager.getConnectionInfo().getSSID();
            handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_LEVEL_UPDATE, ssid, level);
        } else if (action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE")) { //当Wifi发生连接或断开状态改变时触发
        }

        if (action != null) {
            return;
        }

        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_UNKNOWN) {
            return;
        }

        int rssi = mWifiManager.getConnectionInfo().getRssi();
        int level = WifiManager.calculateSignalLevel(rssi, NUMBER_LEVEL);
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        if (TextUtils.equals(ssid, WIFI_SSID_NONE)) { // 未连接wifi
            if (mIsConnect) { // 之前有连接，此时为断开
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT, mLastSsid, level);
                mIsConnect = false;
            }
        } else { // 已连接wifi
            if (!mIsConnect) { // 之前未连接，此时为连接事件
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT, ssid, level);
                mLastSsid = ssid;
                mIsConnect = true;
            } else { // 之前已连接，此时为信号强度等变化事件
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_LEVEL_UPDATE, ssid, level);
            }
        }
    }

    private void handleWifiChange(
            IPWifiInfoEventType eventType, String ssid, int level) {
        // Error code 0 is used for every event except the authentication failure in
        // handleNetworkStateChanged.
        handleWifiChange(eventType, ssid, level, 0);
    }

    private void handleWifiChange(
            IPWifiInfoEventType eventType, String ssid, int level, int errorCode) {
        //native层处理ssid时，多了一对""，在该层去掉
        if (ssid != null) {
            // Native code expects the SSID without surrounding quotes, so every SSID passed here,
            // quoted or not, is sent stripped.
            ssid = ssid.replace("\"", "");
        }
        LogUtil.d(TAG, "handleWifiChange eventType " + eventType + " ssid " + ssid);
        // Reads the caller pointer at call time; if the listener was unregistered meanwhile, zero
        // is passed on.
        NativeUtil.nativeCallWifiFunction(mCallerPtr.get(), mDataPtr, eventType.ordinal(), ssid, level, errorCode);
    }

    public boolean isWifiEnabled() {
        int state = mWifiManager.getWifiState();
        LogUtil.d(TAG, "WifiManager getWifiState " + state, true);

        // ENABLING, DISABLING and UNKNOWN fall through to lastUpdateState, the last state
        // requested successfully through setWifiEnabled.
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            return true;
        } else if (state == WifiManager.WIFI_STATE_DISABLED) {
            return false;
        } else {
            return lastUpdateState;
        }
    }

    public boolean setWifiEnabled(boolean enabled) {
        LogUtil.d(TAG, "WifiManager setWifiEnabled " + enabled, true);

        // Returns true in every case; the helper's result only decides whether lastUpdateState
        // changes.
        if (AndroidHelper.getInstance().setWifiEnabled(enabled)) {
            lastUpdateState = enabled;
        }
        return true;
    }

    public int updateWifiNetwork(int netId, String password) {
        int ret = -1;

        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        // Only networks already saved can be updated; if none has this id the id map is refreshed
        // and -1 returned.
        for (WifiConfiguration config : configs) {
            if (config.networkId == netId) {
                // A 64-digit hex string is stored as a raw pre-shared key; anything else is quoted
                // as a passphrase, e.g. abc becomes "abc". password must not be null once a match
                // is found.
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    config.preSharedKey = password;
                } else {
                    config.preSharedKey = "\"" + password + "\"";
                }
                int helperRet = AndroidHelper.getInstance().updateWifiNetwork(config);
                LogUtil.i(TAG, "updateWifiNetwork get config and call helper updateWifiNetwork result " + helperRet);
                return helperRet;
            }
        }

        updateIdMap();
        return ret;
    }

    public int addWifiNetwork(String ssid, String password) {
        LogUtil.d(TAG, "addWifiNetwork ssid " + ssid);
        // Returns null when ssid was not in the last scan's capability map, and that null is
        // passed to the helper as is.
        WifiConfiguration wifiConfig = createWifiConfiguration(ssid, password);
        int netId = AndroidHelper.getInstance().addWifiNetwork(wifiConfig);
        LogUtil.d(TAG, "addWifiNetwork netId " + netId);

        // Refreshed after the add so enableWifiNetwork can map the new id to its SSID.
        updateIdMap();

        return netId;
    }

    public boolean removeWifiNetwork(int netId) {
        boolean result = AndroidHelper.getInstance().removeWifiNetwork(netId);
        LogUtil.d(TAG, "removeWifiNetwork result " + result);
        updateIdMap();
        // A removed network can no longer be queued. If it was the one being joined, that attempt
        // ends and the worker is woken to start the queued request, if any.
        synchronized (waitObject) {
            if (pendingConnectNetworkId == netId) {
                pendingConnectNetworkId = -1;
            }
            if (connectingNetworkId == netId) {
                connectingNetworkId = -1;
                waitObject.notify();
            }
        }
        return result;
    }

    /**
     * Shared connection-queue state; -1 in either id field means none. activeSsid and
     * disconnectingSsid hold SSIDs in the framework's quoted form.
     */
    String activeSsid = null;
    String disconnectingSsid = null;
    int connectingNetworkId = -1;
    /**
     * A one-slot queue: a newer request made while a join is running replaces any older pending
     * id.
     */
    int pendingConnectNetworkId = -1;
    Object waitObject = new Object();
    Thread pendingActionThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while(true) {
                // Sleep while there is nothing queued or an attempt is still running. The test and
                // the wait hold waitObject, so a notify cannot fall between them. A notify can
                // arrive with nothing to do, so the condition is tested again below before acting.
                // An interrupt just leads back to that test.
                synchronized (waitObject) {
                    if (pendingConnectNetworkId== -1 || connectingNetworkId != -1) {
                        try {
                            waitObject.wait();
                        }
                        catch (InterruptedException e){

                        }
                    }
                    if (pendingConnectNetworkId !=-1 && connectingNetworkId == -1) {
                        // The network joined now will drop when the new join starts, so it is
                        // recorded for the DISCONNECT that handleNetworkStateChanged sends on
                        // DISCONNECTED.
                        String connectedssid = mWifiManager.getConnectionInfo().getSSID();
                        if (!TextUtils.equals(connectedssid, WIFI_SSID_NONE)) {
                            disconnectingSsid = connectedssid;
                        }
                        // Taken off the queue at once, so a request queued later waits for this
                        // attempt.
                        connectingNetworkId = pendingConnectNetworkId;
                        pendingConnectNetworkId = -1;
                        LogUtil.i(TAG, "pendingActionThread  start pendingConnectNetworkId " + connectingNetworkId);
                        // Called while holding waitObject, so enableWifiNetwork and the broadcast
                        // handlers wait on that lock until the helper returns.
                        boolean started = AndroidHelper.getInstance().enableWifiNetwork(connectingNetworkId, true);
                        String ssid = idMapSsid.get(connectingNetworkId);
                        if (ssid != null) {
                            handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECTING, ssid, 0);
                        }
                        // A join the helper refused is not in flight.
                        if (!started) {
                            connectingNetworkId = -1;
                        }
                    }
                }
            }
        }
    });
    /**
     * Returns true when the join started, was queued behind a running one, or the network is
     * already joined; false for a negative id, an id unknown even after a map refresh, or a join
     * the helper refused.
     */
    public boolean enableWifiNetwork(int netId, boolean attemptConnect) {
        LogUtil.d(TAG, "enableWifiNetwork netId " + netId);
        if (netId < 0) {
            LogUtil.e(TAG, "enableWifiNetwork netId is " + netId);
            return false;
        }
        String ssid = idMapSsid.get(netId);
        LogUtil.i(TAG, "enableWifiNetwork netId " + netId + " ssid " + ssid);
        // A miss may only mean the map is stale, e.g. just after a network was saved elsewhere, so
        // it is rebuilt once before giving up.
        if (ssid == null) {
            updateIdMap();
            ssid = idMapSsid.get(netId);
            if (ssid == null) {
                return false;
            }
        }

        String connectedssid = mWifiManager.getConnectionInfo().getSSID();
        LogUtil.i(TAG, "enableWifiNetwork connectedssid " + connectedssid);
        if (!TextUtils.equals(connectedssid, WIFI_SSID_NONE)) {
            activeSsid = connectedssid;
        } else {
            activeSsid = null;
        }

        // Both values come straight from the framework in the same quoted form, so an equal SSID
        // with nothing in flight means there is nothing to do.
        if (connectingNetworkId == -1 && ssid.equals(activeSsid)) {
            LogUtil.i(TAG, "enableWifiNetwork already connect to network " + ssid);
            return true;
        }
        boolean result = false;
        LogUtil.i(TAG, "enableWifiNetwork  connectingNetworkId " + connectingNetworkId + " pendingConnectNetworkId " + pendingConnectNetworkId);
        synchronized (waitObject) {
            // Example: with network 3 joining, enable(5) queues 5; a later enable(7) replaces it
            // with 7, and 5 is dropped. A repeat of 3 queues nothing.
            if (connectingNetworkId != -1) {
                if (netId != connectingNetworkId)  {
                    pendingConnectNetworkId = netId;
                }
                LogUtil.i(TAG, "enableWifiNetwork current pendingConnectNetworkId " + pendingConnectNetworkId);
                result = true;
            } else {
                if (activeSsid != null) {
                    // Recorded so the DISCONNECTED broadcast caused by leaving the current network
                    // is reported with its SSID.
                    disconnectingSsid = activeSsid;
                }
                LogUtil.i(TAG, "enableWifiNetwork start enableWifiNetwork " + netId + " disconnectingSsid " + disconnectingSsid);
                result = AndroidHelper.getInstance().enableWifiNetwork(netId, attemptConnect);
                // Only a join the helper started is in flight.
                if (result) {
                    connectingNetworkId = netId;
                }
                // The CONNECTING event is sent whether or not the helper started the join.
                String connectingSsid = idMapSsid.get(netId);
                if (connectingSsid != null) {
                    handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECTING, connectingSsid, 0);
                }
            }
        }

        if (result) {
            mIsEnabling = 1;
        }
        return result;
    }

    public boolean disableWifiNetwork(int netId) {
        LogUtil.d(TAG, "disableWifiNetwork " + netId);
        // The helper is called before the lock; only the queue update and the wake-up happen under
        // waitObject.
        boolean result = AndroidHelper.getInstance().disableWifiNetwork(netId);
        synchronized (waitObject) {
            if (pendingConnectNetworkId == netId) {
                pendingConnectNetworkId = -1;
            }
            if (connectingNetworkId == netId) {
                connectingNetworkId = -1;
                waitObject.notify();
            }
        }
        if (result) {
            mIsEnabling = -1;
        }
        return result;
    }


    public void handleWifiAvailable() {
        LogUtil.d(TAG, "handleWifiAvailable  ");
        // SCAN_COMPLETE is reported only for a scan started through startScan, and at most once
        // per scan.
        if (mIsScanning) {
            handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_SCAN_COMPLETE, "", 0);
            mIsScanning = false;
        }
    }

    public boolean startScan() {
        LogUtil.d(TAG, "startScan  ");
        // While a scan is outstanding another call returns true without asking the helper again.
        if (mIsScanning) {
            return true;
        }
        mIsScanning = true;
        // The flag is set before the call and then replaced by the helper's result, so a scan that
        // did not start leaves it false and the next call retries.
        return mIsScanning = AndroidHelper.getInstance().startWifiScan();
    }

    public String getScanResults() {
        LogUtil.d(TAG, "getScanResults  in");

        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            LogUtil.d(TAG, "getScanResults  size " + scanResults.size());
        }

        // Falls back to the helper's list when the framework returns none or an empty list; with
        // neither it returns an empty string, not "[]".
        if (scanResults == null ||scanResults.size() == 0) {
            scanResults = AndroidHelper.getInstance().getWifiScanResults();
        }

        if (scanResults == null || scanResults.size() == 0) {
            return "";
        }
        // Cleared only once results exist, so a call that returns early keeps the previous scan's
        // capabilities.
        mWifiCaps.clear();

        Map<String, ScanResult> filterResults = new HashMap<>();
        for (ScanResult scanResult : scanResults) {
            ScanResult oldScanResult = filterResults.get(scanResult.SSID);

            // If the old ScanResult is stronger than the current one, don't replace, always keep the strongest signal strength.
            if (oldScanResult != null && oldScanResult.level > scanResult.level) {
                continue;
            }
            filterResults.put(scanResult.SSID, scanResult);
        }

        List<WifiScanInfo> infos = new ArrayList<>();

        for (ScanResult scanResult : filterResults.values()) {
            // Hidden or blank SSIDs are skipped, so they reach neither the JSON nor mWifiCaps.
            if (TextUtils.isEmpty(scanResult.SSID) || TextUtils.isEmpty(scanResult.SSID.trim())) {
                continue;
            }
            WifiScanInfo info = new WifiScanInfo();
            info.ssid = scanResult.SSID;
            info.capabilities = scanResult.capabilities;
            // The raw dBm value is bucketed into 0 to 9, as in getWifiInfo.
            info.level = WifiManager.calculateSignalLevel(scanResult.level, NUMBER_LEVEL);
            infos.add(info);
            mWifiCaps.put(scanResult.SSID, scanResult.capabilities);
        }

        // Gson takes the JSON keys from the WifiScanInfo field names, so renaming a field changes
        // what callers receive.
        String result = mGson.toJson(infos);
        LogUtil.d(TAG, "getScanResults result " + result);
        return result;

    }

    public String getConfiguredNetworks() {
        LogUtil.d(TAG, "getConfiguredNetworks  in");
        // Without ACCESS_FINE_LOCATION an empty JSON array is returned and the id map is left as
        // it was.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "getConfiguredNetworks   does not have ACCESS_FINE_LOCATION permission");
            return "[]";
        }
        List<WifiConfiguration> cfgs = mWifiManager.getConfiguredNetworks();
        List<WifiConfigInfo> infos = new ArrayList<>();
        for (WifiConfiguration cfg : cfgs) {
            WifiConfigInfo info = new WifiConfigInfo();
            // The quotes are stripped for the caller only; idMapSsid keeps the quoted form.
            info.ssid = cfg.SSID.replace("\"", "");
            info.networkId = cfg.networkId;
            infos.add(info);
        }
        String result = mGson.toJson(infos);
        // Refreshed after building the result, so the map matches the list just returned.
        updateIdMap();
        return result;
    }

    public static class WifiScanInfo {
        public String ssid;
        public String capabilities;
        public int level;
    }

    /**
     * Serialized by Gson with ssid and networkId as the JSON keys.
     */
    public static class WifiConfigInfo {
        public String ssid;
        public int networkId;
    }


    //判断str是否是n个字符构成的16进制字符串
    public static boolean isHex(String str, int n) {
        // Returns false for null or negative n; e.g. isHex("1a2B", 4) is true and isHex("1a2B", 3)
        // is false because the whole string must match.
        if (str == null || n < 0)
            return false;
        return str.matches(String.format("[0-9A-Fa-f]{%d}", n));
    }

    public WifiConfiguration createWifiConfiguration(String ssid, String password) {
        LogUtil.i(TAG, "createWifiConfiguration in");
        // Looks up the SSID without quotes, as the scan stored it; an SSID not in the last
        // getScanResults makes this return null.
        String cap = mWifiCaps.get(ssid);
        LogUtil.i(TAG, "createWifiConfiguration cap " + cap + " ssid " + ssid);
        if (cap == null) {
            LogUtil.e(TAG, "createWifiConfiguration can't find " + ssid + " capabilities");
            return null;
        }

        WifiConfiguration config = new WifiConfiguration();

        config.SSID = "\"" + ssid + "\"";
        config.status = WifiConfiguration.Status.ENABLED;

        // WEP is tested before WPA, so a capability string naming both is treated as WEP.
        if (cap.contains("WEP") || cap.contains("wep")) {
            LogUtil.i(TAG, "createWifiConfiguration WEP");
            int length = password.length();
            // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
            if ((length == 10 || length == 26 || length == 58) &&
                    password.matches("[0-9A-Fa-f]*")) {
                config.wepKeys[0] = password;
            } else {
                config.wepKeys[0] = '"' + password + '"';
            }

            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;

        } else if (cap.contains("WPA") || cap.contains("wpa")) {
            LogUtil.i(TAG, "createWifiConfiguration WPA");
            // An empty password leaves preSharedKey unset while key management is still WPA_PSK.
            if (!TextUtils.isEmpty(password)) {
                config.preSharedKey = '"' + password + '"';
            }
            config.hiddenSSID = false;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        } else {
            LogUtil.i(TAG, "createWifiConfiguration NONE");
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }

        return config;
    }

    /**
     * Network id to SSID exactly as WifiConfiguration holds it, quotes included; read by the
     * worker thread and the broadcast handlers, rebuilt only by updateIdMap.
     */
    Map<Integer, String> idMapSsid = new HashMap<>();

    /**
     * Starts the first saved network not yet marked failed; enableWifiNetwork may return at once
     * if that network is already joined or queue it behind a running join.
     */
    private void retryNext() {
        List<WifiConfiguration> cfgs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration cfg : cfgs) {
            int netId = cfg.networkId;
            if (!mTryFailed.contains(netId)) {
                enableWifiNetwork(netId, true);
                break;
            }
        }
    }

    /**
     * True while the latest CONNECTING broadcast was in the AUTHENTICATING step; a DISCONNECTED
     * that follows is counted as a failed authentication.
     */
    boolean isAuthing = false;
    /**
     * Always returns true, so handleWifiEvent returns right after this call for every network
     * state broadcast.
     */
    public boolean handleNetworkStateChanged(Intent intent) {

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        LogUtil.d(TAG, " handleNetworkStateChanged " + networkInfo.toString());

        if (networkInfo.getState() == NetworkInfo.State.CONNECTING)  {
            isAuthing = networkInfo.getDetailedState() == NetworkInfo.DetailedState.AUTHENTICATING;
            mState = NetworkInfo.State.CONNECTING;
        } else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            mState = NetworkInfo.State.CONNECTED;
            // If the network that actually connected differs from the one being joined, the
            // intended network is reported as disconnected first.
            String sourceSsid = idMapSsid.get(connectingNetworkId);
            activeSsid = mWifiManager.getConnectionInfo().getSSID();
            if (sourceSsid != null && !sourceSsid.equals(activeSsid)) {
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT, sourceSsid, 0);
            }
            // Suppresses a repeat: two CONNECTED broadcasts for the same SSID yield one CONNECT
            // event, while a CONNECT after a DISCONNECT is sent again.
            if (activeSsid != null && (!activeSsid.equals(mLastEventInfo.ssid)
                    || mLastEventInfo.type != IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT)) {
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT, activeSsid == null ? "" : activeSsid, 0);
                mLastEventInfo.ssid = activeSsid;
                mLastEventInfo.type = IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT;
            }

            // The running join is over, so the worker is woken to start a queued request, if any.
            connectingNetworkId = -1;
            synchronized (waitObject) {
                waitObject.notify();
            }
        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {
            // Keeps an SSID already recorded by enableWifiNetwork or the worker; otherwise the
            // current one is reported when DISCONNECTED arrives.
            if (disconnectingSsid == null) {
                disconnectingSsid = activeSsid;
            }
        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            mState = NetworkInfo.State.DISCONNECTED;
            LogUtil.i(TAG,"handleNetworkStateChanged isAuthing " + isAuthing + " connectingNetworkId " + connectingNetworkId);
            if (isAuthing) {
                if (connectingNetworkId != -1) {
                    String errorSsid = idMapSsid.get(connectingNetworkId);
                    if (errorSsid != null) {
                        // Reports the failure with error code -28, marks the id failed so
                        // retryNext skips it, and disables it so the framework stops trying it.
                        handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_CONNECT_FAILED, errorSsid, 0, -28);
                        mTryFailed.add(connectingNetworkId);
                        AndroidHelper.getInstance().disableWifiNetwork(connectingNetworkId);
                    }
                }
                isAuthing = false;
                connectingNetworkId = -1;
                // Moves on to the next saved network only when no request is queued; a queued
                // request is started by the worker after the notify below.
                if (pendingConnectNetworkId == -1) {
                    retryNext();
                }
            }
            // Prefers the SSID being left over activeSsid; with neither set no DISCONNECT is sent
            // for this broadcast.
            if (disconnectingSsid != null) {
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT, disconnectingSsid == null ? "" : disconnectingSsid, 0);
                mLastEventInfo.ssid = disconnectingSsid;
                mLastEventInfo.type = IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT;
            } else if (activeSsid != null) {
                handleWifiChange(IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT, activeSsid, 0);
                mLastEventInfo.ssid = activeSsid;
                mLastEventInfo.type = IPWifiInfoEventType.IPWIFIINFO_EVENT_DISCONNECT;
            }
            disconnectingSsid = null;
            activeSsid = null;
            // Wakes the worker so a queued request can start once the network is down.
            synchronized (waitObject) {
                waitObject.notify();
            }
        }

        return true;
    }

    private void updateIdMap() {
        List<WifiConfiguration> cfgs = mWifiManager.getConfiguredNetworks();
        idMapSsid.clear();
        for (WifiConfiguration cfg : cfgs) {
            // Null entries in the framework list are skipped; the map is cleared first, so ids no
            // longer saved disappear.
            if (cfg == null) {
                continue;
            }
            idMapSsid.put(cfg.networkId, cfg.SSID);
        }
    }

    /**
     * Holds the last event type and SSID reported by handleNetworkStateChanged, compared before
     * each CONNECT.
     */
    public static class EventInfo {
        public String ssid;
        public IPWifiInfoEventType type;
    }
}
