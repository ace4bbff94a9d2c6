/*
 * Tracks Bluetooth headset, A2DP and HID-device profile proxies and uses them to query, connect
 * and disconnect a remote device across all three profiles. The proxies arrive asynchronously. The
 * constructor asks the default adapter for each one, and mServiceListener stores each proxy in its
 * field when the service connects and clears it on disconnect. Until a proxy has arrived, the
 * per-profile checks skip that profile, and connectProxy only requests it again. A2DP and headset
 * connect and disconnect go through reflection in callDeviceAction, while HID uses
 * BluetoothHidDevice directly on API 28 and above.
 */
package com.pelvovik.systemserver.utils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class BluetoothUtils {

    private static final String TAG = BluetoothUtils.class.getName();

    private Context mContext;
    private BluetoothA2dp mA2dp = null;
    private BluetoothHeadset mHeadset = null;
    private BluetoothHidDevice mHid = null;

    /**
     * Order in which the constructor requests proxies; each entry is a BluetoothProfile constant.
     */
    private int[] profiles = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HID_DEVICE};

    /**
     * A null device makes connectProfile only request the proxy. getConnectedDevices and the other
     * queries made right after construction can therefore see no profiles until onServiceConnected
     * has run.
     */
    public BluetoothUtils(Context context) {
        mContext = context;
        for(int p:profiles){
            connectProfile(null,p);
        }
    }

    /**
     * Merges connected devices from every proxy that has arrived. The HashSet keeps one entry for
     * a device connected on several profiles, such as a headset on both A2DP and HEADSET.
     */
    public Set<BluetoothDevice> getConnectedDevices() {
        Set<BluetoothDevice> devices = new HashSet<>();
        if(mA2dp != null){
            for(BluetoothDevice d: mA2dp.getConnectedDevices()){
                devices.add(d);
            }
        }
        if(mHeadset != null){
            for(BluetoothDevice d: mHeadset.getConnectedDevices()){
                devices.add(d);
            }
        }
        if(mHid != null){
            for(BluetoothDevice d: mHid.getConnectedDevices()){
                devices.add(d);
            }
        }
        return devices;
    }

    /**
     * Asks each available profile to connect the device when it is disconnected or disconnecting;
     * connectProfile repeats the same state check. Always returns true, whether or not any
     * connection was started, since connecting completes asynchronously.
     */
    public  boolean connectDevice(BluetoothDevice device) {
        if(mA2dp != null){
            int state = mA2dp.getConnectionState(device);
            if (state ==BluetoothA2dp.STATE_DISCONNECTED || state ==BluetoothProfile.STATE_DISCONNECTING) {
                connectProfile(device,BluetoothProfile.A2DP);
            }
        }
        if(mHeadset != null){
            int state = mHeadset.getConnectionState(device);
            if (state ==BluetoothA2dp.STATE_DISCONNECTED || state ==BluetoothProfile.STATE_DISCONNECTING) {
                connectProfile(device,BluetoothProfile.HEADSET);
            }
        }
        if(mHid != null){
            int state = mHid.getConnectionState(device);
            if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_DISCONNECTING) {
                connectProfile(device,BluetoothProfile.HID_DEVICE);
            }
        }
        return true;
    }

    /**
     * Disconnects the device on each available profile where it is fully connected. A profile that
     * is still connecting is left alone here, even though disconnectProfile would accept it.
     * Always returns true.
     */
    public boolean disconnectDevice(BluetoothDevice device) {
        if(mA2dp != null){
            if(mA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED){
                disconnectProfile(device,BluetoothProfile.A2DP);
            }
        }
        if(mHeadset != null){
            if(mHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED){
                disconnectProfile(device,BluetoothProfile.HEADSET);
            }
        }
        if(mHid != null){
            if(mHid.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                disconnectProfile(device, BluetoothProfile.HID_DEVICE);
            }
        }

        return true;
    }

    /**
     * Returns true as soon as any available profile reports STATE_CONNECTED, checking A2DP, then
     * headset, then HID; only the HID state is logged.
     */
    public boolean isDeviceConnected(BluetoothDevice device){
        if(mA2dp != null){
            if(mA2dp.getConnectionState(device) ==BluetoothProfile.STATE_CONNECTED){
                return true;
            }
        }
        if(mHeadset != null){
            if(mHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED){
                return true;
            }
        }
        if(mHid != null) {
            int state = mHid.getConnectionState(device);
            Log.i(TAG, "isDeviceConnected for IPBluetoothManager state " + state);
            if(state == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }


    /**
     * Gets the cached proxy for the profile, or requests it if absent. When a device is given and
     * the profile shows it disconnected or disconnecting, this starts a connection. If the proxy
     * has not arrived yet, nothing is connected on this call, and a later call after
     * onServiceConnected is needed.
     */
    public void connectProfile(BluetoothDevice device, int profile) {
        LogUtil.i(TAG, "connectProfile "+profile);
        BluetoothProfile proxy = connectProxy(BluetoothAdapter.getDefaultAdapter(),profile);

        if(device != null && proxy != null){
            int state = proxy.getConnectionState(device);
            if (state ==BluetoothProfile.STATE_DISCONNECTED || state==BluetoothProfile.STATE_DISCONNECTING) {
                if(profile ==  BluetoothProfile.A2DP){
                    callDeviceAction(BluetoothProfile.A2DP,"connect",device);
                }else if(profile ==  BluetoothProfile.HEADSET){
                    callDeviceAction(BluetoothProfile.HEADSET, "connect", device);
                }else if (profile ==  BluetoothProfile.HID_DEVICE){
                    // BluetoothHidDevice.connect exists from API 28 (P), so older releases skip
                    // the HID connect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ((BluetoothHidDevice)proxy).connect(device);
                    }
                }else{
                    return;
                }
            }
        }
    }

    // Returns the cached proxy, or requests it asynchronously and returns null
    private BluetoothProfile connectProxy(BluetoothAdapter adapter, int profile) {
        if((profile ==  BluetoothProfile.A2DP) && mA2dp != null){
            return mA2dp;
        } else if((profile ==  BluetoothProfile.HEADSET) && mHeadset!=null) {
            return mHeadset;
        }else if(profile ==  BluetoothProfile.HID_DEVICE && mHid != null) {
            return mHid;
        }else{
            // The proxy reaches mServiceListener later, after this method has already returned.
            adapter.getProfileProxy(mContext, mServiceListener, profile);
        }
        return null;
    }

    /**
     * One listener serves every proxy request. It casts each proxy to the class matching its
     * profile constant and stores it, and it resets the field to null when the profile service
     * goes away. A null field is what the other methods treat as the profile being unavailable.
     */
    private BluetoothProfile.ServiceListener mServiceListener =
            new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            LogUtil.i(TAG, "onServiceConnected profile "+profile);
            synchronized (this) {
                switch (profile) {
                    case BluetoothProfile.HEADSET:
                        mHeadset = (BluetoothHeadset) proxy;
                        break;
                    case BluetoothProfile.A2DP:
                        mA2dp = (BluetoothA2dp) proxy;
                        break;
                    case BluetoothProfile.HID_DEVICE:
                        // The HID proxy is kept only from API 28, matching the guard around its
                        // connect and disconnect calls.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            mHid = (BluetoothHidDevice)  proxy;
                        }
                        break;
                }
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            LogUtil.i(TAG, "onServiceDisconnected profile "+profile);
            synchronized (this) {
                switch (profile) {
                    case BluetoothProfile.HEADSET:
                        mHeadset = null;
                        break;
                    case BluetoothProfile.A2DP:
                        mA2dp = null;
                        break;
                    case BluetoothProfile.HID_DEVICE:
                        mHid = null;
                        break;
                }
            }
        }
    };

    /**
     * Disconnects the device on one profile when it is connected or still connecting. It uses
     * reflection for A2DP and headset, and BluetoothHidDevice.disconnect on API 28 and above. It
     * relies on the proxy already being cached, which disconnectDevice ensures by checking the
     * field first.
     */
    public void disconnectProfile(BluetoothDevice device, int profile) {
        BluetoothProfile proxy = connectProxy(BluetoothAdapter.getDefaultAdapter(),profile);
        int state = proxy.getConnectionState(device);
        if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING){
            if(profile ==  BluetoothProfile.A2DP){
                callDeviceAction(BluetoothProfile.A2DP,"disconnect",device);
            }else if(profile ==  BluetoothProfile.HEADSET){
                callDeviceAction(BluetoothProfile.HEADSET, "disconnect", device);
            }else if(profile ==  BluetoothProfile.HID_DEVICE){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ((BluetoothHidDevice)proxy).disconnect(device);
                }
            }
        }
    }

    /**
     * Logs the action, the device name and the profile state from a broadcast; the state falls
     * back to -1 when the extra is absent.
     */
    private class ConnectProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

            LogUtil.i(TAG, "onReceive "+action+" device "+ device.getName()+" state "+state);
        }
    }

    // Invokes the hidden connect/disconnect method of the profile proxy via reflection
    private void callDeviceAction(int profile, String methodName,  BluetoothDevice device){
        // getMethod looks up a public method of that name taking one BluetoothDevice, such as
        // connect(BluetoothDevice). Lookup or invocation failures are logged and swallowed. HID is
        // not handled here, and a profile whose proxy is null does nothing.
        LogUtil.i(TAG, "callDeviceAction "+methodName);
        try {
            if (profile == BluetoothProfile.A2DP && mA2dp != null) {
                Method method = BluetoothA2dp.class.getMethod(methodName, BluetoothDevice.class);
                method.invoke(mA2dp, device);
            } else if (profile == BluetoothProfile.HEADSET && mHeadset != null) {
                Method method = BluetoothHeadset.class.getMethod(methodName, BluetoothDevice.class);
                method.invoke(mHeadset, device);
            }
        }catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
            e.printStackTrace();
            Log.e(TAG, "callDeviceAction "+e.getMessage());
        }
    }
}
