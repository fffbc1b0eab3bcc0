/*
 * Binder interface with a single call, request, which sends an object name and an int array and
 * returns a file descriptor. Stub is the service side: onTransact unpacks the name and array
 * length, calls the local request, and writes back the descriptor and the array contents. Its
 * nested Proxy is the client side: it writes the same fields and reads the reply in the same
 * order. asInterface returns the local object when the binder lives in this process and a Proxy
 * otherwise.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IMinkSocketFd extends IInterface {
    ParcelFileDescriptor request(String name, int[] info) throws RemoteException;


    public static abstract class Stub extends Binder implements IMinkSocketFd {
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.api.minksocket.IMinkSocketFd";
        /**
         * Transaction code shared by Proxy and onTransact. Both sides must use the same value for
         * the call to be dispatched.
         */
        static final int TRANSACTION_request = 1;

        private static class Proxy implements IMinkSocketFd {
            /**
             * Process-wide fallback that Proxy uses when transact reports the call was not
             * handled. It can be set at most once, through setDefaultImpl.
             */
            public static IMinkSocketFd sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public ParcelFileDescriptor request(String name, int[] info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ParcelFileDescriptor result;
                try {
                    // The receiving side checks this token with enforceInterface. The writes must
                    // follow the order onTransact reads them: token, name, then array length.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // Only the length is sent, with -1 standing for a null array. The service
                    // allocates a fresh array of that size, so a two-element array arrives as an
                    // int[2] of zeros.
                    if (info == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(info.length);
                    }
                    // transact returns false when the call was not handled. Only then, and only if
                    // a default implementation is set, is the call redirected to it.
                    if (!this.mRemote.transact(TRANSACTION_request, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().request(name, info);
                    }
                    reply.readException();
                    // A leading int flags whether a descriptor follows: nonzero means one was
                    // written, and zero means the service returned null.
                    result = reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                    // Copies the array contents written by the service back into the caller's
                    // info; this is how output values reach the client.
                    reply.readIntArray(info);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // a read throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        public static IMinkSocketFd asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // For a binder from another process queryLocalInterface returns null, so the binder is
            // wrapped in a Proxy; in-process callers skip parceling.
            if (iin == null || !(iin instanceof IMinkSocketFd)) {
                return new Proxy(obj);
            }
            return (IMinkSocketFd) iin;
        }

        public static IMinkSocketFd getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IMinkSocketFd impl) {
            // A second call throws even if it passes null. A first call with null returns false
            // and leaves no fallback set.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public Stub() {
            // Registers this object as the local interface, so asInterface in the same process
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_request) {
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                int infoLength = data.readInt();
                // A negative length rebuilds null, matching the -1 the Proxy writes for a null
                // array.
                int[] info = infoLength < 0 ? null : new int[infoLength];
                ParcelFileDescriptor result = request(name, info);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    // For a ParcelFileDescriptor, PARCELABLE_WRITE_RETURN_VALUE closes the local
                    // descriptor once it has been written.
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                reply.writeIntArray(info);
                return true;
            } else if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }

    /**
     * Placeholder implementation: it has no binder and every request returns null.
     */
    class Default implements IMinkSocketFd {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public ParcelFileDescriptor request(String name, int[] info) throws RemoteException {
            return null;
        }
    }
}
