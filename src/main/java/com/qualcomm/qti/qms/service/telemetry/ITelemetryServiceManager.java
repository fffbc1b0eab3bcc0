/*
 * Defines a cross-process telemetry manager contract and both ends of its Binder plumbing. A
 * client calls asInterface on a service binder and gets back either the local object or a proxy.
 * Each proxy method flattens its arguments into a Parcel, sends them under a numbered transaction
 * and unpacks the reply. On the receiving side, onTransact reads the same fields in the same order
 * and calls the concrete implementation. It then writes back a result followed by a
 * TelemetryError, which the proxy copies into the caller's err object. A process-wide default
 * implementation can stand in when the remote does not handle a transaction, and Default gives
 * do-nothing answers.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Each method reports its outcome through its return value and describes a failure by filling in
 * the err argument. The stub always sends an error back, so callers going through a proxy must
 * pass a non-null err.
 */
public interface ITelemetryServiceManager extends IInterface {
    /**
     * The result crosses processes as a binder, not a copy. It comes back null when the remote
     * sends a null binder.
     */
    ITelemetryService getTelemetryService(String service, TelemetryError err)
            throws RemoteException;

    /**
     * Uses the same wire layout as updatePolicy: service name, policy marker, then policy fields.
     * Only the transaction code differs.
     */
    boolean initPolicy(String service, Policy policy, TelemetryError err)
            throws RemoteException;

    boolean updatePolicy(String service, Policy policy,
            TelemetryError err) throws RemoteException;

    /**
     * The callback travels as its binder, which lets the receiving side call handleTelemetryError
     * back into the caller's process.
     */
    boolean initTelemetryService(ITelemetryServiceManagerCb cb,
            TelemetryError err) throws RemoteException;

    boolean deinitTelemetryService(ITelemetryServiceManagerCb cb,
            TelemetryError err) throws RemoteException;

    public static abstract class Stub extends Binder implements
            ITelemetryServiceManager {
        /**
         * Written as the interface token before every request and checked by enforceInterface on
         * arrival. It is also the key for queryLocalInterface, so both ends must use this exact
         * string.
         */
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.service.telemetry.ITelemetryServiceManager";

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and proxy and stub dispatch
         * on them. Both processes must therefore use the same numbers, and a new method takes the
         * next free offset.
         */
        static final int TRANSACTION_getTelemetryService = IBinder.FIRST_CALL_TRANSACTION
                + 0;

        static final int TRANSACTION_initPolicy = IBinder.FIRST_CALL_TRANSACTION
                + 1;

        static final int TRANSACTION_updatePolicy = IBinder.FIRST_CALL_TRANSACTION
                + 2;

        static final int TRANSACTION_initTelemetryService = IBinder.FIRST_CALL_TRANSACTION
                + 3;

        static final int TRANSACTION_deinitTelemetryService = IBinder.FIRST_CALL_TRANSACTION
                + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so a queryLocalInterface call in the same
            // process finds it and asInterface can skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null stays null. A binder whose local interface matches is returned as is, with no
         * parceling at all. Anything else, such as a binder from another process, is wrapped in a
         * new proxy.
         */
        public static ITelemetryServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps out a local object registered under this descriptor that
            // does not implement this interface.
            if (iin != null && iin instanceof ITelemetryServiceManager) {
                return (ITelemetryServiceManager) iin;
            }
            return new ServiceManagerProxy(obj);
        }

        /**
         * Returns the fallback that proxies use when a transaction is not handled. It stays null
         * until setDefaultImpl succeeds.
         */
        public static ITelemetryServiceManager getDefaultImpl() {
            return ServiceManagerProxy.defaultImpl;
        }

