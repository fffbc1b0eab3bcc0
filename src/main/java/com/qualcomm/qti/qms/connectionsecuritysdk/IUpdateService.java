/*
 * Defines the Binder contract between clients and the update service. A service extends Stub, and
 * onTransact turns each incoming parcel into a call on the abstract methods. A client wraps the
 * service's binder with asInterface, and the proxy it gets back writes each call into a Parcel
 * under a transaction code. If transact reports a code as unhandled, the proxy hands the call to a
 * process-wide default implementation, when one is set. Callback objects travel as binders and are
 * wrapped again on the receiving side through IUpdateServiceCallback.Stub.asInterface.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the update service. The user-preference calls are two-way; the callback
 * registrations are one-way.
 */
public interface IUpdateService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IUpdateService {
        /**
         * Every proxy call writes this descriptor as its interface token, and onTransact checks it
         * with enforceInterface. It is also the key that queryLocalInterface uses to find a local
         * stub.
         */
        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService";
        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset, and the proxy and the stub must
         * agree on all four. Renumbering them on one side only routes calls to the wrong method.
         */
        static final int TRANSACTION_getUserPrefsForUpdateService = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setUserPrefsForUpdateService = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // attachInterface registers this object under the descriptor, so queryLocalInterface
            // in the same process returns the object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService interface,
         * generating a proxy if needed.
         */
        public static IUpdateService asInterface(IBinder obj) {
            // A null binder gives a null interface, so callers must check the result before use.
            if ((obj == null)) {
                return null;
            }
            // In the same process the stub itself is returned and calls become plain Java calls.
            // For a binder from another process, queryLocalInterface returns null, so the binder
            // is wrapped in a new UpdateServiceProxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUpdateService))) {
                return ((IUpdateService) iin);
            }
            return new UpdateServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Handled codes return true. Other codes go to Binder.onTransact, which returns false for
         * codes it does not know, and the proxy's transact then reports false.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // 1598968902 is the interface descriptor query; it carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getUserPrefsForUpdateService: {
                    // enforceInterface throws if the token does not match, so a parcel written for
                    // another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getUserPrefsForUpdateService();
                    // The no-exception marker must precede the result, because the proxy reads it
                    // first.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setUserPrefsForUpdateService: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // The boolean is sent as 1 or 0; any non-zero value is read as true.
                    _arg0 = (0 != data.readInt());
                    this.setUserPrefsForUpdateService(_arg0);
                    // The reply carries only the no-exception marker, which the proxy's
                    // readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IUpdateServiceCallback _arg0;
                    // A null binder in the parcel yields a null callback, which is passed to the
                    // implementation unchanged.
                    _arg0 = IUpdateServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    // No reply is written, because the proxy sends registration as a one-way call
                    // with a null reply parcel.
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IUpdateServiceCallback _arg0;
                    _arg0 = IUpdateServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side of the interface. Each method writes the token and then the arguments, calls
         * transact, and recycles its parcels in finally so they are returned even when an
         * exception is thrown.
         */
        private static class UpdateServiceProxy implements IUpdateService {
            private IBinder remote;

            UpdateServiceProxy(IBinder remote) {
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
            public int getUserPrefsForUpdateService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _status;
                    // Two-way call: blocks until the service replies.
                    _status = this.remote.transact(Stub.TRANSACTION_getUserPrefsForUpdateService,
                            _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. In that
                    // case the call goes to the default implementation, if one was set.
                    if (!_status && IUpdateService.Stub.getDefaultImpl() != null) {
                        return IUpdateService.Stub.getDefaultImpl().getUserPrefsForUpdateService();
                    }
                    // Rethrows an exception the service wrote in place of the no-exception marker.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setUserPrefsForUpdateService(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The boolean is sent as 1 or 0, matching the stub's non-zero test.
                    _data.writeInt(((enable) ? (1) : (0)));
                    boolean _status;
                    _status = this.remote.transact(Stub.TRANSACTION_setUserPrefsForUpdateService,
                            _data, _reply, 0);
                    if (!_status && IUpdateService.Stub.getDefaultImpl() != null) {
                        IUpdateService.Stub.getDefaultImpl().setUserPrefsForUpdateService(enable);
                        return;
                    }
                    // The method returns nothing, so only the exception marker is read. A remote
                    // exception is rethrown here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IUpdateServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise its binder is sent, so
                    // the service can call back into this process.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status;
                    // This is a one-way call: only a data parcel is obtained, transact returns
                    // without waiting, and exceptions thrown by the service never reach the
                    // caller.
                    _status = this.remote.transact(Stub.TRANSACTION_registerCallback, _data,
                            null, FLAG_ONEWAY);
                    if (!_status && IUpdateService.Stub.getDefaultImpl() != null) {
                        IUpdateService.Stub.getDefaultImpl().registerCallback(callback);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IUpdateServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status;
                    _status = this.remote.transact(Stub.TRANSACTION_unregisterCallback, _data,
                            null, FLAG_ONEWAY);
                    // This works the same way as registerCallback, including the fallback when
                    // transact returns false.
                    if (!_status && IUpdateService.Stub.getDefaultImpl() != null) {
                        IUpdateService.Stub.getDefaultImpl().unregisterCallback(callback);
                    }
                } finally {
                    _data.recycle();
                }
            }


            /**
             * One static slot is shared by every proxy of this interface in the process. It is
             * written only through setDefaultImpl.
             */
            public static com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService sDefaultImpl;
        }

        /**
         * The slot can be filled once. Passing null returns false and leaves the slot empty. For
         * example, setDefaultImpl(null) returns false, a later setDefaultImpl(x) returns true, and
         * a third call throws IllegalStateException.
         */
        public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService impl) {
            if (Stub.UpdateServiceProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.UpdateServiceProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has succeeded, and the proxies check for that before
         * delegating.
         */
        public static com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService getDefaultImpl() {
            return Stub.UpdateServiceProxy.sDefaultImpl;
        }

    }
    /**
     * No-op implementation whose asBinder returns null and whose getter returns 0.
     */
    public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService {

        @Override
        public int getUserPrefsForUpdateService() throws RemoteException {
            return 0;
        }
        /**
         * The setter and both registration methods ignore their arguments.
         */
        @Override
        public void setUserPrefsForUpdateService(boolean enable) throws RemoteException {
        }
        @Override
        public void registerCallback(IUpdateServiceCallback callback) throws RemoteException {
        }
        @Override
        public void unregisterCallback(IUpdateServiceCallback callback) throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    /**
     * Implementations in a Stub subclass receive remote calls on Binder threads, so they may run
     * concurrently and must guard any shared state.
     */
    int getUserPrefsForUpdateService() throws RemoteException;
    void setUserPrefsForUpdateService(boolean enable) throws RemoteException;
    /**
     * A one-way call returns to its caller before the service has run it.
     */
    void registerCallback(IUpdateServiceCallback callback) throws RemoteException;
    void unregisterCallback(IUpdateServiceCallback callback) throws RemoteException;
}
