/*
 * Loads a JSON device property file once per process and exposes each setting through read-only
 * getters. The singleton finds the file through CoreConfig and parses each key into a field, with
 * a fallback value for most keys. For the "general" and "overlay" vendors it then compares the
 * stored display size with the measured screen and rewrites the file when they differ. The rewrite
 * changes only the file on disk: the loaded fields keep the old size, so the new values are seen
 * the next time the file is read. Fields are assigned only in the constructor, so getter results
 * never change after getInstance returns.
 */
package com.pelvovik.systemserver.manager;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.utils.FileIOUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class IPPropertyManager {

    private static final String TAG = "IPPropertyManager";
    /**
     * Values to compare with getXRType; when ro.device.xrtype is missing from a readable file, the
     * constructor falls back to XR_TYPE_AR.
     */
    public static final int XR_TYPE_AR = 0;
    public static final int XR_TYPE_VR = 1;

    /**
     * Volatile so that the unsynchronized first read in getInstance sees a fully constructed
     * instance published by another thread.
     */
    private static volatile IPPropertyManager INSTANCE;
    /**
     * Fallback for mOtaUpdateUrl when ro.ota.update.url is absent; if the file is empty this is
     * never applied and the field stays null.
     */
    private static final String OTA_CHECK_UPDATE_URL = "https://ota.vendor.example/pkginfo/set";

    /**
     * Package-private fields assigned only by the constructor. These initializers are what remains
     * when the file is empty or parsing stops at a JSONException.
     */
    boolean mSupportCamera = false;
    boolean mSupportBuiltIn = false;
    int mOrientation = 1;
    String mVendor = "";
    int[] mMonitoredIds;
    /**
     * Stays -1 when the file is empty, or when parsing fails before ro.display.id is read.
     */
    int mDisplayId = -1;
    int mDisplayWidth;
    int mDisplayHeight;
    String mOtaUpdateUrl;
    String mVirtualDisplayName;
    String mRuntimePackageName;
    String mLayoutMode = "libirisse_iris.so";
    int mXRType;
    String mBgLeftPath;
    String mBgRightPath;
    boolean mIsKeyMonitorEnabled;
    boolean mIsControllerAutoStart;
    int mBacklightMin;
    int mBacklightMax;
    int virtualDisplayMonitorMode;
    String mVsyncFilePath;
    int mSource;
    boolean mRequestWakelock;
    private boolean mSourceFromVendor;
    boolean mSkipCompositor;
    boolean compositorIsolated;
    boolean useNativeActivity;
    boolean mImeEnable;
    boolean mEnableBroker;
    boolean mNativeActivityImeEnable;
    boolean mPresentationEnable;
    boolean mWebViewEnable;
    boolean mAssistanceServiceEnable;
    boolean mIsTilingSupport;
    boolean mOpenXRHideActivity;
    String meshData;
    boolean mVirtualDisplayRequestFocus = false;
    boolean mEnableScreenOrientation;
    int mWebRunnerType;
    String mDefaultLanguage;
    boolean mCustomSurfaceFrameRate;
    int groundGlassEffect;
    boolean isRebootDevice = false;
    boolean enableSignVerify = false;
    boolean isVirtualDisplayWindowFollow = false;
    private int virtualDisplayDefaultOrientation;
    String mProjectCode;
    String mProductLineCode;
    String mDefaultInputMethod;
    private boolean disableForegroundService = false;
    private boolean supportAndroidSystemApp = false;
    private boolean forceSupportAndroidApp = false;

    /**
     * Runs once per process, from getInstance. The keys read with getInt (display id, width and
     * height, vsync source) throw JSONException when absent or not numeric. That jumps to the
     * catch and leaves every later field at its initializer, so the order of these assignments
     * matters.
     */
    private IPPropertyManager() {
        Application context = Utils.getApp();
        try {
            String propertyFile = CoreConfig.getPropertyPath(context) + File.separator + CoreConfig.getPropertyFile(context);
            LogUtil.d(TAG, "properFile:" + propertyFile, true);
            String jsonstr = FileIOUtil.readFile2String(propertyFile);
            // An empty or unreadable file stops here: every field keeps its initializer and
            // adjustPropertyIfNeeded is not run.
            if (TextUtils.isEmpty(jsonstr)) {
                Log.e(TAG, "IPPropertyManager read propertyFile failed");
                return;
            }
            JSONObject json = new JSONObject(jsonstr);

            // A missing key gives -1 here, unlike the initializer of 1, which survives only when
            // the file is empty.
            mOrientation = json.optInt("ro.mainactivity.orientaion", -1);
            // getInt also accepts numeric strings, which is how the width and height that
            // adjustPropertyIfNeeded writes as strings are read on a later load.
            mDisplayId = json.getInt("ro.display.id");
            mDisplayWidth = json.getInt("ro.display.width");
            mDisplayHeight = json.getInt("ro.display.height");
            mSupportCamera = json.optInt("ro.camera.support", 0) == 1;
            mSupportBuiltIn = json.optInt("ro.cast.support_builtin_screen", 0) == 1;
            mVendor = json.optString("ro.build.device.vendor", "");
            mVsyncFilePath = json.optString("ro.display.vsync.file", "");
            mSource = json.getInt("ro.display.vsync.source");
            // An empty ro.build.device.vendor falls back to ro.build.device.info.
            if(TextUtils.isEmpty(mVendor))
                mVendor = json.optString("ro.build.device.info","");

            if (mVendor != null) {
                // Lowercasing lets adjustPropertyIfNeeded match the vendor regardless of case; for
                // example, "Overlay" becomes "overlay".
                mVendor = mVendor.toLowerCase();
            }
            // Space-separated hexadecimal ids; when the key is empty or missing, mMonitoredIds
            // stays null.
            String ids = json.optString("ro.monitor.usb.detached","");
            if (!TextUtils.isEmpty(ids)) {
                String split[] = ids.split(" ");
                mMonitoredIds = new int[split.length];
                for (int i = 0; i < split.length; i++) {
                    // Each token is parsed as base 16; for example, "1a 2b" gives {26, 43}. A
                    // token that is not hex, such as the empty one produced by two adjacent
                    // spaces, throws NumberFormatException out of the constructor, since only
                    // JSONException is caught.
                    mMonitoredIds[i] = Integer.valueOf(split[i], 16);
                }
            }
            mOtaUpdateUrl = json.optString("ro.ota.update.url", OTA_CHECK_UPDATE_URL);
            mVirtualDisplayName = json.optString("ro.virtualdisplay.name", "");
            mRuntimePackageName = json.optString("ro.openxr_runtime.internal.package_name", "");
            // The configured name is wrapped with a "lib" prefix and a ".so" suffix; for example,
            // "foo" becomes "libfoo.so".
            mLayoutMode = "lib" + json.optString("ro.compositor.layout_mode", "irisse_iris") + ".so";
            mXRType = json.optInt("ro.device.xrtype", 0);
            mBgLeftPath = json.optString("ro.compositor.background_left_path", "");
            mBgRightPath = json.optString("ro.compositor.background_right_path", "");
            mIsKeyMonitorEnabled = json.optInt("ro.keymonitor.enable", 0) == 1;
            mIsControllerAutoStart = json.optInt("ro.device.controller.autostart", 1) == 1;
            mBacklightMin = json.optInt("ro.displaymanager.bl.min", 0);
            mBacklightMax = json.optInt("ro.displaymanager.bl.max", 255);
            virtualDisplayMonitorMode = json.optInt("ro.vd.monitor.mode", 0);
            mRequestWakelock = json.optInt("ro.android.request.wakelock", 1) == 1;
            mSourceFromVendor = json.optInt("ro.display.vsync.source.vendor", 0) == 1;
            mSkipCompositor = json.optInt("ro.boot.skip.compositor", 0) == 1;
            compositorIsolated = json.optInt("ro.system.compositor.isolated", 0) == 1;
            useNativeActivity = json.optInt("ro.use.native.activity", 0) == 1;
            mImeEnable = json.optInt("api.vd.ime.enable", 0) == 1;
            mEnableBroker = json.optInt("ro.openxr_runtime.broker.enable", 0) == 1;
            mNativeActivityImeEnable = json.optInt("api.native_activity.ime.enable", 0) == 1;
            mPresentationEnable = json.optInt("api.vd.presentation.enable", 0) == 1;
            mWebViewEnable = json.optInt("api.vd.webview.enable", 0) == 1;
            mAssistanceServiceEnable = json.optInt("ro.service.assistanceservice.enable", 0) == 1;
            // optInt without a fallback returns 0 for a missing key, so this flag and the next
            // default to false.
            mIsTilingSupport = json.optInt("ro.api.tiling_qcom") == 1;
            mOpenXRHideActivity = json.optInt("api.vd.openxr.hide_activity") == 1;
            meshData = json.optString("ro.tw.mesh_file", "noDistortion.conf");
            mVirtualDisplayRequestFocus = json.optInt("api.vd.request_focus", 0) == 1;
            mEnableScreenOrientation = json.optInt("api.vd.enable_screen_orientation", 1) == 1;
            mWebRunnerType = json.optInt("ro.system.webrunner.type", 1);
            mDefaultLanguage = json.optString("ro.system.default.language", "");
            mCustomSurfaceFrameRate = json.optInt("ro.system.custom.surface.frameRate", 0) == 1;
            // Kept as the raw int, with 1 when the key is missing; other values pass through
            // unchanged to getGroundGlassEffect.
            groundGlassEffect = json.optInt("api.effect.groundglass.enable", 1);
            isRebootDevice = json.optInt("ro.device.reboot.option.on", 0) == 1;
            enableSignVerify = json.optInt("ro.system.app.sign.verify", 0) == 1;
            isVirtualDisplayWindowFollow = json.optInt("ro.compositor.window.follow.head.enable", 0) == 1;
            // Falls back to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED when the key is missing.
            virtualDisplayDefaultOrientation = json.optInt("ro.system.virtual.display.default.orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mProjectCode = json.optString("ro.build.project_code", "");
            mProductLineCode = json.optString("ro.build.product_line_code", "");
            mDefaultInputMethod = json.optString("ro.inputmethod.default_input_method", "");
            disableForegroundService = json.optInt("ro.system.disable_foreground_service", 0) == 1;
            supportAndroidSystemApp = json.optInt("ro.system.support_android_system_app", 0) == 1;
            forceSupportAndroidApp = json.optInt("ro.system.force_support_android_app", 0) == 1;

            // Runs only after every field is set, because it relies on the parsed mDisplayWidth,
            // mDisplayHeight and lowercased mVendor. It may rewrite the file, but it does not
            // update those fields.
            adjustPropertyIfNeeded(propertyFile);
            LogUtil.d(TAG, toString(), true);

        } catch (JSONException e) {
            // Parse failures are only printed, so getInstance still returns the partly filled
            // instance.
            e.printStackTrace();
        }

    }

    /**
     * The fast path returns without locking once the instance exists. The synchronized block with
     * its second check ensures that only one thread runs the constructor and its file read.
     */
    public static IPPropertyManager getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        synchronized (IPPropertyManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new IPPropertyManager();
            }
            return INSTANCE;
        }
    }

    public int getOrientation() {
        return mOrientation;
    }
    /**
     * Returns the internal array itself, or null when no ids are configured.
     */
    public int[] getMonitoredIds() {
        return mMonitoredIds;
    }

    public String getVendor(){
        return mVendor;
    }

    public boolean isSupportCamera(){
        return mSupportCamera;
    }

    public boolean isSupportBuiltIn(){
        return mSupportBuiltIn;
    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public int getDisplayHeight() {
         return mDisplayHeight;
    }

    public String getOtaUpdateUrl() {
        return mOtaUpdateUrl;
    }

    public String getVirtualDisplayName() {
        return mVirtualDisplayName;
    }

    public String getRuntimePackageName() {
        return mRuntimePackageName;
    }

    public boolean getVirtualDisplayRequestFocus(){
        return mVirtualDisplayRequestFocus;
    }
    
    public String getLayoutMode(){
        return mLayoutMode;
    }

    /**
     * Compare the result with XR_TYPE_AR and XR_TYPE_VR.
     */
    public int getXRType() {
        return mXRType;
    }

    public String getBgLeftPath() {
        return mBgLeftPath;
    }

    public String getBgRightPath() {
        return mBgRightPath;
    }

    public String getVsyncFilePath() {
        return mVsyncFilePath;
    }

    public int getVsyncSource(){
        return mSource;
    }

    /**
     * True when ro.android.request.wakelock is missing from a readable file, but false when the
     * file is empty.
     */
    public boolean isRequestWakelock(){
        return mRequestWakelock;
    }

    public int getDisplayId(){
        return mDisplayId;
    }

    public boolean isCompositorIsolated() {
        return compositorIsolated;
    }

    public boolean isImeEnable(){
        return mImeEnable;
    }

    public boolean isEnableBroker() {
        return mEnableBroker;
    }

    public boolean isNativeActivityImeEnable() {
        return mNativeActivityImeEnable;
    }

    public boolean isPresentationEnable() {
        return mPresentationEnable;
    }

    public boolean isWebViewEnable() {
        return mWebViewEnable;
    }

    public boolean isAssistanceEnable() {
        return mAssistanceServiceEnable;
    }

    public boolean isTilingSupport() {
        return mIsTilingSupport;
    }

    public boolean isOpenXRHideActivity() {
        return mOpenXRHideActivity;
    }

    public boolean isScreenOrientationEnable() {
        return mEnableScreenOrientation;
    }

    public String getMeshData() {
        return meshData;
    }
    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }

    public boolean isCustomSurfaceFrameRate() {
        return mCustomSurfaceFrameRate;
    }

    public boolean isVirtualDisplayWindowFollow() {
        return isVirtualDisplayWindowFollow;
    }


    public String getProjectCode() {
        return mProjectCode;
    }

    public String getProductLineCode() {
        return mProductLineCode;
    }

    public String getDefaultInputMethod() {
        return mDefaultInputMethod;
    }

    public boolean isDisableForegroundService() {
        return disableForegroundService;
    }

    /**
     * Corrects the stored display size. It returns early for any vendor other than "general" or
     * "overlay", when the measured size is zero, when the size already matches, or when the file
     * no longer exists.
     */
    private void adjustPropertyIfNeeded(String propertyFile){
        LogUtil.d(TAG,"mVendor: "+mVendor);
        if(!TextUtils.equals(mVendor, "general") && !TextUtils.equals(mVendor, "overlay"))
            return;
        Context context = Utils.getApp();
        DisplayMetrics realMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // "overlay" measures the first display whose description contains FLAG_PRESENTATION. If
        // there is none, realMetrics stays at zero width and height, and the file is left alone.
        if(!TextUtils.equals(mVendor, "general")) {
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.toString().contains("FLAG_PRESENTATION")) {
                    display.getRealMetrics(realMetrics);
                    break;
                }
            }
        }else{
            // For "general", the default display's real size is used, which includes system
            // decoration areas.
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
        }
        LogUtil.d(TAG,"height : "+ realMetrics.heightPixels + " width:" + realMetrics.widthPixels);
        // A zero dimension means nothing was measured, as in the overlay case with no presentation
        // display.
        if(realMetrics.widthPixels == 0 || realMetrics.heightPixels == 0)
            return;
        if(mDisplayHeight == realMetrics.heightPixels && mDisplayWidth == realMetrics.widthPixels)
            return;
        File file = new File(propertyFile);
        if(!file.exists())
            return;
        LogUtil.d(TAG,"adjustPropertyIfNeeded:"+propertyFile);
        // The file is read again and edited in place, so every other key is kept in the rewrite.
        String jsonStr = FileIOUtil.readFile2String(propertyFile);
        try {
            JSONObject mainJson = new JSONObject(jsonStr);
            // For "overlay" the stored width is twice the measured one. For example, a 1920x1080
            // presentation display is stored as width "3840" and height "1080", while "general"
            // stores "1920" and "1080". Values are written as strings.
            if(TextUtils.equals(mVendor, "overlay"))
                mainJson.put("ro.display.width", Integer.toString(realMetrics.widthPixels*2));
            else
                mainJson.put("ro.display.width", Integer.toString(realMetrics.widthPixels));
            mainJson.put("ro.display.height", Integer.toString(realMetrics.heightPixels));
            setFileContent(file,mainJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 将 mainResolutionJson 中的信息写入 file
     *
     * @param file               写入的目标文件
     * @param mainResolutionJson 分辨率信息
     */
    private void setFileContent(File file, JSONObject mainResolutionJson) {
        FileOutputStream fileOutputStream = null;
        try {
            // Opening the stream truncates the file, so the old content is fully replaced by the
            // JSON, pretty-printed with a two-space indent. Failures are only logged and are not
            // reported to the caller.
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(mainResolutionJson.toString(2).getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found " + file.toString());
        } catch (IOException e) {
            Log.e(TAG, "File write failed " + file.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Json to file failed " + file.toString());
        } finally {
            // Closing in finally releases the descriptor after each caught failure too.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "File close failed " + file.toString());
                }
            }
        }
    }

    public boolean isKeyMonitorEnabled () {
        return mIsKeyMonitorEnabled;
    }

    /**
     * True when the key is missing from a readable file, but false when the file is empty.
     */
    public boolean isControllerAutoStart() {
        return mIsControllerAutoStart;
    }

    /**
     * Defaults to 0, and getBacklightMax to 255, when the keys are missing from a readable file.
     * If the file is empty, both stay 0.
     */
    public int getBacklightMin() {
        return mBacklightMin;
    }

    public int getBacklightMax() {
        return mBacklightMax;
    }

    public boolean isSkipCompositor() {
        return mSkipCompositor;
    }

    /**
     * Covers only some of the fields; the constructor logs it after parsing.
     */
    @Override
    public String toString() {
        return "IPPropertyManager{" +
                "mSupportCamera=" + mSupportCamera +
                ", mSupportBuiltIn=" + mSupportBuiltIn +
                ", mOrientation=" + mOrientation +
                ", mVendor='" + mVendor + '\'' +
                ", mMonitoredIds=" + Arrays.toString(mMonitoredIds) +
                ", mDisplayId=" + mDisplayId +
                ", mDisplayWidth=" + mDisplayWidth +
                ", mDisplayHeight=" + mDisplayHeight +
                ", mOtaUpdateUrl='" + mOtaUpdateUrl + '\'' +
                ", mVirtualDisplayName='" + mVirtualDisplayName + '\'' +
                ", mLayoutMode='" + mLayoutMode + '\'' +
                ", mXRType=" + mXRType +
                ", mBgLeftPath='" + mBgLeftPath + '\'' +
                ", mBgRightPath='" + mBgRightPath + '\'' +
                ", mIsKeyMonitorEnabled=" + mIsKeyMonitorEnabled +
                ", mIsControllerAutoStart=" + mIsControllerAutoStart +
                ", mBacklightMin=" + mBacklightMin +
                ", mBacklightMax=" + mBacklightMax +
                '}';
    }

    public int getVirtualDisplayMonitorMode() {
        return virtualDisplayMonitorMode;
    }

    public boolean isSourceFromVendor() {
        return mSourceFromVendor;
    }

    public boolean useNativeActivity() {
        return useNativeActivity;
    }

    public int getWebRunnerType() {
        return mWebRunnerType;
    }

    public int getGroundGlassEffect() {
        return groundGlassEffect;
    }

    public boolean isRebootDevice() {
        return isRebootDevice;
    }

    public boolean isEnableSignVerify() {
        return enableSignVerify;
    }

    public int getVirtualDisplayDefaultOrientation() {
        return virtualDisplayDefaultOrientation;
    }

    public boolean isSupportAndroidSystemApp() {
        return supportAndroidSystemApp;
    }

    public boolean forceSupportAndroidApp() {
        return forceSupportAndroidApp;
    }
}
