/*
 * Binder contract for delivering event Bundles to a listener, with no return value. Proxy writes
 * an interface token, a presence flag and the Bundle, then sends transaction code 1. Stub checks
 * the token, rebuilds the Bundle and calls onEvent. RunnerManager wraps a caller-supplied binder
 * with asInterface and calls onEvent for each package or app event. The transaction is sent with
 * flags 0, so the sender waits until the listener returns.
 */
package com.pelvovik.runner;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRunnerCallback extends IInterface
{
    public static abstract class Stub extends Binder implements IRunnerCallback
    {
        private static final String DESCRIPTOR = "com.pelvovik.runner.IRunnerCallback";

        static final int TRANSACTION_onEvent = 1;

        public Stub() {
            // Attaching the descriptor makes queryLocalInterface find this object, so in-process
            // callers invoke onEvent directly.
            this.attachInterface(this, Stub.DESCRIPTOR);
        }

        public static IRunnerCallback asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }

            final IInterface iin = binder.queryLocalInterface(Stub.DESCRIPTOR);
            // A local match is cast and used as is; any other binder, including one from another
            // process, is wrapped in a Proxy.
            if (iin != null && iin instanceof IRunnerCallback) {
                return (IRunnerCallback)iin;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }

                case TRANSACTION_onEvent: {
                    // Throws if the token Proxy wrote does not carry this descriptor, before the
                    // Bundle is read.
                    data.enforceInterface(Stub.DESCRIPTOR);

                    Bundle bundle;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        bundle = null;
                    }

                    this.onEvent(bundle);
                    // The reply holds only the exception header, since onEvent returns nothing.
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * The fallback can be set once: after one is stored, every further call throws
         * IllegalStateException, and a null argument is refused with false.
         */
        public static boolean setDefaultImpl(final IRunnerCallback defaultImpl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }

            if (defaultImpl != null) {
                Proxy.sDefaultImpl = defaultImpl;
                return true;
            }
            return false;
        }

        public static IRunnerCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRunnerCallback
        {
            public static IRunnerCallback sDefaultImpl;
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
            public void onEvent(final Bundle bundle) throws RemoteException {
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

                    // When transact returns false and a fallback is set, the event goes to that
                    // fallback and the reply is never read.
                    if (!this.mRemote.transact(TRANSACTION_onEvent, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onEvent(bundle);
                        return;
                    }

                    // Rethrows here any exception that the Stub side recorded in the reply header.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Ignores every event and returns no binder.
     */
    class Default implements IRunnerCallback
    {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onEvent(final Bundle bundle) throws RemoteException {
        }
    }

    void onEvent(final Bundle bundle) throws RemoteException;
}
