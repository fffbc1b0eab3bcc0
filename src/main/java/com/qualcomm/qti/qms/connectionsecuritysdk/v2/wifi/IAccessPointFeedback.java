/*
 * Lets one process act on an access point object held by another process over Binder: a caller can
 * set whether it is trusted and read its SSID and BSSID. Stub is the receiving side, and its
 * onTransact maps each transaction code to the matching abstract method and writes any result into
 * the reply. asInterface gives a caller either the local object, when the binder lives in the same
 * process, or a proxy that packs arguments into a Parcel under the same codes. Proxy and stub must
 * agree on code numbers, the descriptor token and the order of values in each Parcel. A
 * process-wide default implementation can be registered once, and it takes a call when transact
 * returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

/**
 * Interface that defines actions that can be taken on an AP.
 */
public interface IAccessPointFeedback extends android.os.IInterface {
    /**
     * Default implementation for IAccessPointFeedback.
     */
    public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback {
        @Override
        public void setTrust(boolean isTrusted) throws android.os.RemoteException {
        }

        @Override
        public java.lang.String getSsid() throws android.os.RemoteException {
            return null;
        }

        @Override
        public java.lang.String getBssid() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends android.os.Binder implements com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback {

        /**
         * Interface token written first into every outgoing request and checked by
         * enforceInterface on arrival; a request carrying another token makes enforceInterface
         * throw before the method runs.
         */
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; the proxy and onTransact both switch on
         * these values, so a change here must be made in the peer process as well or calls reach
         * the wrong method.
         */
        static final int TRANSACTION_setTrust = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getSsid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getBssid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it in
            // the same process, so asInterface can return it directly and skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when queryLocalInterface finds it
         * under DESCRIPTOR in this process, and otherwise a new proxy that sends every call
         * through transact.
         */
        public static com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback))) {
                return ((com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback) iin);
            }
            return new com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback.Stub.AccessPointFeedbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback getDefaultImpl() {
            // The default implementation lives in a static field of the proxy class, so one value
            // is shared by every proxy of this interface in the process.
            return AccessPointFeedbackProxy.defaultImpl;
        }

        /**
         * The first non-null implementation is stored and true is returned; null returns false and
         * leaves the slot empty; any call after a successful one throws IllegalStateException.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback impl) {
            if (AccessPointFeedbackProxy.defaultImpl == null) {
                if (impl != null) {
                    AccessPointFeedbackProxy.defaultImpl = impl;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each known code checks the interface token before reading arguments; unknown codes
            // go to Binder.onTransact, which handles the framework's own codes.
            switch (code) {
            case INTERFACE_TRANSACTION: {
                // A descriptor query is answered without a token check, so a caller can learn
                // which interface this binder serves.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_setTrust: {
                data.enforceInterface(DESCRIPTOR);
                boolean _arg0;
                // The boolean arrives as an int where nonzero means true, matching the proxy's 1
                // or 0. No reply is written because the proxy sends this call one-way.
                _arg0 = (0 != data.readInt());
                setTrust(_arg0);
                return true;
            }
            case TRANSACTION_getSsid: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _result = getSsid();
                // The no-exception marker has to come before the string, because the proxy calls
                // readException before readString.
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getBssid: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _result = getBssid();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
            }
        }

        /**
         * Caller side: wraps a remote binder and turns each interface method into a transact call
         * with the matching code.
         */
        private static class AccessPointFeedbackProxy implements com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback {
            private android.os.IBinder remote;

            AccessPointFeedbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void setTrust(boolean isTrusted) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isTrusted) ? (1) : (0)));
                    // With FLAG_ONEWAY, transact does not wait for the peer and no reply Parcel is
                    // passed; only a false return from transact sends the call to the default
                    // implementation.
                    if (!this.remote.transact(Stub.TRANSACTION_setTrust, _data, null, android.os.IBinder.FLAG_ONEWAY) && getDefaultImpl() != null) {
                        getDefaultImpl().setTrust(isTrusted);
                        return;
                    }
                } finally {
                    // Parcels taken with obtain are given back in finally, even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getSsid() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Synchronous call: the peer's onTransact fills _reply, and readException
                    // rethrows any exception the peer reported before the string is read.
                    if (!this.remote.transact(Stub.TRANSACTION_getSsid, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getSsid();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getBssid() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same sequence as getSsid, but under the getBssid code.
                    if (!this.remote.transact(Stub.TRANSACTION_getBssid, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getBssid();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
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

            public static com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback defaultImpl;
        }
    }

    void setTrust(boolean isTrusted) throws android.os.RemoteException;

    java.lang.String getSsid() throws android.os.RemoteException;

    java.lang.String getBssid() throws android.os.RemoteException;
}