        /**
         * Installs the fallback at most once, and every proxy in the process shares it. A call
         * after a successful one throws. Passing null installs nothing and returns false, so a
         * later non-null call still succeeds.
         */
        public static boolean setDefaultImpl(ITelemetryServiceManager impl) {
            if (ServiceManagerProxy.defaultImpl != null) {
                throw new IllegalStateException(
                        "setDefaultImpl() called twice");
            }
            if (impl != null) {
                ServiceManagerProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Unknown codes go to Binder's own handling, and INTERFACE_TRANSACTION answers with the
         * descriptor. Each method code follows one pattern: check the token, read the arguments in
         * proxy order and call the implementation with a fresh TelemetryError. It then writes the
         * no-exception header, the result, a 1 marker and the error.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code != TRANSACTION_getTelemetryService) {
                if (code != TRANSACTION_initPolicy) {
                    if (code != TRANSACTION_updatePolicy ) {
                        if (code != TRANSACTION_initTelemetryService) {
                            if (code != TRANSACTION_deinitTelemetryService) {
                                if (code != INTERFACE_TRANSACTION) {
                                    // Binder handles its own built-in codes here and returns false
                                    // for the rest. A false is what makes a proxy turn to its
                                    // default.
                                    return super.onTransact(
                                            code, data, reply, flags);
                                } else {
                                    // Answers without a token check, because this code is how a
                                    // caller asks a remote which interface it implements.
                                    reply.writeString(descriptor);
                                    return true;
                                }
                            } else {
                                // Throws if the incoming token is not DESCRIPTOR. A request meant
                                // for another interface is therefore rejected before any argument
                                // is read.
                                data.enforceInterface(descriptor);
                                // A remote callback is wrapped in a new proxy on every call. The
                                // cb given to deinitTelemetryService is therefore never the same
                                // object as the one given to initTelemetryService, and only their
                                // asBinder values can be compared. A null binder arrives as null.
                                ITelemetryServiceManagerCb cb =
                                        ITelemetryServiceManagerCb.Stub
                                        .asInterface(data.readStrongBinder());
                                // A new error object is made for each call. Whatever err the
                                // implementation leaves in it is what the caller receives.
                                TelemetryError err =
                                        new TelemetryError();
                                boolean retVal =
                                        deinitTelemetryService(cb, err);
                                reply.writeNoException();
                                // Booleans travel as ints, 1 for true and 0 for false. The proxy
                                // treats any nonzero value as true.
                                reply.writeInt(retVal ? 1 : 0);
                                // Presence marker for the error that follows. It is always 1 here,
                                // and the proxy checks it before calling readFromParcel.
                                reply.writeInt(1);
                                // The flag marks the object as a return value.
                                // TelemetryError.writeToParcel ignores flags and writes only its
                                // single int.
                                err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                                return true;
                            }
                        } else {
                            data.enforceInterface(descriptor);
                            ITelemetryServiceManagerCb cb =
                                    ITelemetryServiceManagerCb.Stub
                                            .asInterface(data.readStrongBinder());
                            TelemetryError err =
                                    new TelemetryError();
                            boolean retVal =
                                    initTelemetryService(cb, err);
                            reply.writeNoException();
                            reply.writeInt(retVal ? 1 : 0);
                            reply.writeInt(1);
                            err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                    } else {
                        data.enforceInterface(descriptor);
                        String service = data.readString();
                        // A 0 marker means the client passed null, and the implementation receives
                        // null. Otherwise the policy fields are read in Policy's own write order.
                        Policy policy =
                                data.readInt() != 0
                                        ? Policy.CREATOR
                                                .createFromParcel(data)
                                        : null;
                        TelemetryError err =
                                new TelemetryError();
                        boolean retVal =
                                updatePolicy(service, policy, err);
                        reply.writeNoException();
                        reply.writeInt(retVal ? 1 : 0);
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }
                } else {
                    data.enforceInterface(descriptor);
                    String service = data.readString();
                    Policy policy =
                            data.readInt() != 0
                                    ? Policy.CREATOR.createFromParcel(data)
                                    : null;
                    TelemetryError err =
                            new TelemetryError();
                    boolean retVal =
                            initPolicy(service, policy, err);
                    reply.writeNoException();
                    reply.writeInt(retVal ? 1 : 0);
                    reply.writeInt(1);
                    err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                // Only the service name is sent for this call. The err object exists on this side
                // only as the fresh one created below.
                String service = data.readString();
                TelemetryError err = new TelemetryError();
                ITelemetryService _result = this.getTelemetryService(service, err);
                reply.writeNoException();
                // A null service result goes out as a null binder.
                reply.writeStrongBinder(_result != null ? _result.asBinder()
                        : null);
                reply.writeInt(1);
                err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
        }

        private static class ServiceManagerProxy implements
                ITelemetryServiceManager {
            ServiceManagerProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Shared by every proxy in the process and set only through Stub.setDefaultImpl.
             */
            public static ITelemetryServiceManager defaultImpl;

            @Override
            public ITelemetryService getTelemetryService(String service,
                    TelemetryError err) throws RemoteException {
                // Parcels come from a pool. The finally block returns them on every path,
                // including the fallback return and a thrown exception.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ITelemetryService _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(service);
                    // Flags 0 makes this a two-way call, so the caller waits for the remote method
                    // to finish.
                    boolean _status = mRemote.transact(
                            Stub.TRANSACTION_getTelemetryService,
                            data, reply, 0);
                    // transact returns false when the remote did not handle this code. Only then,
                    // and only if a default is installed, the call goes to the default instead of
                    // the reply being read.
                    if (!_status
                            && ITelemetryServiceManager
                                   .Stub.getDefaultImpl() != null) {
                        return ITelemetryServiceManager.Stub
                                .getDefaultImpl()
                                .getTelemetryService(service, err);
                    }
                    // Rethrows an exception the remote reported. It has to come first because the
                    // stub writes the no-exception header before anything else.
                    reply.readException();
                    // A null binder gives a null result.
                    _result = ITelemetryService.Stub
                            .asInterface(reply.readStrongBinder());
                    // Only a nonzero marker copies the code into the caller's err. Otherwise err
                    // keeps whatever value it had.
                    if (reply.readInt() != 0) {
                        err.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean initPolicy(String service, Policy policy,
                    TelemetryError err) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(service);
                    // A null policy is sent as a 0 marker with no fields, and a non-null one as 1
                    // followed by its fields. This matches the stub's read.
                    if (policy != null) {
                        data.writeInt(1);
                        policy.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean _status = mRemote.transact(
                            Stub.TRANSACTION_initPolicy, data, reply, 0);
                    if (!_status
                            && ITelemetryServiceManager
                                    .Stub.getDefaultImpl() != null) {
                        return ITelemetryServiceManager.Stub
                                .getDefaultImpl().initPolicy(service, policy,
                                        err);
                    }
                    reply.readException();
                    // Read in the stub's write order: the result int first, then the error marker
                    // and error.
                    _result = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        err.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean updatePolicy(String service, Policy policy,
                    TelemetryError err) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(service);
                    if ((policy != null)) {
                        data.writeInt(1);
                        policy.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_updatePolicy,
                                    data, reply, 0);
                    if (!_status && ITelemetryServiceManager
                            .Stub.getDefaultImpl() != null) {
                        return ITelemetryServiceManager.Stub
                                .getDefaultImpl().updatePolicy(service, policy,
                                        err);
                    }
                    reply.readException();
                    _result = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        err.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            @Override
            public boolean initTelemetryService(ITelemetryServiceManagerCb cb,
                    TelemetryError err) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback's binder is sent, not the object itself. Null becomes a null
                    // binder, which the stub turns back into null.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_initTelemetryService,
                                    data, reply, 0);
                    if (!_status && ITelemetryServiceManager
                            .Stub.getDefaultImpl() != null) {
                        return ITelemetryServiceManager.Stub
                                .getDefaultImpl().initTelemetryService(cb,
                                        err);
                    }
                    reply.readException();
                    _result = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        err.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            @Override
            public boolean deinitTelemetryService(ITelemetryServiceManagerCb cb,
                    TelemetryError err) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_deinitTelemetryService,
                                    data, reply, 0);
                    if (!_status && ITelemetryServiceManager
                            .Stub.getDefaultImpl() != null) {
                        return ITelemetryServiceManager.Stub
                                .getDefaultImpl().deinitTelemetryService(cb,
                                        err);
                    }
                    reply.readException();
                    _result = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        err.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Every transaction goes through this binder. It is set only in the constructor.
             */
            private IBinder mRemote;
        }
    }

    /**
     * Lookups give null, every boolean call returns false and err is left unchanged. asBinder is
     * null, so this only works in-process, for example as the object given to setDefaultImpl.
     */
    public static class Default implements ITelemetryServiceManager {

        @Override
        public ITelemetryService getTelemetryService(String service, TelemetryError err)
                throws RemoteException {
            return null;
        }

        @Override
        public boolean initPolicy(String service, Policy policy,
                TelemetryError err) throws RemoteException {
            return false;
        }

        @Override
        public boolean updatePolicy(String service, Policy policy,
                TelemetryError err) throws RemoteException {
            return false;
        }

        @Override
        public boolean initTelemetryService(ITelemetryServiceManagerCb cb,
                TelemetryError err) throws RemoteException {
            return false;
        }

        @Override
        public boolean deinitTelemetryService(ITelemetryServiceManagerCb cb,
                TelemetryError err) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
