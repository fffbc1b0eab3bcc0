/*
 * Once bound to a service manager, asks it for the service named by SERVICE_NAME using the client
 * certificate, and on a CONNECTED result registers a binder callback with the returned DNS auditor
 * service. Binder callbacks only pack their arguments into Messages on CallbackHandler, which
 * unpacks them on its Looper's thread and calls the listener. The status from the initial
 * handshake goes to the listener directly from onServiceConnected, while later status codes travel
 * through the handler. setListener keeps the strong listener field and the handler's weak
 * reference in step, and disconnection clears the binder and drops undelivered messages.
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

/**
 * Connects to the DNS auditor background service and forwards its callbacks
 * to a {@link DnsAuditorListener} on the handler's thread.
 */
public class DnsAuditorServiceInternals extends ConnectionSecurityFeature {
    /**
     * Strong reference that keeps the listener alive while the handler holds it only weakly; also
     * used directly for connection-status reports from the ServiceConnection.
     */
    private DnsAuditorListener listener;
    /**
     * Field initializers run before the constructor body, so listener is still null here and the
     * handler starts with an empty reference until setListener replaces it. The no-argument
     * Handler binds to the Looper of the constructing thread, so that thread needs a Looper and is
     * where listener callbacks run.
     */
    private final CallbackHandler handler = new CallbackHandler(listener);
    /**
     * Binder for the auditor service, set by onServiceConnected and cleared on disconnection,
     * release or a failed handshake; isConnected reads it.
     */
    private IDnsAuditorService service;

    /**
     * Name passed to the service manager to select this feature's service.
     */
    public static final String SERVICE_NAME = "dns-auditor";

