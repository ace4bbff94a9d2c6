/*
 * Bridges the Android Bluetooth adapter to a native caller through a single shared instance.
 * Requests come in as direct method calls, or as numbered commands that the bus passes to
 * handleEvent(int, Map) once init has registered this instance. Adapter broadcasts come in through
 * handleEvent(Intent), which turns them into IPBluetoothEventType ordinals and sends them to the
 * native pointer stored by registerBluetoothEventListener. Connection state lives in
 * mConnectionStates and mConnectedDevices, which the broadcast path and stateTrackerThread both
 * update. The thread is woken through checkObject, and while any device is tracked it checks the
 * set against AndroidHelper's address list every five seconds. On Android 12 and later the
 * permission-checked methods read mContext, so init must run before them.
 */
package com.pelvovik.systemserver.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.utils.BluetoothUtils;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered under the "Bluetooth" key as the bus handler, so numbered commands from the bus and
 * Android broadcasts both end up in one of the two handleEvent overloads.
 */
public class IPBluetoothManager implements IBusEventHandler {
    private final static String TAG = "IPBluetoothManager";
    /**
     * Command numbers that handleEvent(int, Map) switches on: each value from 0 to 6 selects one
     * case, and any other number makes the reply's "result" -1.
     */
    private static final int GETCONNECTEDDEVICE = 0;
    private static final int CONNECTDEVICE = 1;
    private static final int DISCONNECTDEVICE = 2;
    private static final int ISDEVICECONNECTED = 3;

    private static final int GETPAIRINGKEY = 4;
    private static final int ISDISCOVERABLE = 5;
    private static final int SETDISCOVERABLE = 6;
    /**
     * Holds the native callback pointer, where 0 means no listener: handleEvent(Intent) drops
     * every broadcast while it is 0. It is atomic because it is written by the caller and read on
     * the broadcast path and on stateTrackerThread.
     */
    final private AtomicLong mCallerPtr = new AtomicLong(0);
    private Context mContext;
    /**
     * Stays null when init finds BLUETOOTH_CONNECT missing on Android 12 or later; every fallback
     * that needs it then returns false or the list collected so far.
     */
    private BluetoothUtils mBtUtils;

    /**
     * volatile is needed so that the double-checked locking in getInstance never hands out a
     * reference to an instance that is only partly built.
     */
    private static volatile IPBluetoothManager sManager;

    private final Gson mGson = new Gson();


    /**
     * createBondDevice sets this and removeBondDevice clears it, as does any bond broadcast whose
     * state is not BONDING. It decides whether a BOND_NONE broadcast is sent as a failed bond or
     * as an unbond.
     */
    private boolean mStartBonding = false;

    /**
     * Addresses already reported as FOUND during the current scan. startBluetoothDiscovery clears
     * it, so each named device is reported once per scan.
     */
    private Set<String> mFoundDevice = new HashSet<>();
    /**
     * Last passkey taken from a pairing request, per address. Entries are overwritten but never
     * removed, and the value is Integer.MIN_VALUE when the request carried no key extra.
     */
    private Map<String, Integer> mPairKeys = new HashMap<>();
    // Shared with stateTrackerThread.
    private Map<String, Integer> mConnectionStates = new ConcurrentHashMap<>();
    /**
     * Start and cancel reset this to -1, so the next STARTED or FINISHED broadcast is forwarded
     * even when it matches the last one sent.
     */
    private int mDiscoveringAction = -1; //0 started, 1 finished.


