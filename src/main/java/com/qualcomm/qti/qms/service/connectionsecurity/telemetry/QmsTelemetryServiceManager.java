/*
 * Maintains a binding to a telemetry manager service and forwards CBOR payloads to a per-data-type
 * telemetry service obtained from it. bindService resolves and binds; the asynchronous
 * onServiceConnected then stores the remote manager, registers managerCallback through
 * initTelemetryService and sets setUpComplete, which gates send and isSendComplete. send checks
 * the payload, then reuses or requests the service for the data type, caching it in
 * serviceRegistry under the data type as cookie. unbindService and onServiceDisconnected both
 * clear remoteManager and setUpComplete, so later sends return TELEMETRY_RETRY_LATER until a new
 * connection completes.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.telemetry;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;

import com.qualcomm.qti.qms.service.connectionsecurity.core.ServiceManagerImpl;
import com.qualcomm.qti.qms.service.telemetry.DataParams;
import com.qualcomm.qti.qms.service.telemetry.ITelemetryService;
import com.qualcomm.qti.qms.service.telemetry.ITelemetryServiceManager;
import com.qualcomm.qti.qms.service.telemetry.ITelemetryServiceManagerCb;
import com.qualcomm.qti.qms.service.telemetry.TelemetryError;
import com.qualcomm.qti.qms.service.telemetry.TransmissionStatus;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

public class QmsTelemetryServiceManager extends TelemetryServiceManager {
    private static final long MAJOR_VERSION = 7;
    private static final long MINOR_VERSION = 1;
    public static final String SERVICE_NAME = "QmsTelemetry";
    /**
     * These flags are fixed at compile time; TRACE_ENABLED is the one passed to DataParams in
     * send.
     */
    private static final boolean DEBUG_ENABLED = false;
    private static final boolean TRACE_ENABLED = false;
    private static final boolean STRICT_MODE_ENABLED = false;
    // Service to access remote service via AIDL
    private ITelemetryServiceManager remoteManager;

    /**
     * Holds the result of initTelemetryService; setUpComplete is set regardless of this value.
     */
    private boolean telemetryInitialized = false;

    private ServiceManagerImpl serviceManager;
    /**
     * Filled in bindService from the caller's context and sent with every payload inside
     * DataParams.
     */
    private String packageName = null;

    private HashSet<String> sentDataTypes = new HashSet<>();
    /**
     * Maps data types to remote services through the cookie given at registration.
     */
    private TelemetryServiceRegistry serviceRegistry;

    public QmsTelemetryServiceManager(ServiceManagerImpl manager) {
        super();
        serviceRegistry = new TelemetryServiceRegistry();
        serviceManager = manager;
    }

    /**
     * The same callback object is passed to both initTelemetryService and deinitTelemetryService,
     * so the remote side sees one identity across both calls; its errors are forwarded to the
     * owning ServiceManagerImpl.
     */
    private final ITelemetryServiceManagerCb managerCallback = new ITelemetryServiceManagerCb.Stub()  {
        @Override
        public void handleTelemetryError(TelemetryError error) throws RemoteException {
            serviceManager.handleTelemetryCb(error);
        }
    };

    /**
     * Decodes the whole buffer with the CBOR library and discards the result; success of the
     * decode is the only test, so any CborException yields false.
     */
    private boolean isValidCbor(byte []cborBytes) {

        boolean isValid = false;

        try {
            final ByteArrayInputStream bais =new ByteArrayInputStream(cborBytes);
            new CborDecoder(bais).decode();
            isValid = true;

        } catch (CborException e) {

            Log.e(LOG_TAG, e.toString());
        }

        return isValid;
    }

    @Override
    protected boolean bindService (Context context) {
        boolean ok = false;
        // A completed setup needs no new bind, so repeated startTelemetryService calls do not
        // stack connections.
        if (isSetUpComplete()) {
            return true;
        }

        Intent intent = new Intent("com.qualcomm.qti.qms.service.telemetry.TelemetryServiceManager");
        packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        // Two service actions are tried in order: the first one, then the second as a fallback;
        // false is returned only when neither resolves.
        ResolveInfo info = pm.resolveService( intent, 0 );
        if (info == null) {
            Log.e(LOG_TAG, "Failed to locate remote TelemetryServiceManager service");
            intent = new Intent("com.qualcomm.qti.qms.demos.connectionsecurityapp.TelemetryServiceManager");
            info = pm.resolveService( intent, 0 );
            if (info == null) {
                Log.e(LOG_TAG, "Failed to locate local TelemetryServiceManager service");
                return false;
            } else {
                Log.d(LOG_TAG, "Found locally bundled TelemetryServiceManager service");
            }
        }
        // The resolved package and class turn the intent into an explicit one, which Android
        // requires for bindService.
        intent.setComponent(new ComponentName(info.serviceInfo.applicationInfo.packageName,
                info.serviceInfo.name));
        try {
            // A true result only means the bind was accepted; setup is finished later in
            // onServiceConnected, so isSetUpComplete can still be false right after this returns
            // true.
            ok = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.d(LOG_TAG, "Bind to TelemetryServiceManager status: " + ok );
        } catch (SecurityException se) {
            Log.e(LOG_TAG, "Not in the demo app after all...");

            return false;
        }
        return ok;
    }

    @Override
    protected void unbindService(Context context) {

        TelemetryError telemError = new TelemetryError();
        try {
            if (remoteManager != null) {
                // Deinit must run while remoteManager is still set, before it is cleared below; a
                // RemoteException here is printed and the unbind still goes ahead.
                remoteManager.deinitTelemetryService(managerCallback, telemError);
            }
        } catch (android.os.RemoteException e) {
            e.printStackTrace();
        }

        context.unbindService(this.serviceConnection);
        // No disconnection callback follows an unbind, so the binder is dropped here.
        remoteManager = null;
        setUpComplete = false;
    }

    @Override
    public boolean isSendComplete(String dataType) {
        /* Indicate to the caller if the send for the specified data type is complete or not */
        if (!isSetUpComplete()) {
            return false;
        }

        try {
            // Look up the registered service for this data type.
            ITelemetryService service = serviceRegistry.getServiceForType(dataType);
            // No entry exists until send has registered a service for this data type, so this
            // returns false for types never sent.
            if (service == null) {

                Log.e(LOG_TAG, "No transmission status for ITelemetryService of type " + dataType + " available.");
                return false;
            }

            // Request the transmission status.
            TransmissionStatus status = service.getStatus();
            if (status == null) {
                Log.e(LOG_TAG, "NULL status returned for ITelemetryService of type " + dataType + " available.");
                return false;
            }

            Log.d(LOG_TAG, "Transmission ConnectionStatus for " + dataType + " :" + status.toString());
            // Sending is complete for status codes 16 and 17.
            int transmissionResult = status.transmissionStatusCode;
            return transmissionResult == TransmissionStatus.STATUS_COMPLETED || transmissionResult == TransmissionStatus.STATUS_QUEUED;

        } catch (RemoteException e) {
            Log.e(LOG_TAG, "RemoteException from ITelemetry getAnalysis");
            return false;
        }
    }

    @Override
    public boolean isSetUpComplete() {
        // Both a live binder and the flag are required, so a stale true flag with no manager still
        // reads as not ready.
        if (remoteManager != null) {
            return setUpComplete;
        } else {
            return false;
        }
    }

    @Override
    public int send(String dataType, byte[] data) {
        // Checks run in a fixed order, each with its own code: setup (-2), then payload validity
        // (-3), then service lookup or request, then the send itself.
        if (!isSetUpComplete()) {
            Log.e(LOG_TAG, "Qms Telemetry service NOT started");
            return TELEMETRY_RETRY_LATER;
        }

        // Ensure the byte array is a valid CBOR object.
        if (!isValidCbor(data)) {
            Log.e(LOG_TAG, "Invalid data payload of " + data.length + " for " + dataType);
            return TELEMETRY_PAYLOAD_ERR;
        }

        if (!sentDataTypes.contains(dataType)) {
            sentDataTypes.add(dataType);
        }

        try {
            // Wrap the data in the DataParams structure.
            DataParams params = new DataParams(dataType, packageName, data, TRACE_ENABLED);

            // Check to see if a registered service exists, if not, request a new one.
            ITelemetryService service = serviceRegistry.getServiceForType(dataType);
            if (service == null) {

                TelemetryError telemError = new TelemetryError();
                // telemError is filled by the remote call and read only when no service comes
                // back, to choose between TELEMETRY_FAILURE and TELEMETRY_INTERNAL_ERR.
                service = remoteManager.getTelemetryService(dataType, telemError);
                if (service == null) {
                    // An error code of 0 means the caller is not authorized.
                    if (telemError.err == TelemetryError.CALLER_UNAUTHORIZED) {
                        Log.e(LOG_TAG, "Caller is not authorized to use TelemetryService");
                        return TELEMETRY_FAILURE;
                    } else {
                        return TELEMETRY_INTERNAL_ERR;
                    }
                } else {
                    // RemoteCallbackList drops an entry when its remote process dies, so a later
                    // send for that type requests a new service.
                    serviceRegistry.register(service, dataType);
                }
            }

            // At this point there should be a registered service for dataType. So send the data.
            boolean status = service.sendData(params);
            Log.d(LOG_TAG, "Sending to " + service + " : " + status);
            if (status) {
                return TELEMETRY_SUCCEESS;
            } else {
                return TELEMETRY_FAILURE;
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "RemoteException from ITelemetry send");
            return TELEMETRY_INTERNAL_ERR;
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Tracks registered telemetry services while the Manager class is running.
     */
    private static class TelemetryServiceRegistry extends RemoteCallbackList<ITelemetryService> {
        /**
         * Walks the broadcast snapshot from the last index down to zero and overwrites on each
         * cookie match, so with duplicate types the lowest-index entry wins; null is returned when
         * nothing matches or the list is empty.
         */
        ITelemetryService getServiceForType(String dataType) {

            int index = beginBroadcast();
            ITelemetryService service = null;

            while (index > 0) {

                index -= 1;
                String itemCookie = (String) getBroadcastCookie(index);
                if (itemCookie != null && itemCookie.equals(dataType)) {

                    service = getBroadcastItem(index);
                }
            }

            // Every beginBroadcast must be paired with finishBroadcast, which is why the loop
            // never returns early.
            finishBroadcast();
            return service;
        }
    }

    // Service connection with remote service
    // This is how we communicate with the remote service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface may return null, in which case init is skipped.
            remoteManager = ITelemetryServiceManager.Stub.asInterface(service);
            Log.i(LOG_TAG, "TelemetryServiceConnection onServiceConnected(): Connected");

            try {
                if (remoteManager != null) {
                    final TelemetryError telemError = new TelemetryError();
                    telemetryInitialized = remoteManager.initTelemetryService(managerCallback, telemError);
                    if (telemetryInitialized) {
                        Log.d(LOG_TAG, "Telemetry service initialized and callback registered successfully");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Setup is marked complete even when init returns false or throws, so sends can
            // proceed without a registered callback.
            setUpComplete = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields makes send return TELEMETRY_RETRY_LATER until the system
            // reconnects and onServiceConnected runs again.
            remoteManager = null; // It is our local instance var
            setUpComplete = false;
            Log.i(LOG_TAG, "TelemetryServiceConnection onServiceDisconnected(): Disconnected");
        }
    };

}
