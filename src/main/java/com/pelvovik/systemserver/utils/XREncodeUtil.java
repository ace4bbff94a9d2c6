/*
 * Coordinates screen casting for native callers: it discovers Wi-Fi displays through
 * AndroidHelper, connects to one, and drives an XREncoder that either casts to that display or
 * records the screen. Scan callbacks fill mCastInfoArrayList, which connectScreen checks, and set
 * mConnect and mConnectedDevice, which the encoder calls read; every scan event is also forwarded
 * to MiracastNetService. Encoder work is posted to one HandlerThread, so configEncoder,
 * startEncode, pauseEncode and stopEncode return before it runs and report the real result through
 * native listener handles set beforehand. The expected order is scan, connect, configure, then
 * start, pause and stop.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.pelvovik.iriscoreservice.binderpool.IScreenCapture;
import com.pelvovik.netservice.NetServiceInfo;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.helper.ScreenRecorderHelper;
import com.pelvovik.systemserver.manager.netservice.MiracastNetService;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;
import com.pelvovik.xrenv.media.XREncoder;
import com.pelvovik.xrenv.media.XRScreenRecorder;
import com.pelvovik.xrenv.media.XRTvCast;
import com.pelvovik.xrenv.util.XRNativeHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XREncodeUtil {
    private static final String TAG = "XREncodeUtil";
    
    /**
     * State codes passed to the native encoder-state listener alongside each start, pause or stop
     * result.
     */
    private static final int ENCODER_STATE_START = 0;

    private static final int ENCODER_STATE_PAUSE = 1;

    private static final int ENCODER_STATE_STOP = 2;

    /**
     * Event types read from the scan bundle's "eventtype" and forwarded unchanged to
     * MiracastNetService; LOST has no case in onScanResult, so it is forwarded with no name set.
     */
    public static final int XR_NET_SERVICE_EVENT_TYPE_FOUND = 0;
    public static final int XR_NET_SERVICE_EVENT_TYPE_LOST = 1;
    public static final int XR_NET_SERVICE_EVENT_TYPE_CONNECTED = 2;
    public static final int XR_NET_SERVICE_EVENT_TYPE_DISCONNECTED = 3;

    /**
     * Current encoder, replaced on the handler thread by configEncoder and on the caller thread by
     * getEncoderSurface; null until one of them builds it.
     */
    private XREncoder mXREncoder;
    private final AtomicLong mCallerConnectPtr = new AtomicLong(0);
    private final AtomicLong mCallerScanPtr = new AtomicLong(0);
    /**
     * Native listener handles, where 0 means none is set. configEncoder refuses to run without the
     * config handle, and encoder state results are dropped while the state handle is 0.
     */
    private final AtomicLong mConfigEncoderPtr = new AtomicLong(0);
    private final AtomicLong mEncoderStatePtr = new AtomicLong(0);
    /**
     * True only between a connected scan event (or connectBuiltInScreen) and a disconnected event
     * or the connect timeout.
     */
    private final AtomicBoolean mConnect = new AtomicBoolean(false);
    /**
     * Copy-on-write so getDisplayList iterates a snapshot while scan callbacks add entries or
     * startScanScreenDevice clears them.
     */
    public List<ScreenCastInfo> mCastInfoArrayList = new CopyOnWriteArrayList<>();
    private IScreenCapture mScreenCapture;
    private String mName;
    private String mUri;
    public ScreenCastInfo mConnectedDevice;
    private ScreenCastInfo mBuiltInScreenInfo = null;
    /**
     * Plain flags set on the calling thread; pauseEncode, stopEncode and disconnectScreen check
     * the encoder flags before acting.
     */
    private boolean isStartScan = false;
    private boolean isStopEncoder = false;
    private boolean isStartEncoder = false;
    /**
     * One looper thread runs all encoder work and the connect timeout, so posted tasks run in the
     * order they were posted.
     */
    private HandlerThread mHandlerThread = new HandlerThread("XREncodeUtilLooper");
    private Handler mHandler;
    private static final int AUDIO_SOURCE_INTERNAL_AND_MIC = 11;
    
    /**
     * The thread must be started before getLooper, which returns null for a thread that isn't
     * alive. The scan callback is registered here, so events reach this object even before
     * startScanScreenDevice.
     */
    public XREncodeUtil() {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        AndroidHelper.getInstance().registerStartScanWifiDisplayCallback(mStartScanWifiDisplayCallback);
    }

    /**
     * Lazy holder: the instance, with its thread, is created on the first getInstance call, and
     * JVM class initialisation runs that only once.
     */
    private static class Holder {
        private static XREncodeUtil sInstance = new XREncodeUtil();
    }

    public static XREncodeUtil getInstance() {
        return Holder.sInstance;
    }

    public boolean isConnected() {
        return mConnect.get();
    }

    /**
     * Returns 0 when the connection request is sent or the device is already connected, -6 for a
     * null or empty uri, -20 if the current scan hasn't found the uri, and -1 for a uri without
     * the "presentation:" prefix. The actual outcome arrives later as a scan event or as the
     * timeout.
     */
    public int connectScreen(final String uri) {
        LogUtil.d(TAG, "connectScreen: uri=" + uri);
        if (TextUtils.isEmpty(uri)||(uri==null)) {
            return -6;
        }
        // ScreenCastInfo.equals compares URIs, so only a discovered device's whole uri passes.
        if (!mCastInfoArrayList.contains(new ScreenCastInfo(null, uri))) {
            Log.e(TAG, "connectScreen: Current device can't be discovered!");
            return -20;
        }

        if (mConnectedDevice != null) {
            if (mConnectedDevice.getUri().equals(uri)) {
                LogUtil.d(TAG, "connectScreen: Current device has been connected!");
                return 0;
            }
        }
        // mUri is what the timeout reports and what configEncoder and getEncoderSurface test for
        // the presentation prefix.
        mUri = uri;
        
        if (uri.startsWith("presentation:")) {
            // For "presentation:TV (aa:bb)", the first ':' is the prefix's, so mName is "TV " with
            // the trailing space the scan entry adds, and deviceAddress is "aa:bb", taken from
            // between the last '(' and ')'. A connected event later resets mName to the plain
            // name.
            mName = uri.substring(uri.indexOf(":") + 1, uri.lastIndexOf("("));
            int startIndex = uri.lastIndexOf("(");
            int endIndex = uri.lastIndexOf(")");
            String deviceAddress = uri.substring(startIndex + 1, endIndex);

                AndroidHelper.getInstance().connectWifiDisplay(deviceAddress);
            // Report a failed connection if no connected event arrives within 30s
            mHandler.postDelayed(mConnectTimeoutRunnable,30*1000);
            return 0;
        }
        return -1;
    }
    /**
     * Fires 30s after a connect request unless a connected event with a name removed it first; it
     * reports -20 as a connected event for mUri and clears mConnect.
     */
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(TAG, "run: connect screen no resplonse after 30s!");
            NetServiceInfo serviceInfo = new NetServiceInfo();
            serviceInfo.protocol = MiracastNetService.PROTOCOL_TYPE_MIRACAST;
            serviceInfo.name = mUri;
            MiracastNetService.getInstance().onEventCallback(-20, XR_NET_SERVICE_EVENT_TYPE_CONNECTED, serviceInfo);
            mConnect.set(false);
        }
    };

    /**
     * Treats the built-in display as connected at once: mConnect and mConnectedDevice are set on
     * the caller thread, while the native connect listener is told on the handler thread.
     * mBuiltInScreenInfo must be non-null by then, or the posted task throws.
     */
    private int connectBuiltInScreen(final String uri) {
        LogUtil.d(TAG, "connectBuiltInScreen: uri=" + uri);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XRNativeHandler.nativeCallConnectScreenStateChangedFunction(mCallerConnectPtr.get(),mBuiltInScreenInfo.getName(),uri,0,true);
            }
        });

        mConnect.set(true);
        mConnectedDevice =mBuiltInScreenInfo;
        return 0;
    }

    private XRTvCast.ICastDisconnectCallback mCastDisconnectCallback = new XRTvCast.ICastDisconnectCallback() {

        @Override
        public void onCastDisconnect() {
        }
    };

    /**
     * When connected, this only asks AndroidHelper to disconnect; mConnect and mConnectedDevice
     * are cleared later by the disconnected scan event. When not connected it returns -4 if
     * encoding was started and not yet stopped, otherwise 0.
     */
    public int disconnectScreen() {
        if (isConnected()) {
            AndroidHelper.getInstance().disconnectWifiDisplay();
            return 0;
        } else {
            LogUtil.i(TAG, "disconnectScreen: isStartEncoder=" + isStartEncoder + ",isStopEncoder=" + isStopEncoder,true);
            //兼容开始编码之后就断开连接了
            if (isStartEncoder && !isStopEncoder) {
                return -4;
            }
        }
        return 0;
    }
    
    /**
     * Returns -1 at once if no config listener is set, otherwise 0; the real result goes to the
     * config listener later, with all arguments echoed back.
     */
    public int configEncoder(final int encoderType, final String encoderArg,
                             final int inputVideoWidth, final int inputVideoHeight,
                             final int bitRate, final int maxRate, final int audioSource) {
        LogUtil.i(TAG, "configEncoder: " + encoderType + " " + encoderArg + " " + inputVideoWidth + " " + inputVideoHeight + " " + bitRate + " " + maxRate + " " + audioSource);

        if (mConfigEncoderPtr.get() == 0) {
            LogUtil.e(TAG, "configEncoder: error : need to setConfigEncoderListener");
            return -1;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A connected presentation device first gets a cast encoder built from mName; type
                // 0 below then replaces it, so type 0 always records the screen.
                if (mUri != null && mUri.startsWith("presentation:") &&  mConnectedDevice != null) {
                    if (isSupportBuiltScreen()) {
                        mXREncoder = new XRTvCast(mName, true);
                        XRTvCast.setDisconnectCallback(mCastDisconnectCallback);
                    } else {
                        mXREncoder = new XRTvCast(mName, false);
                    }
                }
                switch (encoderType) {
                    case 0:
                        // The audio sources REMOTE_SUBMIX and 11 choose ScreenRecorderHelper; any
                        // other source gets XRScreenRecorder.
                        if (audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX ||
                                audioSource == AUDIO_SOURCE_INTERNAL_AND_MIC) {
                            mXREncoder = new ScreenRecorderHelper();
                        } else {
                            mXREncoder = new XRScreenRecorder();
                        }
                        break;
                    // Types 1 to 3 keep whatever encoder is already set, normally the XRTvCast
                    // built above.
                    case 1:
                    case 2:
                    case 3:
                        break;
                    // The caller already got 0: the native config listener gets -1.
                    default:
                        LogUtil.e(TAG, "configEncoder: error : invalid encoder type " + encoderType);
                        XRNativeHandler.nativeCallConfigEncoderFunction(mConfigEncoderPtr.get(), encoderType,
                                encoderArg, inputVideoWidth, inputVideoHeight,
                                bitRate, maxRate, audioSource, -1);
                        return;
                }


                // For types other than 0 while disconnected, the listener gets -4 and nothing is
                // configured.
                if (encoderType != 0) {
                    if (!isConnected()) {
                        XRNativeHandler.nativeCallConfigEncoderFunction(mConfigEncoderPtr.get(), encoderType,
                                encoderArg, inputVideoWidth, inputVideoHeight,
                                bitRate, maxRate, audioSource, -4);
                        return;
                    }
                }
                        // Whatever the encoder returns is passed on unchanged as the listener's
                        // result code.
                        int ret = mXREncoder.configEncoder(encoderArg, inputVideoWidth, inputVideoHeight,
                                bitRate, maxRate, audioSource);
                        LogUtil.i(TAG, "configEncoder:ret= " + ret,true);
                        XRNativeHandler.nativeCallConfigEncoderFunction(mConfigEncoderPtr.get(), encoderType,
                                encoderArg, inputVideoWidth, inputVideoHeight,
                                bitRate, maxRate, audioSource, ret);
            }
        });
        return 0;
    }

    /**
     * Runs on the caller's thread. With a presentation device connected, an XRTvCast is built
     * unless one is already configured. Returns null if there is no encoder.
     */
    public Surface getEncoderSurface() {
        LogUtil.i(TAG, "getEncoderSurface: ");
        if (mUri != null && mUri.startsWith("presentation:") &&  mConnectedDevice != null
                && !(mXREncoder instanceof XRTvCast)) {
            if (isSupportBuiltScreen()) {
                mXREncoder = new XRTvCast(mName, true);
                XRTvCast.setDisconnectCallback(mCastDisconnectCallback);
            } else {
                mXREncoder = new XRTvCast(mName, false);
            }
        }
        // configEncoder builds the recorder later on the handler thread, so for type 0 this should
        // be called after the config listener reports, or it sees the previous encoder or null.
        if (mXREncoder == null) {
            return null;
        }
        return mXREncoder.getEncoderSurface();
    }

    /**
     * Returns 0 without checking state; the flags are set before posting so that pauseEncode and
     * stopEncode called right after see encoding as started. The start result, or -1 with no
     * encoder, goes to the state listener.
     */
    public int startEncode() {
        LogUtil.i(TAG, "startEncode: mXREncoder=" + mXREncoder,true);
        isStartEncoder = true;
        isStopEncoder = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                        if (mXREncoder==null) {
                            if (mEncoderStatePtr.get() != 0) {
                                XRNativeHandler.nativeCallEncoderStateFunction(mEncoderStatePtr.get(), ENCODER_STATE_START, -1);
                            }
                            return;
                        }
                        int ret = mXREncoder.startEncode();
                        LogUtil.i(TAG, "startEncode:ret= " + ret,true);
                        if (mEncoderStatePtr.get() != 0) {
                            XRNativeHandler.nativeCallEncoderStateFunction(mEncoderStatePtr.get(), ENCODER_STATE_START, ret);
                        }
            }
        });
        return 0;
    }

    /**
     * Returns -4 unless startEncode was called; it doesn't change the flags, so stopEncode still
     * works after a pause.
     */
    public int pauseEncode() {
        LogUtil.i(TAG, "pauseEncode: ");
        if (!isStartEncoder) {
            LogUtil.e(TAG, "pauseEncode in an invalid state because not start.");
            return -4;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                        if (mXREncoder==null) {
                            if (mEncoderStatePtr.get() != 0) {
                                XRNativeHandler.nativeCallEncoderStateFunction(mEncoderStatePtr.get(), ENCODER_STATE_PAUSE, -1);
                            }
                            return;
                        }
                        int ret = mXREncoder.pauseEncode();
                        LogUtil.i(TAG, "pauseEncode:ret= " + ret,true);
                        if (mEncoderStatePtr.get() != 0) {
                            XRNativeHandler.nativeCallEncoderStateFunction(mEncoderStatePtr.get(), ENCODER_STATE_PAUSE, ret);
                        }
            }
        });
        return 0;
    }

    /**
     * Rejects with -4 unless started and not yet stopped, then flips both flags before posting, so
     * a second stopEncode returns -4 until startEncode runs again.
     */
    public int stopEncode() {
        LogUtil.i(TAG, "stopEncode: mXREncoder=" + mXREncoder);
        if (!isStartEncoder || isStopEncoder) {
            LogUtil.e(TAG, "stopEncode in an invalid state because not start or has been stopped.");
            return -4;
        }
        isStartEncoder = false;
        isStopEncoder = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                        if (mXREncoder==null) {
                            if (mEncoderStatePtr.get() != 0) {
                                XRNativeHandler.nativeCallEncoderStateFunction(mEncoderStatePtr.get(), ENCODER_STATE_STOP, -1);
                            }
                            return;
                        }
                        int ret = mXREncoder.stopEncode();
                        LogUtil.i(TAG, "stopEncode:ret= " + ret,true);
                        if (mEncoderStatePtr.get() != 0) {
                            XRNativeHandler.nativeCallEncoderStateFunction(mEncoderStatePtr.get(), ENCODER_STATE_STOP, ret);
                        }
            }
        });
        return 0;
    }

    /**
     * Stores the native handle used by configEncoder; passing 0 makes configEncoder fail with -1.
     */
    public int setConfigEncoderListener(long callerListener) {
        LogUtil.d(TAG, "setConfigEncoderListener: " + callerListener);
        mConfigEncoderPtr.set(callerListener);
        return 0;
    }


    /**
     * Stores the native handle for start, pause and stop results; while it is 0 those results are
     * dropped.
     */
    public int setEncoderStateListener(long callerListener) {
        LogUtil.d(TAG, "setEncoderStateListener: " + callerListener);
        mEncoderStatePtr.set(callerListener);
        return 0;
    }


    /**
     * The device list is cleared on every call, even while a scan is running, so connectScreen
     * returns -20 for a device until the scan finds it again.
     */
    public int startScanScreenDevice() {
        Log.d(TAG, "startScanScreenDevice: isStartScan="+isStartScan);
       if (mCastInfoArrayList != null) {
           mCastInfoArrayList.clear();
       }

        if (!isStartScan) {
            // stopScanScreenDevice unregisters the scan monitor.
            AndroidHelper.getInstance().registerStartScanWifiDisplayCallback(mStartScanWifiDisplayCallback);
            AndroidHelper.getInstance().startScanWifiDisplay();
            isStartScan = true;
        }
        return 0;
    }

    /**
     * Returns JSON with the "name" and "uri" of the connected device, or null when none is
     * connected.
     */
    public String getConnectedDevice() {
        LogUtil.d(TAG, "getConnectedDevice: ");
        if (mConnectedDevice == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", mConnectedDevice.getName());
            jsonObject.put("uri", mConnectedDevice.getUri());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getConnectedDevice: ," + jsonObject.toString(),true);
        return jsonObject.toString();
    }

    /**
     * Returns a JSON array of {"name","uri"} objects in discovery order; null entries and entries
     * whose put fails are left out.
     */
    public String getDisplayList() {
        LogUtil.d(TAG, "getDisplayList: ");
        if (mCastInfoArrayList == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (ScreenCastInfo castInfo : mCastInfoArrayList) {
            JSONObject jsonObject = new JSONObject();
            if (castInfo != null) {
                try {
                    jsonObject.put("name", castInfo.getName());
                    jsonObject.put("uri", castInfo.getUri());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.i(TAG, "getDisplayList: ," + jsonArray.toString(),true);
        return jsonArray.toString();
    }

    /**
     * Picks a display whose toString contains "BUILT_IN" and gives it the uri "presentation:" plus
     * the display name; the last matching display wins, and null means none matched.
     */
    private ScreenCastInfo getBuiltInScreen() {
        DisplayManager displayManager = (DisplayManager) Utils.getApp().getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        ScreenCastInfo castInfo = null;
        for (Display display : displays) {
            LogUtil.d(TAG, "getWifiDisplay: displayInfo=" + display.toString());
            if (display.toString().contains("BUILT_IN")) {
                castInfo = new ScreenCastInfo(display.getName(), "presentation:" + display.getName());
            }
        }
        return castInfo;
    }

    /**
     * Handles each scan bundle, updates the list or the connection state, then always forwards the
     * event to MiracastNetService with result 0, naming the device uri when one is known.
     */
    private IStartScanWifiDisplayCallback mStartScanWifiDisplayCallback = new IStartScanWifiDisplayCallback() {
        @Override
        public void onScanResult(Bundle bundle) {
            int eventType = bundle.getInt("eventtype");
            LogUtil.d(TAG, "onScanResult: eventType=" + eventType);
            NetServiceInfo serviceInfo = new NetServiceInfo();
            serviceInfo.protocol = MiracastNetService.PROTOCOL_TYPE_MIRACAST;

            switch (eventType) {
                case XR_NET_SERVICE_EVENT_TYPE_FOUND:
                    String availableWifiName = bundle.getString("availablewifiname");
                    String availableWifiAddress = bundle.getString("availablewifiaddress");
                    LogUtil.d(TAG, "onScanResult: availableWifiName=" + availableWifiName + ",availableWifiAddress=" + availableWifiAddress);
                    ScreenCastInfo info = null;
                    if (availableWifiName != null) {
                        // The uri has the form "presentation:" + name + " (" + address + ")", the
                        // same form connectScreen parses; contains matches by uri, so a repeated
                        // device isn't added twice.
                        info = new ScreenCastInfo(availableWifiName, "presentation:" + availableWifiName + " (" + availableWifiAddress + ")");
                        serviceInfo.name = info.getUri();
                        if (!mCastInfoArrayList.contains(info)) {
                            mCastInfoArrayList.add(info);
                        }
                    }
                    break;
                case XR_NET_SERVICE_EVENT_TYPE_CONNECTED:
                    String connectedWifiName = bundle.getString("connectedwifiname");
                    String connectedWifiAddress = bundle.getString("connectedwifiaddress");
                    LogUtil.d(TAG, "onScanResult: connectedWifiName=" + connectedWifiName + ",connectedWifiAddress=" + connectedWifiAddress);
                    ScreenCastInfo connectedInfo = null;
                    if (connectedWifiName != null) {
                        // Only a connected event with a name cancels the 30s timeout; one without
                        // a name leaves it pending.
                        mHandler.removeCallbacks(mConnectTimeoutRunnable);
                        connectedInfo = new ScreenCastInfo(connectedWifiName, "presentation:" + connectedWifiName + " (" + connectedWifiAddress + ")");
                        mConnect.set(true);
                        mConnectedDevice = connectedInfo;
                        mName = mConnectedDevice.getName();
                        mUri = mConnectedDevice.getUri();
                        serviceInfo.name = connectedInfo.getUri();
                    }
                    break;
                case XR_NET_SERVICE_EVENT_TYPE_DISCONNECTED:
                    // The uri is read before mConnectedDevice is cleared, so the forwarded event
                    // still names the device.
                    if (mConnectedDevice !=null) {
                        serviceInfo.name = mConnectedDevice.getUri();
                    }
                    mConnect.set(false);
                    mConnectedDevice = null;
                    break;
            }
            MiracastNetService.getInstance().onEventCallback(0,
                    eventType,serviceInfo);
        }
    };

    /**
     * Stops and unregisters only if startScanScreenDevice started the scan; otherwise it does
     * nothing and still returns 0.
     */
    public int stopScanScreenDevice() {
        Log.d(TAG, "stopScanScreenDevice: isStartScan="+isStartScan);
        if (isStartScan) {
            AndroidHelper.getInstance().stopScanWifiDisplay();
            AndroidHelper.getInstance().unregisterStartScanWifiDisplayCallback();
            isStartScan = false;
        }
        return 0;
    }

    private boolean isSupportBuiltScreen() {
        return false;
    }

    /**
     * A discovered or connected display: its name and the "presentation:" uri that identifies it.
     */
    public static class ScreenCastInfo {
        private String mName;
        private String mUri;

        public ScreenCastInfo(String name, String uri) {
            mName = name;
            mUri = uri;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getUri() {
            return mUri;
        }

        public void setUri(String uri) {
            this.mUri = uri;
        }

        /**
         * Equality is by uri alone, so entries with equal uris match even if their names differ;
         * contains in connectScreen and onScanResult relies on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj==null) {
                return true;
            }
            if (mUri.equals(((ScreenCastInfo)obj).mUri)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "ScreenCastInfo{" +
                    "mName='" + mName + '\'' +
                    ", mUri='" + mUri + '\'' +
                    '}';
        }
    }

}
