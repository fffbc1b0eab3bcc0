/*
 * Binder plumbing for a one-method callback that carries a data type string and a byte payload to
 * a receiver. The receiving side subclasses Stub, whose onTransact reads the string and then the
 * array in the order CallbackProxy writes them, and then calls onReceiveData. asInterface hands
 * back the local object when the binder lives in the same process, and otherwise wraps the binder
 * in CallbackProxy. A process-wide default implementation can be installed once, and the proxy
 * uses it when a transaction is not handled.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelemetryCb extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ITelemetryCb
    {
        /**
         * Sender-side proxy that turns onReceiveData calls into binder transactions on the remote
         * object.
         */
        private static class CallbackProxy implements ITelemetryCb
        {
            private IBinder remote;

            CallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            public void onReceiveData(java.lang.String dataType, byte[] data) throws android.os.RemoteException {
                Parcel data_ = Parcel.obtain();
                // The reply stays null because FLAG_ONEWAY makes transact return without waiting
                // for the receiver. No result or exception comes back.
                Parcel reply = null;
                try {
                    // The interface token must be written first, because the receiving Stub's
                    // enforceInterface checks it before reading any argument.
                    data_.writeInterfaceToken(DESCRIPTOR);
                    data_.writeString(dataType);
                    data_.writeByteArray(data);
                    boolean status = remote.transact(Stub.TRANSACTION_onReceiveData, data_, reply, IBinder.FLAG_ONEWAY);
                    // A false return means the remote did not handle the transaction code. The
                    // call is then repeated on the installed default implementation, if there is
                    // one.
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onReceiveData(dataType, data);
                    }
                } finally {
                    // Only the request parcel was obtained, so only it is recycled.
                    data_.recycle();
                }
            }
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            /**
             * Shared by every proxy instance in the process and set only through
             * Stub.setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.service.telemetry.ITelemetryCb sDefaultImpl;
        }
        private static final java.lang.String DESCRIPTOR = "com.qualcomm.qti.qms.service.telemetry.ITelemetryCb";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITelemetryCb interface,
         * generating a proxy if needed.
         */
        public static com.qualcomm.qti.qms.service.telemetry.ITelemetryCb asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder created by a Stub in this process answers queryLocalInterface with itself,
            // so calls skip parceling entirely.
            if (((iin!=null)&&(iin instanceof com.qualcomm.qti.qms.service.telemetry.ITelemetryCb))) {
                return ((com.qualcomm.qti.qms.service.telemetry.ITelemetryCb)iin);
            }

            return new CallbackProxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            return this;
        }
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onReceiveData:
                {
                    // This throws before any argument is read if the caller's token does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    byte[] _arg1;
                    // createByteArray sizes the array from the length prefix that writeByteArray
                    // wrote, so a null array sent by the proxy arrives as null.
                    _arg1 = data.createByteArray();
                    this.onReceiveData(_arg0, _arg1);
                    return true;
                }
                default:
                {
                    // Codes not listed here go to Binder.onTransact, which handles the framework's
                    // own codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * The proxy and the Stub must agree on this code for the call to be dispatched.
         */
        static final int TRANSACTION_onReceiveData = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * The default can be installed only once. After a successful install, any further call
         * throws, while passing null leaves the slot empty and returns false.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.service.telemetry.ITelemetryCb impl) {
            if (CallbackProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                CallbackProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static com.qualcomm.qti.qms.service.telemetry.ITelemetryCb getDefaultImpl() {
            return CallbackProxy.sDefaultImpl;
        }
    }
    public void onReceiveData(java.lang.String dataType, byte[] data) throws RemoteException;

    /**
     * A no-op implementation for use as the default. asBinder returns null because it is backed by
     * no binder.
     */
    class Default implements ITelemetryCb
    {
        @Override
        public void onReceiveData(java.lang.String dataType, byte[] data) throws RemoteException
        {
        }
        public IBinder asBinder()
        {
            return null;
        }
    }


}
