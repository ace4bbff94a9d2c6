/*
 * Manages app permissions for a native caller: it grants and revokes Android permissions through
 * AndroidHelper, describes an app's requested permissions as JSON, and sends permission requests
 * to SystemUI as broadcast messages. When grant or revoke returns early, the outcome goes through
 * mPermissionEventCallback, which forwards to native code only after setPermissionEventCallback
 * has stored a nonzero pointer; package add and remove broadcasts reach native code the same way
 * through mPackageCallerPtr. setRequestPermissionsInfo records a package's requested permissions
 * and reply binder, then broadcasts the dangerous ones. When the response message arrives,
 * handlePermissionsResponseMessage checks each recorded permission, writes the results into a
 * Parcel for the binder and drops the record. getInstance lazily builds one shared instance, whose
 * constructor starts the handler thread and registers the callbacks and the package receiver.
 */
package com.pelvovik.systemserver.manager.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.systemserver.handler.MessageHandler;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;
import com.pelvovik.systemserver.manager.callback.IPackageUpdateEventCallback;
import com.pelvovik.systemserver.manager.callback.IPermissionEventCallback;
import com.pelvovik.systemserver.manager.callback.IPermissionStateCallback;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two request maps are keyed by package name, so a second request from the same package
 * replaces the first one's permissions and binder. mPermissionInfoList is rebuilt by every
 * getPermissionList call.
 */
public class IPPermissionManager {

    private static final String TAG = "IPPermissionManagerDebug";

    //错误码
    private static final int IRIS_ERRCODE_SUCCEED = 0;
    /**
     * Passed as errCode to the native grant and revoke events, and written to the errorCode field
     * of the JSON error wrapper when the package is not installed.
     */
    private static final int IRIS_PACKAGE_NOT_FOUND = -21;
    /**
     * Reported when AndroidHelper.checkHelper() returns false, before any permission state is
     * read.
     */
    private static final int IRIS_ERRCODE_NO_PERMISSION_2_SYS = -22;

    /**
     * Comes from Utils.getApp() and is used for package checks and the icon cache directory; the
     * receiver is registered on IrisService's context instead.
     */
    private Context mContext;
    private PackageManager mPackageManager;

    //用于保存permission-事件管理接口的回调函数
    private Long mCallerPtr = 0L;
    //用于保存permission-状态管理接口的回调函数
    private long mStateCallerPtr;
    //用于保存package-生命周期管理的回调函数
    private Long mPackageCallerPtr = 0L;
    // 广播接收类
    private IPPackageReceiver myBroadcastReceiver;

    //记录正在申请权限的app
    private final ConcurrentHashMap<String, String[]> mRequestPermissionHashMap;
    /**
     * ConcurrentHashMap rejects null keys and values, so addRequestPermissions throws
     * NullPointerException for a null package name, permission array or callback.
     */
    private final ConcurrentHashMap<String, IBinder> mRequestPermissionCallbackHashMap;

    //单例实例对象
    private static volatile IPPermissionManager sManager;

    /**
     * The looper thread here only runs the delayed synthetic response posted by sendRequestInfos.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Holds the last getPermissionList result and can contain null entries, for permissions with
     * neither an "android." nor an "xr." prefix or whose lookup failed; those are skipped when
     * serialised.
     */
    public List<MyPermissionInfo> mPermissionInfoList = new CopyOnWriteArrayList<>();

    /**
     * Mutable record of one permission for one package. state holds
     * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). Group fields default to
     * empty strings, and the icon fields stay null when no icon path is set.
     */
    public static class MyPermissionInfo {
        String packageName;//包名
        String groupName;//权限组名的标识符
        String groupDesc;//权限组的描述
        String groupLabel;//权限组标签
        String groupIcon;//权限组的图标路径

        String permName;//权限名的标识符
        String permDesc;//权限的描述
        String permLabel;//权限标签
        String permIcon;//权限的图标路径

        int state;//权限状态
        boolean isChangeable;//特殊权限是否可以动态申请
        boolean isSystemPermission;//是否为系统权限
        /**
         * Base protection type from PermissionInfo.getProtection(), e.g. PROTECTION_DANGEROUS,
         * with the flag bits removed.
         */
        int protectionLevel;//权限等级
        int errorCode;//错误码

