/*
 * Routes incoming IXRMessage objects to system actions on one background HandlerThread, so work
 * runs in posting order and off the caller's thread. handleMessage only queues each message. The
 * worker then switches on the channel and passes work on: to the fullscreen, factory-reset and
 * shutdown handling, to the ROM OTA commands, or to the permission and irisos OTA managers. When
 * the singleton is created, it queues a ROM version check that broadcasts a success message if the
 * build changed since the stored version. ROM update progress comes back through
 * mUpdateRomCallback and is broadcast by sendRomUpgradeStatus.
 */
package com.pelvovik.systemserver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;
import com.pelvovik.systemserver.manager.IPSystemInfoManager;
import com.pelvovik.systemserver.manager.callback.IUpdateRomCallback;
import com.pelvovik.systemserver.manager.ota.IPOtaManager;
import com.pelvovik.systemserver.manager.permission.IPPermissionManager;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.systemserver.utils.SysUtils;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

public class MessageHandler {
    private static final String TAG = "MessageHandler";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile MessageHandler sInstance;

    public static final String CHANNEL_XR_SYSTEM = "XRSystem";
    public static final String CHANNEL_COMPOSITOR = "compositor";
    // ota type :android-rom-ota, irisos-ota
    public static final String CHANNEL_ROM_OTA = "android-rom-ota";
    public static final String CHANNEL_IRIS_OTA = "irisos-ota";
    public static final String CHANNEL_XR_SYSTEM_RESPONSE = "XRSystemResponse";

    public static final String XR_ACTION_SYSTEM_RESPONSE_PERMISSIONS = "XR_ACTION_SYSTEM_RESPONSE_PERMISSIONS";

