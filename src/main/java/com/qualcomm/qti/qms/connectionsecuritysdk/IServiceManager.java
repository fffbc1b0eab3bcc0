package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the service manager. getService is a two-way call: it returns the binder of
 * the named service and fills responseCode[0] with a ConnectionStatus ordinal.
 */
public interface IServiceManager extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager";
        /**
         * Both ends must use the same code. Changing it breaks calls between different builds.
         */
        static final int TRANSACTION_getService = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager interface,
         * generating a proxy if needed.
         */
        public static IServiceManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A same-process caller gets the local object directly; any other caller goes through
            // a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IServiceManager))) {
                return ((IServiceManager) iin);
            }
            return new ServiceManagerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // 1598968902 is the interface descriptor query; it carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getService: {
                    // Rejects parcels whose interface token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    int[] _arg2;
                    // Only the length of the out-array is sent, -1 meaning null. A fresh array of
                    // that length is filled by the implementation and written back in the reply.
                    int _arg2_length = data.readInt();
                    if ((_arg2_length < 0)) {
                        _arg2 = null;
                    } else {
                        _arg2 = new int[_arg2_length];
                    }
                    IBinder _result = this.getService(_arg0, _arg1, _arg2);
                    // The no-exception marker comes first, then the result, then the out-array, in
                    // the order the proxy reads them.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    reply.writeIntArray(_arg2);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class ServiceManagerProxy implements IServiceManager {
            private IBinder remote;

            ServiceManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public IBinder getService(String serviceName, byte[] certBytes, int[] responseCode)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(serviceName);
                    _data.writeByteArray(certBytes);
                    if ((responseCode == null)) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(responseCode.length);
                    }
                    boolean _status;
                    // Two-way call: blocks until the service replies.
                    _status = this.remote.transact(Stub.TRANSACTION_getService, _data, _reply, 0);
                    // A false result means the code was not handled. The call then goes to the
                    // default implementation, if one was set.
                    if (!_status && IServiceManager.Stub.getDefaultImpl() != null) {
                        return IServiceManager.Stub.getDefaultImpl().getService(serviceName,
                                certBytes, responseCode);
                    }
                    // Rethrows an exception the service wrote in place of the no-exception marker.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                    // The service's values are copied into the caller's array, which keeps the
                    // length that was sent.
                    if (responseCode != null) {
                        _reply.readIntArray(responseCode);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by all proxies and set through setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager sDefaultImpl;
        }

        /**
         * Once an implementation is set, any further call throws. A null impl returns false and
         * leaves the field unset.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager impl) {
            if (Stub.ServiceManagerProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.ServiceManagerProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager getDefaultImpl() {
            return Stub.ServiceManagerProxy.sDefaultImpl;
        }

    }
    /**
     * No-op implementation whose asBinder returns null and whose getService returns null without
     * touching responseCode.
     */
    public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager {

        @Override
        public IBinder getService(String serviceName, byte[] certBytes, int[] responseCode)
                throws RemoteException {
            return null;
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    IBinder getService(String serviceName, byte[] certBytes, int[] responseCode) throws RemoteException;
}