        public MyPermissionInfo(String packageName, String groupName, String groupDesc, String groupLabel, String groupIcon,
                                String permName, String permDesc, String permLabel, String permIcon,
                                int state, boolean isChangeable, boolean isSystemPermission, int protectionLevel, int errorCode) {
            this.packageName = packageName;
            this.groupName = groupName;
            this.groupDesc = groupDesc;
            this.groupLabel = groupLabel;
            this.groupIcon = groupIcon;
            this.permName = permName;
            this.permDesc = permDesc;
            this.permLabel = permLabel;
            this.permIcon = permIcon;
            this.state = state;
            this.isChangeable = isChangeable;
            this.isSystemPermission = isSystemPermission;
            this.protectionLevel = protectionLevel;
            this.errorCode = errorCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupDesc() {
            return groupDesc;
        }

        public void setGroupDesc(String groupDesc) {
            this.groupDesc = groupDesc;
        }

        public String getGroupLabel() {
            return groupLabel;
        }

        public void setGroupLabel(String groupLabel) {
            this.groupLabel = groupLabel;
        }

        public String getGroupIcon() {
            return groupIcon;
        }

        public void setGroupIcon(String groupIcon) {
            this.groupIcon = groupIcon;
        }

        public String getPermName() {
            return permName;
        }

        public void setPermName(String permName) {
            this.permName = permName;
        }

        public String getPermDesc() {
            return permDesc;
        }

        public void setPermDesc(String permDesc) {
            this.permDesc = permDesc;
        }

        public String getPermLabel() {
            return permLabel;
        }

        public void setPermLabel(String permLabel) {
            this.permLabel = permLabel;
        }

        public String getPermIcon() {
            return permIcon;
        }

        public void setPermIcon(String permIcon) {
            this.permIcon = permIcon;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean isChangeable() {
            return isChangeable;
        }

        public void setChangeable(boolean changeable) {
            isChangeable = changeable;
        }

        public boolean isSystemPermission() {
            return isSystemPermission;
        }

        public void setSystemPermission(boolean systemPermission) {
            isSystemPermission = systemPermission;
        }

        public int getProtectionLevel() {
            return protectionLevel;
        }

        public void setProtectionLevel(int protectionLevel) {
            this.protectionLevel = protectionLevel;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            return "MyPermissionInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", groupName='" + groupName + '\'' +
                    ", groupDesc='" + groupDesc + '\'' +
                    ", groupLabel='" + groupLabel + '\'' +
                    ", groupIcon=" + groupIcon +
                    ", permName='" + permName + '\'' +
                    ", permDesc='" + permDesc + '\'' +
                    ", permLabel='" + permLabel + '\'' +
                    ", permIcon=" + permIcon +
                    ", state=" + state +
                    ", isChangeable=" + isChangeable +
                    ", isSystemPermission=" + isSystemPermission +
                    ", protectionLevel=" + protectionLevel +
                    ", errorCode=" + errorCode +
                    '}';
        }
    }

    //事件管理回调函数
    private final IPermissionEventCallback mPermissionEventCallback = new IPermissionEventCallback() {
        // A nonzero errCode replaces info with null, so native code gets either a success code
        // with details or an error code with no details. Example: errCode -21 arrives with info
        // null.
        @Override
        public void onGrantPermission(int errCode, String name, MyPermissionInfo info) {
            LogUtil.d(TAG, "onGrantPermission: error=" + errCode + ",name=" + name);
            if (errCode != IRIS_ERRCODE_SUCCEED) {
                info = null;
            }
            if (info != null) {
                LogUtil.d(TAG, "onGrantPermission: info=" + info.toString());
            }
            // With no pointer set (still 0) the event is only logged and then lost. Comparing the
            // boxed Long with 0 unboxes it.
            if (mCallerPtr != 0) {
                NativeUtil.nativeHandlePermissionGrantEvent(mCallerPtr, errCode, name, info);
            }
        }

        @Override
        public void onRevokePermission(int errCode, String name, MyPermissionInfo info) {
            LogUtil.d(TAG, "onRevokePermission: error=" + errCode + ",name=" + name);
            if (errCode != IRIS_ERRCODE_SUCCEED) {
                info = null;
            }
            if (info != null) {
                LogUtil.d(TAG, "onRevokePermission: info=" + info.toString());
            }
            if (mCallerPtr != 0) {
                NativeUtil.nativeHandlePermissionRevokeEvent(mCallerPtr, errCode, name, info);
            }
        }
    };

    //权限状态改变回调函数
    IPermissionStateCallback mPermissionStateCallback = new IPermissionStateCallback() {
        // Only logs; nothing in this class forwards state changes to mStateCallerPtr.
        @Override
        public void onStateChanged(String permName, String state) {
            LogUtil.d(TAG, "onStateChanged: permName=" + permName + ",state=" + state);
        }
    };

    //包的生命周期管理
    private IPackageUpdateEventCallback mPackageUpdateEventCallback = new IPackageUpdateEventCallback() {
        @Override
        public void onPackageAdded(String name) {
            LogUtil.d(TAG, "onPackageAdded: name=" + name);
            // Package events are dropped until setPackageUpdateEventCallback has stored a nonzero
            // pointer.
            if (mPackageCallerPtr != 0) {
                NativeUtil.nativeHandlePackageAddedEvent(mPackageCallerPtr, name);
            }
        }

        @Override
        public void onPackageRemoved(String name) {
            LogUtil.d(TAG, "onPackageRemoved: name=" + name);
            if (mPackageCallerPtr != 0) {
                NativeUtil.nativeHandlePackageRemovedEvent(mPackageCallerPtr, name);
            }
        }
    };

    //单例接口
    public static IPPermissionManager getInstance() {
        // Double-checked locking. The volatile field makes a fully constructed instance visible to
        // threads that skip the synchronized block.
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPPermissionManager.class) {
            if (sManager == null) {
                sManager = new IPPermissionManager();
            }
        }
        return sManager;
    }

