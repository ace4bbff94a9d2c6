/*
 * Drives a soft keyboard in another process through Binder: showing it, optionally with a type,
 * hiding it for a display and task, committing text or a named key action, and registering a
 * callback. Stub.asInterface returns a same-process implementation directly or wraps a remote
 * binder in a Proxy. The Proxy writes the interface token and arguments into a Parcel and calls
 * transact with the method's code. It then reads back an exception header and, for every method
 * except registerCallBack, an int result. Stub.onTransact reverses this on the receiving side, and
 * calls the remote did not handle go to a process-wide default if one was set.
 */
package com.pelvovik.inputmethod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInputMethod extends IInterface {
   int commitSoftwareKey(String axisName, int action) throws RemoteException;

   int commitText(String text) throws RemoteException;

   int hideSoftKeyboard(int displayId, int taskId, int flag) throws RemoteException;

   void registerCallBack(IInputMethodCallback callback) throws RemoteException;

   int showSoftKeyboard() throws RemoteException;

   int showSoftKeyboardWithType(int type) throws RemoteException;

   abstract class Stub extends Binder implements IInputMethod {
      private static final String DESCRIPTOR = "com.pelvovik.inputmethod.IInputMethod";
      /**
       * Proxy and onTransact must agree on each code, and the codes do not follow declaration
       * order, so look up the constant rather than counting methods.
       */
      static final int TRANSACTION_commitSoftwareKey = 6;
      static final int TRANSACTION_commitText = 5;
      static final int TRANSACTION_hideSoftKeyboard = 3;
      static final int TRANSACTION_registerCallBack = 4;
      static final int TRANSACTION_showSoftKeyboard = 1;
      static final int TRANSACTION_showSoftKeyboardWithType = 2;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static IInputMethod asInterface(IBinder obj) {
         if(obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof IInputMethod?(IInputMethod)iin:new Proxy(obj);
         }
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         // Answers descriptor queries from a client, before any token check.
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         case TRANSACTION_showSoftKeyboard:
            // Rejects a parcel whose leading interface token is not this descriptor, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            int showResult = this.showSoftKeyboard();
            reply.writeNoException();
            // writeNoException must precede the int, because the Proxy reads the exception header
            // first and only then the result.
            reply.writeInt(showResult);
            return true;
         case TRANSACTION_showSoftKeyboardWithType:
            data.enforceInterface(DESCRIPTOR);
            int type = data.readInt();
            int showWithTypeResult = this.showSoftKeyboardWithType(type);
            reply.writeNoException();
            reply.writeInt(showWithTypeResult);
            return true;
         case TRANSACTION_hideSoftKeyboard:
            data.enforceInterface(DESCRIPTOR);
            // The three ints are read in the order the Proxy writes them; swapping any two would
            // pass a display id as a task id with no error raised.
            int displayId = data.readInt();
            int taskId = data.readInt();
            int flag = data.readInt();
            int hideResult = this.hideSoftKeyboard(displayId, taskId, flag);
            reply.writeNoException();
            reply.writeInt(hideResult);
            return true;
         case TRANSACTION_registerCallBack:
            data.enforceInterface(DESCRIPTOR);
            // A null binder yields a null callback. A callback living in another process arrives
            // as a Proxy, so invoking it later is itself a cross-process call.
            IInputMethodCallback callback = com.pelvovik.inputmethod.IInputMethodCallback.Stub.asInterface(data.readStrongBinder());
            this.registerCallBack(callback);
            reply.writeNoException();
            return true;
         case TRANSACTION_commitText:
            data.enforceInterface(DESCRIPTOR);
            // readString returns null when the sender wrote null, and that null is passed on to
            // commitText unchanged.
            String text = data.readString();
            int commitTextResult = this.commitText(text);
            reply.writeNoException();
            reply.writeInt(commitTextResult);
            return true;
         case TRANSACTION_commitSoftwareKey:
            data.enforceInterface(DESCRIPTOR);
            String axisName = data.readString();
            int action = data.readInt();
            int commitKeyResult = this.commitSoftwareKey(axisName, action);
            reply.writeNoException();
            reply.writeInt(commitKeyResult);
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      public static boolean setDefaultImpl(IInputMethod impl) {
         if(Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if(impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static IInputMethod getDefaultImpl() {
         return Proxy.sDefaultImpl;
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements IInputMethod {
         private IBinder mRemote;
         public static IInputMethod sDefaultImpl;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public int showSoftKeyboard() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // Flags 0 means the call blocks until the reply arrives. A false return means the
               // remote did not handle this code. With a default set the call is rerouted to it;
               // otherwise the reply is read as usual.
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_showSoftKeyboard, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // The result is read only after readException, mirroring the order in which
                  // onTransact writes it.
                  _result = _reply.readInt();
                  return _result;
               }

               // The default implementation's answer becomes the result, and the finally block
               // still recycles both parcels.
               _result = Stub.getDefaultImpl().showSoftKeyboard();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public int showSoftKeyboardWithType(int type) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(type);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_showSoftKeyboardWithType, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  _result = _reply.readInt();
                  return _result;
               }

               _result = Stub.getDefaultImpl().showSoftKeyboardWithType(type);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public int hideSoftKeyboard(int displayId, int taskId, int flag) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // The write order displayId, taskId, flag must match the reads in onTransact.
               _data.writeInt(displayId);
               _data.writeInt(taskId);
               _data.writeInt(flag);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_hideSoftKeyboard, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  _result = _reply.readInt();
                  return _result;
               }

               _result = Stub.getDefaultImpl().hideSoftKeyboard(displayId, taskId, flag);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public void registerCallBack(IInputMethodCallback callback) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               IBinder callbackBinder;
               // A null callback is sent as a null binder; otherwise its binder is sent, so the
               // receiving side can wrap it with IInputMethodCallback.Stub.asInterface.
               if(callback != null) {
                  callbackBinder = callback.asBinder();
               } else {
                  callbackBinder = null;
               }

               _data.writeStrongBinder(callbackBinder);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_registerCallBack, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               Stub.getDefaultImpl().registerCallBack(callback);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public int commitText(String text) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // writeString accepts null, and the receiver gets null back from readString.
               _data.writeString(text);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_commitText, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  _result = _reply.readInt();
                  return _result;
               }

               _result = Stub.getDefaultImpl().commitText(text);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public int commitSoftwareKey(String axisName, int action) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // axisName goes before action, matching the string-then-int reads in onTransact.
               _data.writeString(axisName);
               _data.writeInt(action);
               boolean _status = this.mRemote.transact(Stub.TRANSACTION_commitSoftwareKey, _data, _reply, 0);
               if(_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  _result = _reply.readInt();
                  return _result;
               }

               _result = Stub.getDefaultImpl().commitSoftwareKey(axisName, action);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }
      }
   }

   /**
    * Every int method returns 0, registerCallBack ignores its argument and asBinder returns null,
    * so this can serve as the setDefaultImpl fallback without any remote peer.
    */
   public static class Default implements IInputMethod {
      public int showSoftKeyboard() throws RemoteException {
         return 0;
      }

      public int showSoftKeyboardWithType(int type) throws RemoteException {
         return 0;
      }

      public int hideSoftKeyboard(int displayId, int taskId, int flag) throws RemoteException {
         return 0;
      }

      public void registerCallBack(IInputMethodCallback callback) throws RemoteException {
      }

      public int commitText(String text) throws RemoteException {
         return 0;
      }

      public int commitSoftwareKey(String axisName, int action) throws RemoteException {
         return 0;
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
