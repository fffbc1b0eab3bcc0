/*
 * Binds to the connection security service, asks its service manager for the certificate auditor
 * binder, and relays that service's events to a CertificateAuditorListener. When the service
 * connection arrives, the returned status decides whether callback is registered, and the status
 * goes straight to the listener. The remote callback runs on binder threads, so it only posts
 * messages; AuditorHandler unpacks them on its own looper and calls the listener, which it holds
 * weakly. Disconnecting clears the service and drops queued messages.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

public class CertificateAuditorServiceInternals extends ConnectionSecurityFeature {
    private ICertificateAuditorService auditorService;
    private CertificateAuditorListener listener;
    public static final String SERVICE_NAME = "cert-auditor";

    public CertificateAuditorServiceInternals(Context context, CertificateAuditorListener listener, byte[] mClientCertificate) {
        super(context, mClientCertificate);
        this.mServiceConnection = new AuditorServiceConnection();
        setListener(listener);
    }

    private void setListener(CertificateAuditorListener listener) {
        this.listener = listener;
        this.handler.updateListener(listener);
    }

    /**
     * Built during field initialization, before the constructor body, while listener is still
     * null; setListener in the constructor then points it at the real listener. The no-argument
     * Handler binds to the looper of the thread constructing this object, which must have one.
     */
    private final AuditorHandler handler = new AuditorHandler(listener);

    private final ICertAuditorServiceCallback callback = new ICertAuditorServiceCallback.Stub() {
        @Override
        public void onConnectionStatusUpdate(int reason) throws RemoteException {
            // reason travels boxed in obj; the handler turns it back into a ConnectionStatus with
            // fromCode.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.STATUS.ordinal(), reason));
        }

        @Override
        public void onScanStart() throws RemoteException {
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.START.ordinal()));
        }

        @Override
        public void onScanResultsAvailable(int status, float confidence) throws RemoteException {
            // arg2 carries the result index and obj the boxed confidence; arg1 is set to 0.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.DETECT.ordinal(), 0, status, confidence));
        }
    };

    @Override
    protected void releaseResources() {
        try{
            if (auditorService != null) {
                // Stops the service calling back into this object; the empty catch ignores any
                // failure.
                auditorService.unregisterCallback(callback);
            }
            auditorService = null;

        } catch (Exception e) {

        }
    }

    @Override
    public boolean isConnected() {
        return auditorService != null;
    }


    private class AuditorServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectionStatus[] statuses = ConnectionStatus.values();
            int[] returnedValue = new int[1];
            // getService writes the status code into this one-element array; the default stands if
            // it writes nothing.
            returnedValue[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
            try {
                IServiceManager manager = IServiceManager.Stub.asInterface(service);

                IBinder remoteBinder = manager.getService(SERVICE_NAME, mClientCertificate, returnedValue);
                auditorService = ICertificateAuditorService.Stub.asInterface(remoteBinder);

                // ConnectionStatus has 13 constants, so any code from 13 up becomes
                // UNKNOWN_AUTH_FAILURE, e.g. 20 maps to ordinal 0.
                if (returnedValue[0] >= statuses.length) {
                    returnedValue[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
                }

                ConnectionStatus currentStatus = statuses[returnedValue[0]];

                // Only a CONNECTED status registers callback, so scan events flow only then.
                if (currentStatus == ConnectionStatus.CONNECTED) {
                    auditorService.registerCallback(callback);
                }

                if (listener != null) {
                    // Called directly here, not through handler, unlike the later status updates
                    // the service sends.
                    listener.onConnectionStatusUpdate(currentStatus);
                }
            } catch (Exception e) {
                // Reports the status written before the exception, or UNKNOWN_AUTH_FAILURE if none
                // was written or registering the callback failed after CONNECTED.
                auditorService = null;
                if (listener != null) {
                    if (returnedValue[0] >= statuses.length
                            || returnedValue[0] == ConnectionStatus.CONNECTED.ordinal()) {
                        returnedValue[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
                    }

                    ConnectionStatus currentStatus = statuses[returnedValue[0]];
                    listener.onConnectionStatusUpdate(currentStatus);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (listener != null) {
                listener.onConnectionStatusUpdate(ConnectionStatus.DISCONNECTED);
            }

            auditorService = null;
            // Queued events of all three kinds are dropped so none is delivered after the
            // DISCONNECTED update.
            handler.removeMessages(SDKUtils.HandlerMessage.DETECT.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.STATUS.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.START.ordinal());

        }
    }

    private static final class AuditorHandler extends Handler {
        /**
         * Weak, so a listener the client no longer holds can be collected; messages are then
         * dropped.
         */
        private WeakReference<CertificateAuditorListener> listenerRef;

        AuditorHandler(CertificateAuditorListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        private void updateListener(CertificateAuditorListener listener) {
            if (listenerRef != null) {
                listenerRef.clear();
            }
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            if (listenerRef.get() == null) {
                //No longer have listener
                return;
            }

            //initialize the possible values here
            SDKUtils.HandlerMessage[] messageTypes = SDKUtils.HandlerMessage.values();
            // msg.what is the ordinal the callback used, mapped back to its HandlerMessage.
            SDKUtils.HandlerMessage message = messageTypes[msg.what];

            switch (message) {
                case START:
                    listenerRef.get().onScanStart();
                    break;
                case DETECT:
                    CertificateAuditorListener.CertificateAuditorResult[] possibleStatuses = CertificateAuditorListener.CertificateAuditorResult.values();
                    // CertificateAuditorResult has 4 constants, so status 4 or more reports
                    // UNKNOWN with confidence 100 instead of indexing past the end.
                    if (msg.arg2 >= possibleStatuses.length) {
                        //Unknown message
                        listenerRef.get().onScanResultsAvailable(CertificateAuditorListener.CertificateAuditorResult.UNKNOWN, 100f);
                    } else {
                        listenerRef.get().onScanResultsAvailable(possibleStatuses[msg.arg2], (Float) msg.obj);
                    }
                    break;
                case STATUS:
                    //unpack the message
                    listenerRef.get().onConnectionStatusUpdate(ConnectionStatus.fromCode((int) msg.obj));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
