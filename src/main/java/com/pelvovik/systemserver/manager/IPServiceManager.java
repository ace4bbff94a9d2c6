/*
 * Keeps a registry of binders by name, served over binder through the IServiceManager stub that
 * getService() returns. Only callers in this process may add services. Each add links a death
 * recipient, and both adds and deaths are broadcast to every registered callback as SERVICE_ADDED
 * or SERVICE_REMOVED. Any caller may look up a name. The concurrent map and copy-on-write list let
 * binder threads add, look up and notify without explicit locking.
 */
package com.pelvovik.systemserver.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvovik.servicemanager.IServiceManager;
import com.pelvovik.servicemanager.IServiceManagerCallback;
import com.pelvovik.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPServiceManager {
    private static final String TAG = "IPServiceManager";
    public static final int SERVICE_ADDED = 0;
    public static final int SERVICE_REMOVED = 1;
    /**
     * Adding a name again replaces its binder. The old binder's death recipient then finds a
     * different value and does nothing.
     */
    private Map<String, IBinder> mBinderMap = new ConcurrentHashMap<>();
    private ServiceManager mServiceManager = new ServiceManager();
    /**
     * Copy-on-write, so notification loops iterate over a snapshot while callbacks register or
     * unregister.
     */
    private List<IServiceManagerCallback> mCallbackList = new CopyOnWriteArrayList<>();


    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private static IPServiceManager INSTANCE = new IPServiceManager();
    }

    private IPServiceManager() {

    }

    public static IPServiceManager getInstance() {
        return IPServiceManager.Holder.INSTANCE;
    }

    /**
     * Returns the stub itself, which is the object to publish so other components can reach this
     * registry.
     */
    public IBinder getService() {
        return mServiceManager;
    }

    /**
     * Linked to each added binder. When that binder's process dies, its name is dropped and every
     * callback is told, unless the name was re-added with another binder meanwhile.
     */
    private class BinderDied implements IBinder.DeathRecipient {

        String name;
        IBinder binder;
        BinderDied(String name, IBinder binder) {
            this.name = name;
            this.binder = binder;
        }

        @Override
        public void binderDied() {
            LogUtil.d(TAG, "binder died name: " + name, true);
            if (!mBinderMap.remove(name, binder)) {
                return;
            }
            for (IServiceManagerCallback callback : mCallbackList) {
                try {
                    callback.onEvent(name,SERVICE_REMOVED);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ServiceManager extends IServiceManager.Stub{

        @Override
        public boolean addService(String name, IBinder binder) throws RemoteException {
            // Only callers from this process may register services
            if (getCallingPid() != android.os.Process.myPid()) {
                LogUtil.e(TAG, String.format("addService  %s permission denied pid:%d", name, getCallingPid()));
                return false;
            }
            if (!TextUtils.isEmpty(name) && binder != null) {
                mBinderMap.put(name, binder);
                // The recipient keeps this exact binder, so its later death can remove only this
                // registration.
                binder.linkToDeath(new BinderDied(name, binder), 0);
                // Each callback is wrapped separately, as in binderDied, so a client that died
                // without unregistering does not stop the others or fail the add.
                for (IServiceManagerCallback callback : mCallbackList) {
                    try {
                        callback.onEvent(name,SERVICE_ADDED);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public IBinder getService(String name) throws RemoteException {
            // Null, empty and unknown names all yield null.
            if (TextUtils.isEmpty(name)) {
                return null;
            } else {
                return mBinderMap.get(name);
            }
        }

        @Override
        public void registerCallback(IServiceManagerCallback callback) throws RemoteException {
            // Repeat registrations are skipped, as judged by equals on the callback object.
            if (!mCallbackList.contains(callback)) {
                mCallbackList.add(callback);
            }
        }

        @Override
        public void unregisterCallback(IServiceManagerCallback callback) throws RemoteException {
            if (mCallbackList.contains(callback)) {
                mCallbackList.remove(callback);
            }
        }
    }
}