    // 构造函数，执行初始化工作
    public IPPermissionManager() {
        // Utils.getApp() must return a context by the time the manager is first built, or
        // getPackageManager() throws NullPointerException.
        mContext = Utils.getApp();
        mPackageManager = mContext.getPackageManager();

        mRequestPermissionHashMap = new ConcurrentHashMap<>();
        mRequestPermissionCallbackHashMap = new ConcurrentHashMap<>();

        // start() must come before getLooper(), because HandlerThread returns a null looper for a
        // thread that is not yet running.
        mHandlerThread = new HandlerThread("IPPermissionManager");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // From here on, AndroidHelper holds a reference to mPermissionEventCallback;
        // registerMyReceiver then needs IrisService.getAppContext() to be non-null.
        AndroidHelper.getInstance().registerPermissionEventCallback(mPermissionEventCallback);
        registerMyReceiver();
    }

    //记录app申请的权限
    public void addRequestPermissions(String packageName, String[] permissions, IBinder callback) {
        Log.d(TAG, "addRequestPermissions: name=" + packageName);
        // put overwrites, so only the latest request per package is answered by
        // handlePermissionsResponseMessage.
        mRequestPermissionHashMap.put(packageName, permissions);
        mRequestPermissionCallbackHashMap.put(packageName, callback);
    }

    //移除记录app申请的权限
    public void removeRequestPermissions(String packageName) {
        Log.d(TAG, "removeRequestPermissions: name=" + packageName);
        // Remove the entry associated with the packageName
        if (mRequestPermissionHashMap.get(packageName) != null) {
            mRequestPermissionHashMap.remove(packageName);
        }
        // Remove the callback if exists
        if (mRequestPermissionCallbackHashMap.get(packageName) != null) {
            mRequestPermissionCallbackHashMap.remove(packageName);
        }
    }

