package com.qualcomm.qti.qms.connectionsecuritysdk;

public interface CertificateAuditorListener {

    /**
     * Picked by ordinal from the int status the service sends. A status past the end is reported
     * as UNKNOWN with confidence 100.
     */
    public enum CertificateAuditorResult {
        SAFE,
        NO_NETWORK,
        MITM,
        UNKNOWN
    }

    /**
     * Called when a scan starts.
     */
    void onScanStart();


    /**
     * Called with the status of the connection to the service.
     */
    void onConnectionStatusUpdate(ConnectionStatus status);

    /**
     * Called when scan results become available.
     *
     * @param scanResult
     * @param confidence: 0 - 100
     */
    void onScanResultsAvailable(CertificateAuditorResult scanResult, float confidence);
}
