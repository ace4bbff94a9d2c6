/*
 * Keeps one process-wide proxy for a bound remote virtual display service, so callers can launch,
 * show, hide, close and query app windows on it. init binds the service by action within the
 * caller's own package. When onServiceConnected fires, the proxy registers its callback stub and
 * replays any launch requests that arrived before the binder was available. Every other call
 * checks the binder field first and returns a fallback value while unbound; remote exceptions are
 * printed, not thrown. App-closed events from the service go to a single OnAppClosedCallback, with
 * the package name given a scheme prefix.
 */
package com.pelvovik.systemserver.virtualdisplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.virtualdisplay.IVirtualDisplay;
import com.pelvovik.virtualdisplay.IVirtualDisplayCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @FileDes VirtualService代理类
 */
public class VirtualDisplayProxy {
  /**
   * Log tag for this proxy.
   */
  private static final String TAG = "VirtualDisplayProxy";

  /**
   * Volatile so that the double-checked lock in getInstance never hands out a partly built
   * instance to another thread.
   */
  private static volatile VirtualDisplayProxy sInstance;
  private IVirtualDisplay mVirtualDisplayService = null;
  /**
   * Set by init and cleared by release, so unbindService runs at most once for each bind.
   */
  private final AtomicBoolean mInited = new AtomicBoolean(false);
  private Context mContext;
  private final Object mObject = new Object();
  private OnAppClosedCallback mAppClosedCallback;
  /**
   * Launch requests made before the service connects; they are replayed and cleared in
   * onServiceConnected.
   */
  private final List<PackageBean> packageBeanList = new ArrayList<>();

  /**
   * Holds the arguments of one deferred startActivityAtVirtualDisplay call until the binder
   * exists.
   */
  private static class PackageBean {
    String pkgName;
    String activityName;
    boolean visible;
    String message;

    PackageBean(String pkgName, String activityName, boolean visible, String message) {
      this.pkgName = pkgName;
      this.activityName = activityName;
      this.visible = visible;
      this.message = message;
    }
  }

  private final ServiceConnection mServiceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          LogUtil.d(TAG, "onServiceConnected ...");
          // The field is set before the replay loop, so each replayed launch takes the bound
          // branch and is not queued again.
          mVirtualDisplayService = IVirtualDisplay.Stub.asInterface(service);
          try {
            // If registerCallBack throws, the catch below is reached before the replay, and queued
            // requests stay in the list.
            mVirtualDisplayService.registerCallBack(mVirtualDisplayCallback);
            if (packageBeanList.size() > 0) {
              for (PackageBean packageBean : packageBeanList) {
                LogUtil.d(TAG, "onServiceConnected handle packageBean : " + packageBean.pkgName);
                startActivityAtVirtualDisplay(
                    packageBean.pkgName,
                    packageBean.activityName,
                    packageBean.visible,
                    packageBean.message);
              }
              // Cleared only after every queued bean has been sent.
              packageBeanList.clear();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Clearing the binder makes later calls queue launches and return fallbacks until the
          // next connect.
          mVirtualDisplayService = null;
        }
      };

  private final IVirtualDisplayCallBack.Stub mVirtualDisplayCallback =
      new IVirtualDisplayCallBack.Stub() {
        @Override
        public void onAppClosed(String pkgName, String className) throws RemoteException {
          LogUtil.d(TAG, "onAppClosed :" + pkgName);
          if (mAppClosedCallback != null) {
            // IPAppManager reads (startInfo, state): a window closed is a normal close.
            mAppClosedCallback.onAppClosed("android://" + pkgName, "close");
          }
        }
      };

  private VirtualDisplayProxy() {}

  /**
   * Lazily creates the singleton with double-checked locking on the class object.
   */
  public static VirtualDisplayProxy getInstance() {
    if (sInstance == null) {
      synchronized (VirtualDisplayProxy.class) {
        if (sInstance == null) {
          sInstance = new VirtualDisplayProxy();
        }
      }
    }
    return sInstance;
  }

  /** 初始化服务链接 */
  public void init(Context context) {
    LogUtil.d(TAG, "init ...");
    this.mContext = context;
    // The bind is by action, restricted to this context's own package, so the service must be
    // declared in the same app.
    Intent intent = new Intent("com.xr.action.bind_virtualdisplay");
    intent.setPackage(this.mContext.getPackageName());
    this.mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    // Set right after bindService is requested, whether or not the connection has arrived yet.
    mInited.set(true);
  }

  public void release() {
    // getAndSet makes a second release, or a release without init, a no-op.
    if (mInited.getAndSet(false)) {
      mContext.unbindService(mServiceConnection);
    }
  }

  public void setAppClosedCallback(OnAppClosedCallback callback) {
    LogUtil.d(TAG, "setAppClosedCallback ");
    mAppClosedCallback = callback;
  }

  public int startActivityAtVirtualDisplay(String packageName, String className, String message) {
    return startActivityAtVirtualDisplay(packageName, className, true, message);
  }

