/*
 * Connects an app process to a core XR service, loads the native libraries that the service hands
 * over as file descriptors, and reports success or failure to a ConnectListener. A connection
 * starts in one of three ways: by binding to the single service that answers the bind action, by
 * looking the service up by name in ServiceManager, or through the package-private component and
 * manager entry points. Each path stores an ICoreService and then runs prepareLibrary.
 * prepareLibrary checks the service version and boot status, passes the runtime, loader and other
 * library descriptors to XRNativeHandler, and sets up native environment objects. Success is
 * announced once the service has booted, either at prepare time or when a boot-completed broadcast
 * makes the ready count reach two. A process-wide connecting flag guards against repeat connects,
 * and release undoes the binding, the receiver and the descriptors once per connection.
 */
package com.pelvovik.xrenv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.pelvovik.ipc.IpcManager;
import com.pelvovik.manager.ServiceManager;
import com.pelvovik.utils.AppUtils;
import com.pelvovik.utils.AssetFolderSync;
import com.pelvovik.utils.DialogUtil;
import com.pelvovik.utils.IntentUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.PermissionUtil;
import com.pelvovik.xrenv.cloudrender.DecoderUtils;
import com.pelvovik.xrenv.media.XRSurface;
import com.pelvovik.xrenv.surface.XRSurfaceClient;
import com.pelvovik.xrenv.util.XRLibListener;
import com.pelvovik.xrenv.util.XRNativeHandler;
import com.pelvovik.xrenv.util.XRPackageUtil;
import com.pelvovik.xrenv.util.XRVersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements XRSurfaceClient so that native code, which receives this object in prepareLibrary,
 * can ask it for surfaces through createSurface.
 */
