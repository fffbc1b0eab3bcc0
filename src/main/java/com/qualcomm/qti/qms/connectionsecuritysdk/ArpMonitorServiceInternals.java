/*
 * Connects an app to the ARP monitoring service through a service manager binder and relays the
 * service's events to an ArpMonitorListener. The ServiceConnection asks the manager for the named
 * service with the client certificate, and registers the binder callback only when the returned
 * status is CONNECTED. The callback turns each event into a handler message, and the handler turns
 * the message back into a listener call. The handler holds the listener weakly, so events are
 * dropped once the listener is gone.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import java.lang.ref.WeakReference;

public class ArpMonitorServiceInternals extends ConnectionSecurityFeature {
    public static final String SERVICE_NAME = "arp-monitor-service";

    private IArpMonitorService arpMonitorService;
    private ArpMonitorListener listener;

    /**
     * The listener field is still null when this initializer runs, so the handler starts with an
     * empty reference until the constructor calls setListener.
     */
    private final ArpMonitorHandler handler = new ArpMonitorHandler(listener);

    public ArpMonitorServiceInternals(Context ctx, ArpMonitorListener listener, byte[] certificate) {
        super(ctx, certificate);

        mServiceConnection = new ArpMonitorConnection();
        setListener(listener);
    }

    private void setListener(ArpMonitorListener listener) {
        this.listener = listener;
        handler.setListener(listener);
    }

    @Override
    protected void releaseResources() {
        try {
            if(arpMonitorService != null) {
                // Unregistering stops the service from calling into this client. Any exception,
                // such as one from a service that has already died, is swallowed so that the proxy
                // below is still cleared.
                arpMonitorService.unregisterCallback(callback);
            }
        } catch (Exception ignored) {
        }
        arpMonitorService = null;
    }

    private static final class ArpMonitorHandler extends Handler {
        private WeakReference<ArpMonitorListener> listenerRef;

        ArpMonitorHandler(ArpMonitorListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        void setListener(ArpMonitorListener listener) {
            if (listenerRef != null) {
                listenerRef.clear();
            }
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message m) {
            // A listener that is null or has been collected makes the message drop silently.
            if (listenerRef.get() == null) {
                return;
            }
            ArpMonitorListener listener = listenerRef.get();
            // m.what is an ordinal of SDKUtils.HandlerMessage, which matches how the callback
            // below builds its messages.
            switch (SDKUtils.HandlerMessage.values()[m.what]) {
                case START:
                    listener.onScanStart();
                    break;
                case DETECT:
                    // ARP analysis report should be of type ArpMonitorReport
                    Pair scoreAndReport = (Pair) m.obj;
                    ArpMonitorListener.ArpMonitorResult[] values = ArpMonitorListener.ArpMonitorResult.values();
                    // The result code arrives in arg2 as an ArpMonitorResult ordinal. For example,
                    // 1 gives MITM, while 3 or higher is reported as UNKNOWN with a fixed score of
                    // 100.0 in place of the service's score.
                    if(m.arg2 >= values.length) {
                        // unknown results
                        listener.onScanResultsAvailable(ArpMonitorListener.ArpMonitorResult.UNKNOWN, 100.0f,
                                (ArpMonitorListener.ArpMonitorReport)(scoreAndReport.second));
                        break;
                    }
                    listener.onScanResultsAvailable(values[m.arg2], (Float)scoreAndReport.first,
                            (ArpMonitorListener.ArpMonitorReport)(scoreAndReport.second));
                    break;
                case STATUS:
                    listener.onConnectionStatusUpdate(ConnectionStatus.fromCode((Integer) m.obj));
                    break;
                default:
                    super.handleMessage(m);
            }
        }
    }

    private IArpMonitorServiceCallback callback = new IArpMonitorServiceCallback.Stub() {
        @Override
        public void onConnectionStatusUpdate(int status) {
            // Each binder method only posts a message, so the listener runs on the handler's
            // looper thread and not on the binder thread that delivered the call.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.STATUS.ordinal(),
                    Integer.valueOf(status)));
        }

        // when auth eye identifies an arp attack, trigger this event
        @Override
        public void onScanResultsAvailable(int result, float score,
                IArpMonitorReport arpMonitorReport) {
            // arg1 is left at 0. The score and the report travel together as a Pair because a
            // Message has only one obj slot.
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.DETECT.ordinal(), 0, result,
                    new Pair(Float.valueOf(score), arpMonitorReport)));
        }

        //when auth eye start identifying an arp attack, trigger this event
        @Override
        public void onScanStart() throws RemoteException {
            handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.START.ordinal()));
        }

    };


    private class ArpMonitorConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ConnectionStatus[] statuses = ConnectionStatus.values();
            // This one-element array is an out-parameter that getService fills with a
            // ConnectionStatus ordinal. It starts at UNKNOWN_AUTH_FAILURE, which is what gets
            // reported if getService throws before setting it.
            int[] errorCode = new int[1];
            errorCode[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();

            try {
                IServiceManager cadsService = IServiceManager.Stub.asInterface(binder);
                binder = cadsService.getService(SERVICE_NAME, mClientCertificate, errorCode);

                arpMonitorService = IArpMonitorService.Stub.asInterface(binder);
                // A code past the end of the enum becomes UNKNOWN_AUTH_FAILURE, so the array
                // lookup below stays in range.
                if(errorCode[0] >= statuses.length) {
                    errorCode[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
                }
                ConnectionStatus status = statuses[errorCode[0]];

                // Any status other than CONNECTED still reaches the listener, but no callback is
                // registered, so no scan events follow.
                if(status == ConnectionStatus.CONNECTED) {
                    arpMonitorService.registerCallback(callback);
                }

                if(listener != null) {
                    listener.onConnectionStatusUpdate(status);
                }
            } catch (Exception ignored) {
                // Without its callback the service sends nothing, so CONNECTED is not reported.
                arpMonitorService = null;
                if(listener != null) {
                    if(errorCode[0] >= statuses.length || errorCode[0] == ConnectionStatus.CONNECTED.ordinal()) {
                        errorCode[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
                    }
                    ConnectionStatus status = statuses[errorCode[0]];
                    listener.onConnectionStatusUpdate(status);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The disconnect is reported directly. Then the proxy is cleared and pending START,
            // DETECT and STATUS messages are removed, so no queued event reaches the listener
            // after DISCONNECTED.
            if(listener != null) {
                listener.onConnectionStatusUpdate(ConnectionStatus.DISCONNECTED);
            }
            arpMonitorService = null;
            handler.removeMessages(SDKUtils.HandlerMessage.START.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.DETECT.ordinal());
            handler.removeMessages(SDKUtils.HandlerMessage.STATUS.ordinal());
        }
    }

    @Override
    public boolean isConnected() {
        // True from the moment onServiceConnected stores a proxy until releaseResources, a failed
        // connection attempt or a disconnect clears it.
        return arpMonitorService != null;
    }
}
