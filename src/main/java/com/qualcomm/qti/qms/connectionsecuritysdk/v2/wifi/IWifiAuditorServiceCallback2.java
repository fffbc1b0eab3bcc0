/*
 * Carries scan and connection events from an auditor service to a client over Binder, following
 * the AIDL stub-and-proxy pattern. A caller holding a remote IBinder gets an AuditorCallbackProxy
 * from Stub.asInterface. Each proxy method packs its arguments into a Parcel behind the interface
 * token and sends a one-way transaction with a fixed code. On the receiving side, Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching method of
 * the concrete subclass. A process-wide default implementation, which can be set once, receives
 * any call whose transaction returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callbacks related to the scanning results.
 */
public interface IWifiAuditorServiceCallback2 extends IInterface {
    // Callback definitions
    void onScanStart() throws RemoteException;

    void onScanResultsAvailable(int status, List<IWifiScanResult2> resultsList) throws RemoteException;

    void onConnectionStatusUpdate(int event) throws RemoteException;

    void onDeauthAttackDetected(String ssid, String bssid, int reasonCode) throws RemoteException;

    abstract class Stub extends Binder implements IWifiAuditorServiceCallback2 {
        /**
         * The same string serves as the token written by the proxy, the check in onTransact and
         * the answer to INTERFACE_TRANSACTION, so both processes must use an identical value.
         */
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2";

        /**
         * Sender and receiver both take the codes from these constants. The codes do not follow
         * declaration order: scan results use 3 and connection status uses 2.
         */
        static final int TRANSACTION_onScanStart = 1;
        static final int TRANSACTION_onConnectionStatusUpdate = 2;
        static final int TRANSACTION_onScanResultsAvailable = 3;
        static final int TRANSACTION_onDeauthAttackDetected = 4;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
         * asInterface in the same process returns the object itself rather than a proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A binder backed by a Stub in this process gives that Stub, so calls are
         * direct. Any other binder is wrapped in a proxy that marshals each call.
         */
        public static IWifiAuditorServiceCallback2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IWifiAuditorServiceCallback2) {
                return (IWifiAuditorServiceCallback2) iin;
            }
            return new AuditorCallbackProxy(binder);
        }

        public static IWifiAuditorServiceCallback2 getDefaultImpl() {
            return AuditorCallbackProxy.sDefaultImpl;
        }

        /**
         * Installs the fallback that proxies use when transact returns false. Once a value is set,
         * any further call throws IllegalStateException. Passing null before anything is set
         * changes nothing and returns false.
         */
        public static boolean setDefaultImpl(IWifiAuditorServiceCallback2 impl) {

            if (AuditorCallbackProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                AuditorCallbackProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Dispatches an incoming transaction by code. The four callbacks are one-way and write
         * nothing to reply; only INTERFACE_TRANSACTION answers, with the descriptor. Returning
         * true marks the code as handled, and unknown codes fall through to Binder's own handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onScanStart: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException if it names another interface. It must run before any
                    // argument is read, because the token comes first in the Parcel.
                    data.enforceInterface(DESCRIPTOR);
                    this.onScanStart();
                    return true;
                }
                case TRANSACTION_onScanResultsAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy wrote them: the status int first,
                    // then the typed list, rebuilt element by element through
                    // IWifiScanResult2.CREATOR.
                    int _arg1 = data.readInt();
                    List<IWifiScanResult2> _arg2 = data.createTypedArrayList(IWifiScanResult2.CREATOR);
                    this.onScanResultsAvailable(_arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onConnectionStatusUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg1 = data.readInt();
                    this.onConnectionStatusUpdate(_arg1);
                    return true;

                }

                case TRANSACTION_onDeauthAttackDetected: {
                    data.enforceInterface(DESCRIPTOR);
                    // ssid is read before bssid, matching the proxy's write order. Swapping the
                    // order on only one side would silently exchange the two strings.
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    this.onDeauthAttackDetected(_arg1, _arg2, _arg3);
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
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

        /**
         * Client-side wrapper around a remote binder. Each method turns its call into a one-way
         * transaction.
         */
        private static class AuditorCallbackProxy implements IWifiAuditorServiceCallback2 {

            private IBinder mRemote;

            /**
             * Shared by every proxy of this interface. It is set through Stub.setDefaultImpl and
             * read through Stub.getDefaultImpl.
             */
            public static IWifiAuditorServiceCallback2 sDefaultImpl;

            AuditorCallbackProxy(IBinder remote) {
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
            public void onScanStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With FLAG_ONEWAY the call does not wait for the receiver, so the reply
                    // Parcel is null and no result comes back. A false return, checked next,
                    // redirects the call to the default implementation if one is set.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onScanStart, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!status && IWifiAuditorServiceCallback2.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback2.Stub.getDefaultImpl().onScanStart();
                        return;
                    }
                } finally {
                    // The finally block returns the Parcel to the pool on every path, including
                    // the early return after the fallback and a RemoteException thrown by
                    // transact.
                    _data.recycle();
                }
            }

            @Override
            public void onScanResultsAvailable(int status, List<IWifiScanResult2> resultsList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    // writeTypedList writes the list size and then each element through its
                    // writeToParcel. createTypedArrayList reverses this on the other side.
                    _data.writeTypedList(resultsList);
                    boolean handled = mRemote.transact(Stub.TRANSACTION_onScanResultsAvailable, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!handled && IWifiAuditorServiceCallback2.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback2.Stub.getDefaultImpl().onScanResultsAvailable(status, resultsList);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onConnectionStatusUpdate(int event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onConnectionStatusUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!status && IWifiAuditorServiceCallback2.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback2.Stub.getDefaultImpl().onConnectionStatusUpdate(event);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDeauthAttackDetected(String ssid, String bssid, int reasonCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(bssid);
                    _data.writeInt(reasonCode);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onDeauthAttackDetected, _data, null, IBinder.FLAG_ONEWAY);
                    if (!status && IWifiAuditorServiceCallback2.Stub.getDefaultImpl() != null) {
                        IWifiAuditorServiceCallback2.Stub.getDefaultImpl().onDeauthAttackDetected(ssid, bssid, reasonCode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every callback does nothing and asBinder returns null. With no binder
     * behind it, it serves only in-process callers, for example as the value given to
     * setDefaultImpl.
     */
    class Default implements IWifiAuditorServiceCallback2 {

        @Override
        public void onScanStart() throws RemoteException {
        }

        @Override
        public void onScanResultsAvailable(int status, List<IWifiScanResult2> resultsList) throws RemoteException {
        }

        @Override
        public void onConnectionStatusUpdate(int event) throws RemoteException {
        }

        @Override
        public void onDeauthAttackDetected(String ssid, String bssid, int reasonCode) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