public class XRConnectUtil
implements XRSurfaceClient {
    public static final String TAG = "NewXRConnectUtil";
    /**
     * The count mReadyCount must reach: one increment comes from prepareLibrary when the service
     * had not yet booted, and one from a boot-completed broadcast.
     */
    public static final int SERVER_READY = 2;
    /**
     * Boot states returned by getXRServiceStatus; they also index SYSTEM_STATUS for logging, so
     * status 0 is logged as "UN_BOOT".
     */
    public static final int UN_BOOT = 0;
    public static final int BOOTING = 1;
    public static final int BOOT_COMPLETED = 2;
    /**
     * connectXRService only asks for these at runtime if the app's manifest requests at least one
     * of them.
     */
    public static final String[] PERMISSIONS_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String XR_ACTION_SERVER_BIND = "com.xr.action.bindIrisCoreService";
    public static final String XR_ACTION_BOOT_COMPLETED = "xr.intent.action.ACTION_BOOT_COMPLETED";
    public static final String XR_ACTION_SHUTDOWN = "xr.intent.action.ACTION_SHUTDOWN";
    /**
     * A sender of the boot or shutdown broadcast must hold this permission for the registered
     * receiver to get it.
     */
    public static final String XR_PERMISSION_BROADCAST_MESSAGE = "ixr.permission.BROADCAST_MESSAGE";
    public static final String XR_LIB_TYPE_IMMERSIVE = "immersive";
    public static final String XR_LIB_TYPE_WINDOW = "window";
    public static final String XR_LIB_TYPE_WIN_SERVICE = "win_service";
    public static final String LOADER_NAME = "libirisutils.so";
    private static final int XR_ERROR_SUCCESS = 0;
    /**
     * Returned when the core service binder cannot be found. It is also set as mErrorCode at the
     * start of prepareLibrary, so any early return reports it.
     */
    private static final int XR_ERROR_SERVICE_NOT_RUNNING = -27;
    /**
     * Static, so every instance in the process shares it: once any instance connects, a deprecated
     * connect call on another instance throws until release clears the flag.
     */
    private static final AtomicBoolean XR_IS_CONNECTING = new AtomicBoolean(false);
    private static final int APP_TYPE_SYSTEM_COMPONENT = -1000;
    public static final String SERVICE_CORE = "core_service";
    /**
     * Counts readiness events toward SERVER_READY; release resets it to 0.
     */
    private final AtomicInteger mReadyCount = new AtomicInteger(0);
    /**
     * Holds whether bindService accepted the binding; release unbinds only when this is true.
     */
    private final AtomicBoolean mBindResult = new AtomicBoolean(false);
    public final static String[] SYSTEM_STATUS = new String[] {
            "UN_BOOT", "BOOTING", "BOOT_COMPLETED"
    };

    private final Context mContext;
    private final ConnectListener mListener;
    /**
     * Each connect path sets this; only a service disconnection clears it.
     */
    private ICoreService mICoreService;
    private int mErrorCode;
    /**
     * Descriptors of the libraries handed to native code, kept so releaseLibrary can close them.
     */
    private ParcelFileDescriptor[] mParcelFileDescriptors;
    private XRLibListener mXRLibListener;
    /**
     * Set by blockConnectXRService when it has to prepare a looper; notifyConnectSuccess or
     * handleErrorStatus quits it to end the blocking loop.
     */
    private Looper mLooper;
    /**
     * Written only by handleErrorStatus, which sets it true, so blockConnectXRService can skip
     * Looper.loop after a failure that happened at once.
     */
    private boolean mConnectFail = false;
    private Activity mActivity = null;
    private DisplayManager mDisplayManager;
    private  PopupWindow popupWindow;
    private BroadcastReceiver mBroadcastReceiver;
    private XRServiceConnection mServiceConnection;
    private XRSurfaceListener mXRSurfaceListener;
    // 组件名
    private String mComponentName;
    /**
     * The library set requested from the service; it stays the window set unless the
     * three-argument constructor passes another type.
     */
    private String mLibType = XRConnectUtil.XR_LIB_TYPE_WINDOW;

    /**
     * With no listener, results reach callers only through mErrorCode, the logs and the toast or
     * dialog raised by handleErrorStatus.
     */
    public XRConnectUtil(Context context) {
        this.mListener = null;
        this.mContext = context;
        this.mDisplayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public XRConnectUtil(ConnectListener listener,Context context){
        this.mListener = listener;
        this.mContext = context;
        this.mDisplayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
    }


    /**
     * The type is passed unchanged to getLibsFd and getNameList, for example
     * XR_LIB_TYPE_IMMERSIVE.
     */
    public XRConnectUtil(Context context, ConnectListener listener, String type) {
        this(listener, context);
        this.mLibType = type;
    }



    public void setXRLibListener(XRLibListener listener) {
        this.mXRLibListener = listener;
    }

    public void setXRSurfaceListener(XRSurfaceListener listener) {
        this.mXRSurfaceListener = listener;
    }

    @Deprecated
    public synchronized void connectXRService() {
        LogUtil.i(TAG , mContext.getPackageName() +" connectXRService: ");
        // getAndSet returns the old value, so the first caller sets the flag and proceeds, while
        // any later caller throws until release resets the flag.
        if (XR_IS_CONNECTING.getAndSet(true)) {
            throw new IllegalStateException("Attempt to call 'connectXRService' multiple times !");
        }

        registerXRServiceReceiver(null);

        /* do connect xr service with various permissions if necessary */
        boolean hasStoragePermission = false;
        try {
            String[] permissions = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            if (permissions != null) {
                for (String permission : permissions) {
                    if (TextUtils.equals(PERMISSIONS_STORAGE[0], permission) || TextUtils.equals(PERMISSIONS_STORAGE[1], permission)) {
                        hasStoragePermission = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, hasStoragePermission stays false and
            // the connect goes ahead without asking.
            e.printStackTrace();
        }
        if (!hasStoragePermission) {
            LogUtil.d(TAG, "connectXRService without any permission ");

            /* do connect xr service immediately without any permission if necessary */
            doConnectXRService();
        } else {
            PermissionUtil
                    .instance(mContext)
                    .permission(PERMISSIONS_STORAGE)
                    .callback(
                            new PermissionUtil.SimpleCallback() {
                                @Override
                                public void onGranted() {
                                    doConnectXRService();
                                }

                                @Override
                                public void onDenied() {
                                    handleErrorStatus(ConnectListener.ErrorCode.PERMISSION_DENY, "Please check your storage permission !");
                                }
                            })
                    .request();
        }
    }


    @Deprecated
    public synchronized void blockConnectXRService() {
        LogUtil.i(TAG, mContext.getPackageName() +" blockConnectXRService: ");
        if (XR_IS_CONNECTING.getAndSet(true)) {
            throw new IllegalStateException("Attempt to call 'connectXRService' multiple times !");
        }

        Looper looper = Looper.myLooper();
        if (looper == null) {
            Looper.prepare();
            looper = Looper.myLooper();
            mLooper = looper;
        }
        registerXRServiceReceiver(new Handler(looper));

        LogUtil.d(TAG, "connectXRService without any permission ");

        /* do connect xr service immediately without any permission if necessary */
        doConnectXRService();
        // If doConnectXRService already failed, handleErrorStatus has quit and cleared mLooper, so
        // the loop is not entered.
        if (!mConnectFail) {
            Looper.loop();
        }
        mLooper = null;
    }

    /**
     * Connects without binding. It looks the core service up by name and runs prepareLibrary on
     * the calling thread, returning mErrorCode: -27 with no binder, 4 (the SERVICE_NOT_MATCHED
     * ordinal) on a version mismatch, and 0 on success. It returns 0 at once if the connecting
     * flag is already set. The flag is set only on success, so a failed call can be repeated.
     */
    public synchronized int connectXRServiceSync() {
        LogUtil.i(TAG , mContext.getPackageName() +" connectXRServiceSync: ");
        if (XR_IS_CONNECTING.get()) {
            return XR_ERROR_SUCCESS;
        }

        IBinder iBinder = ServiceManager.getInstance().getService(SERVICE_CORE);
        if(iBinder == null){
            return XR_ERROR_SERVICE_NOT_RUNNING;
        }
        mICoreService = ICoreService.Stub.asInterface(iBinder);
        prepareLibrary();
        if (mErrorCode == XR_ERROR_SUCCESS) {
            XR_IS_CONNECTING.set(true);
        }
        return mErrorCode;
    }

    /**
     * Delegates to release, which does nothing unless the connecting flag is set.
     */
    public synchronized void disconnectXRService() {
        LogUtil.i(TAG, mContext.getPackageName() +" disconnectXRService: ");
        release();
    }

    /**
     * Resolves the bind action to an explicit intent and counts the matches. No match gives -1,
     * exactly one is bound and gives 0 or -2, and more than one gives -3 without binding. A
     * negative result goes to handleErrorStatus with the code and message chosen below; -2 keeps
     * the UNKNOWN code.
     */
    private void doConnectXRService() {
        LogUtil.i(TAG,"\n [ XRClient : " + mContext.getPackageName()
                + "\n- init with version : 1.1.0"
                + "\n- buildTime : 24/10/30 14:26 ]",true);
        // A one-element array, so getReadyServerCount can return the match count alongside the
        // intent.
        int[] count = {0};
        Intent intentService = getReadyServerCount(count);
        LogUtil.i(TAG,"doConnectXRService: getReady count " + count[0]);
        final int ret;
        if (count[0] == 0) {
            ret = -1;
        } else if (count[0] == 1) {
            ret = bindXRCoreService(intentService);
        } else {
            LogUtil.i(TAG, "ping send");
            ret = -3;
        }
        ConnectListener.ErrorCode errorCode = ConnectListener.ErrorCode.UNKNOWN;
        String errorMsg = "You denied the storage permission of the external device and the software cannot running !";
        switch (ret) {
            // no matching service
            case -1:
                errorCode = ConnectListener.ErrorCode.SERVICE_NOT_FOUND;
                errorMsg = "Service not found !";
                break;

            // more than one matching service
            case -3:
                errorCode = ConnectListener.ErrorCode.SERVICE_NOT_RESPONSE;
                errorMsg = "Service more than one find !";
                break;

            // binding was refused
            case -2:
                errorMsg = "Service has not been allowed to start by other app !";
                break;
        }
        // A result of 0 reports nothing here; success or failure comes later from
        // onServiceConnected through prepareLibrary.
        if (ret < 0) {
            handleErrorStatus(errorCode, errorMsg);
        }
    }

    /**
     * Cleans up only once per connection. getAndSet(false) returns false on later calls, so a
     * second release from a shutdown, disconnect or error does nothing. It unbinds only if binding
     * succeeded, unregisters the receiver and closes the library descriptors.
     */
    private synchronized void release() {
        if (!XR_IS_CONNECTING.getAndSet(false)) {
            return;
        }

        LogUtil.i(TAG, "Release all resource ...");
        // reset ready count
        mReadyCount.set(0);

        // unregister service connection
        if (mBindResult.get() && mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
            mBindResult.set(false);
        }

        // unregister received broadcast
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        releaseLibrary();
    }

    /**
     * IntentUtil writes the number of matches into count[0] and returns an explicit intent; when
     * the count is 1, that intent is passed to bindService.
     */
    private Intent getReadyServerCount(final int[] count) {
        Intent intent = new Intent();
        intent.setAction(XR_ACTION_SERVER_BIND);
        return IntentUtil.createExplicitFromImplicitIntent(mContext, intent, count);
    }

    /**
     * Also ends the blocking loop of blockConnectXRService, and clears mLooper so the looper is
     * quit only once.
     */
    private void notifyConnectSuccess() {
        LogUtil.i(TAG,"notifyConnectSuccess: ");
        if (mListener != null) {
            mListener.onConnectSuccess();
        }
        if (mLooper != null) {
            mLooper.quit();
            mLooper = null;
        }
    }

    /**
     * A null handler delivers onReceive on the main thread; the blocking path passes a Handler for
     * its own looper.
     */
    private void registerXRServiceReceiver(Handler handler) {
        // register broadcast receiver
        mBroadcastReceiver = new XRBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(XR_ACTION_BOOT_COMPLETED);
        filter.addAction(XR_ACTION_SHUTDOWN);
        mContext.registerReceiver(mBroadcastReceiver, filter, XR_PERMISSION_BROADCAST_MESSAGE, handler);
    }

    /**
     * Returns 0 when bindService accepted the request and -2 otherwise; on success the library is
     * prepared later, in onServiceConnected.
     */
    private int bindXRCoreService(Intent aimIntent) {
        LogUtil.d(TAG, "bindXRCoreService intent " + aimIntent.toString());
        mServiceConnection = new XRServiceConnection();
        boolean ret = mContext.bindService(aimIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBindResult.set(ret);
        return ret ? 0 : -2;
    }

    /**
     * A null or empty config is logged and skipped, without failing the connect.
     */
    private void loadBuiltInModule(String preloadConfig) {
        if (TextUtils.isEmpty(preloadConfig)){
            LogUtil.e(TAG, "loadBuiltInModule failed preloadconfig is empty");
            return;
        }
        XRNativeHandler.nativePreloadLibrary(preloadConfig);
    }

    private void prepareLibrary() {
        prepareLibrary(true);
    }

    /**
     * Leaves its result in mErrorCode: -27 on an early failure, 4 (the SERVICE_NOT_MATCHED
     * ordinal) on a version mismatch, and 0 only when it runs to the end. With checkStatus false,
     * as on the manager path, it continues even when the service has not booted.
     */
    private void prepareLibrary(boolean checkStatus) {
        LogUtil.d(TAG,"prepareLibrary");
        AtomicInteger xrServiceStatus = new AtomicInteger(0);
        mErrorCode = XR_ERROR_SERVICE_NOT_RUNNING;
        /* from system core with checking */
        try {
            xrServiceStatus.set(mICoreService.getXRServiceStatus());
            String xrServiceVersion = mICoreService.getXRServiceVsersion();
            StringBuffer errorInfo = new StringBuffer();
            // The client expects service version 1.1.0; on a mismatch, errorInfo receives the
            // detail shown to the user.
            if (!XRVersionUtil.isMatch("1.1.0", xrServiceVersion, errorInfo)) {
                String errorMsg = AppUtils.getAppName(mContext) + ":" + errorInfo.toString();
                handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_MATCHED, errorMsg);
                mErrorCode = ConnectListener.ErrorCode.SERVICE_NOT_MATCHED.ordinal();
                return;
            }
            // A status outside 0..2 overruns SYSTEM_STATUS. The catch below reports that as
            // SERVICE_NOT_RUNNING and leaves mErrorCode at -27.
            LogUtil.i(TAG, "System boot status: " + SYSTEM_STATUS[xrServiceStatus.get()]);
            // With checkStatus true only BOOT_COMPLETED (2) passes, so the ready-count branch near
            // the end is reached only when checkStatus is false.
            if (checkStatus && xrServiceStatus.get() != BOOT_COMPLETED) {
                handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_RUNNING, "Please make sure your service is running !");
                return;
            }
        } catch (Exception e) {
            // A RemoteException from either service call also ends the connect here as
            // SERVICE_NOT_RUNNING.
            e.printStackTrace();
            handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_RUNNING, "Please make sure your service is running !");
            return;
        }

        IpcManager.init(mContext, "");

        /* just get some key information from system core and assign them to attribute */
        // The library folder follows the bitness of this process, not the device's ABI list.
        final String nativeLibraryDir =
                android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
        try {
            // fds and nameList are parallel arrays, where fds[i] is the file named nameList[i],
            // which is why their lengths must match.
            ParcelFileDescriptor[] fds = mICoreService.getLibsFd(nativeLibraryDir, mLibType);
            String[] nameList = mICoreService.getNameList(mLibType);
            if (fds == null || nameList == null) {
                handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_RUNNING, "The service has no usable " + mLibType + " libraries !");
                return;
            }
            if (fds.length != nameList.length) {
                LogUtil.e(TAG, "prepareLibrary: error ------------");
                handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_RUNNING, "The service has no usable " + mLibType + " libraries !");
                return;
            }

            // Both the runtime and the loader must be found; if either is missing, the connect
            // fails with SERVICE_NOT_RUNNING.
            int loaderIndex = -1;
            int runtimeIndex = -1;

            // The shared C++ runtime is handed over as soon as it is found, before the loader and
            // the other libraries.
            for(int i = 0 ; i < nameList.length ; i++){
                if(TextUtils.equals("libxrc++_shared.so",nameList[i])){
                    XRNativeHandler.nativePrepareRuntimeLibrary(fds[i].getFd());
                    runtimeIndex = i;
                    break;
                }
            }

            for(int i = 0 ; i < nameList.length; i++){
                if(TextUtils.equals(LOADER_NAME , nameList[i])){
                    loaderIndex = i;
                    break;
                }
            }
            if(loaderIndex == -1 || runtimeIndex == -1){
                LogUtil.e(TAG,"prepareLibrary: cant find loader so");
                handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_RUNNING, "The service has no usable " + mLibType + " libraries !");
                return;
            }

            // The loader goes second, then the loop passes every other library by name, skipping
            // the loader and the runtime. For example, the names [runtime, loader, libA] give the
            // runtime, then the loader, and the loop passes only libA.
            XRNativeHandler.nativePrepareLibraryLoader(fds[loaderIndex].getFd());
            for(int i = 0; i < fds.length; i++){
                // file_descriptor之间的顺序目前是一一对应的
                if(i == loaderIndex){
                    continue;
                }
                if(TextUtils.equals(nameList[i] , "libxrc++_shared.so")){
                    continue;
                }
                XRNativeHandler.nativePrepareLibrary(nameList[i], fds[i].getFd());
            }

            // save file description
            mParcelFileDescriptors = fds;

            String preloadConfig = mICoreService.getPreloadConfig();
            loadBuiltInModule(preloadConfig);

        } catch (RemoteException e) {
            LogUtil.e(TAG,"prepareLibrary: occurs error "+e);
            handleErrorStatus(ConnectListener.ErrorCode.SERVICE_NOT_RUNNING, "Please make sure your service is running !");
            return;
        }catch (NullPointerException e){
            // A null service reference or descriptor ends here with mErrorCode still at -27,
            // without a listener call or release.
            LogUtil.e(TAG,"prepareLibrary: NullPointerException error "+e);
            return;
        }
        // Hands this object to native code as the SurfaceClient, through which native callers
        // reach createSurface.
        XRNativeHandler.nativeInitJavaEnv("SurfaceClient", this, AppUtils.getBuildInfo(mContext));
        XRNativeHandler.nativeInitLogEnv("");
        // 初始化VRManager实现
        XRNativeHandler.nativeSetXRSurfaceManagerObject(new XRSurface());
        // 初始化提供给底层远程修改应用相关属性的能力入口
        XRNativeHandler.nativeSetJavaObject("SurfaceServer",new XRSurfaceServerImpl());

        try {
            // The core service's own package needs no app setup, and neither does the fixed
            // package in the next test. Every other app registers its mode, type and shutdown
            // mode, prepares an env path under its files dir, sets its cache dir, and copies the
            // "res" asset folder to resource/ under the env path.
            if(TextUtils.equals(mContext.getPackageName(),mICoreService.getPackageName())){
                // 替换进入不需要接入包的入口
            }else if(!TextUtils.equals(mContext.getPackageName(),"com.pelvovik.nodemanager")){
                // 接入包方式进入流程
                XRPackageUtil packageUtil = new XRPackageUtil();
                packageUtil.parsePackageInfo(mContext);
                XRNativeHandler.nativeSetXRAppInfo(packageUtil.getMode(),packageUtil.getType(),"android://"+mContext.getPackageName());
                XRNativeHandler.nativeSetShutdownMode(packageUtil.getShutdownMode());

                // prepare basic sdcard env
                String envPath = mContext.getFilesDir().getPath() + File.separator;
                XRNativeHandler.nativePrepareEnv(envPath);

                // set cache path
                XRNativeHandler.nativeSetCachePath(mContext.getCacheDir().getAbsolutePath() + File.separator);
                AssetFolderSync.syncAssetFolderToFile(mContext,"res",new File(envPath + "resource/"));
            }
        } catch (RemoteException|IOException e) {
            // A failure in this app setup is only printed, and success is still reported below.
            e.printStackTrace();
        }
        // With checkStatus false and status BOOTING, the count goes from 0 to 1 here and no
        // success is sent; a later boot-completed broadcast takes it to 2 and notifies. A service
        // that has already booted notifies at once.
        if (xrServiceStatus.get() == BOOT_COMPLETED) {
            LogUtil.i(TAG,"prepareLibrary: BOOT_COMPLETED");
            notifyConnectSuccess();
        } else if (mReadyCount.incrementAndGet() == SERVER_READY) {
            LogUtil.i(TAG,"prepareLibrary: SERVER_READY");
            notifyConnectSuccess();
        }
        // Runs after the success notification, on the same thread.
        if (mXRLibListener != null) {
            mXRLibListener.onLibPrepared();
        }
        mErrorCode = XR_ERROR_SUCCESS;
    }

    /**
     * Closes each saved descriptor, carries on past one that fails to close, then drops the array,
     * so a second call returns at once.
     */
    private void releaseLibrary() {
        if (mParcelFileDescriptors == null) { return; }
        for(ParcelFileDescriptor fd : mParcelFileDescriptors){
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mParcelFileDescriptors = null;
    }


    /**
     * Marks the failure, tells the listener, ends any blocking loop and calls release, which also
     * clears the connecting flag so a new connect can start. SERVICE_NOT_RUNNING stays silent;
     * other codes show a dialog when the context is an Activity and a toast otherwise.
     */
    private void handleErrorStatus(ConnectListener.ErrorCode errorCode, String errorMsg) {
        LogUtil.e(TAG, "handleErrorStatus: errorCode:" + errorCode + " errorMsg:" + errorMsg);
        mConnectFail = true;
        if (mListener != null) {
            mListener.onConnectFail(errorCode, errorMsg);
        }
        if (mLooper != null) {
            mLooper.quit();
            mLooper = null;
        }
        release();
        if(errorCode == ConnectListener.ErrorCode.SERVICE_NOT_RUNNING){
            return;
        }
        if (mContext instanceof Activity) {
            DialogUtil.showPopMessage(mContext, "Exception !", errorMsg);
        } else {
            Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final Surface createSurface(int width, int height, int format, int[] handle) {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        LogUtil.d(TAG,"w:" + width + ",h:" + height + ",format:"+format);
        try {
            return mICoreService.createSurface(width, height,
                    format , pid, uid, handle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a DecoderUtils on the surface for the given address and port; the return value is 0
     * however decoding goes.
     */
    public int startCloudRender(Surface surface, String ip, int port, int sw, int sh, int format){
        LogUtil.d(TAG, "startCloudRender ip:"+ip);
         new DecoderUtils(surface, ip, port, sw, sh).start();
        return 0;
    }

    /**
     * Looks for "HDMI" in each display's toString text and stops at the first match.
     */
    private boolean hasHDMIDisplay(){
        boolean hasHdmi = false;
        Display[] displays = mDisplayManager.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            String displayInfo = display.toString();
            if (displayInfo.contains("HDMI")) {
                hasHdmi = true;
                break;
            }
        }
        return hasHdmi;
    }

    /**
     * An app counts as OpenXR when its manifest requests the OpenXR permission; an unknown package
     * or any other error gives false.
     */
    private boolean isOpenXRApp(Context context,String packageName){
        PackageManager packageManager = context.getPackageManager();
        try {
            String[] permissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions == null) {
                return false;
            }

            for (int i = 0; i < permissions.length; i++) {
                if ("org.khronos.openxr.permission.OPENXR".equals(permissions[i])) {
                    LogUtil.d(TAG,packageName + " is openXR app");
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Keeps the Activity. Only when an HDMI display exists and the app is an OpenXR app does it
     * show a full-screen WebView popup of a local page over the activity content. A non-Activity
     * context is only logged.
     */
    public void setActivity(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Log.d(TAG, "setActivity: activity="+activity+",hasHDMI="+hasHDMIDisplay());
            mActivity = activity;

            if(mActivity!=null && hasHDMIDisplay() && isOpenXRApp(context,context.getPackageName())){
                mActivity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetJavaScriptEnabled")
                    @Override
                    public void run() {
                        // Runs inside runOnUiThread, so the WebView and the popup are built on the
                        // UI thread.
                        WebView webView = new WebView(mActivity);
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 设置 缓存模式

                        webView.getSettings().setJavaScriptEnabled(true); //使能js
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setAllowFileAccess(true); // 设置可以访问文件
                        webView.getSettings().setAllowContentAccess(true); // 设置可以访问文件

                        webView.getSettings().setSupportZoom(true); //支持缩放
                        webView.getSettings().setDefaultTextEncodingName("UTF-8"); // 设置编码格式
                        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持js打开新窗口
                        webView.getSettings().setDatabaseEnabled(true); // 开启数据库

                        String url = "http://localhost:8086";
                        webView.loadUrl(url);

                        webView.setWebViewClient(new WebViewClient(){
                            @Override
                            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                super.onReceivedError(view, request, error);
                                Log.d(TAG, "onReceivedError: ");
                                // A load error hides the WebView, leaving the popup's white
                                // background showing.
                                view.setVisibility(View.GONE);
                            }
                        });
                        popupWindow = new PopupWindow(webView,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        // 背景颜色
                        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                        popupWindow.setFocusable(true);
                        // 宽度
                        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                        // 高度
                        popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
                        // 设置popwindow在页面出现位置

                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                // The Handler was created on the UI thread, so this show runs
                                // there 500 ms later, anchored to the activity's content view.
                                popupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                            }
                        }, 500);

                        // 设置点击popwindow弹出页面外面的位置是否让popwindow消失
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);


                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
                    }
                });

            }
        } else {
            Log.e(TAG, "setActivity: context is not activity");
        }
    }



    /**
     *  系统组件端接口
     */
     int prepareComponentEnv(String path) {
         LogUtil.i(TAG , " prepareComponentEnv: "+path);
        // system-component://xxx
         if (path.startsWith("system-component://")) {
             IBinder iBinder = ServiceManager.getInstance().getService(SERVICE_CORE);
             if (iBinder == null) {
                 return XR_ERROR_SERVICE_NOT_RUNNING;
             }
             mICoreService = ICoreService.Stub.asInterface(iBinder);
             mComponentName = path ;
             prepareLibrary();
             return mErrorCode;
         }
         return -1;
    }

     /**
      * Looks the core service up by name and asks it to show its window; nothing happens when it
      * is absent, and a remote error is only printed.
      */
     public static void showWindow() {
         IBinder iBinder = ServiceManager.getInstance().getService(SERVICE_CORE);
         if (iBinder == null) {
             return;
         }
         ICoreService coreService = ICoreService.Stub.asInterface(iBinder);
         try {
             coreService.showWindow();
         } catch (RemoteException e) {
             e.printStackTrace();
         }
     }

    /**
     * Same lookup as showWindow, but asks the service to hide its window.
     */
    public static void hideWindow() {
        IBinder iBinder = ServiceManager.getInstance().getService(SERVICE_CORE);
        if (iBinder == null) {
            return;
        }
        ICoreService coreService = ICoreService.Stub.asInterface(iBinder);
        try {
            coreService.hideWindow();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 窗口管理器端接口
     */
    int prepareManagerEnv() {
        // Entry point for the window manager side. prepareLibrary(false) skips the boot check, so
        // a service that has not booted still has its libraries loaded and waits on the ready
        // count.
        LogUtil.i(TAG , " prepareManagerEnv ");
        IBinder iBinder = ServiceManager.getInstance().getService(SERVICE_CORE);
        if (iBinder == null) {
            return XR_ERROR_SERVICE_NOT_RUNNING;
        }
        mICoreService = ICoreService.Stub.asInterface(iBinder);
        prepareLibrary(false);
        return mErrorCode;
    }


    /**
     * Told when the core service binds, before the library is prepared.
     */
    public interface XRSurfaceListener {
        void onSurfaceControlBind();
    }

    public interface ConnectListener {
        /**
         * The ordinal of SERVICE_NOT_MATCHED becomes mErrorCode, so reordering these values
         * changes the code that callers receive.
         */
        enum ErrorCode {
            UNKNOWN,
            PERMISSION_DENY,
            SERVICE_NOT_FOUND,
            SERVICE_NOT_RUNNING,
            SERVICE_NOT_MATCHED,
            SERVICE_NOT_RESPONSE
        }
        void onConnectSuccess();
        void onConnectFail(ErrorCode errorCode, String errorMsg);
        /**
         * Called after a service disconnection and after a shutdown broadcast.
         */
        void onDisconnect();
    }

    private class XRServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LogUtil.i(TAG,"lib onServiceConnected: ");
            if (mXRSurfaceListener != null) {
                mXRSurfaceListener.onSurfaceControlBind();
            }
            mICoreService = ICoreService.Stub.asInterface(iBinder);
            prepareLibrary();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(TAG,"lib onServiceDisconnected: ");
            release();
            mICoreService = null;
            if (mListener != null) {
                mListener.onDisconnect();
            }
        }
    }

    private class XRBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case XR_ACTION_BOOT_COMPLETED:
                    // Only the broadcast that brings the count to SERVER_READY notifies; for
                    // example, a count of 1 left by prepareLibrary with an unbooted service goes
                    // to 2 here. A broadcast that comes before prepareLibrary takes the count only
                    // to 1.
                    if (mReadyCount.incrementAndGet() != SERVER_READY) {
                        break;
                    }
                    LogUtil.i(TAG,"onReceive: xr.intent.action.ACTION_BOOT_COMPLETED");
                    notifyConnectSuccess();
                    break;
                case XR_ACTION_SHUTDOWN:
                    // A shutdown releases and reports a disconnect even when release has nothing
                    // left to do.
                    release();
                    if (mListener != null) {
                        mListener.onDisconnect();
                    }
                    break;
            }
        }
    }
}
