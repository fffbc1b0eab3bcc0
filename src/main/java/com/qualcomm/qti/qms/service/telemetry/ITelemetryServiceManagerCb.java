/*
 * Defines a one-method callback through which the manager side reports a TelemetryError back to a
 * client, together with its Binder stub and proxy. The client implements Stub and hands it to
 * initTelemetryService. The manager's onTransact then wraps the received binder with asInterface
 * and can call handleTelemetryError, which parcels the error behind a presence marker and waits
 * for the reply. A process-wide default can take the call when the remote does not handle the
 * transaction, and Default ignores every error.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelemetryServiceManagerCb extends IInterface {
    void handleTelemetryError(TelemetryError err) throws RemoteException;

    public static abstract class Stub extends Binder implements
            ITelemetryServiceManagerCb {
        /**
         * Differs from the manager's descriptor, so a token meant for one interface fails
         * enforceInterface on the other.
         */
        private static final String DESCRIPTOR =
                "com.qualcomm.qti.qms.service.telemetry.ITelemetryServiceManagerCb";

        static final int TRANSACTION_handleTelemetryError = IBinder.FIRST_CALL_TRANSACTION
                + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelemetryServiceManagerCb asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITelemetryServiceManagerCb) {
                return (ITelemetryServiceManagerCb) iin;
            }
            return new ServiceManagerCbProxy(obj);
        }

        public static ITelemetryServiceManagerCb getDefaultImpl() {
            return ServiceManagerCbProxy.defaultImpl;
        }

        /**
         * Same rules as the manager's setDefaultImpl: a second install throws, and null installs
         * nothing and returns false.
         */
        public static boolean setDefaultImpl(ITelemetryServiceManagerCb impl) {
            if (ServiceManagerCbProxy.defaultImpl != null) {
                throw new IllegalStateException(
                        "setDefaultImpl() called twice");
            }
            if (impl != null) {
                ServiceManagerCbProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The only method code returns nothing, so the reply carries just the no-exception header.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code != TRANSACTION_handleTelemetryError) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(descriptor);
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                // A 0 marker means the caller passed null, and the implementation then receives
                // null.
                TelemetryError err = data.readInt() != 0
                                ? TelemetryError.CREATOR.createFromParcel(data)
                        : null;
                handleTelemetryError(err);
                reply.writeNoException();
                return true;
            }
        }

        private static class ServiceManagerCbProxy
                implements ITelemetryServiceManagerCb {

            ServiceManagerCbProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public static ITelemetryServiceManagerCb defaultImpl;

            @Override
            public void handleTelemetryError(TelemetryError err)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((err != null)) {
                        data.writeInt(1);
                        err.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags 0 makes this a two-way call, so the sender blocks until the remote
                    // handleTelemetryError returns.
                    boolean _status = mRemote.transact(
                            Stub.TRANSACTION_handleTelemetryError,
                            data, reply, 0);
                    // The default is used only when the remote did not handle the code and a
                    // default is installed. The parcels are still recycled by the finally block.
                    if (!_status && ITelemetryServiceManagerCb
                                       .Stub.getDefaultImpl() != null) {
                        ITelemetryServiceManagerCb.Stub.getDefaultImpl()
                                .handleTelemetryError(err);
                        return;
                    }
                    // The reply holds only the exception header, and this rethrows whatever the
                    // remote reported.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private IBinder mRemote;
        }
    }

    /**
     * Ignores every error and has no binder, so it can only serve in-process.
     */
    public static class Default implements ITelemetryServiceManagerCb {
        @Override
        public void handleTelemetryError(TelemetryError err)
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
