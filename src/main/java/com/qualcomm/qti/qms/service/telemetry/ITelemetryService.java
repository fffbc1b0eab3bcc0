/*
 * Binder interface through which clients send telemetry data, register and deregister a callback,
 * and query a data type string and a transmission status. ServiceProxy turns each call into a
 * blocking transaction with the interface token first. On the service side, Stub.onTransact reads
 * the arguments in the same order, calls the abstract method, and writes a no-exception marker
 * followed by the results. Parcelable arguments and results are preceded by an int flag, 1 when an
 * object follows and 0 for null. TelemetryError acts as an out-parameter: the service side creates
 * an empty one, the implementation fills it, and the proxy copies its fields back into the
 * caller's instance.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelemetryService extends IInterface {
    /** Local-side IPC implementation stub class. */
    abstract public static class Stub extends Binder implements ITelemetryService {
        /**
         * Client-side proxy. Each method obtains a request parcel and a reply parcel, performs a
         * synchronous transaction, and recycles both parcels in finally, even when reading the
         * reply throws.
         */
        private static class ServiceProxy implements ITelemetryService {
            private IBinder remote;

            ServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            public boolean sendData(DataParams dataParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets null cross the boundary. On the service side, a 1
                    // triggers DataParams.CREATOR and a 0 yields null.
                    if ((dataParams != null)) {
                        _data.writeInt(1);
                        // DataParams writes its payload length before the bytes, and its parcel
                        // constructor checks that length against the bytes remaining.
                        dataParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make the call block until the service has written its reply, so
                    // the reply can be read as soon as transact returns.
                    boolean status = remote.transact(Stub.TRANSACTION_sendData, _data, _reply, 0);
                    // When the remote does not handle the code, the default implementation answers
                    // instead, and the reply parcel is never read.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().sendData(dataParams);
                    }
                    // An exception the service recorded in the reply is rethrown here. It must be
                    // read before any result value, because it sits first in the reply.
                    _reply.readException();
                    // Booleans travel as ints, and any nonzero value reads as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean registerTelemetryCallback(ITelemetryCb callback, String uniquePackage, byte[] regData,
                    TelemetryError telemError) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as a binder reference so the service can later call
                    // into this process. A null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    _data.writeString(uniquePackage);
                    _data.writeByteArray(regData);
                    boolean status = remote.transact(Stub.TRANSACTION_registerTelemetryCallback, _data, _reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().registerTelemetryCallback(callback, uniquePackage, regData,
                                telemError);
                    }
                    _reply.readException();
                    // The reply order is the result int, then a presence flag, then the
                    // TelemetryError fields, which matches what onTransact writes for this code.
                    _result = (0 != _reply.readInt());
                    if ((0 != _reply.readInt())) {
                        // The error is written into the caller's own instance, so telemError must
                        // be non-null. The Stub in this file writes a flag of 1 on every
                        // registration call.
                        telemError.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean deRegisterTelemetryCallback(ITelemetryCb callback, TelemetryError telemError)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder is sent; there is no package name or registration
                    // data, unlike registerTelemetryCallback.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(Stub.TRANSACTION_deRegisterTelemetryCallback, _data, _reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().deRegisterTelemetryCallback(callback, telemError);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    // The error is filled in place the same way as for registration, and it
                    // likewise needs a non-null telemError.
                    if ((0 != _reply.readInt())) {
                        telemError.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getDataType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(Stub.TRANSACTION_getDataType, _data, _reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDataType();
                    }
                    _reply.readException();
                    // A null string returned by the service comes back as null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public TransmissionStatus getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                TransmissionStatus _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getStatus();
                    }
                    _reply.readException();
                    // A flag of 1 means a TransmissionStatus follows, which its CREATOR rebuilds.
                    // A flag of 0 means the service returned null.
                    _result = ((0 != _reply.readInt())) ? (TransmissionStatus.CREATOR.createFromParcel(_reply))
                            : (null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Process-wide fallback shared by every proxy instance and set through
             * Stub.setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.service.telemetry.ITelemetryService sDefaultImpl;
        }
        private static final java.lang.String DESCRIPTOR = "com.qualcomm.qti.qms.service.telemetry.ITelemetryService";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITelemetryService interface,
         * generating a proxy if needed.
         */
        public static com.qualcomm.qti.qms.service.telemetry.ITelemetryService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A Stub living in this process is returned directly, so its methods run without
            // parceling. Any other binder is wrapped in a ServiceProxy.
            if (((iin != null) && (iin instanceof com.qualcomm.qti.qms.service.telemetry.ITelemetryService))) {
                return ((com.qualcomm.qti.qms.service.telemetry.ITelemetryService) iin);
            }
            return new ServiceProxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendData: {
                    // A caller whose token does not match DESCRIPTOR is rejected here, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    com.qualcomm.qti.qms.service.telemetry.DataParams _arg0;
                    if ((0 != data.readInt())) {
                        // DataParams' parcel constructor throws BadParcelableException when the
                        // declared payload length is negative or larger than the bytes remaining.
                        _arg0 = com.qualcomm.qti.qms.service.telemetry.DataParams.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _result = this.sendData(_arg0);
                    reply.writeNoException();
                    // The result is written after writeNoException, matching the proxy, which
                    // reads the exception marker before the int.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerTelemetryCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.qualcomm.qti.qms.service.telemetry.ITelemetryCb _arg0;
                    // A binder from another process is wrapped in a CallbackProxy, whose one-way
                    // calls do not wait for the client to finish handling the data.
                    _arg0 = com.qualcomm.qti.qms.service.telemetry.ITelemetryCb.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    byte[] _arg2;
                    _arg2 = data.createByteArray();
                    com.qualcomm.qti.qms.service.telemetry.TelemetryError _arg3;
                    // A fresh, empty TelemetryError serves as the out-parameter. The
                    // implementation fills it, and it is sent back with the reply.
                    _arg3 = new com.qualcomm.qti.qms.service.telemetry.TelemetryError();
                    boolean _result = this.registerTelemetryCallback(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    // The presence flag is always 1 here because the error object is created above
                    // and is never null. The proxy relies on this to read the error fields.
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the object as being written as a return
                    // value rather than as an argument.
                    _arg3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_deRegisterTelemetryCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.qualcomm.qti.qms.service.telemetry.ITelemetryCb _arg0;
                    _arg0 = com.qualcomm.qti.qms.service.telemetry.ITelemetryCb.Stub.asInterface(data.readStrongBinder());
                    com.qualcomm.qti.qms.service.telemetry.TelemetryError _arg1;
                    // The same out-parameter pattern as registration: an empty error is created,
                    // filled by the implementation, and flagged with 1 in the reply.
                    _arg1 = new com.qualcomm.qti.qms.service.telemetry.TelemetryError();
                    boolean _result = this.deRegisterTelemetryCallback(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getDataType: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getDataType();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    TransmissionStatus _result = this.getStatus();
                    reply.writeNoException();
                    // A null status is sent as flag 0 with nothing after it, which the proxy turns
                    // back into null.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Unlisted codes go to Binder.onTransact, which returns false for codes it
                    // does not handle. A proxy seeing false falls back to the default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The default can be installed only once per process. After a successful install, any
         * further call throws, while null is refused with false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.service.telemetry.ITelemetryService impl) {
            if (ServiceProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ServiceProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.qualcomm.qti.qms.service.telemetry.ITelemetryService getDefaultImpl() {
            return ServiceProxy.sDefaultImpl;
        }

        /**
         * Codes follow declaration order starting at FIRST_CALL_TRANSACTION. The proxy and the
         * Stub must use the same numbering, or calls reach the wrong case.
         */
        static final int TRANSACTION_sendData = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerTelemetryCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deRegisterTelemetryCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDataType = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    public boolean sendData(DataParams dataParams) throws RemoteException;

    public boolean registerTelemetryCallback(ITelemetryCb callback, String uniquePackage, byte[] regData,
            TelemetryError telemError) throws RemoteException;

    public boolean deRegisterTelemetryCallback(ITelemetryCb callback, TelemetryError telemError)
            throws RemoteException;

    public java.lang.String getDataType() throws RemoteException;

    public TransmissionStatus getStatus() throws RemoteException;

    /**
     * A fallback implementation: each boolean method returns false and each object-returning
     * method returns null. It is backed by no binder.
     */
    class Default implements ITelemetryService {
        @Override
        public boolean sendData(DataParams dataParams) throws RemoteException {
            return false;
        }

        @Override
        public boolean registerTelemetryCallback(ITelemetryCb callback, String uniquePackage, byte[] regData,
                TelemetryError telemError) throws RemoteException {
            return false;
        }

        @Override
        public boolean deRegisterTelemetryCallback(ITelemetryCb callback, TelemetryError telemError)
                throws RemoteException {
            return false;
        }

        @Override
        public String getDataType() throws RemoteException {
            return null;
        }

        @Override
        public TransmissionStatus getStatus() throws RemoteException {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