    /**
     * The first test avoids taking the lock once the instance exists. The second test, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static IPBluetoothManager getInstance() {
        if (sManager == null) {
            synchronized (IPBluetoothManager.class) {
                if (sManager == null) {
                    sManager = new IPBluetoothManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Call this exactly once: a second call would start the same Thread object again, and
     * Thread.start throws IllegalThreadStateException for a thread that has already started.
     */
    public void init(Context context) {
        IPBusManager.getInstance().registerEventHandler("Bluetooth", this);
        //register Bluetooth Broadcast
        AndroidHelper.getInstance().registerBluetoothCallback();
        this.mContext = context;
        // BLUETOOTH_CONNECT is only a runtime permission from Android 12 (S) on, so before S the
        // combined test is false and mBtUtils is always created.
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LogUtil.d(TAG, "do not have permission BLUETOOTH_CONNECT");
        } else {
            this.mBtUtils = new BluetoothUtils(context);
        }
        stateTrackerThread.start();
    }

    /**
     * Returns false when the adapter is off; otherwise returns true if any one of the headset,
     * A2DP or health profiles reports STATE_CONNECTED. For example, headset disconnected and A2DP
     * connected sets flag to 1 and gives true; flag stays -1 in every other case.
     */
    public boolean isBTConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int state = adapter.getState();
        if (state == BluetoothAdapter.STATE_OFF) {
            return false;
        }
        int flag = -1;
        int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int health = adapter.getProfileConnectionState(BluetoothProfile.HEALTH);

        if (headset == BluetoothProfile.STATE_CONNECTED ||
                a2dp == BluetoothProfile.STATE_CONNECTED ||
                health == BluetoothProfile.STATE_CONNECTED) {
            flag = 1;
        }

        return (flag == 1);
    }

    /**
     * Replaces any earlier pointer and always returns 0. Passing 0 turns broadcast forwarding off
     * again.
     */
    public int registerBluetoothEventListener(long eventCB) {
        mCallerPtr.set(eventCB);
        return 0;
    }

    public boolean isBluetoothEnabled() {
        boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

        Log.i(TAG, "isBluetoothEnabled " + enabled);
        return enabled;
    }

    /**
     * Returns false without touching the adapter when the permission is missing on Android 12 or
     * later; otherwise returns what enable or disable reports.
     */
    public boolean setBluetoothEnabled(boolean enable) {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (enable) {
            result = BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            result = BluetoothAdapter.getDefaultAdapter().disable();
            // Clearing the stored states means that, after Bluetooth comes back on, the first
            // connection broadcast for each address finds no stored state (-1) and is forwarded.
            // mConnectedDevices is left as it is, and the tracker reports those addresses as
            // disconnected once they are absent from the helper's list.
            mConnectionStates.clear();
        }

        Log.i(TAG, "setBluetoothEnabled " + enable + " result " + result);
        return result;
    }


    public boolean isBluetoothDiscovering() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }

        return BluetoothAdapter.getDefaultAdapter().isDiscovering();
    }

    /**
     * The found set and the discovery marker are both reset before the scan starts, so the new
     * scan's STARTED event and FOUND events are not filtered out as repeats.
     */
    public boolean startBluetoothDiscovery() {
        boolean result;

        mFoundDevice.clear();
        mDiscoveringAction = -1;
        result = BluetoothAdapter.getDefaultAdapter().startDiscovery();
        if (!result) {
            LogUtil.e(TAG, "startBluetoothDiscovery failed");
        }

        return result;
    }

    /**
     * Returns false when the adapter is off, and true at once when no scan is running, without
     * changing the marker in either case.
     */
    public boolean cancelBluetoothDiscovery() {
        boolean result;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return true;
        }
        mDiscoveringAction = -1;
        result = BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        if (!result) {
            LogUtil.e(TAG, "cancelBluetoothDiscovery failed");
        }

        return result;
    }

    public boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * A null or empty address asks for the local adapter name, with "myself" when that is blank.
     * For a remote device a blank name falls back to the address. With the permission missing on
     * Android 12 or later the result is "".
     */
    public String getBluetoothName(String address) {
        LogUtil.d(TAG, "getBluetoothName for address " + address);

        String name = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return name;
        }
        if (TextUtils.isEmpty(address)) {
            name = BluetoothAdapter.getDefaultAdapter().getName();
            if (TextUtils.isEmpty(name)) {
                return "myself";
            }
        } else {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (device != null) {
                name = device.getName();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = address;
        }
        LogUtil.d(TAG, "getBluetoothName result " + name);
        return name;
    }

    /**
     * Stops any running scan, sets mStartBonding, then calls createBond by reflection. The result
     * is true whenever that call did not throw, whatever createBond itself returned.
     */
    public boolean createBondDevice(BluetoothDevice device) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (null == device) {
            return result;
        }

        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        // The flag is set before the call so that the bond broadcasts which follow can already see
        // it.
        mStartBonding = true;
        final Class<? extends BluetoothDevice> btClass = device.getClass();
        Method createBondMethod;
        try {
            createBondMethod = btClass.getMethod("createBond");
            createBondMethod.invoke(device);
            result = true;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The flag is cleared before calling removeBond, so the BOND_NONE broadcast that follows is
     * sent as UNBONDED and not as a failed bond.
     */
    public boolean removeBondDevice(BluetoothDevice device) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (null == device) {
            return result;
        }

        mStartBonding = false;
        final Class<? extends BluetoothDevice> btClass = device.getClass();
        Method removeBondMethod;
        try {
            removeBondMethod = btClass.getMethod("removeBond");
            removeBondMethod.invoke(device);
            result = true;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for an address that is not a valid Bluetooth
     * address, and that exception reaches the caller.
     */
    public boolean addBluetoothBondedDevice(String address) {
        LogUtil.d(TAG, "addBluetoothBondedDevice address " + address);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return createBondDevice(device);
    }

    public boolean removeBluetoothBondedDevice(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return removeBondDevice(device);
    }

    public boolean setPairingConfirmation(String address, boolean confirm) {
        Log.d(TAG, "setPairingConfirmation address " + address + " confirm " + confirm);
        boolean result = AndroidHelper.getInstance().setPairingConfirmation(address, confirm);
        LogUtil.d(TAG, "setPairingConfirmation result " + result);
        return result;
    }

    /**
     * The PIN is turned into bytes with the platform default charset before it is handed to
     * BluetoothDevice.setPin.
     */
    public boolean setPin(String address, String pin) {
        LogUtil.d(TAG, "setPin address " + address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return device.setPin(pin.getBytes());
    }

    /**
     * Returns a JSON array of {address, name} objects, or "[]" when the permission is missing.
     * Gson leaves out null fields by default, so a device without a name appears with its address
     * only.
     */
    public String getBondedDevices() {
        List<IPBluetoothManager.DeviceInfo> bondedDevices = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return mGson.toJson(bondedDevices);
        }

        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        LogUtil.i(TAG, "getBondedDevices size " + devices.size());
        for (BluetoothDevice device : devices) {
            if (device == null) {
                continue;
            }
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.name = device.getName();
            deviceInfo.address = device.getAddress();
            LogUtil.i(TAG, "getBondedDevices name " + deviceInfo.name + " address " + deviceInfo.address);
            bondedDevices.add(deviceInfo);
        }
        return mGson.toJson(bondedDevices);
    }

    public String getLocalBluetoothAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    public String getLocalBluetoothName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return BluetoothAdapter.getDefaultAdapter().getName();
    }


    /**
     * Only SCAN_MODE_CONNECTABLE_DISCOVERABLE counts; the connectable-only mode and the none mode
     * both give false.
     */
    public boolean isDiscoverable() {
        boolean result;
        result = (BluetoothAdapter.getDefaultAdapter().getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        return result;
    }

    /**
     * true asks for the connectable-and-discoverable mode, and false asks for connectable only, so
     * the device stays reachable while hidden. A reflection exception leaves the result false.
     */
    public boolean setDiscoverable(boolean discoverable) {
        boolean result = false;
        int type = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;

        if (!discoverable) {
            type = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
        }
        Method m;
        try {
            m = BluetoothAdapter.class.getMethod("setScanMode", int.class);
            // boolean before Android 13; from 13 on a BluetoothStatusCodes int.
            Object set = m.invoke(BluetoothAdapter.getDefaultAdapter(), type);
            // equals boxes SUCCESS into an Integer, so the int status is compared by value.
            result = set instanceof Boolean ? (Boolean) set : set.equals(BluetoothStatusCodes.SUCCESS);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            Log.e(TAG, "setDiscoverable " + e.getMessage());
        }
        return result;
    }


    /**
     * Returns 0 when no passkey has been cached for the address.
     */
    public int getPairingKey(String address) {
        int pairKey = 0;
        if (mPairKeys.containsKey(address)) {
            pairKey = mPairKeys.get(address);
        }
        return pairKey;
    }

    @Override
    public Map handleEvent(int command, Map params) {
        String address = (String) params.get("address");
        Map<String, Object> result = new HashMap<>();
        result.put("result", 0);
        switch (command) {
            case GETCONNECTEDDEVICE:
                result.put("devices", getConnectedDevices());
                break;
            case CONNECTDEVICE:
                connectDevice(address);
                break;
            case DISCONNECTDEVICE:
                disconnectDevice(address);
                break;
            case ISDEVICECONNECTED:
                isDeviceConnected(address);
                break;
            case GETPAIRINGKEY:
                // When no passkey is cached the "key" entry is simply left out; getPairingKey
                // returns 0 in the same situation.
                if (mPairKeys.containsKey(address)) {
                    int key = mPairKeys.get(address);
                    result.put("key", key);
                }
                break;
            case ISDISCOVERABLE:
                boolean status = isDiscoverable();
                result.put("status", status);
                break;
            case SETDISCOVERABLE:
                // The "discoverable" parameter is cast to boolean. A false from setDiscoverable,
                // including one caused by a reflection failure, sets "result" to -1.
                boolean discoverable = (boolean) params.get("discoverable");
                boolean set = setDiscoverable(discoverable);
                if (!set) {
                    result.put("result", -1);
                }
                break;
            default:
                result.put("result", -1);
                break;
        }
        return result;
    }

    /**
     * AndroidHelper's list, separated by ";;;", is used first, and mBtUtils is asked only when
     * that list yields no address. For example, "a;;;;;;b" splits into "a", "" and "b"; the empty
     * entry is skipped, which leaves two devices.
     */
    public String getConnectedDevices() {
        List<IPBluetoothManager.DeviceInfo> connectedDevices = new ArrayList<>();
        String addressList = AndroidHelper.getInstance().getBtConnectedDevices();
        boolean flag = false;
        if (!TextUtils.isEmpty(addressList)) {
            String[] addrs = addressList.split(";;;");
            for (int i = 0; i < addrs.length; i++) {
                String address = addrs[i];
                if (!TextUtils.isEmpty(address)) {
                    String name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
                    IPBluetoothManager.DeviceInfo info = new IPBluetoothManager.DeviceInfo();
                    info.address = address;
                    info.name = name;
                    connectedDevices.add(info);
                }
            }
            if (connectedDevices.size() > 0) {
                flag = true;
            }
        }

        // A non-empty helper list is returned as it stands, and a null mBtUtils gives "[]".
        if (flag || mBtUtils == null) {
            return mGson.toJson(connectedDevices);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return mGson.toJson(connectedDevices);
        }

        Set<BluetoothDevice> devices = mBtUtils.getConnectedDevices();
        LogUtil.i(TAG, "getConnectedDevices size " + devices.size());
        for (BluetoothDevice device : devices) {
            if (device == null) {
                continue;
            }
            IPBluetoothManager.DeviceInfo deviceInfo = new IPBluetoothManager.DeviceInfo();
            deviceInfo.name = device.getName();
            deviceInfo.address = device.getAddress();
            connectedDevices.add(deviceInfo);
        }
        return mGson.toJson(connectedDevices);
    }

    /**
     * AndroidHelper is tried first. Only when it returns false does the method fall back to
     * mBtUtils, and a null address or a null mBtUtils then gives false.
     */
    public boolean connectDevice(String address) {
        boolean ret = AndroidHelper.getInstance().connectBtDevice(address);
        if (ret) {
            return ret;
        }

        if (mBtUtils == null) return false;
        BluetoothDevice device = null;
        if (address != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } else {
            return false;
        }

        return mBtUtils.connectDevice(device);
    }

    /**
     * Uses the same order as connectDevice: the helper first, then mBtUtils, then false.
     */
    public boolean disconnectDevice(String address) {
        boolean ret = AndroidHelper.getInstance().disconnectBtDevice(address);
        if (ret) {
            return ret;
        }

        if (mBtUtils == null) return false;
        BluetoothDevice device = null;
        if (address != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } else {
            return false;
        }

        return mBtUtils.disconnectDevice(device);
    }

    /**
     * The permission check guards only the mBtUtils fallback; a true from AndroidHelper is
     * returned before that check runs.
     */
    public boolean isDeviceConnected(String address) {
        boolean ret = AndroidHelper.getInstance().isBtDeviceConnected(address);
        if (ret) {
            return ret;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (mBtUtils == null) return false;
        BluetoothDevice device = null;
        if (address != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } else {
            return false;
        }

        return mBtUtils.isDeviceConnected(device);
    }

    /**
     * These ordinals are the event codes sent to the native side, so the constants must keep their
     * order. Inserting a constant anywhere but at the end shifts every code after it.
     */
    enum IPBluetoothEventType {
        IPBLUETOOTH_EVENT_FOUND,                //发现新的蓝牙设备
        IPBLUETOOTH_EVENT_LOST,             //丢失蓝牙设备
        IPBLUETOOTHE_EVENT_CONNECTED,           //蓝牙设备已连接
        IPBLUETOOTHE_EVENT_DISCONNECTED,        //蓝牙设备已断开
        IPBLUETOOTHE_EVENT_DISCOVERY_STARTED,   //蓝牙开始搜索设备
        IPBLUETOOTHE_EVENT_DISCOVERY_FINISHED,  //蓝牙搜索设备结束
        IPBLUETOOTHE_EVENT_PAIRING_CONFIRM,     //需要进行配对确认
        IPBLUETOOTHE_EVENT_PAIRING_SETPIN,      //需要设置配对PIN码
        IPBLUETOOTHE_EVENT_STATE_ON,            //蓝牙已开启
        IPBLUETOOTHE_EVENT_STATE_OFF,           //蓝牙已关闭
        IPBLUETOOTHE_EVENT_BONDED,              //蓝牙已绑定
        IPBLUETOOTHE_EVENT_UNBONDED,        //蓝牙解绑
        IPBLUETOOTHE_EVENT_PAIRING_DISPLAY,      //需要显示密码
    }

    /**
     * Returns false when no listener is set or the broadcast produces no event. Returns true once
     * an event is sent, and also for FOUND broadcasts that are dropped because the device is
     * unnamed or already reported. address is "" when the intent carries no device.
     */
    public boolean handleEvent(Intent intent) {
        String action = intent.getAction();
        int eventType = -1;
        int flag = 0;

        if (mCallerPtr.get() == 0) return false;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }

        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                // A second STARTED broadcast while the marker is already 0 is swallowed, so the
                // native side sees one start per scan.
                if (mDiscoveringAction == 0) {
                    break;
                }
                mDiscoveringAction = 0;
                eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_DISCOVERY_STARTED.ordinal();
            }
            break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                if (mDiscoveringAction == 1) {
                    break;
                }
                mDiscoveringAction = 1;
                eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_DISCOVERY_FINISHED.ordinal();
            }
            break;
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // The turning-on and turning-off states match neither branch, so they produce no
                // event.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_STATE_OFF.ordinal();
                } else if (state == BluetoothAdapter.STATE_ON) {
                    eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_STATE_ON.ordinal();
                }
            }
            break;
            // A BONDED or NONE broadcast clears mStartBonding; BONDING keeps it for the outcome
            // that follows.
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                if (device != null) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_BONDED.ordinal();
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        // mStartBonding is set only by createBondDevice, and flag -1 on a BONDED
                        // event tells the native side the bond attempt failed.
                        if (mStartBonding) {
                            // bonding that was started here has failed
                            eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_BONDED.ordinal();
                            flag = -1;
                        } else {
                            eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_UNBONDED.ordinal();
                        }
                    }
                    if (device.getBondState() != BluetoothDevice.BOND_BONDING) {
                        mStartBonding = false;
                    }
                }
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                // The variant is read by its string key. When it is missing the value is
                // MIN_VALUE, which falls to default and produces no event.
                int type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);
                int passkey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
                Log.d(TAG, "ACTION_PAIRING_REQUEST type " + type);
                switch (type) {
                    case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                    case 3: // consent
                    case 6: // OOB consent
                        eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_PAIRING_CONFIRM.ordinal();
                        // The key is cached so that, after the confirm event (which carries only
                        // the address), the native side can fetch it through getPairingKey or
                        // GETPAIRINGKEY.
                        mPairKeys.put(address, passkey);
                        break;
                    case BluetoothDevice.PAIRING_VARIANT_PIN:
                    case 7: // 16-digit PIN
                    case 1: // passkey
                        eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_PAIRING_SETPIN.ordinal();
                        break;
                    case 4: // display passkey
                    case 5: // display PIN
                        mPairKeys.put(address, passkey);
                        eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_PAIRING_DISPLAY.ordinal();
                        break;
                    default:
                        break;
                }
            }
            break;
            case BluetoothDevice.ACTION_FOUND: {
                // Unnamed devices are not added to mFoundDevice, so a later broadcast for the same
                // address that does carry a name is still reported.
                if (TextUtils.isEmpty(device.getName())) {
                    return true;
                }
                if (mFoundDevice.contains(address)) {
                    return true;
                }
                mFoundDevice.add(address);
                eventType = IPBluetoothEventType.IPBLUETOOTH_EVENT_FOUND.ordinal();
            }
            break;
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                // A missing extra reads as 0, which equals STATE_DISCONNECTED.
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                LogUtil.d(TAG, "ACTION_CONNECTION_STATE_CHANGED status " + connectionState);
                int lastState = -1;
                if (mConnectionStates.containsKey(address)) {
                    lastState = mConnectionStates.get(address);
                }
                // A broadcast that repeats the stored state is dropped. An address with no stored
                // state gives -1, which never matches a real state.
                if (lastState == connectionState) {
                    break;
                }
                // CONNECTED is sent only when isDeviceConnected confirms it; otherwise nothing is
                // stored, so a later identical broadcast is checked again. The connecting and
                // disconnecting states send nothing and leave both collections unchanged.
                if (connectionState == BluetoothAdapter.STATE_CONNECTED && isDeviceConnected(address)) {
                    eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_CONNECTED.ordinal();
                    mConnectionStates.put(address, connectionState);
                    mConnectedDevices.add(address);
                } else if (connectionState == BluetoothAdapter.STATE_DISCONNECTED) {
                    eventType = IPBluetoothEventType.IPBLUETOOTHE_EVENT_DISCONNECTED.ordinal();
                    mConnectionStates.put(address, connectionState);
                    mConnectedDevices.remove(address);
                }
                // Wakes the tracker so it runs a check straight away. This happens for every state
                // that was not dropped as a repeat, even when no event was sent.
                synchronized (checkObject) {
                    checkObject.notify();
                }
            }
            break;
            default: {

            }
            break;
        }

        // eventType still -1 means no case produced an event.
        if (eventType < 0) return false;

        LogUtil.d(TAG, "handleEvent eventType " + eventType + " address ");
        // flag is 0 for every event except a failed bond, which sends BONDED with -1.
        NativeUtil.nativeCallBluetoothFunction(mCallerPtr.get(), eventType, address, flag);

        return true;
    }

    /**
     * Gson turns each instance into a JSON object with "address" and "name" fields.
     */
    public static class DeviceInfo {
        public String address;
        public String name;
    }

    /**
     * Lock and wake-up signal shared by the broadcast handler, which notifies, and
     * stateTrackerThread, which waits.
     */
    Object checkObject = new Object();
    // Shared with the broadcast thread.
    Set<String> mConnectedDevices = ConcurrentHashMap.newKeySet();
    /**
     * Runs forever, blocking while no device is tracked and otherwise polling. It reports
     * addresses the helper lists but the set lacks as CONNECTED, and set entries missing from the
     * list as DISCONNECTED. For example, set {A} with list "B" sends CONNECTED for B and
     * DISCONNECTED for A, leaving {B}. It updates mConnectionStates too, so the broadcast path
     * does not report the same state again.
     */
    Thread stateTrackerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // An interrupt during wait is ignored and one during sleep is only printed, so nothing
            // stops this loop.
            while (true) {
                // This is an if, not a loop, so any notify or spurious wakeup runs one full
                // reconcile pass even if the set is still empty. The test holds checkObject, so a
                // notify cannot fall between it and the wait.
                synchronized (checkObject) {
                    if (mConnectedDevices.size() == 0) {
                        try {
                            checkObject.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Parsed the same way as in getConnectedDevices: split on ";;;" and skip empty
                // entries.
                Set<String> connected = new HashSet<>();
                String addressList = AndroidHelper.getInstance().getBtConnectedDevices();
                if (!TextUtils.isEmpty(addressList)) {
                    String[] addrs = addressList.split(";;;");
                    for (int i = 0; i < addrs.length; i++) {
                        String address = addrs[i];
                        if (!TextUtils.isEmpty(address)) {
                            connected.add(address);
                        }
                    }
                }

                for (String addr : connected) {
                    if (!mConnectedDevices.contains(addr)) {
                        // The native side is told first; the state map and the set are updated
                        // afterwards.
                        NativeUtil.nativeCallBluetoothFunction(mCallerPtr.get(),
                                IPBluetoothEventType.IPBLUETOOTHE_EVENT_CONNECTED.ordinal(), addr, 0);
                        mConnectionStates.put(addr, BluetoothAdapter.STATE_CONNECTED);
                        mConnectedDevices.add(addr);
                    }
                }

                // Stale addresses are collected here and removed after the loop.
                Set<String> disconnected = new HashSet<>();
                // The concurrent key set's iterator is weakly consistent, so the broadcast thread
                // may add or remove addresses during this loop without a
                // ConcurrentModificationException.
                for (String addr : mConnectedDevices) {
                    if (!connected.contains(addr)) {
                        NativeUtil.nativeCallBluetoothFunction(mCallerPtr.get(),
                                IPBluetoothEventType.IPBLUETOOTHE_EVENT_DISCONNECTED.ordinal(), addr, 0);
                        mConnectionStates.put(addr, BluetoothAdapter.STATE_DISCONNECTED);
                        disconnected.add(addr);
                    }
                }

                // If this leaves the set empty, the next pass blocks in wait until a connection
                // broadcast calls notify.
                for (String addr : disconnected) {
                    mConnectedDevices.remove(addr);
                }

                try {
                    // The five-second poll means a disconnect that arrives without any broadcast
                    // is still reported within about five seconds.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });
}
