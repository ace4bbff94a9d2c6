/*
 * Defines a one-method Binder contract: a Bundle command goes in and a Bundle result comes back.
 * Stub is the receiving side, where onTransact unpacks the parcel and calls the subclass's
 * handleCommand. Proxy is the calling side, which packs the Bundle, sends transaction code 1 and
 * unpacks the reply. asInterface decides whether a caller gets the local object or a Proxy.
 */
package com.pelvovik.runner;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRunner extends IInterface
{
    public static abstract class Stub extends Binder implements IRunner
    {
        private static final String DESCRIPTOR = "com.pelvovik.runner.IRunner";

        static final int TRANSACTION_handleCommand = 1;

        /**
         * Registering the descriptor lets queryLocalInterface return this object to callers in the
         * same process, so those callers skip parceling.
         */
        public Stub() {
            this.attachInterface(this, Stub.DESCRIPTOR);
        }

        public static IRunner asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }

            // When the binder lives in this process the call goes straight to the object; any
            // other binder is wrapped in a Proxy.
            final IInterface iin = binder.queryLocalInterface(Stub.DESCRIPTOR);
            if (iin != null && iin instanceof IRunner) {
                return (IRunner)iin;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Java matches switch cases by value, so placing default before the handleCommand case
            // does not change dispatch.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case TRANSACTION_handleCommand: {
                    // Throws on a parcel whose interface token differs from the one Proxy writes
                    // first, before any argument is read.
                    data.enforceInterface(Stub.DESCRIPTOR);

                    Bundle bundle;
                    // A leading int of 0 marks a null Bundle, and any other value means a Bundle
                    // follows, matching Proxy's 1/0 flag.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }

                    final Bundle result = this.handleCommand(bundle);
                    // The exception header must come before the result because Proxy calls
                    // readException before it reads the presence flag.
                    reply.writeNoException();

                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }

                    return true;
                }
            }
        }

        /**
         * Only the first non-null implementation is stored. Once one is stored, any further call
         * throws, and passing null returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(final IRunner defaultImpl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (defaultImpl != null) {
                Proxy.sDefaultImpl = defaultImpl;
                return true;
            }
            return false;
        }

        public static IRunner getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRunner
        {
            public static IRunner sDefaultImpl;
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
            public Bundle handleCommand(final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    // If transact reports the call was not handled and a default implementation is
                    // set, that default serves the call locally instead.
                    if (!this.mRemote.transact(TRANSACTION_handleCommand, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().handleCommand(bundle);
                    }

                    reply.readException();

                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    }
                    else {
                        result = null;
                    }

                    return result;
                }
                finally {
                    // Both parcels come from a pool and are returned here on every exit, including
                    // the early return and a thrown exception.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation that answers every command with null and has no binder.
     */
    class Default implements IRunner
    {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public Bundle handleCommand(final Bundle bundle) throws RemoteException {
            return null;
        }
    }

    Bundle handleCommand(final Bundle bundle) throws RemoteException;
}
