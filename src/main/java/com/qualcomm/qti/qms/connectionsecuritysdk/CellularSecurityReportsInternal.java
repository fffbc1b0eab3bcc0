/*
 * Connects to a trusted service over a Mink socket, opens a report service through it, and fetches
 * cellular security reports for a caller-supplied listener. connectInternal first tears down any
 * earlier connection, then starts a socket whose MinkConnectionListener builds qwestaProxy and
 * trustedReportProxy and sets connected. getCellularReport asks trustedReportProxy to refresh one
 * report type. When the refresh callback answers with status 0, a new worker thread waits two
 * seconds and reads the report. Reports and errors are passed to the
 * CellularSecurityReportsListener from whichever thread reaches that step.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.mink.IClientEnv;
import com.qualcomm.qti.mink.IQWESTAServices;
import com.qualcomm.qti.mink.IRefreshCallback;
import com.qualcomm.qti.mink.ITrustedReport;
import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.minksocket.MinkSocketFd;

import java.util.Random;

public class CellularSecurityReportsInternal extends ConnectionSecurityFeature {

    /**
     * Recreated on every connectInternal call; getCellularReport checks it for a live connection
     * before sending a request.
     */
    MinkSocketFd socketFd;
    CellularSecurityReportsListener listener;
    /**
     * Set only when the report service was created on connect; released and nulled by
     * releaseResources.
     */
    ITrustedReport.Proxy trustedReportProxy;
    IQWESTAServices.Proxy qwestaProxy;
    IMinkObject refreshCallback;
    CellularSecurityValues.CellularReportTypes reportType;
    Context context;
    private static final int REPORT_SERVICE_ID =  3;
    private static final String TAG = "CellularReports";
    private static final int BUFFER_SIZE = 1024;
    /**
     * Pause the worker thread takes between a successful refresh response and reading the report.
     */
    private static final int REPORT_DELAY_MS = 2000;
    public static final String SERVICE_NAME = "cellularsecurity";
    /**
     * Set true only after a report object is obtained; cleared by the socket's error and
     * disconnect callbacks.
     */
    boolean connected = false;
    int connectionId = 0;


    public CellularSecurityReportsInternal(Context context, CellularSecurityReportsListener listener, byte[] clientCertBytes) {
        super(context, clientCertBytes);
        this.mClientCertificate = clientCertBytes;
        this.context = context;
        this.listener = listener;
    }

    // Picks a random id that differs from the current one
    private int generateConnectionId() {
        Random r = new Random();
        boolean retry = true;
        int id = 0;

        // With 2^32 possible ints, a match with the current id is rare, so the loop usually runs
        // once; on a match it simply draws again.
        while(retry) {
            id = r.nextInt();
            retry = (connectionId == id);
        }

        return id;
    }

    public boolean connectInternal() {
        // A connection made earlier is closed first.
        releaseResources();
        connectionId = generateConnectionId();
        // The listener gets this connection's certificate and fresh id; the 120 is passed through
        // as the uid argument to clientEnvProxy.open.
        socketFd = new MinkSocketFd(context, new MinkConnectionListener(120, mClientCertificate, connectionId));
        Log.d(TAG, "Attempting connection for cellular reports");
        socketFd.connect();
        // Always true: success or failure reaches the caller's listener later, through
        // MinkConnectionListener.
        return true;
    }

    public void getCellularReport(CellularSecurityValues.CellularReportTypes type) {

        // A refresh needs a live socket; without one the caller hears of it through
        // onConnectionError rather than an exception.
        if (!socketFd.isConnected()) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("Mink not connected"));
            return;
        }
        // The callback built below keeps this type, so a second call does not change which type
        // this request fetches.
        reportType = type;
        Log.d(TAG, "===== getCellularReport =====");

        try {
            refreshCallback = new IRefreshCallback.MinkObject(new CellularReportListenerDefined());

            Log.d(TAG, "sending refresh for report type: " + Long.toString(type.getVal()));
            // Exceptions from this call are reported as connection errors, not report errors; the
            // report itself comes only after onResponse.
            trustedReportProxy.refresh(type.getVal(), 10L, refreshCallback);

        }  catch (Exception e) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(e));
        }
    }


    public class CellularReportListenerDefined implements IRefreshCallback {
        private final CellularSecurityValues.CellularReportTypes type = reportType;

        public CellularReportListenerDefined() {

        }

        @Override
        public void onResponse(int status) {
            Log.d(TAG, "===onResponse call back== status: " + Integer.toString(status));

            // Status 0 starts a report fetch on a new thread, keeping the callback thread free
            // during the two-second wait; any other status is only logged.
            if (status == 0) {
                Thread reportThread = new Thread(new GetCellularReport(type));
                reportThread.start();
            }
        }
    }

    public class GetCellularReport implements Runnable {
        private final CellularSecurityValues.CellularReportTypes type;

        public GetCellularReport(CellularSecurityValues.CellularReportTypes type) {
            this.type = type;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "=== GetCellularReport ===");
                // Gives the report time after the refresh before reading; an interrupt here lands
                // in the catch and is reported as a report error.
                Thread.sleep(REPORT_DELAY_MS);
                // getReport receives a one-element holder and the 1024-byte capacity; whatever
                // array sits in element 0 afterwards is what the listener gets.
                byte[][] reportBuffer = new byte[1][BUFFER_SIZE];
                trustedReportProxy.getReport(type.getVal(), reportBuffer, BUFFER_SIZE);
                Log.d(TAG, "Cellular Report buffer length: " + Integer.toString(reportBuffer[0].length));
                listener.onGetCellularReport(type, reportBuffer[0]);

            } catch (Exception e) {
                listener.onGetCellularReportError(new CellularSecurityValues.ConnectionSecurityTAException(e));
            }
        }
    }

    @Override
    public boolean isConnected() {

        return connected;
    }

    @Override
    protected void releaseResources() {
        if (socketFd != null) {
            socketFd.disconnect();
        }
        if (trustedReportProxy != null) {
            trustedReportProxy.release();
            trustedReportProxy = null;
        }
        if (qwestaProxy != null) {
            qwestaProxy.release();
            qwestaProxy = null;
        }
    }


    private class MinkConnectionListener implements MinkSocketFd.ConnectionListener {
        private int uid;
        private byte clientCertificate[];
        /**
         * Out-parameter for createServiceById; only element 0, the report object, is read
         * afterwards.
         */
        private IMinkObject reportObjects[] = new IMinkObject[2];
        private int connectionToken;

        public MinkConnectionListener(int uid, byte[] cert, int connectToken) {
            this.uid = uid;
            this.clientCertificate = cert;
            this.connectionToken = connectToken;
            reportObjects[0] = null;
            reportObjects[1] = null;
        }

        @Override
        public void onConnect(IMinkObject clientEnv) {
            IClientEnv.Proxy clientEnvProxy = null;
            try {
                Log.d(TAG, "onConnect- Cellular Reports");
                clientEnvProxy = new IClientEnv.Proxy(clientEnv);
                Log.d(TAG, "UID: " + Integer.toString(uid));

                // The environment opens the service object for this uid; qwestaProxy then asks it
                // to create the report service, filling reportObjects.
                IMinkObject qwestaServicesObj = clientEnvProxy.open(uid);
                qwestaProxy = new IQWESTAServices.Proxy(qwestaServicesObj);

                qwestaProxy.createServiceById(clientCertificate, REPORT_SERVICE_ID, reportObjects);
                Log.d(TAG, "Passed calling createServiceById for CELLULAR_REPORT");
                // A null report object counts as a failed connection: qwestaProxy is released here
                // and connected stays false.
                if (reportObjects[0] == null) {
                    Log.d(TAG, "cellularReportObj is null");
                    qwestaProxy.release();
                    qwestaProxy = null;
                    listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("No licenses available"));
                }
                else {
                    connected = true;
                    trustedReportProxy = new ITrustedReport.Proxy(reportObjects[0]);
                    listener.onConnected();
                }
            } catch (Exception e) {
                if (qwestaProxy != null) {
                    qwestaProxy.release();
                    qwestaProxy = null;
                }
                listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(e));
            } finally {
                // The environment proxy is released in every case once created. The service object
                // opened from it stays in use through qwestaProxy while a report object was created.
                if (clientEnvProxy != null) {
                    clientEnvProxy.release();
                }
                // Wakes any thread waiting on this listener's monitor, whether connecting
                // succeeded or failed.
                synchronized (this) {
                    this.notify();
                }
            }
        }

        @Override
        public void onConnectionError(MinkSocketFd.ConnectionError error) {
            // Cleared before the caller is told, so isConnected already reports false during that
            // callback.
            connected = false;
            Log.d(TAG, "onConnectionError");
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(error.toString()));
        }

        @Override
        public void onDisconnect() {
            Log.d(TAG, "onDisconnect");
            connected = false;
        }
    }
}
