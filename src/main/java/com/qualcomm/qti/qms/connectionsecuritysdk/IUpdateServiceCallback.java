package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the update service, with one one-way call reporting its state.
 */
public interface IUpdateServiceCallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IUpdateServiceCallback {
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback";
        /**
         * Both ends must use the same code. Changing it breaks calls between different builds.
         */
        static final int TRANSACTION_onUpdateServiceStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IUpdateServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A same-process caller gets the local object directly; any other caller goes through
            // a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUpdateServiceCallback))) {
                return ((IUpdateServiceCallback) iin);
            }
            return new UpdateServiceCallbackProxy(obj);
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

                case TRANSACTION_onUpdateServiceStateChanged: {
                    // Rejects parcels whose interface token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // The boolean is sent as 1 or 0; any non-zero value is read as true.
                    _arg0 = (0 != data.readInt());
                    this.onUpdateServiceStateChanged(_arg0);
                    // No reply is written, because the proxy sends this as a one-way call with a
                    // null reply parcel.
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class UpdateServiceCallbackProxy implements IUpdateServiceCallback {
            private IBinder remote;

            UpdateServiceCallbackProxy(IBinder remote) {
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
            public void onUpdateServiceStateChanged(boolean enabled) throws RemoteException {
                // Only a data parcel is needed, because the call is one-way and has no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(((enabled) ? (1) : (0)));
                    boolean _status;
                    // FLAG_ONEWAY returns without waiting for the client, so exceptions thrown
                    // remotely are never seen here.
                    _status = this.remote.transact(Stub.TRANSACTION_onUpdateServiceStateChanged,
                            _data, null, FLAG_ONEWAY);
                    // A false result means the code was not handled. The call then goes to the
                    // default implementation, if one was set.
                    if (!_status && IUpdateServiceCallback.Stub.getDefaultImpl() != null) {
                        IUpdateServiceCallback.Stub.getDefaultImpl().onUpdateServiceStateChanged(enabled);
                    }
                } finally {
                    _data.recycle();
                }
            }


            /**
             * Shared by all proxies and set through setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback sDefaultImpl;
        }

        /**
         * Once an implementation is set, any further call throws. A null impl returns false and
         * leaves the field unset.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback impl) {
            if (Stub.UpdateServiceCallbackProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.UpdateServiceCallbackProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback getDefaultImpl() {
            return Stub.UpdateServiceCallbackProxy.sDefaultImpl;
        }

    }
    /**
     * No-op implementation whose asBinder returns null.
     */
    public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback {

        @Override
        public void onUpdateServiceStateChanged(boolean enabled) throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    void onUpdateServiceStateChanged(boolean enabled) throws RemoteException;
}
