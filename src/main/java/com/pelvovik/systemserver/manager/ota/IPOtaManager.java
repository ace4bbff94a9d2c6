/*
 * Runs an over-the-air update from a zip of APKs. A request arrives through handleOtaMessage and
 * its path is checked. The zip is extracted on a pool thread, and each extracted APK is parsed and
 * sorted into one of three queues. Those queues are saved to the OtaUpdateInfo table and then
 * installed one package per step. Each successful install, reported through the package-install
 * callback, marks its row done and starts the next install; when every queue is empty, the
 * extraction folder is deleted and a sticky success message is broadcast. After a restart,
 * checkUpdateStatus rebuilds the queues from rows that are not yet marked updated, so an
 * interrupted update resumes.
 */
package com.pelvovik.systemserver.manager.ota;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;
import com.pelvovik.systemserver.manager.callback.IPackageInstallCallback;
import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.systemserver.room.IPRoomBuilder;
import com.pelvovik.systemserver.room.OtaUpdateInfo;
import com.pelvovik.systemserver.room.OtaUpdateInfoDao;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.utils.FileUtil;
import com.pelvovik.utils.IZipProgressCallback;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.ThreadUtil;
import com.pelvovik.utils.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPOtaManager {
    private static final String TAG = "IPOtaManager";

    /**
     * These are the values sent in the "status" extra of cmd 4 messages on the "irisos-ota"
     * channel. Negative values are failures, and STATUS_UPDATING is the only one sent together
     * with a progress value.
     */
    private static final int STATUS_FAILED = -1;
    private static final int STATUS_BEGIN = 0;
    private static final int STATUS_SUCCESS = 1;
    private static final int ERROR_INVALID_PATH = -2;
    private static final int ERROR_PERMISSION_DENIED = -3;
    private static final int ERROR_UNKNOWN = -4;
    private static final int STATUS_UPDATING = 2;

    /**
     * The three queues are shared by the install callback, the unzip callback and
     * checkUpdateStatus. updateSystem() drains mInstallFileList first, then mServerFileList, then
     * mHostFileList.
     */
    private List<String> mInstallFileList = new ArrayList<>();
    private List<String> mServerFileList = new ArrayList<>();
    private List<String> mHostFileList = new ArrayList<>();
    /**
     * The map is keyed by the APK's absolute path. installSucceeded uses it to ignore installs
     * that were not started by this update.
     */
    private Map<String, OtaUpdateInfo> mOtaUpdateInfoMap = new HashMap<>();
    /**
     * The pool thread in unzipOtaFile sets this before it unzips, and onDone reads it back to find
     * the extracted APKs.
     */
    private String mApkDir;
    private Context mContext;
    private final OtaUpdateInfoDao mDao;
    /**
     * The holder class builds the instance lazily, on the first getInstance call, and the JVM runs
     * that class initialisation only once.
     */
    private static class Holder {
        private static IPOtaManager INSTANCE = new IPOtaManager();
    }

    public static IPOtaManager getInstance() {
        return IPOtaManager.Holder.INSTANCE;
    }

    /**
     * The install callback is registered here, so install results reach this instance from the
     * moment it is first used. The app context and the Room database must already be available at
     * that point.
     */
    private IPOtaManager() {
        mContext = IrisService.getAppContext();
        AndroidHelper.getInstance().registerPackageInstallEventCallback(mPackageInstallCallback);

        mDao = IPRoomBuilder.getInstance().getRoomInstance().getOtaUpdateInfoDao();
    }

    public int setCheckUpdateInfoEventCallback(final long eventCallback) {
        return 0;
    }

    public int checkUpdateInfo() {
        LogUtil.d(TAG, "checkUpdateInfo");
        return 0;
    }

    /**
     * Returns false only when no row is pending. Otherwise it returns true and resumes installing.
     */
    public boolean checkUpdateStatus() {
        List<OtaUpdateInfo> updateInfos = mDao.getPendingUpdateInfos();
        if (updateInfos == null || updateInfos.isEmpty()) {
            return false;
        }

        PackageManager pm = mContext.getPackageManager();

        for (OtaUpdateInfo updateInfo : updateInfos) {
            LogUtil.i(TAG, "checkUpdateStatus updateInfo: " + updateInfo, true);
            try {
                PackageInfo packageInfo = pm.getPackageInfo(updateInfo.packageName, 0);
                long versionCode;
                // getLongVersionCode exists from API 28; older releases only have the int
                // versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
                String versionName = packageInfo.versionName;

                // Both the version code and the version name must match. For example, a row that
                // expects 5/"1.2" is marked updated when 5/"1.2" is installed, but it stays
                // pending, and is queued again, if 4/"1.1" is still installed.
                if (versionCode == updateInfo.versionCode && TextUtils.equals(versionName, updateInfo.versionName)) {
                    LogUtil.i(TAG, "checkUpdateStatus " + updateInfo.packageName + " has been updated", true);
                    updateInfo.isUpdated = true;
                    mDao.update(updateInfo);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
            }
        }

        // The rows are read again, so only rows still pending get queued. If none remain,
        // updateSystem goes straight to cleanup and the success broadcast.
        prepareUpdateList(mDao.getPendingUpdateInfos());
        updateSystem();

        return true;
    }

    /**
     * Entries are appended to the queues without clearing them first. The package-name split is
     * the same as in checkInstallFileList.
     */
    private void prepareUpdateList(List<OtaUpdateInfo> updateInfos) {
        for (OtaUpdateInfo updateInfo : updateInfos) {
            LogUtil.i(TAG, "prepareUpdateList updateInfo: " + updateInfo);
            if ("com.pelvovik.androidhelper".equals(updateInfo.packageName)) {
                mHostFileList.add(updateInfo.filePath);
            } else if (mContext.getPackageName().equals(updateInfo.packageName)) {
                mServerFileList.add(updateInfo.filePath);
            } else {
                mInstallFileList.add(updateInfo.filePath);
            }
            mOtaUpdateInfoMap.put(updateInfo.filePath, updateInfo);
        }
    }

    public int setDownloadFileEventCallback(final long eventCallback) {
        return 0;
    }

    public int downloadUpdateFile(final String name, final String vendor,
            final String version, final String latest_version) {
        LogUtil.d("downloadUpdateFile "
                + String.format("%s:%s:%s:%s", name, vendor, version, latest_version));
        return 0;
    }

    public int cancelDownload(final String name, final String vendor, final String version,
            final String latest_version) {
        LogUtil.d(TAG, "cancelDownload");
        return -1;
    }

    public int setUpdateSystemEventCallback(final long eventCallback) {
        return 0;
    }

    public int updateSystem(final String name, final String vendor,
            final String version, final String latest_version) {
        LogUtil.d(TAG,
                "updateSystem :" + String.format("%s:%s:%s:%s", name, vendor, version, latest_version));
        return 0;
    }

    /**
     * The work is posted to the platform looper and the method returns 0 at once.
     * clearApplicationUserData wipes this app's own data, which includes the OTA table.
     */
    public int clearData() {
        Looper looper = IPPlatformLooper.getInstance().getLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                final ActivityManager activityManager =
                        (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.clearApplicationUserData();
            }
        });
        return 0;
    }

    /**
     * A message with cmd 1 gets a cmd 2 reply on "irisos-ota". A message with cmd 3 starts an
     * update from its "path" extra. Any other cmd is ignored.
     */
    public void handleOtaMessage(final IXRMessage message) {
        final int cmd = message.getIntExtra("cmd");
        switch (cmd) {
            case 1:
                IXRMessage replyMessage = new IXRMessage();
                replyMessage.setChannel("irisos-ota");
                replyMessage.setIntExtra("cmd", 2);
                IXRAppManager.getInstance().broadcastMessage(replyMessage);
                break;
            case 3:
                updateSystem(message.getStringExtra("path"));
                break;
        }
    }

    private IPackageInstallCallback mPackageInstallCallback = new IPackageInstallCallback() {
        @Override
        public void installBeginning(String file) {
        }

        @Override
        public void installSucceeded(String file) {
            LogUtil.i(TAG, "installSucceeded :" + file, true);
            // Installs of files that are not in the current batch neither touch the database nor
            // advance the queue.
            if (mOtaUpdateInfoMap.containsKey(file)) {
                updateDB(file);
                updateSystem();
            }
        }

        @Override
        public void installFailed(String file) {
            LogUtil.e(TAG, "installFailed :" + file);
            // Every failure is reported as ERROR_UNKNOWN, whatever the file. The queue is not
            // advanced, so the remaining packages stay pending in the database.
            sendPackageInstallStatus(ERROR_UNKNOWN);
        }

        @Override
        public void installProcess(String file, int progress) {
        }
    };

    private void updateSystem(String otaFilePath) {
        // The path must be non-empty, end in ".zip" and exist. A path such as "/x/a.ZIP" fails the
        // suffix test.
        if (TextUtils.isEmpty(otaFilePath) ||
                !otaFilePath.endsWith(".zip") ||
                !new File(otaFilePath).exists()) {
            Log.e(TAG, "updateSystem failed invalid path:" + otaFilePath);
            sendPackageInstallStatus(ERROR_INVALID_PATH);
            return;
        }

        // Installing goes through the helper, so the update stops here if the helper check fails.
        if (!AndroidHelper.getInstance().checkHelper()) {
            Log.e(TAG, "updateSystem failed permission denied");
            sendPackageInstallStatus(ERROR_PERMISSION_DENIED);
            return;
        }

        // Clearing the queues and the table before a new package means that rows from an earlier
        // run cannot be resumed together with this one.
        reset();

        sendPackageInstallStatus(STATUS_BEGIN);
        unzipOtaFile(otaFilePath);
    }

    private void reset() {
        mHostFileList.clear();
        mServerFileList.clear();
        mInstallFileList.clear();
        mOtaUpdateInfoMap.clear();
        mDao.clear();
    }

    private IZipProgressCallback mZipProgressCallback = new IZipProgressCallback() {
        @Override
        public void onProgress(int progress) {
            LogUtil.d(TAG, "unzip ota file progress:" + progress);
            sendPackageInstallStatus(STATUS_UPDATING, progress);
        }

        @Override
        public void onError(String msg) {
            LogUtil.d(TAG, "unzip ota file failed error:" + msg);
            sendPackageInstallStatus(STATUS_FAILED);
        }

        @Override
        public void onDone() {
            LogUtil.i(TAG, "unzip ota file success", true);
            // Only direct children of the extraction folder whose names end in ".apk" are taken,
            // so APKs inside subfolders are not installed.
            File[] files = new File(mApkDir)
                    .listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.endsWith(".apk")) {
                                return true;
                            }
                            return false;
                        }
                    });

            // listFiles returns null when the folder is missing or cannot be read. That case, and
            // an archive without APKs, is reported as ERROR_INVALID_PATH.
            if (files != null && files.length > 0) {
                List<String> fileList = new ArrayList<>();

                for (File file : files) {
                    fileList.add(file.getAbsolutePath());
                }

                checkInstallFileList(fileList);
            } else {
                sendPackageInstallStatus(ERROR_INVALID_PATH);
            }
        }
    };

    private void unzipOtaFile(final String otaFilePath) {
        LogUtil.d(TAG, "unzipOtaFile :" + otaFilePath);

        // Extraction runs on the cached pool, so the caller returns right after the begin status
        // is sent. Progress, errors and completion then arrive through mZipProgressCallback.
        ThreadUtil.getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipUtil zipUtil = new ZipUtil(mZipProgressCallback);
                    mApkDir = CoreConfig.getOtaFilePath();

                    File file = new File(mApkDir);
                    // The previous extraction folder is deleted first, so leftover APKs from an
                    // earlier package are not installed again.
                    if (file.exists()) {
                        FileUtil.delete(file);
                    }

                    zipUtil.unzipFile(otaFilePath, mApkDir);
                } catch (IOException exception) {
                    // An IOException from unzipping is reported as an invalid path, the same as a
                    // bad input file.
                    Log.e(TAG, "unzipOtaFile failed IOException :" + otaFilePath);
                    sendPackageInstallStatus(ERROR_INVALID_PATH);
                }
            }
        });
    }

    private void sendPackageInstallStatus(int status) {
        LogUtil.i(TAG, "sendPackageInstallStatus status:" + status);
        IXRMessage message = new IXRMessage();
        message.setChannel("irisos-ota");
        message.setIntExtra("cmd", 4);
        message.setIntExtra("status", status);
        IXRAppManager.getInstance().broadcastMessage(message);
    }

    private void sendPackageInstallStatus(int status, int progress) {
        // Only progress values strictly between 0 and 100 are broadcast. A progress of 0 or 100
        // sends nothing, because begin and completion are reported separately.
        if (progress > 0 && progress < 100) {
            IXRMessage message = new IXRMessage();
            message.setChannel("irisos-ota");
            message.setIntExtra("cmd", 4);
            message.setIntExtra("status", status);
            message.setIntExtra("progress", progress);
            IXRAppManager.getInstance().broadcastMessage(message);
        }
    }

    private void sendSystemUpdateSuccessMsg(final String otaChannel) {
        LogUtil.d(TAG, "sendSystemUpdateSuccessMsg :" + otaChannel);
        IXRMessage message = new IXRMessage();
        message.setChannel(otaChannel);
        message.setIntExtra("cmd", 4);
        message.setIntExtra("status", STATUS_SUCCESS);
        // It is sent as a sticky message, so a listener that attaches after the update finished
        // still receives the success status.
        IXRAppManager.getInstance().broadcastStickyMessage(message);
    }

    private void updateDB(String file) {
        // The row is looked up by its file path. A path with no row is ignored.
        OtaUpdateInfo updateInfo = mDao.getInfoByPath(file);
        if (updateInfo != null) {
            updateInfo.isUpdated = true;
            mDao.update(updateInfo);
        }
    }

    private void checkInstallFileList(List<String> fileList) {
        for (String file : fileList) {
            OtaUpdateInfo updateInfo = new OtaUpdateInfo();
            // A single APK that cannot be parsed aborts the whole batch before anything is saved.
            // APKs that do not need an update are skipped and never queued.
            if (!updateInfo.parseUpdateInfo(mContext, file)) {
                sendPackageInstallStatus(ERROR_INVALID_PATH);
                return;
            } else if (!updateInfo.needUpdate()) {
                LogUtil.w(TAG, "checkInstallFileList no need to update:" + updateInfo.filePath,
                        true);
                continue;
            }

            if ("com.pelvovik.androidhelper".equals(updateInfo.packageName)) {
                mHostFileList.add(file);
            } else if (mContext.getPackageName().equals(updateInfo.packageName)) {
                mServerFileList.add(file);
            } else {
                mInstallFileList.add(file);
            }
            mOtaUpdateInfoMap.put(file, updateInfo);
        }
        // Rows are saved before the first install starts. If the process restarts during
        // installation, checkUpdateStatus can then find the unfinished rows.
        saveUpdateInfo();
        updateSystem();
    }

    private void saveUpdateInfo() {
        Collection<OtaUpdateInfo> updateInfoCollection = mOtaUpdateInfoMap.values();
        if (updateInfoCollection.size() > 0) {
            mDao.insert(updateInfoCollection.toArray(new OtaUpdateInfo[] {}));
        }
    }

    /**
     * Each call installs one package, and the next call comes from installSucceeded. For example,
     * with apps A and B, this app's package S and the helper H, the order is A, B, S, H.
     */
    private void updateSystem() {
        if (mInstallFileList.size() > 0) {
            AndroidHelper.getInstance().installPackage(mInstallFileList.remove(0));
        } else if (mServerFileList.size() > 0) {
            AndroidHelper.getInstance().installPackage(mServerFileList.remove(0));
        } else if (mHostFileList.size() > 0) {
            AndroidHelper.getInstance().installPackage(mHostFileList.remove(0));
        } else {
            // The extraction folder is deleted on a pool thread. The success message is sent
            // without waiting for the deletion to finish.
            ThreadUtil.getCachedPool().execute(new Runnable() {
                @Override
                public void run() {
                    File file = new File(CoreConfig.getOtaFilePath());
                    if (file.exists()) {
                        FileUtil.delete(file);
                    }
                }
            });
            sendSystemUpdateSuccessMsg("irisos-ota");
        }
    }

    public void testInstallApk() {
        LogUtil.d(TAG, "testInstallApk");
        // Runs the same update path as a cmd 3 message, using a fixed zip path.
        updateSystem("/sdcard/irisota/irisos-ota/test.zip");
    }
}
