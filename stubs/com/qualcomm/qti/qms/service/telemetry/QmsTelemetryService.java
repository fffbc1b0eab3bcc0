/*
 * Stand-in for the device's QMS telemetry service (ITelemetryServiceManager, ITelemetryService),
 * which belongs to the device and cannot be had here. The host registers it with Robolectric so
 * that the telemetry client's resolveService and bindService reach it. It hands out one
 * ITelemetryService per data type to a client that initialised it, keeps the payloads it is
 * sent per data type, and reports each type's transmission status from what it holds. An error
 * of the device's service (a rooted device, a server shutdown) is a device event that the host
 * raises with raiseError; it reaches the initialised clients' callbacks.
 */
package com.qualcomm.qti.qms.service.telemetry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QmsTelemetryService extends ITelemetryServiceManager.Stub {
    public static final String ACTION = "com.qualcomm.qti.qms.service.telemetry.TelemetryServiceManager";
    private static final ComponentName COMPONENT = new ComponentName(
            "com.qualcomm.qti.qms.service.telemetry", ACTION);

    private final List<ITelemetryServiceManagerCb> clients = new ArrayList<>();
    private final Map<String, TypeService> services = new LinkedHashMap<>();

    /** Installs the service for its action, as the device has it, and returns it. */
    public static QmsTelemetryService register(Application app) {
        QmsTelemetryService service = new QmsTelemetryService();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(COMPONENT), COMPONENT, service);
        return service;
    }

    /** Whether a client has initialised the service and not deinitialised it. */
    public boolean isInitialized() {
        return !clients.isEmpty();
    }

    /** The payloads received for a data type, oldest first. */
    public List<byte[]> received(String dataType) {
        TypeService service = services.get(dataType);
        return service == null ? new ArrayList<>() : service.payloads;
    }

    /** The device's telemetry service reports an error (TelemetryError code) to its clients. */
    public void raiseError(int code) throws RemoteException {
        TelemetryError error = new TelemetryError();
        error.err = code;
        for (ITelemetryServiceManagerCb client : new ArrayList<>(clients)) {
            client.handleTelemetryError(error);
        }
    }

    @Override
    public ITelemetryService getTelemetryService(String dataType, TelemetryError err) {
        if (clients.isEmpty()) {
            err.err = TelemetryError.CALLER_UNAUTHORIZED;
            return null;
        }
        return services.computeIfAbsent(dataType, TypeService::new);
    }

    @Override
    public boolean initTelemetryService(ITelemetryServiceManagerCb cb, TelemetryError err) {
        if (cb == null) {
            err.err = TelemetryError.INVALID_CALLBACK;
            return false;
        }
        clients.add(cb);
        return true;
    }

    @Override
    public boolean deinitTelemetryService(ITelemetryServiceManagerCb cb, TelemetryError err) {
        for (ITelemetryServiceManagerCb client : clients) {
            if (cb != null && client.asBinder() == cb.asBinder()) {
                clients.remove(client);
                return true;
            }
        }
        err.err = TelemetryError.CALLBACK_NOT_FOUND;
        return false;
    }

    @Override
    public boolean initPolicy(String service, Policy policy, TelemetryError err) {
        throw new UnsupportedOperationException("not called by the client");
    }

    @Override
    public boolean updatePolicy(String service, Policy policy, TelemetryError err) {
        throw new UnsupportedOperationException("not called by the client");
    }

    private static final class TypeService extends ITelemetryService.Stub {
        private final String dataType;
        private final List<byte[]> payloads = new ArrayList<>();
        private long lastReceived;

        TypeService(String dataType) {
            this.dataType = dataType;
        }

        @Override
        public boolean sendData(DataParams params) {
            if (params == null || params.data == null || !dataType.equals(params.dataType)) {
                return false;
            }
            payloads.add(params.data.clone());
            lastReceived = System.currentTimeMillis();
            return true;
        }

        /** Queued while it holds payloads (nothing leaves this device), failed when it holds none. */
        @Override
        public TransmissionStatus getStatus() {
            return payloads.isEmpty()
                    ? new TransmissionStatus(TransmissionStatus.STATUS_FAILURE, 0)
                    : new TransmissionStatus(TransmissionStatus.STATUS_QUEUED, lastReceived);
        }

        @Override
        public String getDataType() {
            return dataType;
        }

        @Override
        public boolean registerTelemetryCallback(ITelemetryCb callback, String uniquePackage,
                byte[] regData, TelemetryError telemError) {
            throw new UnsupportedOperationException("not called by the client");
        }

        @Override
        public boolean deRegisterTelemetryCallback(ITelemetryCb callback, TelemetryError telemError) {
            throw new UnsupportedOperationException("not called by the client");
        }
    }
}
