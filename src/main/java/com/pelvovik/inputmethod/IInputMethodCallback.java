/*
 * Delivers notifications to a callback registered through IInputMethod.registerCallBack: text
 * commits, named key actions, and input view visibility for a display and task. Stub.asInterface
 * gives the local implementation or a Proxy. The Proxy writes the token and arguments, calls
 * transact and checks the reply for an exception. Stub.onTransact reads the same fields in the
 * same order and invokes the implementation. No method returns a value, so the reply carries only
 * the exception header, and a process-wide default, set once, takes calls the remote did not
 * handle.
 */
package com.pelvovik.inputmethod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInputMethodCallback extends IInterface {
   void onInputViewVisibleChange(int displayId, int taskId, boolean visible) throws RemoteException;

   void onSoftwareKeyCommit(String axisName, int action) throws RemoteException;

   void onTextCommit(String text) throws RemoteException;

   abstract class Stub extends Binder implements IInputMethodCallback {
      private static final String DESCRIPTOR = "com.pelvovik.inputmethod.IInputMethodCallback";
      /**
       * Codes run opposite to declaration order, with onTextCommit as 1; Proxy and onTransact must
       * agree on each.
       */
      static final int TRANSACTION_onInputViewVisibleChange = 3;
      static final int TRANSACTION_onSoftwareKeyCommit = 2;
      static final int TRANSACTION_onTextCommit = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static IInputMethodCallback asInterface(IBinder obj) {
         if(obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process callbacks are invoked directly; others are wrapped in a Proxy, so each
            // notification becomes a blocking transaction.
            return iin != null && iin instanceof IInputMethodCallback?(IInputMethodCallback)iin:new Proxy(obj);
         }
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         case TRANSACTION_onTextCommit:
            data.enforceInterface(DESCRIPTOR);
            String text = data.readString();
            this.onTextCommit(text);
            reply.writeNoException();
            return true;
         case TRANSACTION_onSoftwareKeyCommit:
            data.enforceInterface(DESCRIPTOR);
            String axisName = data.readString();
            int action = data.readInt();
            this.onSoftwareKeyCommit(axisName, action);
            reply.writeNoException();
            return true;
         case TRANSACTION_onInputViewVisibleChange:
            data.enforceInterface(DESCRIPTOR);
            int displayId = data.readInt();
            int taskId = data.readInt();
            // The boolean travels as an int. The Proxy writes 1 or 0, and any nonzero value read
            // here counts as true, so a sender writing 2 still means visible.
            boolean visible = data.readInt() != 0;
            this.onInputViewVisibleChange(displayId, taskId, visible);
            reply.writeNoException();
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Fallback store shared by every Proxy of this interface. Once it is non-null it cannot be
       * replaced, and a second call throws even when its argument is null.
       */
      public static boolean setDefaultImpl(IInputMethodCallback impl) {
         if(Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if(impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static IInputMethodCallback getDefaultImpl() {
         return Proxy.sDefaultImpl;
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements IInputMethodCallback {
         private IBinder mRemote;
         public static IInputMethodCallback sDefaultImpl;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public void onTextCommit(String text) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(text);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_onTextCommit, _data, _reply, 0);
               // With flags 0 the caller waits for the reply. When transact reports the code as
               // unhandled and a default exists, the notification goes to that default instead.
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               Stub.getDefaultImpl().onTextCommit(text);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void onSoftwareKeyCommit(String axisName, int action) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(axisName);
               _data.writeInt(action);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_onSoftwareKeyCommit, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               Stub.getDefaultImpl().onSoftwareKeyCommit(axisName, action);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void onInputViewVisibleChange(int displayId, int taskId, boolean visible) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(displayId);
               _data.writeInt(taskId);
               // Encodes the boolean as 1 or 0; onTransact reads it after displayId and taskId, so
               // it must stay the third value written.
               _data.writeInt(visible?1:0);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_onInputViewVisibleChange, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               Stub.getDefaultImpl().onInputViewVisibleChange(displayId, taskId, visible);
            } finally {
               // Runs whether or not transact or the default threw, returning both parcels to the
               // pool.
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }

   /**
    * Ignores every notification and has no binder, so it can serve as a fallback for
    * setDefaultImpl.
    */
   public static class Default implements IInputMethodCallback {
      public void onTextCommit(String text) throws RemoteException {
      }

      public void onSoftwareKeyCommit(String axisName, int action) throws RemoteException {
      }

      public void onInputViewVisibleChange(int displayId, int taskId, boolean visible) throws RemoteException {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
