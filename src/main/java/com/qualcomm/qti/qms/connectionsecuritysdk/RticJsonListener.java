package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * {@link RticJsonListener} is a callback interface for retrieval of RTIC attestation information
 * in JSON format.
 */
public interface RticJsonListener {

    /**
     * Invoked when the RTIC data could not be retrieved.
     */
    void onError(Exception error);

    /**
     * This callback will be invoked when the RTIC attestation information is available.
     *
     * @param data  Attestation data in JSON format
     * @param event the events the data was requested for
     */
    void onRticDataReady(String data, long event);
}
