/*
 * Sends commands to a runner over a binder. Each public method fills a Bundle whose "command"
 * entry names the operation, adds its arguments under fixed keys, passes it to handleCommand and
 * reads the reply Bundle. handleCommand wraps the binder with IRunner.Stub.asInterface on each
 * call and turns a RemoteException into a null reply. Callers map a null reply to a fallback: -1
 * for integer results, and null or an empty string otherwise. The class has only static members
 * and keeps no state between calls.
 */
package com.pelvovik.systemserver.manager.runner;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.pelvovik.runner.AppProcessInfo;
import com.pelvovik.runner.IRunner;
import com.pelvovik.runner.RunnerPackageBean;
import com.pelvovik.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class IPRunnerUtil {

    private static final String TAG = "IPRunnerUtil";

    /**
     * Key the runner reads to pick the operation. Every request sets it, and the other keys sent
     * depend on which command it names.
     */
    private static final String COMMAND = "command";

    public static ArrayList<RunnerPackageBean> getPackageList(IBinder runnerBinder) {

        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "getPackageList");
        Bundle bundle = handleCommand(runnerBinder, sendBundle);
        if (null != bundle) {
            // The reply's class loader is set before reading parcelables so that RunnerPackageBean
            // can be found when the list is unparcelled.
            bundle.setClassLoader(RunnerPackageBean.class.getClassLoader());
            ArrayList<RunnerPackageBean> packageList = bundle.getParcelableArrayList("packageList");
            if (null != packageList) {
                return packageList;
            }
        }

        // Returns null, not an empty list, when the call fails or the reply has no "packageList"
        // entry, so callers must check for null.
        return null;
    }

    public static void registerRunnerCallback(IBinder runnerBinder, IPRunnerManager.RunnerCallbackImpl runnerCallback) {

        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "registerCallback");
        sendBundle.putBinder("callback", runnerCallback);
        // The reply is discarded, so a failed registration is not reported to the caller.
        handleCommand(runnerBinder, sendBundle);
    }

    public static int openApp(IBinder runnerBinder, String packageName, String data) {

        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "openApp");
        sendBundle.putString("packageName", packageName);
        sendBundle.putString("message", data);
        Bundle bundle = handleCommand(runnerBinder, sendBundle);
        if (null != bundle) {
            // A reply without "ret" also yields -1, the same value as a failed call.
            return bundle.getInt("ret", -1);
        }
        return -1;
    }

    /**
     * The boolean flag tells whether the file is sent as an opened file descriptor or as its path.
     */
    public static int installPackage(IBinder runnerBinder, String filePath,
            boolean isUsingFD) {

        LogUtil.d(TAG, "installPackage usingFD: " + isUsingFD);
        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "installPackage");
        if (isUsingFD) {
            try {
                // A missing file throws FileNotFoundException, which is caught below, so the
                // method returns -1.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
                        new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                sendBundle.putParcelable("fd", pfd);
                Bundle bundle = handleCommand(runnerBinder, sendBundle);
                // The local descriptor is closed once the call returns. Binder duplicates a
                // descriptor written into a parcel, so the copy the runner received stays open.
                pfd.close();
                if (null != bundle) {
                    return bundle.getInt("ret", -1);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // In path mode only the string is sent, so the runner must be able to open that path
            // itself.
            sendBundle.putString("filePath", filePath);
            Bundle bundle = handleCommand(runnerBinder, sendBundle);
            if (null != bundle) {
                return bundle.getInt("ret", -1);
            }
        }

        return -1;
    }

    public static int uninstallPackage(IBinder runnerBinder, String packageName) {

        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "uninstallPackage");
        sendBundle.putString("packageName", packageName);
        Bundle bundle = handleCommand(runnerBinder, sendBundle);
        if (null != bundle) {
            return bundle.getInt("ret", -1);
        }

        return -1;
    }

    private static Bundle handleCommand(IBinder runnerBinder, Bundle bundle) {
        // asInterface gives the local object when the binder lives in this process and a proxy
        // otherwise.
        IRunner runner = IRunner.Stub.asInterface(runnerBinder);
        try {
            return runner.handleCommand(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int closeApp(IBinder runnerBinder, String packageName) {
        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "closeApp");
        sendBundle.putString("packageName", packageName);
        Bundle bundle = handleCommand(runnerBinder, sendBundle);
        if (null != bundle) {
            return bundle.getInt("ret", -1);
        }
        return -1;
    }

    public static String getAppName(IBinder binder, int pid, int uid, int windowId) {
        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "getAppName");
        sendBundle.putInt("pid", pid);
        sendBundle.putInt("uid", uid);
        sendBundle.putInt("windowId", windowId);
        Bundle bundle = handleCommand(binder, sendBundle);
        if (null != bundle) {
            // An empty string, not null, means no name was obtained, whether the call failed or
            // the reply lacked "packageName".
            return bundle.getString("packageName", "");
        }
        return "";
    }

    public static AppProcessInfo getAppProcessInfo(IBinder binder, String packageName) {

        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "getAppProcessInfo");
        sendBundle.putString("packageName", packageName);

        Bundle bundle = handleCommand(binder, sendBundle);
        if (null != bundle) {
            bundle.setClassLoader(AppProcessInfo.class.getClassLoader());
            AppProcessInfo appInfo = bundle.getParcelable("appInfo");
            // Can be null when a reply arrives without "appInfo"; only a failed call yields the
            // placeholder built with -1, -1 below.
            return appInfo;
        }

        return new AppProcessInfo(-1, -1);
    }

    public static String[] getRunningAppList(IBinder binder) {
        Bundle sendBundle = new Bundle();
        sendBundle.putString(COMMAND, "getRunningAppList");
        Bundle bundle = handleCommand(binder, sendBundle);
        if (null != bundle) {
            // Null both on a failed call and when the reply has no "appList".
            return bundle.getStringArray("appList");
        }

        return null;
    }
}
