package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Same shape as CertificateAuditorListener, with added scan progress. DnsAuditorResult lists the
 * same outcomes in the same order as CertificateAuditorResult.
 */
public interface DnsAuditorListener {

    public enum DnsAuditorResult {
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
     * Called with the progress of a running scan.
     */
    void onScanProgressUpdate(int currentCount, boolean isFinished);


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
    void onScanResultsAvailable(DnsAuditorResult scanResult, float confidence);
}
