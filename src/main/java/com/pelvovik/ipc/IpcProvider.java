/*
 * Keeps a registry of named services published by other processes and connects those processes
 * through Unix socket pairs, all reached through ContentProvider.call with the method strings
 * declared below. A server publishes its binder with addService. A client calling getService gets
 * one SOCK_SEQPACKET pair per client/server connection key: one end goes to the server through its
 * binder and the other is returned to the caller. Processes also register a notifier binder, and
 * service additions and removals are broadcast to every notifier from a dedicated handler thread,
 * which is also where removed services finally leave the registry. A notifier binder's death drops
 * that process's notifier, schedules removal of its services and closes its socket pairs.
 */
package com.pelvovik.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import com.pelvovik.utils.LogUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IpcProvider extends ContentProvider {

    /**
     * Log tag, also reused by the inner classes.
     */
    private static final String TAG = "IpcProvider";
    /// Service 新增通知消息 ID
    private static final int SERVICE_ADDED = 0;
    /// Service 移除通知消息ID
    private static final int SERVICE_REMOVED = 1;
    /**
     * Method names accepted by call(); any other name makes call() return null.
     */
    public static final String ADD_SERVICE = "addService";
    public static final String REMOVE_SERVICE = "removeService";
    public static final String GET_SERVICE = "getService";
    public static final String GET_SERVICE_SYNC_HANDLE = "getServiceSyncHandle";
    public static final String SYNC_IPC_CONTROLLER_PTR = "syncIpcControllerPtr";
    public static final String QUERY = "query";
    public static final String REG_NOTIFY = "reg_notify";
    public static final String GET_SERVICE_LIST = "getServiceList";

    /**
     * Runs the looper that delivers SERVICE_ADDED and SERVICE_REMOVED broadcasts off the binder
     * threads that run call().
     */
    private MyHandlerThread mHandlerThread;
    /**
     * Created in onCreate with mHandlerThread as its callback, so every posted message reaches
     * MyHandlerThread.handleMessage.
     */
    private Handler mHandler;

    //  IPC controller pointer map, key is pid
    private ConcurrentMap<Integer, Long> mIpcControllerPtrs = new ConcurrentHashMap<>();
    //  Client process start time
    private ConcurrentMap<Integer, Long> mClientProcessStartTimes = new ConcurrentHashMap<>();
    //  Notification of process start and exit, key is "[pid]_[namespace desc]"
    private ConcurrentMap<String, IBinder> mProcessNotifier = new ConcurrentHashMap<>();
    //  Service information registered by the process, key is service name
    private ConcurrentMap<String, IpcServerInfo> mServiceInfos = new ConcurrentHashMap<>();
    //  Socket pair of all created processes, such as S[1234]_C[4567], key is connection identifier
    private ConcurrentMap<String, ParcelFileDescriptor[]> mProcessPairs = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        // The thread must be started before getLooper(), because HandlerThread.getLooper() returns
        // null for a thread that is not alive and otherwise waits until the looper is ready.
        mHandlerThread = new MyHandlerThread("IpcProviderHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerThread);
        LogUtil.i(TAG, "onCreate");
        return true;
    }

    @Override
    public void shutdown() {
        LogUtil.i(TAG, "shutdown");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        if (ADD_SERVICE.equals(method)) {
            return AddService(extras);
        }
        if (REMOVE_SERVICE.equals(method)) {
            return RemoveService(extras);
        }
        if (GET_SERVICE.equals(method)) {
            return GetService(extras);
        }
        if (GET_SERVICE_SYNC_HANDLE.equals(method)) {
            return GetServiceSyncHandle(extras);
        }
        if (SYNC_IPC_CONTROLLER_PTR.equals(method)) {
            return SyncIpcControllerPtr(extras);
        }
        if (REG_NOTIFY.equals(method)) {
            return RegisterNotify(extras);
        }
        if (QUERY.equals(method)) {
            return QueryService(extras);
        }
        if (GET_SERVICE_LIST.equals(method)) {
            return GetServiceList(extras);
        }
        return null;
    }

    /**
     * No rows are ever stored; the ContentProvider data methods are inert and all traffic goes
     * through call().
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reads "name", "namespaceDesc", "pid" and "uid" from the request and answers with "isExist".
     * On the first lookup for a given client/server pair it also returns "serverFd" and pushes the
     * other socket end to the server. On later lookups for the same pair, "isFirst" is false and
     * no descriptor is sent to either side.
     */
    private synchronized Bundle GetService(Bundle extra) {
        String serviceName = extra.getString("name");

        Bundle bundleRes = new Bundle();
        if (!mServiceInfos.containsKey(serviceName)) {
            bundleRes.putBoolean("isExist", false);
            LogUtil.w(TAG, "IpcProvider doesn't contain Service: " + serviceName);
            return bundleRes;
        }

        IpcServerInfo serverInfo = mServiceInfos.get(serviceName);
        //  The service is registered by process, but the process may be killed
        if (serverInfo == null) {
            bundleRes.putBoolean("isExist", false);
            LogUtil.w(TAG, "IpcProvider has broken Service: " + serviceName);
            return bundleRes;
        }

        String clientNamespaceDesc = extra.getString("namespaceDesc");
        int clientPid = extra.getInt("pid", 0);
        int clientUid = extra.getInt("uid", 0);
        // Keys follow getProcessKey, for example a client pid 1200 with namespace "ns" and a
        // server pid 800 without one give a connection key of S[800]_C[1200_ns].
        String clientKey = getProcessKey(clientPid, clientNamespaceDesc);
        String serverKey = getProcessKey(serverInfo.mServerPid, serverInfo.mNamespaceDesc);
        String connectionKey = getConnectionKey(clientKey, serverKey);
        LogUtil.i(TAG, "get service:" + serviceName + " connectionKey:" + connectionKey);

        bundleRes.putBoolean("isExist", true);
        boolean isFirst = false;
        try {
            //  Protect getting or creating SocketPair only one application process is building a connection
            ParcelFileDescriptor[] socketPair = mProcessPairs.get(connectionKey);
            // Pairs are cached per connection key and never recreated while present, so a client
            // asking for a second service in the same server process reuses the pair created the
            // first time.
            if (socketPair == null) {
                socketPair = createSocketPair();
                // A null from createSocketPair means socketpair failed; call() then returns null
                // with nothing cached.
                if (socketPair == null) {
                    return null;
                }
                mProcessPairs.put(connectionKey, socketPair);
                isFirst = true;
            }

            // The end is chosen by comparing pids, so the roles depend only on which pid is lower.
            // With client pid 100 and server pid 800, the end stored as clientFd is socketPair[0]
            // and serverFd is socketPair[1]. With the pids reversed, the roles swap.
            ParcelFileDescriptor clientFd = (clientPid < serverInfo.mServerPid) ? socketPair[0] : socketPair[1];
            ParcelFileDescriptor serverFd = (clientPid < serverInfo.mServerPid) ? socketPair[1] : socketPair[0];

            IIpc proxy = IIpc.Stub.asInterface(serverInfo.mBinder);
            //  Notify the server
            proxy.onServiceFdCreated(serviceName, isFirst ? clientFd : null, clientPid, clientUid, clientNamespaceDesc);

            //  Give client Server information, including server Fd
            bundleRes.putInt("serverPid", serverInfo.mServerPid);
            bundleRes.putString("serverNamespaceDesc", serverInfo.mNamespaceDesc);
            bundleRes.putString("protocol", serverInfo.mServiceProtocol);
            bundleRes.putString("desc", serverInfo.mServiceDesc);
            bundleRes.putInt("characteristics", serverInfo.mCharacteristics);
            bundleRes.putBoolean("isFirst",isFirst);
            // The matching end is returned to the caller only together with isFirst, mirroring the
            // descriptor sent to the server above.
            if (isFirst) {bundleRes.putParcelable("serverFd",serverFd);}
            return bundleRes;
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getService Failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns "count" plus entries "Service0" to "Service<count-1>". An empty protocol or "ALL"
     * selects every service; any other value must match mServiceProtocol exactly.
     */
    private synchronized Bundle GetServiceList(Bundle extra) {
        String protocol = extra.getString("protocol");
        int count = 0;
        Bundle bundleRes = new Bundle();
        for (Map.Entry<String, IpcServerInfo> mapentry : mServiceInfos.entrySet()) {
            IpcServerInfo serviceinfo = mapentry.getValue();
            if (protocol.equals("") || protocol.equals("ALL") || (serviceinfo.mServiceProtocol.equals(protocol))) {
                // Each listed entry is a fresh copy with a null binder, so listing never hands out
                // a service binder; QueryService is the call that does.
                IpcServerInfo info = new IpcServerInfo();
                info.init(serviceinfo.mServiceName, serviceinfo.mServiceProtocol, serviceinfo.mServiceDesc, serviceinfo.mNamespaceDesc, serviceinfo.mServerPid, serviceinfo.mCharacteristics, null);
                bundleRes.putSerializable("Service" + count, info);
                count++;
            }
        }
        bundleRes.putInt("count", count);
        return bundleRes;
    }

    /**
     * Creates a fresh pair on every call, with nothing cached. End [0] is returned to the caller
     * as "syncHandle" and end [1] is sent to the server along with the client's pid and tid.
     * Missing or unknown serviceName gives null.
     */
    private synchronized Bundle GetServiceSyncHandle(Bundle extra) {
        Bundle bundleRes = new Bundle();
        String serviceName = extra.getString("serviceName");
        if (TextUtils.isEmpty(serviceName)) {
            LogUtil.e(TAG, "getServiceSyncHandle empty serviceName");
            return null;
        }
        if (!mServiceInfos.containsKey(serviceName)) {
            LogUtil.e(TAG, "getServiceSyncHandle has no this serviceName:" + serviceName);
            return null;
        }
        int clientPid = extra.getInt("clientPid");
        int clientTid = extra.getInt("clientTid");
        try {
            ParcelFileDescriptor[] parcelFileDescriptors = createSocketPair();
            // A failed socketpair yields a null result; an IOException or RemoteException falls
            // through to the catch and still returns bundleRes.
            if (parcelFileDescriptors == null) {
                return null;
            }
            // The handle is stored before the server is contacted, so a bundle returned after a
            // RemoteException can still carry syncHandle.
            bundleRes.putParcelable("syncHandle", parcelFileDescriptors[0]);
            IpcServerInfo serverInfo = mServiceInfos.get(serviceName);
            if (serverInfo == null) {
                return null;
            }
            IIpc proxy = IIpc.Stub.asInterface(serverInfo.mBinder);
            proxy.onServiceSyncHandle(parcelFileDescriptors[1], clientPid, clientTid);
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getServiceSyncHandle Failed " + e.getMessage());
        }
        return bundleRes;
    }


    /**
     * Registers a service under a unique, non-empty name and returns an empty bundle; an empty or
     * already-registered name yields null. Pid, namespace and binder are kept as supplied, and
     * they later drive GetService keys and death cleanup.
     */
    private synchronized Bundle AddService(Bundle extra) {
        IBinder binder = extra.getBinder("binder");
        String name = extra.getString("name");
        if (TextUtils.isEmpty(name)) {
            LogUtil.e(TAG, "Service has empty name!");
            return null;
        } else if (mServiceInfos.containsKey(name)) {
            LogUtil.e(TAG, "Service: " + name + " already added, cannot add a service more than once!!!");
            return null;
        }

        String protocol = extra.getString("protocol");
        String desc = extra.getString("desc");
        int characteristics = extra.getInt("characteristics");
        String namespaceDesc = extra.getString("namespaceDesc");
        int servicePid = extra.getInt("servicePid", 0);

        IpcServerInfo serverInfo = new IpcServerInfo();
        serverInfo.init(name, protocol, desc, namespaceDesc, servicePid, characteristics, binder);
        //  Cache service information in IPC PROVIDER
        mServiceInfos.put(name, serverInfo);
        LogUtil.i(TAG, " Service:" + name + " Protocol:" + protocol + " Desc:" + desc + " Characteristics:" + characteristics + " Namespace:" + namespaceDesc + " added!" + " From pid:" + servicePid);

        //  Send Service changes to all Client processes launched through IPC
        Message msg = Message.obtain();
        msg.what = SERVICE_ADDED;
        msg.obj = name;
        mHandler.sendMessage(msg);
        return new Bundle();
    }

    /**
     * Only schedules removal and returns an empty bundle; a missing or unknown name gives null.
     * The namespaceDesc and servicePid values are only logged.
     */
    private synchronized Bundle RemoveService(Bundle extra) {
        String name = extra.getString("name");
        if (TextUtils.isEmpty(name)) {
            return null;
        } else if (!mServiceInfos.containsKey(name)) {
            LogUtil.w(TAG, "Service: " + name + " not exist!!! ");
            return null;
        }
        String namespaceDesc = extra.getString("namespaceDesc");
        int servicePid = extra.getInt("servicePid", 0);
        LogUtil.i(TAG, " Service: " + name + " " + namespaceDesc + " removed!" + " From pid:" + servicePid);

        //  Send Service changes to all Client processes launched through IPC
        Message msg = Message.obtain();
        msg.what = SERVICE_REMOVED;
        msg.obj = name;
        mHandler.sendMessage(msg);
        return new Bundle();
    }

    /**
     * Stores one controller pointer per pid and always replies with the pointer currently held for
     * that pid. The stored start time tells whether a pid has been reused. For example, pid 321
     * first synced with start time 1000 and pointer A stores A and returns A. A later call with
     * start time 1000 and pointer B still returns A. A call with start time 2000 and pointer C
     * replaces the entry and returns C.
     */
    private synchronized Bundle SyncIpcControllerPtr(Bundle extra) {
        Bundle bundleRes = new Bundle();
        //  Get the process ID from the package parameter
        int pid = extra.getInt("pid");
        //  Get the process start time from the package parameter
        long processStartTime = extra.getLong("processStartTime");
        //  Gets the IPC controller pointer that the process wants to save from the package parameter
        long controllerPtr = extra.getLong("controllerPtr");
        //  If the record to be saved does not yet exist in the global controller pointer table
        if (!mIpcControllerPtrs.containsKey(pid)) {
            //  Save this pid and controllerPtr in the global controller pointer table
            mIpcControllerPtrs.put(pid, controllerPtr);
            mClientProcessStartTimes.put(pid, processStartTime);
            //  Return the new controller pointer to the APP process,
            //  so that the APP process knows whether the current record is a cache from "other processes" or its own
            bundleRes.putLong("controllerPtr", controllerPtr);
            LogUtil.i(TAG, "syncIpcControllerPtr add pid:" + pid + " processStartTime:" + processStartTime + " controllerPtr:" + controllerPtr);
        } else {
            // If a pointer exists without a start time, only an error is logged and the stored
            // pointer is returned unchanged.
            if (!mClientProcessStartTimes.containsKey(pid)) {
                LogUtil.e(TAG, "syncIpcControllerPtr pid:" + pid + " has no processStartTime!!");
            } else if (mClientProcessStartTimes.get(pid) != processStartTime) {
                //  If the record to be saved already exists in the global controller pointer table,
                //  but the global controller pointer may be unavailable
                mIpcControllerPtrs.put(pid, controllerPtr);
                mClientProcessStartTimes.put(pid, processStartTime);
                LogUtil.w(TAG, "syncIpcControllerPtr pid:" + pid + " 's pid is reused, update its info");
            }

            // Return the existing controller pointer to the APP process, so that the APP process knows whether the current record is a cache from "another process" or its own
            bundleRes.putLong("controllerPtr", mIpcControllerPtrs.get(pid));
            LogUtil.i(TAG, "syncIpcControllerPtr get pid:" + pid + " processStartTime:" + processStartTime + " controllerPtr:" + mIpcControllerPtrs.get(pid));
        }
        return bundleRes;
    }

    /**
     * Stores the first notifier binder seen for each pid/namespace key and links a death recipient
     * to it. Later registrations for the same key are ignored and add no new death link. The reply
     * is always an empty bundle.
     */
    private synchronized Bundle RegisterNotify(Bundle extra) {
        Bundle bundleRes = new Bundle();

        IBinder binder = extra.getBinder("binder");
        String name = extra.getString("name");
        String namespaceDesc = extra.getString("namespaceDesc");
        int clientPid = extra.getInt("clientPid", 0);

        String clientKey = getProcessKey(clientPid, namespaceDesc);
        if (!mProcessNotifier.containsKey(clientKey)) {
            try {
                //  Register the Binder death Recipient for the client object
                binder.linkToDeath(new CallbackDeathRecipient(binder, clientPid, namespaceDesc), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The binder is stored even when linkToDeath threw, so such an entry gets no death
            // cleanup.
            mProcessNotifier.put(clientKey, binder);
            LogUtil.i(TAG, "Register Process Notifier, Client Info: " + clientKey);
        }
        return bundleRes;
    }

    /**
     * Returns the registered binder under "binder", or an empty bundle when the name is unknown or
     * null.
     */
    private synchronized Bundle QueryService(Bundle extra) {
        Bundle bundleRes = new Bundle();
        String serviceName = extra.getString("name");
        IpcServerInfo serverInfo = mServiceInfos.get(serviceName);
        if (serverInfo != null) {
            bundleRes.putBinder("binder", serverInfo.mBinder);
        }
        return bundleRes;
    }


    /**
     * Gives the pid alone when namespaceDesc is null or empty, for example 1234. Otherwise it
     * joins the two with an underscore, for example 1234_media.
     */
    private static String getProcessKey(int pid, String namespaceDesc) {
        StringBuffer res = new StringBuffer();
        res.append(pid);
        if (!TextUtils.isEmpty(namespaceDesc)) {
            res.append("_").append(namespaceDesc);
        }
        return res.toString();
    }

    /**
     * The argument order matters: the server key goes in S[...] and the client key in C[...], so
     * swapping them names a different pair.
     */
    private static String getConnectionKey(String clientKey, String serverKey) {
        StringBuffer res = new StringBuffer();
        res.append("S[").append(serverKey).append("]_C[").append(clientKey).append("]");
        return res.toString();
    }

    /**
     * Creates a connected AF_UNIX SOCK_SEQPACKET pair, which keeps message boundaries and
     * ordering. Socket errors yield null, while a failing dup throws IOException to the caller.
     */
    public static ParcelFileDescriptor[] createSocketPair() throws IOException {
        try {
            FileDescriptor fd0 = new FileDescriptor();
            FileDescriptor fd1 = new FileDescriptor();
            Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0, fd0, fd1);
            // The ParcelFileDescriptors hold duplicates, so the raw descriptors from socketpair
            // are closed next and the returned objects are the only owners.
            ParcelFileDescriptor parcelFd0 = ParcelFileDescriptor.dup(fd0);
            ParcelFileDescriptor parcelFd1 = ParcelFileDescriptor.dup(fd1);
            Os.close(fd0);
            Os.close(fd1);
            return new ParcelFileDescriptor[]{parcelFd0, parcelFd1};
        } catch (ErrnoException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serves as the looper thread and as the Handler.Callback. It processes broadcasts one at a
     * time in posting order, reading the maps without the provider lock.
     */
    private class MyHandlerThread extends HandlerThread implements Handler.Callback {

        MyHandlerThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            int msgId = msg.what;
            String serviceName = (String) msg.obj;

            // An entry that has already been removed causes the message to be dropped without
            // notifying anyone; returning false then has no further effect, because the Handler
            // has no other processing.
            IpcServerInfo serverInfo = mServiceInfos.get(serviceName);
            if (serverInfo == null) {
                LogUtil.e(TAG, "handleMessage Service: " + serviceName + " has broken info!");
                return false;
            }

            for (Map.Entry<String, IBinder> entryNotifier : mProcessNotifier.entrySet()) {
                String clientKey = entryNotifier.getKey();
                IBinder binder = entryNotifier.getValue();
                if (clientKey == null || binder == null) {
                    continue;
                }
                IIpc proxy = IIpc.Stub.asInterface(binder);

                // Each notifier's RemoteException is caught inside the loop, so one unreachable
                // process does not stop the others from being told.
                try {
                    switch (msgId) {
                        case SERVICE_ADDED:
                            LogUtil.i(TAG, "Notify Process:" + clientKey + " Service: " + serviceName + " added!");
                            proxy.onServiceChanged(serviceName, serverInfo.mServiceProtocol, serverInfo.mServiceDesc, serverInfo.mCharacteristics, true);
                            break;

                        case SERVICE_REMOVED:
                            LogUtil.i(TAG, "Notify Process:" + clientKey + " Service: " + serviceName + " removed!");
                            proxy.onServiceChanged(serviceName, serverInfo.mServiceProtocol, serverInfo.mServiceDesc, serverInfo.mCharacteristics, false);
                            break;

                        default:
                            break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Removal happens only after every notifier has been told, which keeps the entry
            // readable for the broadcast above.
            if (msgId == SERVICE_REMOVED) {
                mServiceInfos.remove(serviceName);
            }
            return true;
        }

    }

    /**
     * Bound to one notifier binder in RegisterNotify and runs on a binder thread when that process
     * dies. It synchronizes on itself rather than on the provider, so it can run alongside call()
     * handlers.
     */
    private class CallbackDeathRecipient implements IBinder.DeathRecipient {
        private IBinder mBinder;
        private int mPid;
        private String mNamespaceDesc;

        CallbackDeathRecipient(IBinder binder, int pid, String namespaceDesc) {
            mPid = pid;
            mBinder = binder;
            mNamespaceDesc = namespaceDesc;
        }

        @Override
        public synchronized void binderDied() {
            LogUtil.e(TAG, "binder died, pid: " + mPid);

            //  After IrisService dies, IPC PROVIDER should commit suicide
            if ("IrisService".equals(mNamespaceDesc)) {
                LogUtil.e(TAG, "IrisService binder died");
                shutdown();
                return;
            }
            //  Clear mProcessNotifier of the corresponding process
            String triggerProcessKey = getProcessKey(mPid, mNamespaceDesc);
            // The dead notifier is removed before the socket cleanup loop, so that loop pairs the
            // dead process only with notifiers that are still alive.
            mProcessNotifier.remove(triggerProcessKey);

            //  Send Service dead message to all client processes
            for (Map.Entry<String, IpcServerInfo> entry : mServiceInfos.entrySet()) {
                IpcServerInfo serviceInfo = entry.getValue();
                // Services are matched by pid only, so every service whose recorded server pid
                // equals the dead pid is scheduled for removal, regardless of namespace.
                if (serviceInfo.mServerPid != mPid) {
                    continue;
                }
                //  Is the process that hosts the Service dead, which will be deleted in subsequent processing and does not need to be deleted here
                LogUtil.i(TAG, "Service: " + entry.getKey() + " binder died!");
                Message msg = Message.obtain();
                msg.what = SERVICE_REMOVED;
                msg.obj = entry.getKey();
                mHandler.sendMessage(msg);
            }

            //  Remove Socketpair for Service and Client processes
            for (Map.Entry<String, IBinder> entry : mProcessNotifier.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }

                String clientKey = entry.getKey();
                // Here the dead process occupies the client slot, for example S[800]_C[1200_ns]
                // when 1200_ns died.
                String connectionKey = getConnectionKey(triggerProcessKey, clientKey);
                ParcelFileDescriptor[] pairs = mProcessPairs.get(connectionKey);
                if (pairs != null) {
                    try {
                        pairs[0].close();
                        pairs[1].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The entry is dropped even if closing an end failed, so the next GetService
                    // for this pair creates a new one with isFirst true.
                    mProcessPairs.remove(connectionKey);
                    LogUtil.e(TAG, "binder died, remove " + connectionKey);
                }

                //  Clients (client processes) level registers Notifier, or server processes
                connectionKey = getConnectionKey(clientKey, triggerProcessKey);
                pairs = mProcessPairs.get(connectionKey);
                if (pairs != null) {
                    try {
                        pairs[0].close();
                        pairs[1].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mProcessPairs.remove(connectionKey);
                    LogUtil.e(TAG, "binder died, remove " + connectionKey);
                }
            }
        }
    }
}
