/*
 * Bridges display settings between native callers and Android: backlight, brightness mode, power
 * mode, display mode and refresh rate. It reports changes to a single native listener. Brightness
 * is exposed to callers on a 0..255 scale and mapped linearly onto the device range read from
 * IPPropertyManager. Both the raw value and the scaled value are cached, so repeated settings skip
 * the system write. Every event goes through handleDisplayEvent, which passes the enum ordinal and
 * a float value, plus the registered sender and data pointers, to NativeUtil. If no sender is
 * registered, the event is dropped. The constructor also registers an observer on the peak refresh
 * rate setting, which turns setting changes into refresh-rate events.
 */
package com.pelvovik.systemserver.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import com.pelvovik.devicemanager.OnBackLightChangedCallBack;
import com.pelvovik.devicemanager.OnPowerModeChangedCallBack;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class IPDeviceManagerProxy implements OnBackLightChangedCallBack, OnPowerModeChangedCallBack {
    private static final String TAG = "IPDeviceManagerProxy";
    private static final int ACTION_GET = 0;
    private static final int ACTION_SET = 1;
    private static final int TYPE_BRIGHTNESS_MODE = 0;
    private static final int TYPE_BRIGHTNESS = 1;
    private static final int BACKLIGHT_MIN = 0;
    private static final int BACKLIGHT_MAX = 0xFF;
    private static volatile IPDeviceManagerProxy sInstance;
    private final AtomicLong mCallerPtr = new AtomicLong(0);
    /**
     * Device backlight range, read once in init; both scaling methods divide by its span.
     */
    private int mBacklightMax;
    private int mBacklightMin;
    /**
     * Opaque value from registerDisplayInfoListener, passed back unchanged with every event.
     */
    private long mDataPtr = 0;
    /**
     * Last backlight on the 0..255 caller scale; setBackLight compares against it to skip repeated
     * calls.
     */
    private int mMaskedVal;
    private int mPowerMode;
    /**
     * Last raw device backlight value that was read or successfully written.
     */
    private int mBackLightVal;
    private int mBackLightMode;
    private int mDisplayMode;

    private static final String PEAK_REFRESH_RATE = "peak_refresh_rate";

    /**
     * The ordinals 0..4 are the event codes sent to native code, so reordering these constants
     * changes what native code receives.
     */
    public enum IPDisplayInfoEventType {
        IPDISPLAYINFO_EVENT_POWER_MODE_UPDATE,
        IPDISPLAYINFO_EVENT_BRIGHTNESS_MODE_UPDATE,
        IPDISPLAYINFO_EVENT_BRIGHTNESS_UPDATE,
        IPDISPLAYINFO_EVENT_DISPLAY_MODE_UPDATE,
        IPDISPLAYINFO_EVENT_REFRESH_RATE_UPDATE
    }

    class PEAKChangeContentObserver extends ContentObserver {
        public PEAKChangeContentObserver(Handler handler) {
            super(handler);
        }

        public PEAKChangeContentObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            String peak_refresh_rate_string = Settings.System.getString(
                    Utils.getApp().getContentResolver(), PEAK_REFRESH_RATE);

            // The setting's text is parsed as a float and reported as a refresh-rate event, which
            // is dropped when no listener is registered.
            handleDisplayEvent(IPDisplayInfoEventType.IPDISPLAYINFO_EVENT_REFRESH_RATE_UPDATE.ordinal(), Float.parseFloat(peak_refresh_rate_string));
        }
    }

    public static IPDeviceManagerProxy getInstance() {
        if (sInstance == null) {
            synchronized (IPDeviceManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new IPDeviceManagerProxy();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs init once, on the first getInstance call.
     */
    private IPDeviceManagerProxy() {
        init();
    }

    /**
     * Clamps to 0..255, then scales with integer division into the device range. For example, with
     * min 10 and max 1023, 128 maps to 128*1013/255 + 10 = 508 + 10 = 518.
     */
    private int getRealBacklight(int val) {
        if (val < BACKLIGHT_MIN) val = BACKLIGHT_MIN;
        if (val > BACKLIGHT_MAX) val = BACKLIGHT_MAX;
        return val * (mBacklightMax - mBacklightMin) / (BACKLIGHT_MAX - BACKLIGHT_MIN) + mBacklightMin;
    }

    /**
     * Inverse of getRealBacklight, but integer truncation can lose a step. Continuing the example,
     * 518 maps to 508*255/1013 = 127, not 128.
     */
    private int getMaskedBackLight(int val) {
        if (val < mBacklightMin) val = mBacklightMin;
        if (val > mBacklightMax) val = mBacklightMax;
        return (val - mBacklightMin) * (BACKLIGHT_MAX - BACKLIGHT_MIN) / (mBacklightMax - mBacklightMin);
    }

    private void init() {
        ContentResolver contentResolver = Utils.getApp().getContentResolver();
        contentResolver.registerContentObserver(Settings.System.getUriFor(PEAK_REFRESH_RATE), true, new PEAKChangeContentObserver());

        // With ACTION_GET the helper returns the value itself; with ACTION_SET it returns an error
        // code where 0 means success.
        mBackLightVal = AndroidHelper.getInstance().handleBrightnessEvent(TYPE_BRIGHTNESS, ACTION_GET, 0);
        mBackLightMode = AndroidHelper.getInstance().handleBrightnessEvent(TYPE_BRIGHTNESS_MODE, ACTION_GET, 0);
        mBacklightMin = IPPropertyManager.getInstance().getBacklightMin();
        mBacklightMax = IPPropertyManager.getInstance().getBacklightMax();
        Log.i(TAG, String.format("backlight max(%d) min(%d)", mBacklightMax, mBacklightMin));
        // Must follow the min and max reads, because the scaling uses them.
        mMaskedVal = getMaskedBackLight(mBackLightVal);
    }

    public int setBackLight(int val) {
        // An unchanged scaled value returns at once and sends no event.
        if (mMaskedVal == val) return 0;
        int realVal = getRealBacklight(val);
        LogUtil.d(TAG, "setBackLight :" + val + " realVal:" + realVal);
        int errorCode = 0;
        // Two scaled values can map to the same raw value; then no write is made, but the event
        // and cache update below still happen.
        if (realVal != mBackLightVal) {
            errorCode = AndroidHelper.getInstance().handleBrightnessEvent(TYPE_BRIGHTNESS, ACTION_SET, realVal);
            if (errorCode == 0) {
                mBackLightVal = realVal;
            }
        }
        // The event and the scaled cache are updated even when the write failed; the caller learns
        // of the failure only from the returned code.
        onBackLightChanged(val);
        mMaskedVal = val;
        return errorCode;
    }

    public int getBackLight() {
        int val = AndroidHelper.getInstance().handleBrightnessEvent(TYPE_BRIGHTNESS, ACTION_GET, 0);
        // Rescales only when the raw value changed, so a value set through setBackLight is
        // returned as given, avoiding the round-trip loss shown above.
        if (mBackLightVal != val) {
            mMaskedVal = getMaskedBackLight(val);
            mBackLightVal = val;
        }
        return mMaskedVal;
    }

    public int setBackLightMode(int mode) {
        int errorCode = 0;
        // An event is sent only when the mode actually changes and the write succeeds.
        if (mode != mBackLightMode) {
            errorCode = AndroidHelper.getInstance().handleBrightnessEvent(TYPE_BRIGHTNESS_MODE, ACTION_SET, mode);
            if (errorCode == 0) {
                mBackLightMode = mode;
                onBrightnessModeChanged(mode);
            }
        }
        return errorCode;
    }

    public int getBackLightMode() {
        mBackLightMode = AndroidHelper.getInstance().handleBrightnessEvent(TYPE_BRIGHTNESS_MODE, ACTION_GET, 0);
        return mBackLightMode;
    }

    public int setPowerMode(int mode) {
        AndroidHelper.getInstance().setPowerMode(mode);
        mPowerMode = mode;
        return 0;
    }

    /**
     * Reads the live state: 1 if the screen is interactive, otherwise 0.
     */
    public int getPowerMode() {
        PowerManager powerManager = (PowerManager) Utils.getApp().getSystemService(Context.POWER_SERVICE);
        mPowerMode = powerManager.isInteractive() ? 1 : 0;
        LogUtil.i(TAG, "getPowerMode value : " + mPowerMode, true);
        return mPowerMode;
    }

    /**
     * Only cached; no system call is made and no event is sent.
     */
    public int setDisplayMode(int mode) {
        mDisplayMode = mode;
        return 0;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Type 0 gives this app's versionName. Other types, and a failed package lookup, return null.
     */
    public String getVersion(int type) {
        String version = null;
        switch (type) {
            case 0:
                try {
                    PackageInfo packageInfo = IrisService.getAppContext().getPackageManager().getPackageInfo(
                            IrisService.getAppContext().getPackageName(), 0);
                    version = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.e(TAG, "getPackageInfo failed");
                }
                break;

            default:
                break;
        }
        return version;
    }

    public int registerDisplayInfoListener(long sender, long dataPtr) {
        this.mCallerPtr.set(sender);
        this.mDataPtr = dataPtr;
        return 0;
    }

    public int unregisterDisplayInfoListener() {
        this.mCallerPtr.set(0);
        this.mDataPtr = 0;
        return 0;
    }

    /**
     * Drops the event when no sender is registered.
     */
    public void handleDisplayEvent(int what, float value) {
        if (this.mCallerPtr.get() == 0) {
            return;
        }
        LogUtil.d(TAG, "handleDisplayEvent: " + what + " " + value);
        NativeUtil.nativeCallDisplayFunction(mCallerPtr.get(), mDataPtr, what, value);
    }

    @Override
    public void onBackLightChanged(int val) {
        LogUtil.d(TAG, "onBackLightChanged val:" + val);
        handleDisplayEvent(IPDisplayInfoEventType.IPDISPLAYINFO_EVENT_BRIGHTNESS_UPDATE.ordinal(), val);
    }

    private void onBrightnessModeChanged(int val) {
        LogUtil.d(TAG, "onBrightnessModeChanged val:" + val);
        handleDisplayEvent(IPDisplayInfoEventType.IPDISPLAYINFO_EVENT_BRIGHTNESS_MODE_UPDATE.ordinal(), val);
    }

    @Override
    public void onPowerModeChanged(int val) {
        handleDisplayEvent(IPDisplayInfoEventType.IPDISPLAYINFO_EVENT_POWER_MODE_UPDATE.ordinal(), val);
    }

    private void onRefreshRateChanged(float val) {
        handleDisplayEvent(IPDisplayInfoEventType.IPDISPLAYINFO_EVENT_REFRESH_RATE_UPDATE.ordinal(), val);
    }

    public String getSN() {
        return null;
    }

    public float getRefreshRate() {
        DisplayManager displayManager = Utils.getApp().getSystemService(DisplayManager.class);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMode().getRefreshRate();
    }

    /**
     * On API 31 and later, the current mode's alternative rates are added before the current rate.
     * The list is then sorted ascending, so current 60 with alternatives 90 and 120 gives [60, 90,
     * 120].
     */
    public float[] getSupportedRefreshRates() {
        DisplayManager displayManager = Utils.getApp().getSystemService(DisplayManager.class);
        Display.Mode defaultMode = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMode();
        float defaultRefreshRate = defaultMode.getRefreshRate();

        List<Float> refreshRateList = new ArrayList<Float>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            float[] alternativeRefreshRates = defaultMode.getAlternativeRefreshRates();
            if (alternativeRefreshRates != null) {
                for (float candidateRefreshRate : alternativeRefreshRates) {
                    refreshRateList.add(candidateRefreshRate);
                }
            }
        }
        refreshRateList.add(defaultRefreshRate);

        Collections.sort(refreshRateList);
        float[] refreshRateArr = new float[refreshRateList.size()];
        for (int i = 0; i< refreshRateList.size(); i++) {
            refreshRateArr[i] = refreshRateList.get(i).floatValue();
        }
        return refreshRateArr;
    }

    public int setRefreshRate(float refreshRate) {
        // Returns -22 when the helper check fails; otherwise returns 0 without inspecting the
        // result of the set call.
        if (!AndroidHelper.getInstance().checkHelper()) return -22;
        AndroidHelper.getInstance().setRefreshRate(refreshRate);
        return 0;
    }
}
