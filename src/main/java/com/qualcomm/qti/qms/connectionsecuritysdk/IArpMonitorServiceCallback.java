/*
 * Binder interface the ARP monitor service uses to call back into the client with scan start,
 * connection status and scan results. The service side holds an ArpServiceCallbackProxy from
 * asInterface, which marshals each call into a Parcel and waits for the reply. The client side
 * extends Stub, whose onTransact unmarshals the arguments, calls the abstract method and writes a
 * no-exception reply; the proxy's readException then returns normally or rethrows a recorded
 * exception. A scan result carries an optional IArpMonitorReport after a presence flag, and a
 * default implementation, installable once, receives calls the remote does not handle.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArpMonitorServiceCallback extends IInterface {
    abstract class Stub extends Binder implements IArpMonitorServiceCallback {
        /**
         * Interface token for every transaction; enforceInterface in onTransact rejects data
         * carrying a different token.
         */
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.IArpMonitorServiceCallback";
        /**
         * These codes are shared by the proxy and onTransact, and both sides must agree on each
         * value.
         */
        static final int TRANSACTION_onScanStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onConnectionStatusUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onScanResultsAvailable = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qualcomm.qti.qms.connectionsecuritysdk.IArpMonitorServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IArpMonitorServiceCallback asInterface(IBinder obj) {
            // A null binder yields null; a binder in this process that is already a callback is
            // returned as is, and otherwise a proxy is built.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IArpMonitorServiceCallback))) {
                return ((IArpMonitorServiceCallback) iin);
            }
            return new ArpServiceCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ArpServiceCallbackProxy implements IArpMonitorServiceCallback {
            /**
             * Process-wide fallback, written only through Stub.setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.connectionsecuritysdk.IArpMonitorServiceCallback sDefaultImpl;
            private IBinder remote;

            ArpServiceCallbackProxy(IBinder remote) {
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
            public void onConnectionStatusUpdate(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(status);
                    // Flags 0 make this a blocking call that waits for the reply parcel.
                    boolean callSucceed = this.remote.transact(Stub.TRANSACTION_onConnectionStatusUpdate,
                            _data, _reply, 0);
                    // A false return means the remote did not handle the code; the default
                    // implementation then gets the call and the reply is not read.
                    if (!callSucceed && IArpMonitorServiceCallback.Stub.getDefaultImpl() != null) {
                        IArpMonitorServiceCallback.Stub.getDefaultImpl().onConnectionStatusUpdate(status);
                        return;
                    }
                    // Rethrows any exception the remote recorded in the reply; after
                    // writeNoException on the other side it returns normally.
                    _reply.readException();
                }
                finally {
                    // Both parcels are recycled on every path, including the early return and a
                    // thrown exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onScanResultsAvailable(int threatLevel, float confidence,
                                               IArpMonitorReport resultReport) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The write order threatLevel, confidence, flag, report must match the reads
                    // in onTransact.
                    _data.writeInt(threatLevel);
                    _data.writeFloat(confidence);
                    // Presence flag: 1 followed by the report fields, or 0 alone for a null
                    // report, so onTransact knows whether a report follows.
                    if (resultReport != null) {
                        _data.writeInt(1);
                        resultReport.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status;
                    _status = this.remote.transact(Stub.TRANSACTION_onScanResultsAvailable,
                            _data, _reply, 0);
                    if (!_status && IArpMonitorServiceCallback.Stub.getDefaultImpl() != null) {
                        IArpMonitorServiceCallback.Stub.getDefaultImpl().onScanResultsAvailable(threatLevel, confidence, resultReport);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onScanStart() throws RemoteException {
                Parcel _data =  Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // DESCRIPTOR is the same Stub constant the other methods name as
                    // Stub.DESCRIPTOR.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status;
                    _status = this.remote.transact(Stub.TRANSACTION_onScanStart, _data, _reply, 0);
                    if (!_status && IArpMonitorServiceCallback.Stub.getDefaultImpl() != null) {
                        IArpMonitorServiceCallback.Stub.getDefaultImpl().onScanStart();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Replies to a descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onScanStart: {
                    data.enforceInterface(Stub.DESCRIPTOR);
                    this.onScanStart();
                    // Written after the call returns so the proxy's readException sees success.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnectionStatusUpdate: {
                    data.enforceInterface(Stub.DESCRIPTOR);
                    int status = data.readInt();
                    this.onConnectionStatusUpdate(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onScanResultsAvailable: {
                    data.enforceInterface(Stub.DESCRIPTOR);
                    int threatLevel = data.readInt();
                    float confidence = data.readFloat();
                    IArpMonitorReport resultReport;
                    // A nonzero flag means report fields follow and CREATOR reads them; zero means
                    // the sender passed null.
                    if (0 != data.readInt()) {
                        resultReport = com.qualcomm.qti.qms.connectionsecuritysdk.IArpMonitorReport.CREATOR.createFromParcel(data);
                    } else {
                        resultReport = null;
                    }
                    this.onScanResultsAvailable(threatLevel, confidence, resultReport);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Only one default may be installed: once one is set, a second installation throws
         * IllegalStateException, and a null impl is not stored and returns false.
         */
        public static boolean setDefaultImpl(IArpMonitorServiceCallback impl) {
            if (Stub.ArpServiceCallbackProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.ArpServiceCallbackProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.qualcomm.qti.qms.connectionsecuritysdk.IArpMonitorServiceCallback getDefaultImpl() {
            return Stub.ArpServiceCallbackProxy.sDefaultImpl;
        }
    }

    /**
     * Package-private no-op implementation with a null binder.
     */
    static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.IArpMonitorServiceCallback {
        @Override
        public void onConnectionStatusUpdate(int status) throws RemoteException {
        }
        @Override
        public void onScanResultsAvailable(int threatLevel, float confidence,
                                           IArpMonitorReport result) throws RemoteException {
        }
        @Override
        public void onScanStart() throws RemoteException {
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
    void onScanStart() throws RemoteException;
    void onConnectionStatusUpdate(int status) throws RemoteException;
    /**
     * result may be null; the marshalling carries a flag for that case.
     */
    void onScanResultsAvailable(int threatLevel, float confidence,
                                IArpMonitorReport result) throws RemoteException;
}
