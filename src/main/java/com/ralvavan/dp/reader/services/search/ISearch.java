/*
 * Binder interface with two calls, createIndex and deleteIndex, each taking one string. Stub is
 * the receiving side: onTransact matches the transaction code, checks the interface token and
 * calls the method. Proxy is the sending side, which packs the same token and string into a
 * Parcel. Both sides must agree on DESCRIPTOR and on codes 1 and 2.
 */
package com.ralvavan.dp.reader.services.search;

import android.os.RemoteException;

public interface ISearch extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements com.ralvavan.dp.reader.services.search.ISearch {
		private static final String DESCRIPTOR = "com.ralvavan.dp.reader.services.search.ISearch";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
			// caller is in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static com.ralvavan.dp.reader.services.search.ISearch asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the stub itself is returned and calls are plain method calls;
			// otherwise a Proxy wraps the binder.
			if (((iin != null) && (iin instanceof com.ralvavan.dp.reader.services.search.ISearch))) {
				return ((com.ralvavan.dp.reader.services.search.ISearch) iin);
			}
			return new com.ralvavan.dp.reader.services.search.ISearch.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_createIndex = 1;
		static final int TRANSACTION_deleteIndex = 2;

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_createIndex: {
				// Throws SecurityException when the token written by the caller is not DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				this.createIndex(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_deleteIndex: {
				data.enforceInterface(DESCRIPTOR);
				this.deleteIndex(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.ralvavan.dp.reader.services.search.ISearch {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void createIndex(String filePath) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filePath);
					// Flag 0 makes the call synchronous, so it waits for the reply; readException
					// then rethrows any exception the stub recorded.
					mRemote.transact(Stub.TRANSACTION_createIndex, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Both parcels are recycled even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void deleteIndex(String serverId) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(serverId);
					mRemote.transact(Stub.TRANSACTION_deleteIndex, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				
			}

		}

	}

	public void createIndex(String ave) throws android.os.RemoteException;
	public void deleteIndex(String serverId) throws android.os.RemoteException;
}
