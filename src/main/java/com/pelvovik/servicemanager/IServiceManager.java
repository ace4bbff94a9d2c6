/*
 * Defines a Binder interface for registering and looking up named services and for adding or
 * removing event callbacks, laid out like AIDL-generated code. Stub is the server side: a subclass
 * supplies the four methods, and onTransact decodes each incoming call by its transaction code,
 * runs the matching method and writes a no-exception marker plus any result into the reply. Proxy
 * is the client side: each method writes an interface token and its arguments, sends them through
 * the remote binder and reads the reply back in the matching order. asInterface picks between the
 * local Stub and a Proxy around a remote binder. A process-wide default implementation can absorb
 * calls the remote side does not handle.
 */
package com.pelvovik.servicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceManager extends android.os.IInterface {
    public boolean addService(String name, IBinder binder) throws RemoteException;

    public IBinder getService(String name) throws RemoteException;

    public void registerCallback(IServiceManagerCallback callback) throws RemoteException;

    public void unregisterCallback(IServiceManagerCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.pelvovik.servicemanager.IServiceManager";
        /**
         * 按照方法定义顺序编号
         */
        static final int TRANSACTION_addService = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * These codes are the wire identifiers shared by Proxy and Stub. Both ends of a connection
         * must agree on them, so changing an offset or inserting a method in the middle breaks
         * calls between processes built with different numbering.
         */
        static final int TRANSACTION_getService = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * 构建 Stub 实例
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // binder is used inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 获取 Stub 代理
         * 根据 binder 对象是本地进程的还是远端进程的，返回 Stub 对象或 Stub 代理
         */
        public static IServiceManager asInterface(IBinder binder) {
            // A null binder yields a null interface rather than a Proxy wrapping null.
            if (binder == null) {
                return null;
            }
            // 获取 binder 对应的 IInterface 接口对象
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            // 如果 iinterface 不为空，则 binder 是同进程的，直接将 iinterface 强转为 IServiceManager 返回
            if (iinterface != null && iinterface instanceof IServiceManager) {
                return (IServiceManager) iinterface;
            }
            // 否则返回 Stub 代理 Proxy
            return new Proxy(binder);
        }

        /**
         * 通过 IBinder 可以拿到 Stub 对象本身
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * @param code  指示应该调用哪个方法
         * @param data  源 Parcel，在其中读取数据
         * @param reply 目标 Parcel，写入调用结果
         * @throws android.os.RemoteException
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers Binder's standard descriptor query with the descriptor string
                    // instead of dispatching to a method.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_addService: {
                    // Throws SecurityException if the leading token is not this descriptor, before
                    // any argument is read; Proxy writes that token first for this reason.
                    data.enforceInterface(descriptor);
                    // Arguments are read in the order Proxy.addService writes them: the name
                    // string, then the binder.
                    String name = data.readString();
                    IBinder binder = data.readStrongBinder();
                    boolean result = this.addService(name, binder);
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getService: {
                    data.enforceInterface(descriptor);
                    String name = data.readString();
                    // A null result is written as a null binder, which Proxy reads back as null.
                    IBinder binder = this.getService(name);
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    // Turns the incoming binder into a callback: the Stub itself when it lives in
                    // this process, a new Proxy for a remote one, or null when no binder was sent.
                    IServiceManagerCallback callback = IServiceManagerCallback.Stub.asInterface(
                            data.readStrongBinder()
                    );
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(descriptor);
                    // Each call wraps a remote callback in a fresh Proxy. A registration and its
                    // later removal therefore share only the underlying binder returned by
                    // asBinder(), not the wrapper object.
                    IServiceManagerCallback callback = IServiceManagerCallback.Stub.asInterface(
                            data.readStrongBinder()
                    );
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above fall through to Binder's own handling, which returns false
            // for codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IServiceManager impl) {
            if (Proxy.sDefaultImpl != null) {
                // 如果 sDefaultImpl 非空，会抛出 IllegalStateException 异常
                // 也就是说，只能设置一次
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl leaves the slot empty and returns false, so setDefaultImpl can still
            // succeed on a later call.
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * 获取默认实现
         */
        public static IServiceManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * 代理对象 Proxy
         */
        private static class Proxy implements IServiceManager {
            // 声明 IBinder 成员变量，保存引用对象的 binder
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Static, so every Proxy of this interface in the process shares one default
             * implementation; Stub.setDefaultImpl writes it and Stub.getDefaultImpl reads it.
             */
            public static IServiceManager sDefaultImpl;

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * source 源消息数据 Parcel 对象，写入方法调用的参数
             * target 目标消息数据 Parcel 对象，接收调用结果
             * 使用 mRemote.transact 将 source, target 作为方法参数，等待远端将结果写入 target
             * 远端未处理且存在默认实现时，交由默认实现处理
             * 否则从 target 中读取结果
             * 最后均回收 source, target 对象
             */
            @Override
            public boolean addService(String name, IBinder binder) throws RemoteException {
                boolean _result = false;
                Parcel source = Parcel.obtain();
                Parcel target = Parcel.obtain();
                try {
                    source.writeInterfaceToken(DESCRIPTOR);
                    source.writeString(name);
                    source.writeStrongBinder(binder);
                    // transact returns false when the remote side did not handle the code, and
                    // only then is the default implementation consulted. The finally block still
                    // recycles both parcels on that early return.
                    boolean rs = mRemote.transact(TRANSACTION_addService, source, target, 0);
                    if (!rs && getDefaultImpl() != null) {
                        return getDefaultImpl().addService(name, binder);
                    }
                    // Rethrows any exception the server wrote in place of writeNoException; the
                    // int result is read only after that check passes.
                    target.readException();
                    _result = (target.readInt() != 0);
                } finally {
                    target.recycle();
                    source.recycle();
                }
                return _result;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                IBinder _result = null;
                Parcel source = Parcel.obtain();
                Parcel target = Parcel.obtain();
                try {
                    source.writeInterfaceToken(DESCRIPTOR);
                    source.writeString(name);
                    // Follows the same sequence as addService (token, argument, transact,
                    // fallback, readException), but the reply carries a binder instead of an int.
                    boolean rs = mRemote.transact(TRANSACTION_getService, source, target, 0);
                    if (!rs && getDefaultImpl() != null) {
                        return getDefaultImpl().getService(name);
                    }
                    target.readException();
                    _result = target.readStrongBinder();
                } finally {
                    target.recycle();
                    source.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(IServiceManagerCallback callback) throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel target = Parcel.obtain();
                try {
                    source.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub side turns back
                    // into a null callback via asInterface.
                    source.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    boolean rs = mRemote.transact(TRANSACTION_registerCallback, source, target, 0);
                    if (!rs && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    target.readException();
                } finally {
                    target.recycle();
                    source.recycle();
                }
            }

            @Override
            public void unregisterCallback(IServiceManagerCallback callback) throws RemoteException {
                Parcel source = Parcel.obtain();
                Parcel target = Parcel.obtain();
                try {
                    source.writeInterfaceToken(DESCRIPTOR);
                    source.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    boolean rs = mRemote.transact(TRANSACTION_unregisterCallback, source, target, 0);
                    if (!rs && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    target.readException();
                } finally {
                    target.recycle();
                    source.recycle();
                }
            }
        }
    }

    /**
     * Default 实现
     */
    class Default implements IServiceManager {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean addService(String name, IBinder binder) throws RemoteException {
            // Default reports failure and null lookups, ignores callback changes and has no
            // binder, which makes it a no-op candidate for setDefaultImpl.
            return false;
        }

        @Override
        public IBinder getService(String name) throws RemoteException {
            return null;
        }

        @Override
        public void registerCallback(IServiceManagerCallback callback) throws RemoteException {

        }

        @Override
        public void unregisterCallback(IServiceManagerCallback callback) throws RemoteException {

        }
    }
}
