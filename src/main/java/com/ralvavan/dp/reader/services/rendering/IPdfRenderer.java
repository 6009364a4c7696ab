/*
 * Defines a Binder interface that renders one PDF page into an output file inside a service, plus
 * a call that hands the service a key and document path. The caller side uses Proxy, which writes
 * the interface token and arguments into a Parcel and sends them with a transaction code. The
 * service side subclasses Stub, whose onTransact checks the token, reads the arguments back in the
 * same order, calls the implementation and writes an empty exception slot. Proxy then reads that
 * slot so an exception thrown by the service reaches the caller.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.os.RemoteException;

/**
 * Activites who want to use the PdfRenderer remote service can interface with it via using this via {@link IPdfRenderer.Stub#asInterface}
 */
public interface  IPdfRenderer extends android.os.IInterface
{
    void getPageBitmap(java.lang.String sourcePath, java.lang.String outputPath, int pageIndex, int width, int height) throws android.os.RemoteException;
    void initialize(String key, String documentPath) throws android.os.RemoteException;
    abstract class Stub extends android.os.Binder implements com.ralvavan.dp.reader.services.rendering.IPdfRenderer
    {
        /**
         * Token written at the head of every request and checked by enforceInterface; it also keys
         * queryLocalInterface, so a caller and a service built with different strings cannot talk
         * to each other.
         */
        private static final java.lang.String DESCRIPTOR = "com.ralvavan.dp.reader.services.rendering.IPdfRenderer";
        /**
         * Stub and Proxy share these codes: initialize uses FIRST_CALL_TRANSACTION and
         * getPageBitmap the next one, so renumbering either one on only one side sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_getPageBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_initialize = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that asInterface in the same process finds
            // it and skips parceling.
            this.attachInterface(this, DESCRIPTOR);
        }
        public static com.ralvavan.dp.reader.services.rendering.IPdfRenderer asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // Non-null only when the binder lives in this process, and then calls go straight to
            // the object; otherwise a Proxy wraps the binder, and a null binder gives null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.ralvavan.dp.reader.services.rendering.IPdfRenderer))) {
                return ((com.ralvavan.dp.reader.services.rendering.IPdfRenderer)iin);
            }
            return new com.ralvavan.dp.reader.services.rendering.IPdfRenderer.Stub.Proxy(obj);
        }
        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so it can tell which interface this
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_initialize: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String key = data.readString();
                    java.lang.String documentPath = data.readString();
                    this.initialize(key, documentPath);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPageBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match the Proxy's writes: two strings, then page index,
                    // width and height.
                    java.lang.String sourcePath = data.readString();
                    java.lang.String outputPath = data.readString();
                    int pageIndex = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    this.getPageBitmap(sourcePath, outputPath, pageIndex, width, height);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        private static class Proxy implements com.ralvavan.dp.reader.services.rendering.IPdfRenderer
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void getPageBitmap(java.lang.String sourcePath, java.lang.String outputPath, int pageIndex, int width, int height) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // Flags 0 makes this a blocking two-way call, so the caller waits until the
                // service method has returned.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sourcePath);
                    _data.writeString(outputPath);
                    _data.writeInt(pageIndex);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_getPageBitmap, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; the finally block
                    // returns both parcels to the pool even when transact or this call throws.
                    _reply.readException();
                    return ;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initialize(String key, String documentPath) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(documentPath);
                    mRemote.transact(Stub.TRANSACTION_initialize, _data, _reply, 0);
                    _reply.readException();
                    return ;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
