/*
 * Defines a Binder callback interface that reports the start of a scan, connection status codes,
 * and scan results with their threat and confidence values. On the receiving side, Stub.onTransact
 * reads each incoming Parcel and calls the matching method on the local implementation. On the
 * sending side, Proxy writes the arguments into a Parcel and sends it as a one-way transaction.
 * asInterface chooses between the local object and a Proxy. The write order in Proxy and the read
 * order in onTransact must stay identical, because parcels carry no field names.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.IBinder;

/**
 * IWifiAuditorServiceCallback provides a callback interface for returning feedback of the detect
 * operation to any invoking clients.
 * @hide
 */
public interface IWifiAuditorServiceCallback extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends android.os.Binder implements IWifiAuditorServiceCallback {
        /**
         * Proxy writes this string as the interface token and onTransact enforces it, so both
         * processes must use exactly the same value.
         */
        private static final java.lang.String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorServiceCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process hand back
            // this object instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IWifiAuditorServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IWifiAuditorServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns non-null only when the binder lives in this process, so in-process callers
            // skip parcel marshalling entirely.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWifiAuditorServiceCallback))) {
                return ((IWifiAuditorServiceCallback) iin);
            }
            // A remote binder gets wrapped, so every call on the result becomes a transact on that
            // binder.
            return new IWifiAuditorServiceCallback.Stub.Proxy(obj);
        }

        /** Returns the default implementation, or null if none was set. */
        public static IWifiAuditorServiceCallback getDefaultImpl() {
            return IWifiAuditorServiceCallback.Stub.Proxy.sDefaultImpl;
        }

        /** Sets the default implementation of an interface; may only be called once. */
        public static boolean setDefaultImpl(IWifiAuditorServiceCallback impl) {
            // A second call throws even if its argument is null, while a first call with null
            // returns false and leaves the default unset.
            if (IWifiAuditorServiceCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IWifiAuditorServiceCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * These codes are the wire identity of each method, so a renumbering must be applied to
         * the Proxy and Stub sides together.
         */
        static final int TRANSACTION_onScanStart = 1;
        static final int TRANSACTION_onConnectionStatusUpdate = 2;
        static final int TRANSACTION_onScanResultsAvailable = 3;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(
                int code,
                android.os.Parcel data,
                android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query without checking any interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_onScanStart: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR, which prevents a
                    // mismatched caller from invoking the callback.
                    data.enforceInterface(descriptor);
                    this.onScanStart();
                    return true;
                }

                case TRANSACTION_onConnectionStatusUpdate: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onConnectionStatusUpdate(_arg0);
                    return true;
                }

                case TRANSACTION_onScanResultsAvailable: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // The read order is int, float, then list, matching the writes in
                    // Proxy.onScanResultsAvailable.
                    _arg0 = data.readInt();
                    float _arg1;
                    _arg1 = data.readFloat();
                    java.util.List<IWifiScanResult> _arg2;
                    // Each element is rebuilt by IWifiScanResult.CREATOR, which reads an int, a
                    // float and two strings in that order.
                    _arg2 = data.createTypedArrayList(IWifiScanResult.CREATOR);
                    this.onScanResultsAvailable(_arg0, _arg1, _arg2);
                    return true;
                }

                default: {
                    // Unrecognised codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IWifiAuditorServiceCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * A single static field is shared by every Proxy instance and is assigned only through
             * Stub.setDefaultImpl.
             */
            public static IWifiAuditorServiceCallback sDefaultImpl;

            @Override
            public void onScanStart() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply returns without waiting for the callee, so
                    // results of the remote method never reach the caller. A false status hands
                    // the call to the default implementation, if one is set.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onScanStart, data, null, FLAG_ONEWAY);
                    if (!status &&
                        IWifiAuditorServiceCallback.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback.Stub.getDefaultImpl().onScanStart();
                    }
                }
                finally {
                    // Recycling happens in finally, so the Parcel returns to the pool even when
                    // transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onConnectionStatusUpdate(int status) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onConnectionStatusUpdate, data, null, FLAG_ONEWAY);
                    if (!_status &&
                        IWifiAuditorServiceCallback.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback.Stub.getDefaultImpl().onConnectionStatusUpdate(status);
                    }
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onScanResultsAvailable(int threatValue, float confidenceValue, java.util.List<IWifiScanResult> results) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(threatValue);
                    data.writeFloat(confidenceValue);
                    // Each element is written through its writeToParcel, producing the layout that
                    // createTypedArrayList expects on the other side.
                    data.writeTypedList(results);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onScanResultsAvailable, data, null, FLAG_ONEWAY);
                    if (!_status &&
                        IWifiAuditorServiceCallback.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback.Stub.getDefaultImpl().onScanResultsAvailable(threatValue, confidenceValue, results);
                    }
                }
                finally {
                    data.recycle();
                }
            }

        }
    }

    /**
     * Invoked when a scan has started.
     */
    public void onScanStart() throws android.os.RemoteException;

    /**
     * Invoked with an updated connection status.
     */
    public void onConnectionStatusUpdate(int status) throws android.os.RemoteException;

    /**
     * Invoked when the results of a scan of Wi-Fi networks are available.
     */
    public void onScanResultsAvailable(int threatValue, float confidenceValue, java.util.List<IWifiScanResult> results) throws android.os.RemoteException;

    /** Default implementation for IWifiAuditorServiceCallback. */
    class Default implements IWifiAuditorServiceCallback {
        /**
         * These empty bodies make Default a no-op callback, suitable as a fallback for
         * setDefaultImpl.
         */
        @Override
        public void onScanStart() throws android.os.RemoteException {
        }

        @Override
        public void onConnectionStatusUpdate(int status) throws android.os.RemoteException {
        }

        @Override
        public void onScanResultsAvailable(int threatValue, float confidenceValue, java.util.List<IWifiScanResult> results) throws android.os.RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // Returns null because Default is not backed by any Binder object.
            return null;
        }
    }
}