    //授予某个app某个权限
    public int grantPermission(String name, String permission) {
        LogUtil.d(TAG, "grantPermission name=" + name + ",permission=" + permission);
        // Drops the first 10 characters of name, so name must be at least 10 characters long or
        // substring throws StringIndexOutOfBoundsException. Events still carry the full name, not
        // pkgName.
        String pkgName = name.substring(10);//去掉名称前缀
        // Early exits return 0 and report the real outcome only through the event callback.
        // Example: an app that is not installed gives onGrantPermission(-21, name, info), info is
        // nulled there, and the method returns 0.
        if (PackageUtil.isPkgInstalled(mContext, pkgName) == false) {
            LogUtil.e(TAG, "grantPermission:not found this package!");
            mPermissionEventCallback.onGrantPermission(IRIS_PACKAGE_NOT_FOUND, name, getPermissionInfoByName(pkgName, permission));
            return 0;
        }
        if (AndroidHelper.getInstance().checkHelper() == false) {
            LogUtil.e(TAG, "grantPermission:permission denied!");
            mPermissionEventCallback.onGrantPermission(IRIS_ERRCODE_NO_PERMISSION_2_SYS, name, getPermissionInfoByName(pkgName, permission));
            return 0;
        }
        // An already granted permission counts as success without calling AndroidHelper. Otherwise
        // the helper's return value is passed back as is.
        int result = mPackageManager.checkPermission(permission, pkgName);
        if (result == PackageManager.PERMISSION_GRANTED) {
            LogUtil.e(TAG, "grantPermission:permission has been granted!");
            mPermissionEventCallback.onGrantPermission(IRIS_ERRCODE_SUCCEED, name, getPermissionInfoByName(pkgName, permission));
            return 0;
        } else {
            return AndroidHelper.getInstance().grantPermission(pkgName, permission);
        }
    }

    //拒绝某个app-某个权限
    public int revokePermission(String name, String permission) {
        LogUtil.d(TAG, "revokePermission name=" + name + ",permission=" + permission);
        // Same 10-character prefix rule as grantPermission.
        String pkgName = name.substring(10);//去掉名称前缀
        if (PackageUtil.isPkgInstalled(mContext, pkgName) == false) {
            LogUtil.e(TAG, "revokePermission:not found this package!");
            mPermissionEventCallback.onRevokePermission(IRIS_PACKAGE_NOT_FOUND, name, getPermissionInfoByName(pkgName, permission));
            return 0;
        }
        if (AndroidHelper.getInstance().checkHelper() == false) {
            LogUtil.e(TAG, "revokePermission:permission denied!");
            mPermissionEventCallback.onRevokePermission(IRIS_ERRCODE_NO_PERMISSION_2_SYS, name, getPermissionInfoByName(pkgName, permission));
            return 0;
        }
        // Mirrors grantPermission: an already denied permission is reported as a successful revoke
        // with no helper call.
        int result = mPackageManager.checkPermission(permission, pkgName);
        if (result == PackageManager.PERMISSION_DENIED) {
            LogUtil.e(TAG, "revokePermission:permission has been denied!");
            mPermissionEventCallback.onRevokePermission(IRIS_ERRCODE_SUCCEED, name, getPermissionInfoByName(pkgName, permission));
            return 0;
        } else {
            return AndroidHelper.getInstance().revokePermission(pkgName, permission);
        }
    }

    //获取某个app的权限列表
    public String getPermissionList(String name) {
        LogUtil.d(TAG, "getPermissionList name=" + name);
        if (mPermissionInfoList == null) {
            return null;
        }
        // The shared list is emptied first, so it holds only this call's results.
        mPermissionInfoList.clear();

        String pkgName = name.substring(10);//去掉名称前缀
        if (PackageUtil.isPkgInstalled(mContext, pkgName) == false) {
            LogUtil.e(TAG, "getPermissionList:not found this package!");
            //返回一个错误信息封装
            MyPermissionInfo myPermissionInfo = new MyPermissionInfo(pkgName, "", "", "", null, "", "", "", null, PackageManager.PERMISSION_DENIED, false, false, 0, IRIS_PACKAGE_NOT_FOUND);
            JSONArray infoJsonArray = new JSONArray();
            infoJsonArray.put(convertPermissionInfoToJson(myPermissionInfo));
            return infoJsonArray.toString();
        }

        try {
            // If the package vanishes between the install check and this call,
            // NameNotFoundException leaves the list empty and the method returns "[]".
            PackageInfo packageInfo = mPackageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            // Get Permissions
            //App所请求的所有权限的字符串数组，该属性对应AndroidManifest.xml中声明的<uses-permission>标签集合。如果没有，则为空。
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions != null) {
                LogUtil.d(TAG, "getPermissionList: length=" + requestedPermissions.length);
                for (String permission : requestedPermissions) {
                    LogUtil.d(TAG, "getPermissionList: name=" + permission);
                    MyPermissionInfo myPermissionInfo = null;
                    // Only two prefixes produce entries. "android." permissions get full metadata,
                    // while "xr." permissions are always reported granted with empty labels.
                    // Example: requested {android.permission.CAMERA, xr.x, com.a.B} gives a list
                    // of CAMERA, xr.x and null, which becomes a two-object JSON array.
                    if (permission.startsWith("android.")) {
                        myPermissionInfo = getPermissionInfoByName(pkgName, permission);
                    } else if (permission.startsWith("xr.")) {
                        myPermissionInfo = new MyPermissionInfo(pkgName, "", "", "", null, permission,
                                "", "", null, PackageManager.PERMISSION_GRANTED,
                                false, false, 0, IRIS_ERRCODE_SUCCEED);
                    }
                    mPermissionInfoList.add(myPermissionInfo);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "Couldn't retrieve permissions for package");
        }
        LogUtil.d(TAG, "getPermissionList: " + pkgName + " end");
        //将得到的权限信息集合转换成 json 数组形式返回给应用层
        JSONArray infoJsonArray = new JSONArray();
        for (MyPermissionInfo myPermissionInfo : mPermissionInfoList) {
            if (myPermissionInfo == null) {
                continue;
            }
            infoJsonArray.put(convertPermissionInfoToJson(myPermissionInfo));
        }
        return infoJsonArray.toString();
    }

