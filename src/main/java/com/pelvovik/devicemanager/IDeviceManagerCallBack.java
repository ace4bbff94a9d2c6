/*
 * Carries two int notifications, backlight and power mode, across processes through Binder.
 * Stub.asInterface returns a same-process implementation directly or wraps a remote binder in a
 * Proxy. The Proxy writes the interface token and the int into a Parcel and calls transact with
 * code 1 or 2. Stub.onTransact checks the token, reads the int and calls the matching method. A
 * process-wide default, set at most once, receives calls the remote side did not handle.
 */
package com.pelvovik.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceManagerCallBack extends IInterface {
   void onBackLightChanged(int percentage) throws RemoteException;

   void onPowerModeChanged(int mode) throws RemoteException;

   abstract class Stub  extends Binder implements IDeviceManagerCallBack {
      private static final String DESCRIPTOR = "com.pelvovik.devicemanager.IDeviceManagerCallBack";
      /**
       * These codes are the wire contract: Proxy sends and onTransact dispatches on the same
       * numbers, so changing one side alone routes calls to the wrong method.
       */
      static final int TRANSACTION_onBackLightChanged = 1;
      static final int TRANSACTION_onPowerModeChanged = 2;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static IDeviceManagerCallBack asInterface(IBinder obj) {
         if(obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A locally registered object is cast and called directly with no parceling; any other
            // binder is wrapped in a new Proxy.
            return iin != null && iin instanceof IDeviceManagerCallBack?(IDeviceManagerCallBack)iin:new Proxy(obj);
         }
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         case TRANSACTION_onBackLightChanged:
            data.enforceInterface(DESCRIPTOR);
            this.onBackLightChanged(data.readInt());
            reply.writeNoException();
            return true;
         case TRANSACTION_onPowerModeChanged:
            data.enforceInterface(DESCRIPTOR);
            this.onPowerModeChanged(data.readInt());
            reply.writeNoException();
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Stores the fallback shared by every Proxy of this interface. Once it is non-null, any
       * further call throws, even with a null argument. A null argument on first use returns false
       * and stores nothing.
       */
      public static boolean setDefaultImpl(IDeviceManagerCallBack impl) {
         if(Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if(impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static IDeviceManagerCallBack getDefaultImpl() {
         return Proxy.sDefaultImpl;
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements IDeviceManagerCallBack {
         private IBinder mRemote;
         public static IDeviceManagerCallBack sDefaultImpl;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public void onBackLightChanged(int percentage) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(percentage);
               // Flags 0 makes this a two-way call that waits for the reply. Only when transact
               // returns false and a default is set is the call rerouted locally.
               boolean _status = this.mRemote.transact(TRANSACTION_onBackLightChanged, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               Stub.getDefaultImpl().onBackLightChanged(percentage);
            } finally {
               // Both parcels return to the pool on every path, including an exception from
               // transact or readException.
               _reply.recycle();
               _data.recycle();
            }

         }

         public void onPowerModeChanged(int mode) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(mode);
               boolean _status = this.mRemote.transact(TRANSACTION_onPowerModeChanged, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               Stub.getDefaultImpl().onPowerModeChanged(mode);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }

   /**
    * Ignores both notifications and returns a null binder, so it can serve as the setDefaultImpl
    * fallback.
    */
   public static class Default implements IDeviceManagerCallBack {
      public void onBackLightChanged(int percentage) throws RemoteException {
      }

      public void onPowerModeChanged(int mode) throws RemoteException {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