    /**
     * These negative codes go in the same "status" extra as the STATUS_ values below.
     */
    private static final int XR_ERROR_PERMISSION_DENIED = -22;
    private static final int XR_ERROR_INVALID_PATH = -8;
    private static final int XR_ERROR_NO_ENTRY = -19;

    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_UPDATING = 2;
    private static final int STATUS_BEGIN = 0;
    private static final int STATUS_FAILED = -1;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * The first call builds the instance under the class lock, which starts the worker thread;
     * later calls return it without locking.
     */
    public static MessageHandler getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized(MessageHandler.class) {
            if (sInstance == null) {
                sInstance = new MessageHandler();
            }
        }
        return sInstance;
    }

    private MessageHandler() { 
        mHandlerThread = new HandlerThread(TAG);
        // The thread must be started before getLooper is called, or no looper is available for the
        // Handler.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // Queued on the worker, so the version check runs once per process, after construction,
        // and never on the caller's thread.
        mHandler.post(this::checkRomVersion);
    }

    /**
     * Turns each ROM update stage into a status report; only updateOngoing passes a real progress
     * value, and the others send 0.
     */
    private IUpdateRomCallback mUpdateRomCallback = new IUpdateRomCallback() {
        @Override
        public void updateBegin() {
            sendRomUpgradeStatus(STATUS_BEGIN, 0);
        }

        @Override
        public void updateSucceeded() {
            sendRomUpgradeStatus(STATUS_SUCCESS, 0);
        }

        @Override
        public void updateOngoing(int progress) {
            sendRomUpgradeStatus(STATUS_UPDATING, progress);
        }

        @Override
        public void updateFailed() {
            sendRomUpgradeStatus(STATUS_FAILED, 0);
        }
    };

    private void checkRomVersion() {
        String preVersion = IPSystemInfoManager.getInstance().getRomVersion();
        // For example, release "11" with a build date string D gives "11.D", the same format that
        // handleRomOtaMessage reports for cmd 1.
        String current = Build.VERSION.RELEASE + "." + SysUtils.timestamp2Date(SysUtils.getSystemProperty("ro.build.date.utc"));
        LogUtil.i(TAG, "checkRomVersion " + String.format("preVersion(%s) currentVersion(%s)", preVersion, current));
        // An empty stored version only records the current one and sends no message; an equal
        // version does nothing.
        if (TextUtils.isEmpty(preVersion)) {
            IPSystemInfoManager.getInstance().setRomVersion(current);
        } else if (!preVersion.equals(current)) {
            IPSystemInfoManager.getInstance().setRomVersion(current);
            // Uses broadcastStickyMessage, unlike the other replies in this class, which use
            // broadcastMessage.
            sendSystemUpdateSuccessMsg(CHANNEL_ROM_OTA);
        }
    }

    private void sendSystemUpdateSuccessMsg(String channel) {
        LogUtil.d(TAG, "sendSystemUpdateSuccessMsg :" + channel);
        IXRMessage message = new IXRMessage();
        message.setChannel(channel);
        // Uses the same cmd 4 and status fields as sendRomUpgradeStatus, but carries no action or
        // progress extra.
        message.setIntExtra("cmd", 4);
        message.setIntExtra("status", STATUS_SUCCESS);
        IXRAppManager.getInstance().broadcastStickyMessage(message);
    }

    /**
     * Returns at once; the message is handled later on the worker thread, one at a time, in the
     * order of the calls.
     */
    public void handleMessage(IXRMessage message) {
        mHandler.post(() -> handleMessageAsync(message));
    }

    private void handleMessageAsync(IXRMessage message) {
        String channel = message.getChannel();
        // The channel must not be null, because a switch on a null String throws
        // NullPointerException on the worker thread.
        switch (channel) {
            case CHANNEL_XR_SYSTEM:
                handleXRSystemMessage(message);
                break;
            case CHANNEL_ROM_OTA:
                handleRomOtaMessage(message);
                break;
            // Matched against the channel value, not against the action extra.
            case XR_ACTION_SYSTEM_RESPONSE_PERMISSIONS:
                IPPermissionManager.getInstance().handlePermissionsResponseMessage(message);
                break;
            case CHANNEL_IRIS_OTA:
                IPOtaManager.getInstance().handleOtaMessage(message);
                break;
            // Any other channel is dropped, including CHANNEL_COMPOSITOR and
            // CHANNEL_XR_SYSTEM_RESPONSE.
            default:
                break;
        }
    }

    private void handleXRSystemMessage(IXRMessage ixrMessage) {
        Context context = Utils.getApp();
        String action = ixrMessage.getStringExtra("action");
        boolean fullscreen;
        // The action checks are separate ifs that each read the extra again; the action strings
        // all differ, so at most one branch runs.
        if ("XR_SYSTEM_REQUEST_FOR_IF_EXTERNAL_FULLSCREEN".equals(ixrMessage.getStringExtra("action"))) {
            // package_name must be present for this action, or startsWith below throws on null.
            String appPath = ixrMessage.getStringExtra("package_name");
            LogUtil.i(TAG, "handleXRSystemMessage action: " + action + " package_name:" + appPath, true);

            if (appPath.startsWith(CoreConfig.ANDROID_FLAG)) {
                String packageName = appPath.substring(CoreConfig.ANDROID_FLAG.length());
                fullscreen = PackageUtil.isVRApp(context, packageName);
            } else if (appPath.startsWith(CoreConfig.WEB_FLAG)) {
                // Web apps are always reported as not fullscreen.
                fullscreen = false;
            } else {
                // Any path without a known prefix is treated as a bare package name.
                fullscreen = PackageUtil.isVRApp(context, appPath);
            }
            IXRMessage msg = new IXRMessage();
            msg.setChannel("XRSystem");
            msg.setStringExtra("action", "XR_SYSTEM_RESPONSE_FOR_IF_EXTERNAL_FULLSCREEN");
            // Echoes the path exactly as it was received, including its prefix, so the requester
            // can match the reply to its request.
            msg.setStringExtra("package_name", appPath);
            msg.setBooleanExtra("fullscreen", fullscreen);
            IXRAppManager.getInstance().broadcastMessage(msg);
        }

        if ("XR_SYSTEM_ACTION_REQUEST_FACTORY_RESET".equals(ixrMessage.getStringExtra("action"))) {
            LogUtil.d(TAG, "handleXRSystemMessage: XR_SYSTEM_ACTION_REQUEST_FACTORY_RESET");
            AndroidHelper.getInstance().factoryReset();
        }

        if ("XR_SYSTEM_ACTION_FORCE_SHUTDOWN".equals(ixrMessage.getStringExtra("action"))) {
            Log.d(CoreConfig.TAG_SHUTDOWN, "handleXRSystemMessage: XR_SYSTEM_ACTION_FORCE_SHUTDOWN");
            // Shutdown and reboot send the same intent action and differ only in the flag, 1 or 2.
            // Only receivers that hold the named permission get the broadcast.
            Intent intent = new Intent("xr.intent.action.ACTION_REQUEST_SHUTDOWN");
            intent.putExtra("flag", 1);
            context.sendBroadcast(intent, "ixr.permission.BROADCAST_MESSAGE");

        }

        if ("XR_SYSTEM_ACTION_FORCE_REBOOT".equals(ixrMessage.getStringExtra("action"))) {
            Log.d(CoreConfig.TAG_SHUTDOWN, "handleXRSystemMessage: XR_SYSTEM_ACTION_FORCE_REBOOT");
            Intent intent = new Intent("xr.intent.action.ACTION_REQUEST_SHUTDOWN");
            intent.putExtra("flag", 2);
            context.sendBroadcast(intent, "ixr.permission.BROADCAST_MESSAGE");
        }
    }

    private void handleRomOtaMessage(IXRMessage ixrMessage) {
        String version = Build.VERSION.RELEASE;
        String date = SysUtils.timestamp2Date(SysUtils.getSystemProperty("ro.build.date.utc"));
        int cmd =  ixrMessage.getIntExtra("cmd");
        switch(cmd) {
            case 1:
                IXRMessage msg = new IXRMessage();
                msg.setChannel(CHANNEL_ROM_OTA);
                // A cmd 1 query is answered with cmd 2, carrying the version as "<release>.<build
                // date>".
                msg.setIntExtra("cmd", 2);
                msg.setStringExtra("version", version + "." + date);
                IXRAppManager.getInstance().broadcastMessage(msg);
            break;

            case 3:
            String otaFilePath = ixrMessage.getStringExtra("path");
                // A null or empty path is answered with XR_ERROR_INVALID_PATH, and no update
                // starts.
                if (TextUtils.isEmpty(otaFilePath)) {
                    sendRomUpgradeStatus(XR_ERROR_INVALID_PATH, 0);
                } else {
                    if (! AndroidHelper.getInstance().checkHelper()) {
                        // Returns before the callback is registered, so no further status reports
                        // follow a denied request.
                        sendRomUpgradeStatus(XR_ERROR_PERMISSION_DENIED, 0);
                        return;
                    }
                    // Registered before updateRom is called, so the stage events raised once the
                    // update starts reach mUpdateRomCallback.
                    AndroidHelper.getInstance().registerUpdateRomEventCallback(mUpdateRomCallback);
                    AndroidHelper.getInstance().updateRom(otaFilePath);
                }
            break;

            default:
            break;
        }
    }

    /**
     * Reports both update progress and error codes on the ROM OTA channel; progress is 0 whenever
     * it has no meaning.
     */
    private void sendRomUpgradeStatus(int status, int progress) {
        IXRMessage msg = new IXRMessage();
        msg.setChannel(CHANNEL_ROM_OTA);
        msg.setStringExtra("action", "XR_SYSTEM_ACTION_UPGRADE_STATUS_REPORT");
        msg.setIntExtra("cmd", 4);
        msg.setIntExtra("status", status);
        msg.setIntExtra("progress", progress);
        IXRAppManager.getInstance().broadcastMessage(msg);
    }

    public static void sendResumeMsg(String pkgName) {
        LogUtil.i(TAG, "sendResumeMsg packageName:" + pkgName, true);
        IXRMessage msg = new IXRMessage();
        msg.setChannel("XRSystem");
        msg.setStringExtra("action", "XR_SYSTEM_RESUME_AFTER_EXTERNAL_FULLSCREEN");
        msg.setStringExtra("package_name", CoreConfig.ANDROID_FLAG + pkgName);

        IXRAppManager.getInstance().broadcastMessage(msg);
    }
}
