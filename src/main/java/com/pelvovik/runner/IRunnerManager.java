/*
 * Binder contract through which a runner registers itself with a manager service: one Bundle goes
 * in and an int status comes back. RunnerManager.registerRunner fetches the service binder by
 * name, turns it into this interface with asInterface, and calls registerRunner with the runner's
 * description. Stub reverses Proxy's steps, reading the token, the presence flag and the Bundle,
 * and then writes the exception header followed by the int.
 */
package com.pelvovik.runner;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * 运行器管理服务的跨进程通信接口。
 */
public interface IRunnerManager extends IInterface
{
    public static abstract class Stub extends Binder implements IRunnerManager
    {
        private static final String DESCRIPTOR = "com.pelvovik.runner.IRunnerManager";

        static final int TRANSACTION_registerRunner = 1;

        public Stub() {
            // With the descriptor attached, asInterface on this object's own binder returns the
            // object itself rather than a Proxy.
            this.attachInterface(this, Stub.DESCRIPTOR);
        }

        public static IRunnerManager asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }

            final IInterface iin = binder.queryLocalInterface(Stub.DESCRIPTOR);
            // Binders in the same process resolve to the implementation itself; all others get a
            // Proxy.
            if (iin != null && iin instanceof IRunnerManager) {
                return (IRunnerManager)iin;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Codes other than INTERFACE_TRANSACTION and 1 fall through to Binder's own handling
            // via super.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case TRANSACTION_registerRunner: {
                    data.enforceInterface(Stub.DESCRIPTOR);

                    Bundle bundle;
                    // A flag of 0 stands for a null Bundle; any other value means the Bundle's
                    // parcel follows the flag.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        bundle = null;
                    }

                    final int result = this.registerRunner(bundle);
                    reply.writeNoException();
                    // Written after writeNoException, so Proxy first reads the header and then
                    // this int with readInt.
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        /**
         * Stores the first non-null fallback. Any call after one is stored throws, and null is
         * rejected with false.
         */
        public static boolean setDefaultImpl(final IRunnerManager defaultImpl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (defaultImpl != null) {
                Proxy.sDefaultImpl = defaultImpl;
                return true;
            }
            return false;
        }

        public static IRunnerManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRunnerManager
        {
            public static IRunnerManager sDefaultImpl;
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public int registerRunner(final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    // If transact returns false and a fallback is present, the registration is
                    // handed to the fallback and its result is returned as is.
                    if (!this.mRemote.transact(TRANSACTION_registerRunner, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().registerRunner(bundle);
                    }

                    reply.readException();
                    // The status comes straight from the service. RunnerManager.registerRunner
                    // passes it on to its own caller, while its own failures yield -1 instead.
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements IRunnerManager
    {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int registerRunner(final Bundle bundle) throws RemoteException {
            // Reports 0 for every registration without doing anything.
            return 0;
        }
    }


    int registerRunner(final Bundle bundle) throws RemoteException;
}
