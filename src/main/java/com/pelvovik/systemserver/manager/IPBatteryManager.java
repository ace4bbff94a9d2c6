/*
 * Reports battery level and charging state both to the message bus, as module "Battery", and to a
 * native callback pair. init registers the instance as the bus handler, which answers level
 * (funcID 0) and charging (funcID 1) queries. handleBatteryEvent is fed ACTION_BATTERY_CHANGED
 * intents. It dispatches a charging event when the status flips and a level event when the whole
 * percent changes. On a drop to exactly 20 or 10 percent it posts a floating low-battery
 * notification, which a main-thread handler cancels three seconds later.
 */
package com.pelvovik.systemserver.manager;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.notification.Category;
import com.pelvovik.systemserver.manager.notification.DisplayStyle;
import com.pelvovik.systemserver.manager.notification.EventType;
import com.pelvovik.systemserver.manager.notification.IPNotification;
import com.pelvovik.systemserver.manager.notification.IPNotificationManager;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 电池相关接口
 */
// put value and get value depend on Map<String, Object>
public class IPBatteryManager implements IBusEventHandler {
    private static final String TAG = "IPBatteryManagerDebug";
    /**
     * Zero means no native listener; the level path checks it, while the charging path passes it
     * on as is.
     */
    private final AtomicLong mCallerPtr = new AtomicLong(0l);
    private long mDataPtr = 0l;
    /**
     * Last percent sent to native code; it starts at 0, so the first broadcast with a nonzero
     * percent is dispatched.
     */
    private int mLastPercent = 0;
    private final Handler mHandler;
    private final Runnable mRunnable;
    private boolean mIsCharging; // 由电池广播得到的充电状态
    private static volatile IPBatteryManager sManager = null;

    /** 回调事件目录 */
    enum IPBatteryEventType {
        IPBATTERY_EVENT_LEVEL_CHANGED,
        IPBATTERY_EVENT_CHARGE_STATUS_CHANGED
    }

    // 获取电量
    private static final int GETLEVEL = 0;
    // 获取充电状态
    private static final int GETCHARGINGSTATUS = 1;

    public static IPBatteryManager getInstance() {
        if (null != sManager) {
            return sManager;
        }
        synchronized (IPBatteryManager.class) {
            if (null == sManager) {
                sManager = new IPBatteryManager();
            }
        }
        return sManager;
    }

    private IPBatteryManager() {
        // Uses the main looper, so the delayed cancel runs on the UI thread; a single runnable
        // instance lets removeCallbacks drop a pending cancel.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mRunnable = new CancelLowBatteryNotice();
        this.mIsCharging = false;
    }

    public void init() {
        IPBusManager.getInstance().registerEventHandler("Battery", this);
    }

    // 可以指定方法名与模块，当需要返回的时候，放到map中即可
    @Override
    public Map handleEvent(int funcID, Map receiveData) {
        // Every reply has an empty result entry, plus level or status for the two known ids; any
        // other funcID returns only the result entry.
        Map map = new HashMap<>();
        // 填充回参
        map.put("result", "");

        switch (funcID) {
            case GETLEVEL:
                map.put("level", getLevel());
                break;
            case GETCHARGINGSTATUS:
                map.put("status", isCharging());
                break;
        }
        return map;
    }

    /**
     * 获取当前电量
     * @return 当前电量百分比
     */
    public int getLevel() {
        BatteryManager manager = (BatteryManager) IrisService.getAppContext().getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is the remaining capacity as a whole percent.
        int level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        LogUtil.d(TAG, "getLevel: " + level);
        return level;
    }

    /**
     * 判断充电状态
     * @return true 充电
     */
    public boolean isCharging() {
        boolean status = AndroidHelper.getInstance().getChargingStatus();
        LogUtil.d(TAG, "isCharging: " + status + " mIsCharging " + mIsCharging);
        // Reports charging if either the helper or the last broadcast says so.
        return status || mIsCharging;
    }

    /**
     * 注册电量改变事件
     * @param caller
     * @param data
     * @return 0
     */
    public int registerBatteryInfoListener(long caller, long data) {
        mCallerPtr.set(caller);
        mDataPtr = data;
        return 0;
    }

