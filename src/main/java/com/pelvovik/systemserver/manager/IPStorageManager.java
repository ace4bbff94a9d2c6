package com.pelvovik.systemserver.manager;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.util.Log;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.user.IPUserManager;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class IPStorageManager {
    private static final String TAG = "IPStorageManagerDebug";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile IPStorageManager sManager;
    private Context mContext;
    private StorageManager mStorageManager;

    // 构造函数获取上下文并获得存储服务
    private IPStorageManager() {
        // The context and StorageManager are fetched once here and reused by every query.
        mContext = Utils.getApp();
        mStorageManager = (StorageManager) mContext
                .getSystemService(Context.STORAGE_SERVICE);
    }

    public static IPStorageManager getInstance() {
        // Fast path without locking once the instance exists; the second null check inside the
        // lock stops two racing threads from each building one.
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPStorageManager.class) {
            if (sManager == null) {
                sManager = new IPStorageManager();
            }
        }
        return sManager;
    }

    public static void init() {
        // Only forces the instance to be created, so the constructor's service lookups happen at a
        // chosen point rather than on first use.
        getInstance();
    }

    /**
     * @return 存储总大小
     */
    public long getTotalSize() {
        // Adds up the capacity of every readable volume of type 0 or 1; other types add nothing.
        // Because the sum grows inside the loop, a reflection failure partway still returns the
        // volumes counted so far, and an early failure returns 0.
        long totalSize = 0;
        // 获得存储空间信息
        int sdk = Build.VERSION.SDK_INT;
        try {
            // 使用反射调用getVolumes获得StorageVolume
            Method getVolumes = StorageManager.class.getDeclaredMethod(
                    "getVolumes");
            // Each element is used only through its public type field and its getFsUuid,
            // isMountedReadable and getPath methods, all looked up by reflection on the element's
            // class.
            List<Object> storageVolumes = (List<Object>) getVolumes
                    .invoke(mStorageManager);

            for (Object storageVolume : storageVolumes) {
                int type = storageVolume.getClass().getField("type").getInt(storageVolume);
                LogUtil.d(TAG, "type: " + type);
                long total = 0;
                if (type == 1) {
                    long lTotal = 0;
                    String uuid = null;
                    // From O on, the size comes from StorageStatsManager by filesystem UUID, where
                    // null means the default volume. On N_MR1 only getPrimaryStorageSize is used,
                    // and below that lTotal stays 0, so the path fallback further down applies.
                    if (sdk >= Build.VERSION_CODES.O) {
                        Method getFsUuid = storageVolume.getClass().getDeclaredMethod("getFsUuid");
                        uuid = (String) getFsUuid.invoke(storageVolume);
                        lTotal = getTotalBytes(uuid);
                    } else if (sdk >= Build.VERSION_CODES.N_MR1) {
                        Method getPrimaryStorageSize = StorageManager.class.getMethod("getPrimaryStorageSize");
                        lTotal = (long) getPrimaryStorageSize.invoke(mStorageManager);
                    }
                    // The size lookup above runs before this check, so an unreadable volume still
                    // makes that call but is then skipped and adds nothing.
                    Method isMountedReadable = storageVolume.getClass().getDeclaredMethod("isMountedReadable");
                    boolean mountedReadable = (boolean) isMountedReadable.invoke(storageVolume);
                    if (!mountedReadable) {
                        continue;
                    }
                    Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                    File path = (File) getPath.invoke(storageVolume);
                    // Falls back to the mount path's size when the lookup gave no size (0, or -1
                    // when getTotalBytes failed).
                    lTotal = lTotal > 0 ? lTotal : path.getTotalSpace();
                    long lAvailable = path.getTotalSpace();
                    long lFree = path.getFreeSpace();
                    total = lTotal;
                } else if (type == 0) {
                    Method isMountedReadable = storageVolume.getClass().getDeclaredMethod("isMountedReadable");
                    boolean mountedReadable = (boolean) isMountedReadable.invoke(storageVolume);
                    if (!mountedReadable) {
                        continue;
                    }
                    Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                    File path = (File) getPath.invoke(storageVolume);
                    // Type 0 volumes always use the filesystem size of their mount path.
                    long lTotal = path.getTotalSpace();
                    long lFree = path.getFreeSpace();
                    long lAvailable = path.getTotalSpace();
                    total = lTotal;

                }
                totalSize = totalSize + total;
            }
        } catch (SecurityException se) {
            // 缺少权限：permission.PACKAGE_USAGE_STATS，请到应用详情中打开使用情况访问权限
            Log.e(TAG, "缺少权限：permission.PACKAGE_USAGE_STATS");
        } catch (Exception e) {
            // 获得信息失败
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getTotalSize: total=" + totalSize);
        return totalSize;
    }

    /**
     * @return 可用存储大小
     */
    public long getAvailableSize() {
        // The result is the sum of totals minus the sum of (total - free), which cancels to the
        // summed free space of the readable volumes. For example, one volume of 64 GB with 20 GB
        // free gives used 44 GB and available 20 GB.
        long totalSize = 0;
        long usedSize = 0;
        long availableSize = 0;
        // 获得存储空间信息
        int sdk = Build.VERSION.SDK_INT;
        try {
            // 使用反射调用getVolumes获得StorageVolume
            Method getVolumes = StorageManager.class.getDeclaredMethod(
                    "getVolumes");
            List<Object> storageVolumes = (List<Object>) getVolumes
                    .invoke(mStorageManager);

            for (Object storageVolume : storageVolumes) {
                int type = storageVolume.getClass().getField("type").getInt(storageVolume);
                LogUtil.d(TAG, "type: " + type);
                long total = 0;
                long used = 0;
                if (type == 1) {
                    long lTotal = 0;
                    String uuid = null;
                    if (sdk >= Build.VERSION_CODES.O) {
                        Method getFsUuid = storageVolume.getClass().getDeclaredMethod("getFsUuid");
                        uuid = (String) getFsUuid.invoke(storageVolume);
                        lTotal = getTotalBytes(uuid);
                    } else if (sdk >= Build.VERSION_CODES.N_MR1) {
                        Method getPrimaryStorageSize = StorageManager.class.getMethod("getPrimaryStorageSize");
                        lTotal = (long) getPrimaryStorageSize.invoke(mStorageManager);
                    }
                    Method isMountedReadable = storageVolume.getClass().getDeclaredMethod("isMountedReadable");
                    boolean mountedReadable = (boolean) isMountedReadable.invoke(storageVolume);
                    if (!mountedReadable) {
                        continue;
                    }
                    Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                    File path = (File) getPath.invoke(storageVolume);
                    lTotal = lTotal != 0 ? lTotal : path.getTotalSpace();
                    long lAvailable = path.getTotalSpace();
                    long lFree = path.getFreeSpace();
                    total = lTotal;
                    // Used space is the chosen total minus the path's free bytes, so whichever
                    // total was picked drops out of availableSize.
                    used = lTotal - lFree;

                } else if (type == 0) {
                    Method isMountedReadable = storageVolume.getClass().getDeclaredMethod("isMountedReadable");
                    boolean mountedReadable = (boolean) isMountedReadable.invoke(storageVolume);
                    if (!mountedReadable) {
                        continue;
                    }
                    Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                    File path = (File) getPath.invoke(storageVolume);
                    long lTotal = path.getTotalSpace();
                    long lFree = path.getFreeSpace();
                    long lAvailable = path.getTotalSpace();
                    total = lTotal;
                    used = lTotal - lFree;

                }
                totalSize = totalSize + total;
                usedSize = usedSize + used;
            }
            // Assigned only after the loop finishes, so any exception during the scan leaves the
            // result at 0.
            availableSize = totalSize - usedSize;
        } catch (SecurityException se) {
            // 缺少权限：permission.PACKAGE_USAGE_STATS，请到应用详情中打开使用情况访问权限
            Log.e(TAG, "缺少权限：permission.PACKAGE_USAGE_STATS");
        } catch (Exception e) {
            // 获得信息失败
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getAvailableSize: availableSize=" + availableSize);
        return availableSize;
    }

    /**
     * @param name 带web://或android://前缀的应用名
     * @return 对应应用的数据目录大小 -21表示无该应用 -22表示无权限
     */
    public long getDataSize(String name) {
        // A name with neither prefix returns -1, and a null name throws at startsWith.
        LogUtil.d(TAG, "getDataSize: " + name);
        long dataSize = -1;
        String pkgName;
        if (name.startsWith("web://")) {
            pkgName = name.substring(6);
            String userName = IPUserManager.getInstance().getCurrentUserName();
            String webAppDataPath = IPUserManager.getInstance().getUserAppDataPath(userName)
                    + File.separator
                    + pkgName
                    + "/data/";
            // 查询计算web应用的大小
            LogUtil.d(TAG, "getDataSize path=" + webAppDataPath);
            dataSize = getDirSize(new File(webAppDataPath));
        } else if (name.startsWith("android://")) {
            pkgName = name.substring(10);
            if (!PackageUtil.isPkgInstalled(mContext, pkgName)) {
                // 无该应用
                dataSize = -21;
                LogUtil.e(TAG, "getDataSize:not found this package!");
                return dataSize;
            } else {
                //检查权限
                if (!AndroidHelper.getInstance().checkHelper()) {
                    dataSize = -22;
                    LogUtil.e(TAG, "getDataSize:permission denyed!");
                    return dataSize;
                }
                LogUtil.d(TAG, "getDataSize: " + name + " end");
                dataSize = AndroidHelper.getInstance().getDataSize(pkgName);
            }
        }
        return dataSize;
    }

    /**
     * @param name 带web://或android://前缀的应用名
     * @return 应用所在目录的的大小 -22表示无权限 -21表示无该应用
     */
    public long getAppSize(String name) {
        LogUtil.d(TAG, "getAppSize: " + name);
        // Works like getDataSize but measures the app's own files: web apps under the web app root
        // path, and android packages through AndroidHelper.getAppSize.
        long dataSize = -1;
        String pkgName;
        if (name.startsWith("web://")) {
            pkgName = name.substring(6);
            // 获取web应用相关的数据
            String webAppPath = CoreConfig.getWebAppRootPath(mContext) + pkgName;
            // 查询计算web应用的大小
            LogUtil.d(TAG, "getAppSize path=" + webAppPath);
            dataSize = getDirSize(new File(webAppPath));
        } else if (name.startsWith("android://")) {
            // 获取android应用相关的数据
            pkgName = name.substring(10);
            if (!PackageUtil.isPkgInstalled(mContext, pkgName)) {
                // 无该应用
                dataSize = -21;
                LogUtil.e(TAG, "getAppSize:not found this package!");
                return dataSize;
            } else {
                //检查权限
                if (!AndroidHelper.getInstance().checkHelper()) {
                    dataSize = -22;
                    LogUtil.e(TAG, "getAppSize:permission denyed!");
                    return dataSize;
                }
                LogUtil.d(TAG, "getAppSize: " + name + " end");
                dataSize = AndroidHelper.getInstance().getAppSize(pkgName);
            }
        }
        return dataSize;
    }

    /**
     * @param category 存储空间种类
     * @return 类型为category种类存储空间大小 -22为无权限
     */
    public long getSizeByCategory(int category) {
        LogUtil.d(TAG, "getSizeByCategory: " + category);
        long size = -1;
        //检查权限
        if (!AndroidHelper.getInstance().checkHelper()) {
            size = -22;
            LogUtil.e(TAG, "getSizeByCategory:permission denyed!");
            return size;
        }
        LogUtil.d(TAG, "getSizeByCategory: " + category + " end");
        size = AndroidHelper.getInstance().getSizeByCategory(category);
        return size;
    }

    private long getTotalBytes(String uuid) {
        // Returns -1 when StorageStatsManager is missing or the query fails with one of the caught
        // errors. A malformed UUID string throws IllegalArgumentException, which is not caught
        // here and reaches the caller's catch instead.
        long result = -1;
        try {
            StorageStatsManager stats = mContext.getSystemService(StorageStatsManager.class);
            UUID appUuid = uuid == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuid);
            result = stats.getTotalBytes(appUuid);
        } catch (NoSuchFieldError | NoClassDefFoundError | NullPointerException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 把Byte为单位的文件大小，转换为B,KB,M,或者GB
     */
    private static String formatFileSize(long size) {
        // Uses the context held by IrisService, because this static method cannot reach mContext.
        return Formatter.formatFileSize(IrisService.getAppContext(), size);
    }

    private static long getDirSize(File dir) {
        // Returns 0 for null or non-directory input. Otherwise it adds up file lengths, counting
        // nested directories through recursive calls to this method.
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        // 目录无法读取时不计入
        if (files == null) {
            return dirSize;
        }
        for (File file : files) {
            if (file.isFile()) {
                dirSize += file.length();
            } else if (file.isDirectory()) {
                dirSize += getDirSize(file); // 递归调用继续统计
            }
        }
        return dirSize;
    }
}
