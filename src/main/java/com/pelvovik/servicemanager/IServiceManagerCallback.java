/*
 * Defines a single-method Binder callback, onEvent(which, event), which is the callback type
 * IServiceManager accepts in registerCallback and unregisterCallback. Stub decodes an incoming
 * onEvent call by reading the string and then the int, and invokes onEvent. Proxy writes the
 * arguments in that order and sends them as a blocking call through the remote binder. asInterface
 * returns the local Stub for a same-process binder and otherwise a new Proxy. A process-wide
 * default held in Proxy.sDefaultImpl handles calls the remote side leaves unhandled.
 */
package com.pelvovik.servicemanager;

public interface IServiceManagerCallback extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.pelvovik.servicemanager.IServiceManagerCallback
	{
		private static final java.lang.String DESCRIPTOR = "com.pelvovik.servicemanager.IServiceManagerCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.pelvovik.servicemanager.IServiceManagerCallback interface,
		 * generating a proxy if needed.
		 */
		public static com.pelvovik.servicemanager.IServiceManagerCallback asInterface(android.os.IBinder obj)
		{
			// A null binder gives a null callback, which is how a null callback sent by
			// IServiceManager's Proxy arrives on the Stub side.
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.pelvovik.servicemanager.IServiceManagerCallback))) {
				return ((com.pelvovik.servicemanager.IServiceManagerCallback)iin);
			}
			return new com.pelvovik.servicemanager.IServiceManagerCallback.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			java.lang.String descriptor = DESCRIPTOR;
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_onEvent:
				{
					// Checks the descriptor token before reading anything; the arguments then come
					// off the parcel in the order Proxy.onEvent writes them, string first, then
					// int.
					data.enforceInterface(descriptor);
					java.lang.String _arg0;
					_arg0 = data.readString();
					int _arg1;
					_arg1 = data.readInt();
					this.onEvent(_arg0, _arg1);
					// Written even though onEvent returns nothing, because Proxy always calls
					// readException on the reply.
					reply.writeNoException();
					return true;
				}
				default:
				{
					// Any other code goes to Binder's default handling.
					return super.onTransact(code, data, reply, flags);
				}
			}
		}
		private static class Proxy implements com.pelvovik.servicemanager.IServiceManagerCallback
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override public void onEvent(java.lang.String which, int event) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(which);
					_data.writeInt(event);
					// Flags 0 make this a blocking call: the caller waits until the remote onEvent
					// returns or throws. If the remote side leaves the code unhandled and a
					// default is set, that default runs locally instead.
					boolean _status = mRemote.transact(Stub.TRANSACTION_onEvent, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().onEvent(which, event);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public static com.pelvovik.servicemanager.IServiceManagerCallback sDefaultImpl;
		}
		/**
		 * Must match both the code Proxy sends and the case onTransact switches on; it is the
		 * first call code because onEvent is the only method.
		 */
		static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		public static boolean setDefaultImpl(com.pelvovik.servicemanager.IServiceManagerCallback impl) {
			// Only one user of this interface can use this function
			// at a time. This is a heuristic to detect if two different
			// users in the same process use this function.
			if (com.pelvovik.servicemanager.IServiceManagerCallback.Stub.Proxy.sDefaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			// A null impl is not stored and returns false, leaving the slot free for a later call.
			if (impl != null) {
				com.pelvovik.servicemanager.IServiceManagerCallback.Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}
		public static com.pelvovik.servicemanager.IServiceManagerCallback getDefaultImpl() {
			return com.pelvovik.servicemanager.IServiceManagerCallback.Stub.Proxy.sDefaultImpl;
		}
	}
	public void onEvent(java.lang.String which, int event) throws android.os.RemoteException;
	class Default implements com.pelvovik.servicemanager.IServiceManagerCallback
	{
		/**
		 * Default has no binder and does nothing in onEvent, so it can be installed through
		 * setDefaultImpl as a silent fallback.
		 */
		@Override public android.os.IBinder asBinder() {
			return null;
		}
		@Override public void onEvent(java.lang.String which, int event) throws android.os.RemoteException
		{
		}
	}
}
