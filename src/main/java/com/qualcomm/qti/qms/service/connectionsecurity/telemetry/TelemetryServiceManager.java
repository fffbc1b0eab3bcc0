package com.qualcomm.qti.qms.service.connectionsecurity.telemetry;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.qms.service.connectionsecurity.core.ServiceManagerImpl;

/**
 * Base for the single telemetry client. The default method bodies report failure, so a subclass
 * must override them to do any work.
 */
public abstract class TelemetryServiceManager {
    // Telemetry constants.
    // Telemetry common data types.
    public static final String DATA_TYPE_CERTAUDITREPORT = "HSP2_ACC_CERT_1";
    public static final String DATA_TYPE_CELLULARREPORT = "HSP2_ACC_CELLULAR_1";
    public static final String DATA_TYPE_CELLULAR_DATA_COLLECTION = "HSP2_ACC_CELLULAR_2_DATA_COLLECTION";
    public static final String DATA_TYPE_WIFIANALYSISRESULT = "HSP2_ACC_WIFI_1";
    public static final String DATA_TYPE_DNSREPORT = "HSP2_ACC_DNS_1";
    public static final String DATA_TYPE_WIFISCANRECORD = "HSP2_ACC_WIFI_2";
    public static final String DATA_TYPE_WIFISCAN_DATA_COLLECTION = "HSP2_ACC_WIFI_2_DATA_COLLECTION";
    /**
     * Zero is success and every error is negative. RETRY_LATER means the service is not bound yet.
     */
    public static final int TELEMETRY_SUCCEESS = 0;
    public static final int TELEMETRY_RETRY_LATER = -2;
    public static final int TELEMETRY_FAILURE = -1;
    public static final int TELEMETRY_PAYLOAD_ERR = -3;
    public static final int TELEMETRY_INTERNAL_ERR = -4;


    // Identifies the client in telemetry logs
    static final String LOG_TAG = "AccessProtectTelemetry";
    private static final String ABSTRACT_SERVICE_NAME = "AbstractTelemetry";
    // The one instance of TelemetryServiceManager
    private static TelemetryServiceManager instance = null;
    protected boolean setUpComplete = false;

    /**
     * Returns null before startTelemetryService or after stopTelemetryService. It returns the
     * instance even while setup is pending and only logs that, so callers must still handle
     * RETRY_LATER.
     */
    public static TelemetryServiceManager getInstance() {
        if (instance != null) {
            if (!instance.isSetUpComplete()) {

                Log.e(LOG_TAG, instance.getServiceName() + " SetUp Pending");
            }
            return instance;
        } else {
            return null;
        }
    }

    /**
     * The first call creates the QMS implementation. Later calls reuse it and ignore the manager
     * argument. True only means a bind was requested, since setup completes asynchronously.
     */
    public static boolean startTelemetryService(Context context, ServiceManagerImpl manager) {
        if (instance != null) {
            return (instance.bindService(context));
        } else {
            instance = new QmsTelemetryServiceManager(manager);
            return instance.bindService(context);
        }
    }

    /**
     * Unbinds, then drops the instance, so the next start builds a new one with the manager given
     * then.
     */
    public static void stopTelemetryService(Context context) {
        if (instance != null) {
            instance.unbindService(context);
            instance = null;
        }
    }

    public boolean isSetUpComplete() {
        return setUpComplete;
    }


    /**
     * Must override the binding method to implement service discovery and connection
     *
     * @return true is the service binding operation succeeds
     */
    protected boolean bindService(Context context) {
        return false;
    }

    /**
     * Must override the unbinding method to implement service disconnection and advertise service unavailability
     *
     */
    protected void unbindService(Context context) { }

    /**
     * Must override the send method to send data to remote service
     *
     * @param dataType the data type as HSP2_WIFI
     * @param data the CBOR bstr
     */
    public int send(String dataType, byte[] data) {
        return TELEMETRY_INTERNAL_ERR;
    }

    /**
     * Must override the method to get service name
     * <p>
     */
    public String getServiceName() {
        return ABSTRACT_SERVICE_NAME;
    }

    /**
     * Must override the method to indicate if telemetry data is being transmitted
     *
     * @param dataType the type of data being sent HSP2_WIFI
     */
    public boolean isSendComplete(String dataType) {
        return false;
    }
}
