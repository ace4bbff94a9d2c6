/*
 * Bridges the platform telephony services to native callers by forwarding call-state,
 * network-type, signal-level and SIM-state changes to native function pointers through NativeUtil.
 * A lazily created singleton registers two PhoneStateListeners and a SIM-state broadcast receiver
 * in its constructor. Each kind of event has its own callback pointer, set by a register method
 * and cleared to 0 by the matching unregister, and while a pointer is 0 that event is dropped.
 * Network type, signal level and per-slot SIM state are cached, so native code is called only when
 * the mapped value changes; the direct query methods refresh the same caches. answerCall and
 * endCall look up TelecomManager methods by name through reflection.
 */
package com.pelvovik.systemserver.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IPTelephonyManager {
    private static final String TAG = "IPTelephonyManagerDebug";

    /**
     * Coarse generation codes returned by getMobileNetworkType and passed to native code.
     * getNetworkTypeInternal maps platform network types onto them, and any platform type it does
     * not list stays NETWORK_TYPE_UNKNOWN (0).
     */
    private static final int NETWORK_TYPE_UNKNOWN = 0;
    private static final int NETWORK_TYPE_2G = 1;
    private static final int NETWORK_TYPE_3G = 2;
    private static final int NETWORK_TYPE_4G = 3;
    private static final int NETWORK_TYPE_5G = 4;
    /**
     * Last network type queried or reported. getMobileNetworkType and
     * handleNetworkTypeChangedEvent both write it, so a type read by a direct query counts as
     * already reported the next time the listener compares.
     */
    private int mNetworkType = NETWORK_TYPE_UNKNOWN;

    /**
     * Two-valued SIM states used by this class, not the platform's SIM_STATE codes; getSimState
     * turns every platform state other than READY into ABSENT.
     */
    private static final int SIM_STATE_ABSENT = 0;
    private static final int SIM_STATE_READY = 1;
    /**
     * Per slot, holds only SIM_STATE_ABSENT or SIM_STATE_READY (ABSENT for a slot not yet read).
     * getSimState rewrites a slot's entry on every call, including direct queries.
     */
    private final Map<Integer, Integer> mSimState = new ConcurrentHashMap<>();

    /**
     * Last signal level, shared like mNetworkType: both the signal listener and getSignalStrength
     * write it, and the listener reports only a level that differs from it.
     */
    private int mSignal = 0;

    /**
     * Native callback for call-state changes, set by setPhoneStateCallback. While it is 0,
     * stateListener ignores events. No data pointer is paired with it.
     */
    private final AtomicLong mCallerPtr = new AtomicLong(0);

    /**
     * Native callbacks for network-type, SIM-state and signal changes. Each is set by its register
     * method and reset to 0 by its unregister method, and 0 suppresses the matching notification.
     */
    private final AtomicLong mCallerNetworkTypePtr = new AtomicLong(0);
    private final AtomicLong mCallerSimStatePtr = new AtomicLong(0);
    private final AtomicLong mCallerSignalPtr = new AtomicLong(0);
    /**
     * Data pointers handed back unchanged as the second argument of each native callback; mDataPtr
     * belongs to the network-type callback.
     */
    private long mSimStateDataPtr = 0;
    private long mSignalDataPtr = 0;
    private long mDataPtr = 0;

    private Context mContext;
    private final TelecomManager mTelecomManager;
    private final TelephonyManager mTelephonyManager;

    private static volatile IPTelephonyManager sManager;

    /**
     * Double-checked lazy creation. sManager is volatile, so a thread taking the unsynchronized
     * path sees a fully built instance. The first call registers the listeners, so
     * IrisService.getAppContext() must already return a context by then.
     */
    public static IPTelephonyManager getInstance() {
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPTelephonyManager.class) {
            if (sManager == null) {
                sManager = new IPTelephonyManager();
            }
        }
        return sManager;
    }

    private IPTelephonyManager() {
        mContext = IrisService.getAppContext();
        mTelecomManager = (TelecomManager) IrisService.getAppContext().getSystemService(Context.TELECOM_SERVICE);
        mTelephonyManager = (TelephonyManager) IrisService.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Runs once per process because the singleton is built once. Service-state changes drive
        // network-type reports, and signal-strength changes drive level reports.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        mTelephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // SIM changes arrive as the SIM_STATE_CHANGED broadcast rather than through a
        // PhoneStateListener; the receiver takes the slot from the intent.
        mContext.registerReceiver(mSimStateReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
    }

    /**
     * Forces creation of the singleton so its listeners are registered before any native caller
     * queries it.
     */
    public static void init() {
        IPTelephonyManager.getInstance();

    }

    /**
     * Returns 0 in every case. Passing 0 turns call-state callbacks off, because stateListener
     * checks for 0.
     */
    public int setPhoneStateCallback(long ptr) {
        LogUtil.d(TAG, "setPhoneStateCallback: " + ptr);
        mCallerPtr.set(ptr);
        return 0;
    }


    /**
     * Forwards a ringing, off-hook or idle state, together with the incoming number, to the native
     * call-state callback. Any other state code is dropped.
     */
    PhoneStateListener stateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Checked before the switch, so no native call is made while no callback is set.
            if (mCallerPtr.get() == 0) {
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    NativeUtil.nativeCallTelephonyCallStateChangedFunction(mCallerPtr.get(), state, incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    NativeUtil.nativeCallTelephonyCallStateChangedFunction(mCallerPtr.get(), state, incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    NativeUtil.nativeCallTelephonyCallStateChangedFunction(mCallerPtr.get(), state, incomingNumber);
                    break;
                default:
                    break;

            }
        }
    };

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // The ServiceState argument is not used; the network type is queried again from
            // TelephonyManager.
            handleNetworkTypeChangedEvent();
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "onSignalStrengthsChanged: level = " + signalStrength.getLevel());
            // Returns before caching the level, so while no signal callback is registered
            // mSimState-style caching does not happen and mSignal keeps an older value. For
            // example, with 2 cached and the level now 3, the first event after registering
            // reports 3.
            if (mCallerSignalPtr.get() == 0) {
                return;
            }
            int signal = signalStrength.getLevel(); // 0-4 获取手机信号强度
            // Only a changed level reaches native code. A repeated event with the same level is
            // filtered here.
            if (mSignal != signal) {
                LogUtil.d(TAG, "handleSignalStrengthChangedEvent signal: " + signal);
                mSignal = signal;

                NativeUtil.nativeCallSignalStrengthChangeFunction(mCallerSignalPtr.get(), mSignalDataPtr, signal);
            }
            super.onSignalStrengthsChanged(signalStrength);
        }
    };
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private BroadcastReceiver mSimStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            if (action != null && action.equals(ACTION_SIM_STATE_CHANGED)) {
                // A broadcast without the slot extra yields -1, which is passed on unchanged as
                // the slot id.
                int slotId = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1);
                handleSimCardStateChangedEvent(slotId);
            }
        }
    };

    /**
     * 接听
     */
    public int answerCall() {
        // Only a ringing call can be answered. The result is 0 on success and -1 otherwise,
        // including any failure to find or invoke the method.
        if (getPhoneState() == TelephonyManager.CALL_STATE_RINGING) {
            try {
                // getMethod finds only public methods; if the method is absent,
                // NoSuchMethodException is caught below and gives -1.
                final Method method = mTelecomManager.getClass().getMethod(
                        "acceptRingingCall");
                method.invoke(mTelecomManager);
                return 0;
            } catch (final Exception e) {
                Log.e(TAG, "[Broadcast]Exception=" + e.getMessage(), e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * 挂断
     */
    public int endCall() {
        int state = getPhoneState();
        // Both a ringing call and an off-hook call can be ended. An idle phone returns -1 without
        // touching TelecomManager.
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            try {
                Method method = mTelecomManager.getClass().getMethod("endCall");
                method.invoke(mTelecomManager);
                return 0;
            } catch (Exception e) {
                Log.e(TAG, "[Broadcast]Exception=" + e.getMessage(), e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * 获取电话状态
     */
    public int getPhoneState() {
        // Returns the platform CALL_STATE_* code as is, not a value mapped by this class.
        return mTelephonyManager.getCallState();
    }

    /**
     * Maps the platform state to SIM_STATE_READY (1) or SIM_STATE_ABSENT (0). For example, a card
     * that needs a PIN is not READY, so it counts as absent. The result is stored in mSimState
     * before it is returned.
     */
    public int getSimState(int slotId) {
        int state = mTelephonyManager.getSimState(slotId);
        if (state != TelephonyManager.SIM_STATE_READY) {
            mSimState.put(slotId, SIM_STATE_ABSENT);
        } else {
            mSimState.put(slotId, SIM_STATE_READY);
        }
        return mSimState.get(slotId);
    }

    public int getSlotCount() {
        // From Android 11 (R) on, the slot count comes from getActiveModemCount, which replaces
        // getPhoneCount; earlier releases use getPhoneCount.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return mTelephonyManager.getActiveModemCount();

        } else {
            return mTelephonyManager.getPhoneCount();
        }

    }

    public int getSignalStrength() {
        // A null SignalStrength gives level 0. Either way mSignal is overwritten, so the signal
        // listener will not report this level again.
        SignalStrength signalStrength = mTelephonyManager.getSignalStrength();
        if (signalStrength != null) {
            mSignal = signalStrength.getLevel();
        } else {
            mSignal = 0;
        }
        return mSignal;
    }

    public int getMobileNetworkType() {
        try {
            // If reading the type throws SecurityException, mNetworkType keeps its previous value
            // and that value is returned.
            mNetworkType = getNetworkTypeInternal();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return mNetworkType;
    }

    private int getNetworkTypeInternal() throws SecurityException {
        LogUtil.d(TAG, "getNetworkType");
        int networkType = NETWORK_TYPE_UNKNOWN;
        if (mTelephonyManager == null) {
            return networkType;
        }
        // Types not listed below fall through to default and give NETWORK_TYPE_UNKNOWN, for
        // example NETWORK_TYPE_GSM, NETWORK_TYPE_1xRTT or NETWORK_TYPE_IWLAN.
        int platformNetworkType = mTelephonyManager.getNetworkType();
        switch (platformNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkType = NETWORK_TYPE_2G;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = NETWORK_TYPE_3G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE: {
                // LTE anchoring an NR (non-standalone) connection is reported as 5G
                networkType = NETWORK_TYPE_4G;
                // NR detection matches text in ServiceState.toString(). If neither nrState marker
                // appears, or the service state is null, the result stays 4G.
                ServiceState serviceState = mTelephonyManager.getServiceState();
                if (serviceState != null) {
                    final String serviceStateStr = serviceState.toString();
                    LogUtil.d(TAG, "serviceState:" + serviceStateStr, true);
                    if ((serviceStateStr.contains("nrState=NOT_RESTRICTED"))
                            || (serviceStateStr.contains("nrState=CONNECTED"))) {
                        networkType = NETWORK_TYPE_5G;
                    }
                }
                break;
            }
            case TelephonyManager.NETWORK_TYPE_NR:
                networkType = NETWORK_TYPE_5G;
                break;
            default: {
                break;
            }
        }
        return networkType;
    }

    /**
     * Called from onServiceStateChanged. It queries the type afresh and, only when the type
     * differs from mNetworkType, updates the cache first and then calls native code. With no
     * callback registered it returns before querying, so the cache is left as it was.
     */
    public void handleNetworkTypeChangedEvent() {
        if (mCallerNetworkTypePtr.get() == 0) {
            return;
        }

        int networkType = getNetworkTypeInternal();
        if (mNetworkType != networkType) {
            LogUtil.d(TAG, "handleNetworkTypeChangedEvent networkType: " + networkType);
            mNetworkType = networkType;

            NativeUtil.nativeCallNetworkTypeChangeFunction(mCallerNetworkTypePtr.get(), mDataPtr, networkType);
        }
    }

    /**
     * Replaces any earlier callback and data pointer and returns 0 in every case. Passing 0 as ptr
     * stops notifications, just as unregistering does.
     */
    public int registerNetworkTypeChangeListener(long ptr, long dataPtr) {
        LogUtil.d(TAG, "registerNetworkTypeChangeListener: " + ptr + " " + dataPtr);
        mCallerNetworkTypePtr.set(ptr);
        mDataPtr = dataPtr;
        return 0;
    }

    /**
     * Returns -1 when nothing is registered. Otherwise it clears both pointers and returns 0; the
     * cached mNetworkType is kept.
     */
    public int unregisterNetworkTypeChangeListener() {
        LogUtil.d(TAG, "unregisterNetworkTypeChangeListener");
        if (mCallerNetworkTypePtr.get() == 0) {
            return -1;
        }
        mCallerNetworkTypePtr.set(0);
        mDataPtr = 0;
        return 0;
    }

    /**
     * 注册SIM卡状态变化监听
     */
    public int registerSimCardStateChangeListener(long ptr, long dataPtr) {
        // Same contract as registerNetworkTypeChangeListener: it overwrites any earlier pointers
        // and returns 0.
        LogUtil.d(TAG, "registerSimCardStateChangeListener: " + ptr + " " + dataPtr);
        mCallerSimStatePtr.set(ptr);
        mSimStateDataPtr = dataPtr;

        return 0;
    }

    /**
     * 反注册SIM卡状态变化监听
     */
    public int unregisterSimCardStateChangeListener() {
        LogUtil.d(TAG, "unregisterSimCardStateChangeListener");
        // Returns -1 when nothing is registered; the cached per-slot states in mSimState are kept.
        if (mCallerSimStatePtr.get() == 0) {
            return -1;
        }
        mCallerSimStatePtr.set(0);
        mSimStateDataPtr = 0;

        return 0;
    }

    /**
     * 注册信号强度变化监听
     */
    public int registerSignalStrengthChangeListener(long ptr, long dataPtr) {
        // Same contract as the other register methods; the level cache mSignal is not reset.
        LogUtil.d(TAG, "registerSignalStrengthChangeListener: " + ptr + " " + dataPtr);
        mCallerSignalPtr.set(ptr);
        mSignalDataPtr = dataPtr;

        return 0;
    }

    /**
     * 反注册信号强度变化监听
     */
    public int unregisterSignalStrengthChangeListener() {
        LogUtil.d(TAG, "unregisterSignalStrengthChangeListener");
        if (mCallerSignalPtr.get() == 0) {
            return -1;
        }
        mCallerSignalPtr.set(0);
        mSignalDataPtr = 0;

        return 0;
    }

    /**
     * Called by the SIM broadcast receiver with the slot taken from the intent, which is -1 when
     * the extra is missing.
     */
    public void handleSimCardStateChangedEvent(int slotId) {
        Log.d(TAG, "handleSimCardStateChangedEvent: slotIndex=" + slotId);
        if (mCallerSimStatePtr.get() == 0) {
            return;
        }

        // getSimState() overwrites the slot's mSimState entry, so keep the previous value for the
        // comparison
        int lastState = mSimState.getOrDefault(slotId, SIM_STATE_ABSENT);
        int state = getSimState(slotId);
        if (lastState != state) {
            LogUtil.d(TAG, "handleSimCardStateChangedEvent state: " + state);
            // Stores the new state again, after getSimState has already written it, and then
            // notifies native code.
            mSimState.put(slotId, state);

            // Example: slot 0 was cached as ABSENT and the card becomes READY. lastState is 0 and
            // state is 1, so native code receives (callback, data, 0, 1).
            NativeUtil.nativeCallSimCardStateChangeFunction(
                    mCallerSimStatePtr.get(), mSimStateDataPtr, slotId, state);
        }
    }
}
