/*
 * Tracks whether the device is on Wi-Fi (1), mobile data (2) or neither (0), and reports changes
 * to one native listener. init must run first: it sets the context that the type check reads and
 * subscribes to telephony service-state changes. Each such change re-reads the type. If a sender
 * pointer is registered and the type differs from the cached one, the cache is updated and
 * NativeUtil receives the sender pointer, the data pointer and the new type. getNetworkType
 * refreshes the same cache, so a later change event compares against the last value it returned.
 */
package com.pelvovik.systemserver.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.concurrent.atomic.AtomicLong;

public class IPConnectivityManager {
    private static final String TAG = "IPConnectivityManager";
    private static volatile IPConnectivityManager sManager;
    private final AtomicLong mCallerPtr = new AtomicLong(0);

    private TelephonyManager mTelephonyManager;
    /**
     * Opaque value from registerConnectivityInfoListener, passed back unchanged with every change
     * report.
     */
    private long mDataPtr = 0;
    private static final int NETWORK_TYPE_NONE = 0;
    private static final int NETWORK_TYPE_WIFI = 1;
    private static final int NETWORK_TYPE_MOBILE = 2;
    /**
     * Starts at -1, which matches none of the three types, so the first change event after
     * registration is always reported.
     */
    private int mNetworkType = -1;
    private Context mContext;

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            handleNetworkChangedEvent();
            super.onServiceStateChanged(serviceState);
        }
    };

    private IPConnectivityManager() {
    }

    public void init() {
        mContext = IrisService.getAppContext();
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void exit() {
        LogUtil.d(TAG, "exit..");
    }

    /**
     * Double-checked lazy creation; the volatile field makes the finished instance visible to
     * other threads.
     */
    public static IPConnectivityManager getInstance() {
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPConnectivityManager.class) {
            if (sManager == null) {
                sManager = new IPConnectivityManager();
            }
        }
        return sManager;
    }

    public int getNetworkType() {
        try {
            // If the check throws SecurityException, the previous cached value is returned, which
            // is -1 if no check has succeeded yet.
            mNetworkType = getNetworkTypeInternal();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getNetworkType: mNetworkType=" + mNetworkType);
        return mNetworkType;
    }

    private int getNetworkTypeInternal() throws SecurityException {
        LogUtil.d(TAG, "getNetworkType");
        int type = NETWORK_TYPE_NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return type;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Wi-Fi takes priority. If the Wi-Fi network is connected or still connecting, 1 is
        // returned even when the active network is of another type.
        if (null != networkInfo && networkInfo.isAvailable()) {
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null) {
                NetworkInfo.State wifiState = wifiNetworkInfo.getState();
                if ((wifiState != null) && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
                    return NETWORK_TYPE_WIFI;
                }
            }

            // Mobile is reported only when READ_PHONE_STATE is granted and the active network is
            // mobile; otherwise an available network still yields 0.
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_TYPE_MOBILE;
            }
        }
        return type;
    }

    public void handleNetworkChangedEvent() {
        if (this.mCallerPtr.get() == 0) {
            return;
        }
        // Called without a try block, so a SecurityException here reaches the telephony listener
        // callback instead of being caught.
        int networkType = getNetworkTypeInternal();
        if (mNetworkType != networkType) {
            LogUtil.d(TAG, "handleNetworkChangedEvent networkType: " + networkType, true);
            mNetworkType = networkType;
            NativeUtil.nativeCallConnectivityFunction(mCallerPtr.get(), mDataPtr, networkType);
        }
    }

    /**
     * Replaces any earlier listener; only one sender and data pointer pair is kept.
     */
    public int registerConnectivityInfoListener(long sender, long dataPtr) {
        LogUtil.d(TAG, "registerConnectivityInfoListener: " + sender + " " + dataPtr);
        this.mCallerPtr.set(sender);
        this.mDataPtr = dataPtr;
        return 0;
    }

    public int unregisterConnectivityInfoListener() {
        LogUtil.d(TAG, "unregisterConnectivityInfoListener");
        // Returns -1 when nothing is registered, so a second unregister call fails.
        if (this.mCallerPtr.get() == 0) {
            return -1;
        }
        this.mCallerPtr.set(0);
        this.mDataPtr = 0;
        return 0;
    }
}
