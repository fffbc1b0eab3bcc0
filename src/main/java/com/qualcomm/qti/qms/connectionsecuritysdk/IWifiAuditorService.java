/*
 * Carries two one-way binder calls that add and remove an IWifiAuditorServiceCallback between a
 * client and the auditor service. A client turns the service's IBinder into this interface through
 * Stub.asInterface. That returns the local object when the binder lives in the same process, and
 * otherwise wraps the binder in a proxy. The proxy writes the interface token and the callback's
 * binder into a parcel and sends it with FLAG_ONEWAY, so it reads no reply. On the service side,
 * Stub.onTransact checks the token, rebuilds the callback and calls the matching abstract method.
 * A process-wide default implementation, settable once, takes a call when transact returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the v1 Wi-Fi auditor, with two one-way calls that add and remove an
 * IWifiAuditorServiceCallback.
 */
public interface IWifiAuditorService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IWifiAuditorService {
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow the order of the two methods; proxy and
         * stub must use the same values, or a call lands on the wrong method or on the default
         * case.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService interface,
         * generating a proxy if needed.
         */
        public static IWifiAuditorService asInterface(IBinder obj) {
            // A null binder yields a null interface, not a proxy.
            if ((obj == null)) {
                return null;
            }
            // When the binder's object lives in this process, queryLocalInterface returns it, and
            // calls then go direct without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWifiAuditorService))) {
                return ((IWifiAuditorService) iin);
            }
            return new WifiAuditorServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            switch (code) {
                // Answers the framework's descriptor query; it is the only case here that writes
                // to reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    // Throws SecurityException before anything is read if the parcel's token is
                    // not this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    IWifiAuditorServiceCallback _arg0;
                    // A null binder in the parcel becomes a null callback, which is passed on to
                    // the implementation as is.
                    _arg0 = IWifiAuditorServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // The caller sent this one-way, so nothing is written back and any result
                    // stays unseen by the client.
                    this.registerCallback(_arg0);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IWifiAuditorServiceCallback _arg0;
                    _arg0 = IWifiAuditorServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    return true;
                }

                default: {
                    // Codes not handled above go to Binder, which answers its own system
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }



        private static class WifiAuditorServiceProxy implements IWifiAuditorService {
            private IBinder remote;

            WifiAuditorServiceProxy(IBinder remote) {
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
            public void registerCallback(IWifiAuditorServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback travels as a null binder, which the stub turns back into
                    // null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status;
                    // transact does not wait for the service; only a false result sends the same
                    // call to the default implementation, if one is set.
                    _status = this.remote.transact(Stub.TRANSACTION_registerCallback, _data,
                            null, FLAG_ONEWAY);
                    if (!_status &&IWifiAuditorService.Stub.getDefaultImpl() != null) {
                        IWifiAuditorService.Stub.getDefaultImpl().registerCallback(callback);
                    }
                } finally {
                    // The parcel comes from a pool, so it is recycled in finally even when
                    // transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IWifiAuditorServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status;
                    _status = this.remote.transact(Stub.TRANSACTION_unregisterCallback, _data,
                            null, FLAG_ONEWAY);
                    if (!_status && IWifiAuditorService.Stub.getDefaultImpl() != null) {
                        IWifiAuditorService.Stub.getDefaultImpl().unregisterCallback(callback);
                    }
                } finally {
                    _data.recycle();
                }
            }


            /**
             * Shared by every proxy in the process and written only through Stub.setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService sDefaultImpl;
        }

        public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService impl) {
            // Once a default is set, any later call throws, even one passing null; a first call
            // with null returns false and leaves the default unset.
            if (Stub.WifiAuditorServiceProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.WifiAuditorServiceProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService getDefaultImpl() {
            return Stub.WifiAuditorServiceProxy.sDefaultImpl;
        }

    }
    /**
     * Both calls do nothing and asBinder returns null, so an instance can serve as a default
     * without a remote service.
     */
    public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService {

        @Override
        public void registerCallback(IWifiAuditorServiceCallback callback) throws RemoteException {
        }
        @Override
        public void unregisterCallback(IWifiAuditorServiceCallback callback) throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    void registerCallback(IWifiAuditorServiceCallback callback) throws RemoteException;
    void unregisterCallback(IWifiAuditorServiceCallback callback) throws RemoteException;
}
