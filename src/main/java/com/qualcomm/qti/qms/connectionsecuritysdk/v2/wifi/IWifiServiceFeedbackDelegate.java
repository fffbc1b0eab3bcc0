/*
 * Lets one process hand another an IAccessPointFeedback object over a one-way Binder call, using
 * the stub-and-proxy structure. Stub.asInterface gives either a local Stub or a
 * FeedbackDelegateProxy. The proxy writes the feedback object's binder behind the interface token.
 * Stub.onTransact reads that binder back, wraps it through IAccessPointFeedback.Stub.asInterface
 * and calls getFeedback. A default implementation, which can be set once, receives calls whose
 * transaction returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWifiServiceFeedbackDelegate extends IInterface {

    void getFeedback(IAccessPointFeedback accessPointFeedback) throws RemoteException;

    abstract class Stub extends Binder implements IWifiServiceFeedbackDelegate {
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate";

        /**
         * The only transaction code this interface defines, shared by the proxy and onTransact.
         */
        static final int TRANSACTION_getFeedback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A binder backed by a Stub in this process gives that Stub directly; any
         * other binder is wrapped in a proxy.
         */
        public static IWifiServiceFeedbackDelegate asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IWifiServiceFeedbackDelegate) {
                return (IWifiServiceFeedbackDelegate) iin;
            }
            return new FeedbackDelegateProxy(binder);
        }

        public static IWifiServiceFeedbackDelegate getDefaultImpl() {
            return IWifiServiceFeedbackDelegate.Stub.FeedbackDelegateProxy.sDefaultImpl;
        }

        /**
         * Once a default is set, any further call throws IllegalStateException. Passing null
         * before anything is set returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IWifiServiceFeedbackDelegate iWifiServiceFeedbackDelegate) {
            if (IWifiServiceFeedbackDelegate.Stub.FeedbackDelegateProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iWifiServiceFeedbackDelegate != null) {
                IWifiServiceFeedbackDelegate.Stub.FeedbackDelegateProxy.sDefaultImpl = iWifiServiceFeedbackDelegate;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getFeedback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The argument travels as a live binder rather than copied data.
                    // readStrongBinder returns the binder the proxy wrote, and the feedback
                    // interface's asInterface turns it into a callable object.
                    IAccessPointFeedback _arg = IAccessPointFeedback.Stub.asInterface(data.readStrongBinder());
                    this.getFeedback(_arg);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }

            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class FeedbackDelegateProxy implements IWifiServiceFeedbackDelegate {

            private IBinder mRemote;

            /**
             * The Default Implementation of the Interface.
             */
            public static IWifiServiceFeedbackDelegate sDefaultImpl;

            FeedbackDelegateProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getFeedback(IAccessPointFeedback accessPointFeedback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null feedback is sent as a null binder, which avoids calling asBinder on
                    // null.
                    _data.writeStrongBinder((((accessPointFeedback != null)) ? (accessPointFeedback.asBinder()) : (null)));
                    // The call is one-way with no reply Parcel. A false return redirects the call
                    // to the default implementation if one is set, and the finally block still
                    // recycles the Parcel.
                    boolean status = mRemote.transact(IWifiServiceFeedbackDelegate.Stub.TRANSACTION_getFeedback, _data, null, IBinder.FLAG_ONEWAY);
                    if (!status && IWifiServiceFeedbackDelegate.Stub.getDefaultImpl() != null) {
                        IWifiServiceFeedbackDelegate.Stub.getDefaultImpl().getFeedback(accessPointFeedback);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it serves only in-process callers, for
     * example as the value given to setDefaultImpl.
     */
    class Default implements IWifiServiceFeedbackDelegate {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void getFeedback(IAccessPointFeedback accessPointFeedback) throws RemoteException {
        }
    }
}
