/*
 * Defines the Binder interface through which a client talks to a service in another process:
 * registering and unregistering callbacks, installing and querying a feedback delegate, listing
 * and removing trusted access points, and requesting a scan. Stub decodes each incoming
 * transaction in onTransact and calls the abstract method, while the proxy returned by asInterface
 * encodes the same calls into Parcels. Callback and delegate objects cross as binders and are
 * turned back into interfaces by their own Stub.asInterface; trusted access points cross as
 * ITrustedAp Parcelables. Calls that return nothing are sent one-way, while hasDelegate,
 * isDelegateRegistered and getTrustedAps wait for a reply. A default implementation, settable
 * once, takes calls for which transact returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

/**
 * Interface that defines WifiAuditorService actions.
 */
public interface IWifiAuditorService2 extends android.os.IInterface {
    /**
     * Default implementation for IWifiAuditorService2.
     */
    public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 {
        @Override
        public void registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 observer) throws android.os.RemoteException {
        }

        @Override
        public void unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 observer) throws android.os.RemoteException {
        }

        @Override
        public boolean hasDelegate() throws android.os.RemoteException {
            return false;
        }

        @Override
        public void setFeedbackDelegate(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate delegate) throws android.os.RemoteException {
        }

        @Override
        public boolean isDelegateRegistered(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate delegate) throws android.os.RemoteException {
            return false;
        }

        @Override
        public java.util.List<ITrustedAp> getTrustedAps() throws android.os.RemoteException {
            return null;
        }

        @Override
        public void removeTrustedAp(ITrustedAp trustedAp) throws android.os.RemoteException {
        }

        @Override
        public void scan() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends android.os.Binder implements com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 {

        /**
         * Token written first into each request and checked by enforceInterface in onTransact; it
         * also answers INTERFACE_TRANSACTION queries.
         */
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2";

        /**
         * hasDelegate and isDelegateRegistered take offsets 6 and 7 even though the interface
         * declares them earlier, so numbering follows this table and not method order. Proxy and
         * stub must use the same table.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setFeedbackDelegate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getTrustedAps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_removeTrustedAp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_scan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_hasDelegate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isDelegateRegistered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a binder whose local interface is found under DESCRIPTOR is
         * returned as itself; any other binder is wrapped in a proxy.
         */
        public static com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2))) {
                return ((com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2) iin);
            }
            return new com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2.Stub.WifiAuditorServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 getDefaultImpl() {
            // Reads the static slot shared by all proxies, which stays null until setDefaultImpl
            // succeeds.
            return WifiAuditorServiceProxy.defaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; null returns false, and any call after a
         * success throws IllegalStateException.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 impl) {
            if (WifiAuditorServiceProxy.defaultImpl == null) {
                if (impl != null) {
                    WifiAuditorServiceProxy.defaultImpl = impl;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answered without a token check, so any caller can ask which interface this
                // binder serves.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_registerCallback: {
                data.enforceInterface(DESCRIPTOR);
                com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 _arg0;
                // readStrongBinder returns the binder the proxy wrote, and Stub.asInterface turns
                // it into a local object or a proxy back to the caller's process; a null binder
                // yields a null observer.
                _arg0 = com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2.Stub.asInterface(data.readStrongBinder());
                registerCallback(_arg0);
                return true;
            }
            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 _arg0;
                _arg0 = com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2.Stub.asInterface(data.readStrongBinder());
                unregisterCallback(_arg0);
                return true;
            }
            case TRANSACTION_setFeedbackDelegate: {
                data.enforceInterface(DESCRIPTOR);
                com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate _arg0;
                // The delegate is rebuilt the same way as a callback, so setFeedbackDelegate can
                // receive null when the caller sent none.
                _arg0 = com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate.Stub.asInterface(data.readStrongBinder());
                setFeedbackDelegate(_arg0);
                return true;
            }
            case TRANSACTION_getTrustedAps: {
                data.enforceInterface(DESCRIPTOR);
                // writeTypedList writes the list size followed by each element, which the proxy
                // reads back with createTypedArrayList and ITrustedAp.CREATOR; the two must stay
                // paired.
                java.util.List<ITrustedAp> _result = this.getTrustedAps();
                reply.writeNoException();
                reply.writeTypedList(_result);
                return true;
            }
            case TRANSACTION_removeTrustedAp: {
                data.enforceInterface(DESCRIPTOR);
                ITrustedAp _arg0;
                // A leading int marks presence: 0 means the caller passed null and the handler
                // receives null; otherwise CREATOR reads the five fields that writeToParcel wrote.
                if ((0 != data.readInt())) {
                    _arg0 = ITrustedAp.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                this.removeTrustedAp(_arg0);
                return true;
            }
            case TRANSACTION_scan: {
                data.enforceInterface(DESCRIPTOR);
                // No arguments and no reply, because the proxy sends scan one-way.
                this.scan();
                return true;
            }
            case TRANSACTION_hasDelegate: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.hasDelegate();
                reply.writeNoException();
                // The boolean is sent as 1 or 0, which the proxy turns back into true for any
                // nonzero value.
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_isDelegateRegistered: {
                data.enforceInterface(DESCRIPTOR);
                com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate _arg0;
                _arg0 = com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate.Stub.asInterface(data.readStrongBinder());
                // The returned boolean is written as 1 or 0 after the no-exception marker, in the
                // order the proxy reads them.
                boolean _result = this.isDelegateRegistered(_arg0);
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
            }
        }

        /**
         * Caller side: wraps the remote binder and turns each method into a transact with the
         * matching code.
         */
        private static class WifiAuditorServiceProxy implements com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 {
            private android.os.IBinder remote;

            WifiAuditorServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 observer) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null observer is sent as a null binder and arrives at the receiver as a
                    // null interface.
                    _data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
                    // One-way: transact returns without waiting for registerCallback to run in the
                    // peer, so no result or exception from the peer comes back. Only a false
                    // return from transact sends the call to the default implementation.
                    if (!this.remote.transact(Stub.TRANSACTION_registerCallback, _data, null, android.os.IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(observer);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 observer) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((observer != null) ? observer.asBinder() : null));
                    if (!this.remote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, android.os.IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(observer);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean hasDelegate() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Synchronous: transact waits for the reply; readException rethrows any
                    // exception the peer reported, and a nonzero int then means true.
                    if (!this.remote.transact(Stub.TRANSACTION_hasDelegate, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().hasDelegate();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setFeedbackDelegate(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate delegate) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent one-way like the callback calls, so a hasDelegate call made right after
                    // this one is not guaranteed to see the new delegate.
                    _data.writeStrongBinder(((delegate != null) ? delegate.asBinder() : null));
                    if (!this.remote.transact(Stub.TRANSACTION_setFeedbackDelegate, _data, null, android.os.IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().setFeedbackDelegate(delegate);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean isDelegateRegistered(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate delegate) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The delegate travels as its binder, the same encoding setFeedbackDelegate
                    // uses.
                    _data.writeStrongBinder((delegate != null) ? delegate.asBinder() : null);
                    if (!this.remote.transact(Stub.TRANSACTION_isDelegateRegistered, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().isDelegateRegistered(delegate);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.List<ITrustedAp> getTrustedAps() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<ITrustedAp> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getTrustedAps, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getTrustedAps();
                    }
                    _reply.readException();
                    // createTypedArrayList rebuilds each entry with ITrustedAp.CREATOR, so the
                    // returned list holds new objects built from the reply, not the service's own
                    // instances.
                    _result = _reply.createTypedArrayList(ITrustedAp.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeTrustedAp(ITrustedAp trustedAp) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag 1 or 0 is written before the fields, mirroring the check in
                    // onTransact; a null entry sends only the 0.
                    if ((trustedAp != null)) {
                        _data.writeInt(1);
                        trustedAp.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Sent one-way, so this returns before the service has acted on the removal.
                    if (!this.remote.transact(Stub.TRANSACTION_removeTrustedAp, _data, null, android.os.IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().removeTrustedAp(trustedAp);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void scan() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent one-way with only the token; the caller gets no result from the scan
                    // through this method.
                    if (!this.remote.transact(Stub.TRANSACTION_scan, _data, null, android.os.IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().scan();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Static slot read by getDefaultImpl and written once by setDefaultImpl, shared by
             * every proxy of this interface in the process.
             */
            public static com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2 defaultImpl;
        }
    }

    void registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 observer) throws android.os.RemoteException;

    void unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2 observer) throws android.os.RemoteException;

    boolean hasDelegate() throws android.os.RemoteException;

    void setFeedbackDelegate(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate delegate) throws android.os.RemoteException;

    boolean isDelegateRegistered(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate delegate) throws android.os.RemoteException;

    /**
     * Through the proxy, each element is a new ITrustedAp read from the reply Parcel.
     */
    java.util.List<com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.ITrustedAp> getTrustedAps() throws android.os.RemoteException;

    /**
     * Through the proxy, null is allowed and reaches the service as null.
     */
    void removeTrustedAp(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.ITrustedAp trustedAp) throws android.os.RemoteException;

    void scan() throws android.os.RemoteException;
}