    /**
     * Create an instance.
     *
     * @param context Application context.
     * @param listener Callback that returns the results and actions.
     * @param clientCertificate A valid certificate for making an authenticated connection with
     *                          background service.
     */
    public DnsAuditorServiceInternals(Context context, DnsAuditorListener listener,
                                      byte[] clientCertificate) {
        super(context, clientCertificate);
        // Assigned to the inherited mServiceConnection field; its callbacks drive the binder and
        // listener state of this object.
        mServiceConnection = new ServiceConnectionImpl();
        setListener(listener);
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectionStatus[] connectionStatuses = ConnectionStatus.values();
            // One-element array used as an out-parameter that getService writes the status ordinal
            // into. It is preset to UNKNOWN_AUTH_FAILURE, so a call that writes nothing reports
            // that status.
            int[] connectionStatus = new int[1];
            connectionStatus[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
            try {
                IServiceManager serviceManager =
                        IServiceManager.Stub.asInterface(service);

                DnsAuditorServiceInternals.this.service =
                        IDnsAuditorService.Stub.asInterface((serviceManager.getService(
                                SERVICE_NAME, mClientCertificate,
                                connectionStatus)));
                // Clamps codes past the enum: with N statuses, a written value of N becomes
                // UNKNOWN_AUTH_FAILURE instead of indexing out of bounds.
                if (connectionStatus[0] >= connectionStatuses.length) {
                    connectionStatus[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
                }
                ConnectionStatus status = connectionStatuses[connectionStatus[0]];
                // Only a CONNECTED handshake gives the service the callback, so scan events flow
                // only after a successful connection.
                if (status == ConnectionStatus.CONNECTED) {
                    DnsAuditorServiceInternals.this.service.registerCallback(serviceCallback);
                }
                // This report goes straight to the listener on the connection callback's thread,
                // not through the handler.
                if (listener != null) {
                    listener.onConnectionStatusUpdate(status);
                }

            } catch (Exception e) {
                // Reports whatever status was written before the exception, clamped the same way,
                // and UNKNOWN_AUTH_FAILURE when registering the callback failed after CONNECTED.
                // With no listener the failure produces no report.
                DnsAuditorServiceInternals.this.service = null;
                if (listener != null) {
                    if (connectionStatus[0] >= connectionStatuses.length
                            || connectionStatus[0] == ConnectionStatus.CONNECTED.ordinal()) {
                        connectionStatus[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
                    }
                    ConnectionStatus status = connectionStatuses[connectionStatus[0]];
                    listener.onConnectionStatusUpdate(status);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (listener != null) {
                listener.onConnectionStatusUpdate(ConnectionStatus.DISCONNECTED);
            }
            service = null;
            // Drops queued but undelivered callbacks of all four kinds, so no stale scan or status
            // event reaches the listener after the DISCONNECTED report.
            handler.removeMessages(SDKUtils.HandlerMessage.START.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.PROGRESS.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.DETECT.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.STATUS.ordinal());
        }
    }

    /**
     * Binder stub handed to the service. Its methods run on binder threads and only post Messages,
     * leaving every listener call to CallbackHandler.
     */
    private final IDnsAuditorServiceCallback serviceCallback =
            new IDnsAuditorServiceCallback.Stub() {
        @Override
        public void onScanStart() throws RemoteException {
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.START.ordinal()));
        }

        @Override
        public void onConnectionStatusUpdate(int status) throws RemoteException {
            // The status code goes in arg1, where handleMessage reads it through
            // ConnectionStatus.fromCode.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.STATUS.ordinal(), status, 0));
        }

        @Override
        public void onScanResultsAvailable(int result, float confidence) throws RemoteException {
            // The result goes in arg2 and the boxed confidence in obj; arg1 is left at 0.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.DETECT.ordinal(), 0, result,confidence));
        }

        @Override
        public void onScanProgressChanged(int progress, boolean done) throws RemoteException {
            // Progress goes in arg2 and done is boxed into obj, matching the PROGRESS branch that
            // unboxes it.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.PROGRESS.ordinal(), 0, progress, done));
        }
    };

    /**
     * Static, so it holds no implicit reference to the outer object; with the weak reference it
     * keeps neither the outer object nor the listener alive.
     */
    private static final class CallbackHandler extends Handler {
        private WeakReference<DnsAuditorListener> listenerRef;

        CallbackHandler(DnsAuditorListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        private void setListener(DnsAuditorListener listener) {
            if (listenerRef != null) {
                listenerRef.clear();
            }
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the listener has been collected are dropped.
            if (listenerRef.get() == null) {
                return;
            }
            DnsAuditorListener listener = listenerRef.get();
            // msg.what is used as a HandlerMessage ordinal, so senders must use ordinal() as the
            // callback stub does.
            SDKUtils.HandlerMessage handlerMessage =
                    SDKUtils.HandlerMessage.values()[msg.what];
            switch (handlerMessage) {
                case STATUS:
                    listener.onConnectionStatusUpdate(ConnectionStatus.fromCode(msg.arg1));
                    break;
                case DETECT:
                    float confidence = (float)msg.obj;
                    DnsAuditorListener.DnsAuditorResult[] values =
                            DnsAuditorListener.DnsAuditorResult.values();
                    // The result value is used as a DnsAuditorResult ordinal. Out-of-range values
                    // are reported as UNKNOWN with confidence 100.
                    if (msg.arg2 >= values.length) {
                        listener.onScanResultsAvailable(
                                DnsAuditorListener.DnsAuditorResult.UNKNOWN, 100);
                    } else {
                        listener.onScanResultsAvailable(values[msg.arg2], confidence);
                    }
                    break;
                case PROGRESS:
                    listener.onScanProgressUpdate(msg.arg2, (boolean)msg.obj);
                    break;
                case START:
                    listener.onScanStart();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Updates both references together, so direct status reports and handler-delivered events
     * reach the same listener.
     */
    private void setListener(DnsAuditorListener listener) {
        this.listener = listener;
        handler.setListener(listener);
    }

    @Override
    protected void releaseResources() {
        // Failures while unregistering are swallowed so that release still goes on to clear the
        // binder.
        try {
            if (service!=null) {
                service.unregisterCallback(serviceCallback);
            }
        }catch (Exception ignored) {
        }
        // No disconnection callback follows an unbind, so the binder is dropped here.
        service = null;
    }

    @Override
    public boolean isConnected() {
        // Reports whether a service binder is held, not the last ConnectionStatus. It becomes
        // false on disconnect and on disconnection.
        return service != null;
    }
}