  /**
   * Returns -1 only when an explicit class name does not resolve to an activity; it returns 0 when
   * the request is queued, sent, or the remote call fails.
   */
  public int startActivityAtVirtualDisplay(
      String packageName, final String className, boolean visibility, String message) {
    LogUtil.d(TAG, "startActivityAtVirtualDisplay :" + packageName + ",activity name=" + className);
    // While unbound the request is stored with its visibility and message, and onServiceConnected
    // sends it later.
    if (mVirtualDisplayService == null) {
      LogUtil.d(TAG, "startActivityAtVirtualDisplay add package to packageBean list:" + packageName, true);
      PackageBean bean = new PackageBean(packageName, className, visibility, message);
      packageBeanList.add(bean);
    } else {
      String validName = className;
      if (!TextUtils.isEmpty(validName)) {
        Intent intent = new Intent();
        intent.setClassName(packageName, validName);

        // A non-empty class name must resolve through the package manager, e.g. a mistyped
        // activity returns -1 and nothing is sent.
        if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {
          Log.e(
              TAG,
              "startActivityAtVirtualDisplay " + packageName + " resolveActivity intent is null");
          return -1;
        }
      } else {
        // With no class name, the package's launch intent is looked up. If there is none, the XR
        // main entry from PackageUtil is used instead. If a launch intent exists, the empty name
        // is forwarded as-is.
        if (mContext.getPackageManager().getLaunchIntentForPackage(packageName) == null) {
          validName = PackageUtil.getXRActivityMainEntry(mContext, packageName);
          if (validName == null) {
            Log.e(
                TAG,
                "startActivityAtVirtualDisplay "
                    + packageName
                    + " lunchIntent and activity name is null");
          }
        }
      }
      // Visibility and message travel to the service in a Bundle under the keys "visible" and
      // "message".
      Bundle args = new Bundle();
      args.putBoolean("visible", visibility);
      args.putString("message", message);
      try {
        mVirtualDisplayService.startActivityAtVirtualDisplay(packageName, validName, args);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  public void hideWindow(String packageName) {
    LogUtil.d(TAG, "hideWindow: " + packageName);
    if (mVirtualDisplayService == null) {
      return;
    }
    try {
      mVirtualDisplayService.hideWindow(packageName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setWindowStatus(String packageName, boolean visible, boolean isFocus) {
    if (mVirtualDisplayService == null) {
      return;
    }
    try {
      mVirtualDisplayService.setWindowStatus(packageName, visible, isFocus);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void showWindow(String packageName) {
    LogUtil.d(TAG, "showWindow: " + packageName);
    if (mVirtualDisplayService == null) {
      return;
    }
    try {
      mVirtualDisplayService.showWindow(packageName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void closeWindow(String packageName) {
    LogUtil.i(TAG, "closeWindow: " + packageName, true);
    if (mVirtualDisplayService == null) {
      return;
    }
    try {
      mVirtualDisplayService.closeWindow(packageName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String findPackageFromWindowInfoIndex(int pid, int uid, int wid) {
    LogUtil.d(
        TAG,
        "findPackageFromWindowInfoIndex: "
            + String.format(Locale.CHINESE, "(%d: %d: %d)", pid, uid, wid));
    // Returns an empty string both when unbound and when the remote call fails.
    if (mVirtualDisplayService == null) {
      return "";
    }
    String ret = "";
    try {
      ret = mVirtualDisplayService.findPackageFromWindowInfoIndex(pid, uid, wid);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public int findWindowIdForPackage(String packageName) {
    int[] info = findWindowIndexForPackage(packageName);
    // info is the array from findWindowIndexForPackage, so a missing window gives its default
    // first element, -1.
    return info != null ? info[0] : -1;
  }

  public int[] findWindowIndexForPackage(String packageName) {
    LogUtil.d(TAG, "findWindowIndexForPackage " + packageName);
    int[] res = null;
    if (mVirtualDisplayService != null) {
      try {
        res = mVirtualDisplayService.getWindowIndexByPkg(packageName);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The default {-1, -1, 0} is used when unbound, when the remote call throws, or when it
    // returns null.
    if (res == null) {
      res = new int[] {-1, -1, 0};
    }
    return res;
  }

  public List<String> getPackageListInPelvoVik() {
    LogUtil.d(TAG, "getPackageListInPelvoVik");
    // An empty list is returned while unbound or if the remote call throws.
    List<String> packageList = new ArrayList<>();
    if (mVirtualDisplayService != null) {
      try {
        packageList = mVirtualDisplayService.getPackageListInPelvoVik();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return packageList;
  }

  public void setAppStatus(int status) {
    LogUtil.d(TAG, "setAppStatus: status=" + status);
    try {
      if (mVirtualDisplayService != null) {
        mVirtualDisplayService.setAppStatus(status);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setAppStatusByName(String packageName, int status) {
    LogUtil.d(TAG, "setAppStatusByName: packageName=" + packageName + ",status=" + status);
    try {
      if (mVirtualDisplayService != null) {
        mVirtualDisplayService.setAppStatusByName(packageName, status);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getPid() {
    // -2 means the AndroidHelper check failed. -1 means the service is unbound or the remote call
    // threw.
    if (!AndroidHelper.getInstance().checkHelper()) {
      return -2;
    }
    if (mVirtualDisplayService == null) {
      return -1;
    }
    try {
      return mVirtualDisplayService.getPid();
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }
}