    /**
     * 取消注册电池信息
     * @return 0
     */
    public int unregisterBatteryInfoListener() {
        mCallerPtr.set(0);
        mDataPtr = 0;
        return 0;
    }

    /**
     * 电量变化事件处理
     */
    public void handleBatteryEvent(Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }
        // 充电状态取自电池广播
        boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
        // Only a change of state dispatches, to the bus first and then to native code; the native
        // call is made even with no listener registered, passing a zero pointer.
        if (isCharging != mIsCharging) {
            mIsCharging = isCharging;
            // 充电状态dispatch
            Map<String, Object> map = new HashMap<>();
            map.put("status", isCharging);
            IPBusManager.getInstance().notifyCallback(
                    "Battery", IPBatteryEventType.IPBATTERY_EVENT_CHARGE_STATUS_CHANGED.ordinal(), map);
            NativeUtil.nativeCallBatteryChargingFunction(mCallerPtr.get(), mDataPtr, isCharging);
        }
        int level = bundle.getInt("level");
        int scale = bundle.getInt("scale");
        // Integer percent: level 45 with scale 50 gives 45*100/50 = 90, and 199 of 1000 gives 19.
        int nowPercent = level * 100 / scale;
        // 如果两次电量一样，则不执行后续步骤
        if (mLastPercent == nowPercent) {
            return;
        }
        // 电池电量dispatch
        Map<String, Object> map = new HashMap<>();
        map.put("level", nowPercent);
        IPBusManager.getInstance().notifyCallback(
                "Battery", IPBatteryEventType.IPBATTERY_EVENT_LEVEL_CHANGED.ordinal(), map);
        // Returns before mLastPercent is updated, so while no native listener is set, every
        // broadcast whose percent differs from the stored one goes to the bus again.
        if (0 == mCallerPtr.get()) {
            return;
        }

        LogUtil.i("now percent : " + nowPercent);
        NativeUtil.nativeCallBatteryFunction(mCallerPtr.get(), mDataPtr, nowPercent);

        // Only a fall that lands exactly on 20 or 10 triggers the notice: 21 to 20 does, 22 to 19
        // does not, and a rise to 20 does not.
        if (nowPercent < mLastPercent) {
            if (nowPercent == 20 || nowPercent == 10) {
                handleLowBatteryStatus(nowPercent);
            }
        }
        mLastPercent = nowPercent;
    }

    private void handleLowBatteryStatus(int nowPercent) {
        // Drops a pending cancel from an earlier notice, so the new one stays up for the full 3000
        // ms.
        mHandler.removeCallbacks(mRunnable);

        IPNotification batteryLow = new IPNotification();
        batteryLow.mEventType = EventType.EVENT_TYPE_NOTIFY.ordinal();
        batteryLow.mContentTitle = "低电量：" + nowPercent + "% !";
        batteryLow.mCategory = Category.CATEGORY_MESSAGE.ordinal();
        batteryLow.mDisplayStyle = DisplayStyle.DISPLAY_STYLE_FLOAT.ordinal();
        batteryLow.mOwnerPkg = IrisService.getAppContext().getPackageName();
        // Fixed id 1 is shared with CancelLowBatteryNotice, which cancels by this id and package.
        batteryLow.mNotifyId = 1;
        IPNotificationManager.getInstance().transmitNotification(batteryLow);

        // After 3000 ms CancelLowBatteryNotice cancels notify id 1 for the same package.
        mHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * Static, so it holds no reference to the manager; it builds a cancel event with only the
     * type, package and id set.
     */
    private static class CancelLowBatteryNotice implements Runnable {
        @Override
        public void run() {
            IPNotification batteryLow = new IPNotification();
            batteryLow.mEventType = EventType.EVENT_TYPE_CANCEL.ordinal();
            batteryLow.mOwnerPkg = IrisService.getAppContext().getPackageName();
            batteryLow.mNotifyId = 1;
            IPNotificationManager.getInstance().transmitNotification(batteryLow);
        }
    }
}