    /**
     * A null info gives an empty object "{}". packageName is never written. Android's
     * JSONObject.put removes the key for a null value, so groupIcon and permIcon are left out when
     * null.
     */
    private JSONObject convertPermissionInfoToJson(MyPermissionInfo myPermissionInfo) {
        JSONObject permInfoJson = new JSONObject();

        try {
            if (myPermissionInfo != null) {
                permInfoJson.put("groupName", myPermissionInfo.getGroupName());
                permInfoJson.put("groupDesc", myPermissionInfo.getGroupDesc());
                permInfoJson.put("groupLabel", myPermissionInfo.getGroupLabel());
                permInfoJson.put("groupIcon", myPermissionInfo.getGroupIcon());

                permInfoJson.put("permName", myPermissionInfo.getPermName());
                permInfoJson.put("permDesc", myPermissionInfo.getPermDesc());
                permInfoJson.put("permLabel", myPermissionInfo.getPermLabel());
                permInfoJson.put("permIcon", myPermissionInfo.getPermIcon());

                permInfoJson.put("state", myPermissionInfo.getState());
                permInfoJson.put("isChangeable", myPermissionInfo.isChangeable());
                permInfoJson.put("isSystemPermission", myPermissionInfo.isSystemPermission());
                permInfoJson.put("protectionLevel", myPermissionInfo.getProtectionLevel());
                permInfoJson.put("errorCode", myPermissionInfo.getErrorCode());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "covertPermissionInfoToJson: ," + permInfoJson.toString(), true);

        return permInfoJson;

    }

    //根据权限名称和所对应的包名来获取权限信息
    public MyPermissionInfo getPermissionInfoByName(String packageName, String permName) {
        // Returns null when the permission name is unknown to PackageManager. If the group lookup
        // fails later, the caught exception returns the partly filled info, e.g. groupName set but
        // groupDesc and groupLabel still empty.
        MyPermissionInfo myPermissionInfo = null;
        try {
            PermissionInfo permissionInfo;
            permissionInfo = mPackageManager.getPermissionInfo(permName, 0);
            int protectionLevel = permissionInfo.getProtection();//权限等级
            // loadDescription may return null, and an empty string is used then.
            String permDesc = permissionInfo.loadDescription(mPackageManager) != null ? permissionInfo.loadDescription(mPackageManager).toString() : "";//权限的描述
            String permLabel = permissionInfo.loadLabel(mPackageManager).toString();    //权限标签
            Drawable drawable = permissionInfo.loadIcon(mPackageManager); //权限图标
            // Both flags derive from the base protection type, so at most one of them is true;
            // normal and other types leave both false.
            boolean isChangeable = permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS; //是否可以动态申请
            boolean isSystemPermission = permissionInfo.getProtection() == PermissionInfo.PROTECTION_SIGNATURE;//是否为系统权限
            // Built with state DENIED; the real state is set just below from checkPermission.
            myPermissionInfo = new MyPermissionInfo(packageName, "", "", "",
                    null, permName, permDesc, permLabel, getIconPath(drawable, permName),
                    PackageManager.PERMISSION_DENIED, isChangeable, isSystemPermission, protectionLevel, IRIS_ERRCODE_SUCCEED);

            //设置权限状态
            if (mPackageManager.checkPermission(permName, packageName) != PackageManager.PERMISSION_GRANTED) {
                myPermissionInfo.setState(PackageManager.PERMISSION_DENIED);
            } else {
                myPermissionInfo.setState(PackageManager.PERMISSION_GRANTED);
            }
            //设置分组信息
            String groupName = getGroup(permName);
            if (groupName == null) {
                Log.e(TAG, "getPermissionInfoByName: group name is null");
            } else {
                myPermissionInfo.setGroupName(groupName);
                // Throws NameNotFoundException for a group PackageManager doesn't know, which
                // skips the rest of the group fields.
                PermissionGroupInfo groupInfo = mPackageManager.getPermissionGroupInfo(groupName, 0);
                CharSequence descriptionSequence = groupInfo.loadDescription(mPackageManager);
                if (descriptionSequence != null) {
                    String description = descriptionSequence.toString();
                    myPermissionInfo.setGroupDesc(description);
                }
                String label = groupInfo.loadLabel(mPackageManager).toString();
                myPermissionInfo.setGroupLabel(label);
                myPermissionInfo.setGroupIcon(getIconPath(groupInfo.loadIcon(mPackageManager), groupName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPermissionInfoByName: " + e.toString());
        }

        return myPermissionInfo;
    }

    //获取权限的JSON串形式的详细信息(自带权限)
    public String getPermissionInfo(String name, String permName) {

        // Same 10-character prefix rule; the not-installed case returns a single JSON object
        // rather than an array.
        String packageName = name.substring(10);//去掉名称前缀
        if (PackageUtil.isPkgInstalled(mContext, packageName) == false) {
            LogUtil.e(TAG, "getPermissionInfo:not found this package!");
            //返回一个错误信息封装
            MyPermissionInfo myPermissionInfo = new MyPermissionInfo(packageName, "", "", "", null, "", "", "", null, PackageManager.PERMISSION_DENIED, false, false, 0, IRIS_PACKAGE_NOT_FOUND);
            JSONObject permInfoJson = convertPermissionInfoToJson(myPermissionInfo);
            return permInfoJson.toString();
        }

        MyPermissionInfo myPermissionInfo = null;
        // A permission with neither prefix leaves info null and returns "{}". An unknown
        // "android." permission gives the same result, since getPermissionInfoByName returns null.
        if (permName.startsWith("xr.")) {
            myPermissionInfo = new MyPermissionInfo(packageName, "", "", "", null, permName,
                    "", "", null, PackageManager.PERMISSION_GRANTED,
                    false, false, 0, IRIS_ERRCODE_SUCCEED);
        } else if (permName.startsWith("android.")) {
            myPermissionInfo = getPermissionInfoByName(packageName, permName);
        }

        JSONObject permInfoJson = convertPermissionInfoToJson(myPermissionInfo);
        return permInfoJson.toString();

    }

    /**
     * The whole array is recorded so the eventual reply covers every requested permission, but
     * only PROTECTION_DANGEROUS ones are shown to SystemUI. Example: {CAMERA, INTERNET} puts only
     * CAMERA in the dialog, and the reply Parcel later carries two ints.
     */
    public void setRequestPermissionsInfo(String callingPackage, String[] requestedPermissions, IBinder callback) {
        Log.i(TAG, "requestedPermissions= " + Arrays.toString(requestedPermissions));
        Log.i(TAG, "callingPackage= " + callingPackage);
        Log.i(TAG, "callback= " + callback);
        addRequestPermissions(callingPackage, requestedPermissions, callback);
        ArrayList<String> requestPermissionList = new ArrayList<>();
        for (String permission : requestedPermissions) {
            MyPermissionInfo myPermissionInfo = getPermissionInfoByName(callingPackage, permission);
            // Unknown permissions (null info) are left out of the dialog but stay in the recorded
            // array, so they are still answered, as denied unless checkPermission reports them
            // granted.
            if (myPermissionInfo != null && myPermissionInfo.getProtectionLevel() == PermissionInfo.PROTECTION_DANGEROUS) {
                requestPermissionList.add(permission);
            }
        }
        //向SystemUI发送请求
        sendRequestInfos(callingPackage, requestPermissionList);
    }

    //向SystemUI发送请求
    public void sendRequestInfos(String pkgName, ArrayList<String> permissionList) {
        LogUtil.d(TAG, "sendRequestInfos: pkgName=" + pkgName);
        IXRMessage message = new IXRMessage();
        message.setPackageName("web://SystemUI");
        message.setAction("XR_ACTION_SYSTEM_REQUEST_PERMISSIONS");
        message.setStringExtra("package", pkgName);
        JSONArray infoJsonArray = new JSONArray();
        for (String permission : permissionList) {
            JSONObject json = new JSONObject();
            // Null names are skipped, so the array can be shorter than permissionList.
            if (permission == null) continue;
            try {
                json.put("permName", permission);
                infoJsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "sendRequestInfos: permissionsInfo=" + infoJsonArray.toString());
        message.setStringExtra("permissionsInfo", infoJsonArray.toString());
        IXRAppManager.getInstance().broadcastMessage(message);
        // The requester is answered when SystemUI's XR_ACTION_SYSTEM_RESPONSE_PERMISSIONS comes
        // back (handlePermissionsResponseMessage), after the user's choice. With no dangerous
        // permission to show there is no dialog and no answer, so the response path runs on
        // mHandlerThread about 5 ms after the broadcast.
        if (permissionList.isEmpty()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendFromSystemUI(pkgName);
                }
            }, 5);
        }
    }

    //接收从SystemUI返回的请求确认大弹窗信息
    public void handlePermissionsResponseMessage(IXRMessage message) {
        // The message must carry a "package" extra; ConcurrentHashMap.get(null) throws
        // NullPointerException.
        String packageName = message.getStringExtra("package");
        String[] requestPermissions = mRequestPermissionHashMap.get(packageName);
        IBinder callback = mRequestPermissionCallbackHashMap.get(packageName);
        Log.d(TAG, "handlePermissionsResponseMessage: packageName=" + packageName + ",requestPermissions="
                + Arrays.toString(requestPermissions) + ",callback=" + callback);
        // With no recorded request, nothing is sent back; the removal below is then a no-op.
        if (requestPermissions != null) {
            Parcel reply = Parcel.obtain();

            // The Parcel holds one int per recorded permission, in the recorded order: 0 for
            // granted and -1 otherwise. Example: {CAMERA, INTERNET} with only INTERNET granted
            // writes -1 then 0.
            for (int i = 0; i < requestPermissions.length; i++) {
                int result = mPackageManager.checkPermission(requestPermissions[i], packageName);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    reply.writeInt(PackageManager.PERMISSION_GRANTED);
                } else {
                    reply.writeInt(PackageManager.PERMISSION_DENIED);
                }
            }

            // The Parcel goes out as the transaction data with code 0, no reply Parcel and flags
            // 0. A RemoteException is only printed.
            if (callback != null) {
                try {
                    //将结果返回给发起者
                    callback.transact(0, reply, null, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // The record is dropped whatever happened above, so a second response for the same package
        // finds nothing.
        removeRequestPermissions(packageName);
    }

    /**
     * Builds the response message SystemUI would send and hands it straight to MessageHandler; the
     * only caller shown is the delayed task in sendRequestInfos.
     */
    public void sendFromSystemUI(String pkgName) {
        LogUtil.d(TAG, "sendFromSystemUI:pkgName=" + pkgName);
        IXRMessage message = new IXRMessage();
        message.setPackageName("XRSystem");
        message.setAction("XR_ACTION_SYSTEM_RESPONSE_PERMISSIONS");
        message.setStringExtra("package", pkgName);
        MessageHandler.getInstance().handleMessage(message);
    }

    /**
     * 设置事件回调函数
     */
    public int setPermissionEventCallback(long caller) {
        LogUtil.d(TAG, "setPermissionEventCallback: " + caller);
        mCallerPtr = caller;
        return 0;
    }

    /**
     * 设置权限状态的回调函数
     */
    public int setPermissionStateCallback(long caller) {
        LogUtil.d(TAG, "setPermissionStateCallback: " + caller);
        mStateCallerPtr = caller;
        return 0;
    }

    /**
     * 设置包的生命周期变化回调函数
     */
    public int setPackageUpdateEventCallback(long caller) {
        LogUtil.d(TAG, "setPackageUpdateEventCallback: " + caller);
        mPackageCallerPtr = caller;
        return 0;
    }

    //弹出权限申请对话框
    public int requestPermission(String name, String permissions) {
        // permissions is split on "|", e.g. "a|b" gives a and b, while an empty string gives one
        // empty name. Unlike setRequestPermissionsInfo, nothing is recorded and nothing is
        // filtered by protection level.
        LogUtil.d(TAG, "requestPermission: name=" + name + ",permissions=" + permissions);
        String[] permission = permissions.split("\\|");
        ArrayList<String> permissionList = new ArrayList<>();
        for (String p : permission) {
            Log.d(TAG, "requestPermission: permission=" + p);
            permissionList.add(p);
        }
        // Same 10-character prefix rule; a non-empty list means no synthetic response is
        // scheduled.
        String pkgName = name.substring(10);//去掉名称前缀
        sendRequestInfos(pkgName, permissionList);
        return 0;
    }

    //获取permission对应的分组名
    private String getGroup(String name) {
        // The helper's platform mapping takes priority. Only an empty result from it falls back to
        // PermissionInfo.group, which can be null, as can an unknown name.
        String group = AndroidHelper.getInstance().getGroupInfoOfPlatformPermission(name);
        if (TextUtils.isEmpty(group)) {
            try {
                PermissionInfo permissionInfo = mPackageManager.getPermissionInfo(name, 0);
                group = permissionInfo.group;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return group;
    }

    //测试特殊权限的分组功能
    private void testPermissionGroup() {
        // Logs the group that getGroup resolves for each of seven platform permissions.
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA};

        for (String permission : permissions) {
            Log.d(TAG, String.format("%s group is :%s", permission, getGroup(permission)));
        }
    }

    /**
     * Each permission or group icon goes to its own file in the cache directory, named after it.
     * The path is returned whether or not the write succeeded, and errors are only logged.
     */
    private String getIconPath(Drawable drawable, String name) {
        // A null drawable is only logged; createBitmap then throws inside the try, so the path
        // comes back without a file written.
        if (drawable == null) {
            Log.e(TAG, "getIconPath: drawable is null");
        }
        // The name is used as the file name, so a later call for the same name overwrites the
        // file. Example: "android.permission.CAMERA" maps to
        // <cacheDir>/android.permission.CAMERA.png.
        String iconPath = mContext.getCacheDir() + "/" + name + ".png";
        try {
            // Drawables with no intrinsic size report -1, and createBitmap throws
            // IllegalArgumentException for a non-positive width or height; the catch below logs
            // it.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value 80.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] bitmapData = baos.toByteArray();
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(new File(iconPath));
            fos.write(bitmapData);
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "getIconPath: exception=" + e.toString());
        }
        return iconPath;
    }

    private void registerMyReceiver() {
        Context appContext = IrisService.getAppContext();
        // 创建广播接收类
        myBroadcastReceiver = new IPPackageReceiver();
        // 创建IntentFilter的实例类并添加一下有效的内容
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        //必须要有此行，否则无法收到广播
        intentFilter.addDataScheme("package");
        // 调用上下文的注册分法，进行广播接收器的注册
        appContext.registerReceiver(myBroadcastReceiver, intentFilter);
    }

    /**
     * For a "package:com.a.b" URI, getSchemeSpecificPart() yields "com.a.b". An app update also
     * sends REMOVED and ADDED, which are forwarded because EXTRA_REPLACING is not checked, while
     * REPLACED is only logged.
     */
    private class IPPackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    LogUtil.d("onReceive: added ", intent.getData().getSchemeSpecificPart());
                    if (intent.getData() != null) {
                        String packageName = intent.getData().getSchemeSpecificPart();
                        mPackageUpdateEventCallback.onPackageAdded(packageName);
                    }
                    break;

                case Intent.ACTION_PACKAGE_REPLACED:
                    LogUtil.d("onReceive: replaced ", intent.getData().getSchemeSpecificPart());
                    break;

                case Intent.ACTION_PACKAGE_REMOVED:
                    LogUtil.d("onReceive: removed ", intent.getData().getSchemeSpecificPart());
                    if (intent.getData() != null) {
                        String packageName = intent.getData().getSchemeSpecificPart();
                        mPackageUpdateEventCallback.onPackageRemoved(packageName);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
