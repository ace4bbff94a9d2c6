/*
 * Keeps a registry of remote net services, one per protocol number. Each service registers through
 * the binder service that init() publishes as "netservice_manager", sending a Bundle with a name,
 * a protocol and an IBinder. Connect, disconnect, PIN and scan requests look up the service by
 * protocol and go to its binder through IPNetServiceUtil; they return -1 when no service owns that
 * protocol. Each registered service gets a callback stub, whose "onEventCallback" events fan out
 * to every local INetServiceManagerCallback, and a death recipient, which drops the service when
 * its binder dies. All registry access holds the IPNetServiceManager class lock.
 */
package com.pelvovik.systemserver.manager.netservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.netservice.INetServiceCallback;
import com.pelvovik.netservice.INetServiceManager;
import com.pelvovik.netservice.NetServiceInfo;
import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IPNetServiceManager {
    private static final String TAG = "IPNetServiceManager";

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance.
     */
    private volatile static IPNetServiceManager sInstance;
    /**
     * Maps protocol to service; guarded by the IPNetServiceManager.class lock, which getInstance
     * also uses.
     */
    private final Map<Integer, NetServiceBean> mNetServiceMap = new HashMap<>();
    // Iterated on binder threads while clients register and unregister.
    private Set<INetServiceManagerCallback> mCallbackList = new CopyOnWriteArraySet<>();

    private IPNetServiceManager() {

    }

    public static IPNetServiceManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (IPNetServiceManager.class) {
            if (sInstance == null) {
                sInstance = new IPNetServiceManager();
            }
        }

        return sInstance;
    }

    public int registerNetService(Bundle netServiceBundle) {

        NetServiceBean netServiceBean = getNetService(netServiceBundle);
        if (netServiceBean == null) {
            LogUtil.e(TAG, "registerNetService invalid net service ");
            return -1;
        }

        // One service per protocol: a second registration for the same protocol fails until the
        // first one's binder dies and frees it.
        synchronized (IPNetServiceManager.class) {
            NetServiceBean old = mNetServiceMap.get(netServiceBean.protocol);
            if (old != null) {
                LogUtil.e(TAG, "registerNetService failed ,duplicate net  service protocol :" + netServiceBean.protocol);
                return -1;
            }
            try {
                // Linking before the put means a binder that is already dead throws here and is
                // never stored.
                netServiceBean.binder.linkToDeath(new NetServiceDeathRecipient(netServiceBean), 0);
                mNetServiceMap.put(netServiceBean.protocol, netServiceBean);
                Looper looper = IPPlatformLooper.getInstance().getLooper();
                Handler handler = new Handler(looper);
                // The callback stub is handed to the service later, on the platform looper thread,
                // so that remote call runs without the registry lock.
                handler.post(() ->
                        IPNetServiceUtil.registerNetServiceCallback(netServiceBean.binder, new NetServiceCallbackImpl(netServiceBean)));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int connect(NetServiceInfo netServiceInfo) {

        LogUtil.d(TAG, "connect service protocol:" + netServiceInfo.protocol);
        synchronized (IPNetServiceManager.class) {
            // The lock is held across the remote call, so the service cannot be removed between
            // the lookup and its use.
            NetServiceBean netServiceBean = mNetServiceMap.get(netServiceInfo.protocol);
            if (netServiceBean == null) {
                Log.e(TAG, "connect failed ,netServiceBean is null");
                return -1;
            }
            return IPNetServiceUtil.connect(netServiceBean.binder, netServiceInfo);
        }
    }

    public int disconnect(NetServiceInfo netServiceInfo) {
        synchronized (IPNetServiceManager.class) {
            NetServiceBean netServiceBean = mNetServiceMap.get(netServiceInfo.protocol);
            if (netServiceBean == null) {
                return -1;
            }
            return IPNetServiceUtil.disconnect(netServiceBean.binder, netServiceInfo);
        }
    }

    public int confirmPin(int protocol, String pin) {
        synchronized (IPNetServiceManager.class) {
            NetServiceBean netServiceBean = mNetServiceMap.get(protocol);
            if (netServiceBean == null) {
                return -1;
            }
            return IPNetServiceUtil.confirmPin(netServiceBean.binder, pin);
        }
    }

    public int startScan(int protocol) {
        synchronized (IPNetServiceManager.class) {
            NetServiceBean netServiceBean = mNetServiceMap.get(protocol);
            if (netServiceBean == null) {
                return -1;
            }
            return IPNetServiceUtil.startScan(netServiceBean.binder);
        }

    }

    public int stopScan(int protocol) {
        synchronized (IPNetServiceManager.class) {
            NetServiceBean netServiceBean = mNetServiceMap.get(protocol);
            if (netServiceBean == null) {
                return -1;
            }
            return IPNetServiceUtil.stopScan(netServiceBean.binder);
        }
    }

    public void registerNetServiceManagerCallback(INetServiceManagerCallback callback) {
        // A set, so adding the same callback twice keeps only one entry.
        mCallbackList.add(callback);
    }

    public void unregisterNetServiceManagerCallback(INetServiceManagerCallback callback) {
        mCallbackList.remove(callback);
    }


    private void removeNetService(NetServiceBean netServiceBean) {
        synchronized (IPNetServiceManager.class) {
            LogUtil.d(TAG, "removeNetService protocol:" + netServiceBean.protocol);
            // Freeing the protocol key lets a new service register for it.
            mNetServiceMap.remove(netServiceBean.protocol);
        }
    }

    public static class NetServiceBean {
        String name;
        int protocol;
        IBinder binder;

        public NetServiceBean() {

        }

        public int getProtocol() {
            return protocol;
        }

        /**
         * Only the binder is required; the name and protocol fall back to defaults when the Bundle
         * lacks them.
         */
        boolean isValid() {
            return binder != null;
        }

        @Override
        public String toString() {
            return "NetServiceBean{" +
                    "name='" + name + '\'' +
                    ", protocol=" + protocol +
                    ", binder=" + binder +
                    '}';
        }
    }

    private static class NetServiceDeathRecipient implements IBinder.DeathRecipient {
        NetServiceBean mNetServiceBean;

        NetServiceDeathRecipient(NetServiceBean netServiceBean) {
            mNetServiceBean = netServiceBean;
        }

        @Override
        public void binderDied() {
            // Removes this recipient's registration before the entry is dropped from the registry.
            mNetServiceBean.binder.unlinkToDeath(this, 0);
            IPNetServiceManager.getInstance().removeNetService(mNetServiceBean);
        }
    }

    private NetServiceBean getNetService(Bundle netServiceBundle) {
        NetServiceBean netServiceBean = new NetServiceBean();
        netServiceBean.name =
                netServiceBundle.getString("name", "unknown");
        // A Bundle without "protocol" yields 0, so such a service is registered under protocol 0.
        netServiceBean.protocol =
                netServiceBundle.getInt("protocol");

        netServiceBean.binder = netServiceBundle.getBinder("binder");
        if (!netServiceBean.isValid()) {
            return null;
        }

        return netServiceBean;
    }

    private class NetServiceCallbackImpl extends INetServiceCallback.Stub {
        NetServiceBean mNetServiceBean;

        NetServiceCallbackImpl(NetServiceBean netServiceBean) {
            mNetServiceBean = netServiceBean;
        }

        @Override
        public void onEvent(Bundle bundle) throws RemoteException {
            // Set before reading the parcelable, so the Bundle can unmarshal NetServiceInfo with
            // the right class loader.
            bundle.setClassLoader(NetServiceInfo.class.getClassLoader());
            String event = bundle.getString("event");
            // Only "onEventCallback" is acted on; other event names are ignored, and a missing pin
            // becomes "".
            switch (event) {
                case "onEventCallback":
                    NetServiceInfo netServiceInfo = bundle.getParcelable("netserviceinfo");
                    int error = bundle.getInt("error");
                    int eventType = bundle.getInt("eventType");
                    String pin = bundle.getString("pin", "");
                    // Iterates a snapshot of the CopyOnWriteArraySet, so callbacks added or
                    // removed meanwhile do not affect this event.
                    Iterator<INetServiceManagerCallback> iterator = mCallbackList.iterator();
                    while (iterator.hasNext()) {
                        INetServiceManagerCallback callback = iterator.next();
                        callback.onEvent(error, eventType, netServiceInfo, pin);
                    }

                    break;
                default:
            }
        }

    }


    public interface INetServiceManagerCallback {
        /**
         * Receives events forwarded from a registered net service.
         */
        void onEvent(int error, int eventType, NetServiceInfo netService, String pin);
    }


    private static class NetServiceManagerImpl extends INetServiceManager.Stub {

        @Override
        public int registerNetService(Bundle bundle) throws RemoteException {
            LogUtil.d(TAG, "registerNetService protocol :" + bundle.getInt("protocol"));
            // Incoming binder registrations go to the singleton, and its return value becomes the
            // remote caller's result.
            return IPNetServiceManager.getInstance().registerNetService(bundle);

        }
    }

    public void init() {
        // Publishes the registration stub first, then calls MiracastNetService.register().
        ServiceManager.getInstance().addService("netservice_manager", new NetServiceManagerImpl());
        MiracastNetService.getInstance().register();


    }
}
