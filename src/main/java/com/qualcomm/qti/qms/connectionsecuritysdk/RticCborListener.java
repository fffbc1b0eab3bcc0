package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * {@link RticCborListener} is a callback interface for retrieval of RTIC attestation information
 * in CBOR format.
 */

public interface RticCborListener {

    /**
     * Invoked when the RTIC data could not be retrieved.
     */
    void onError(Exception error);

    /**
     * This callback will be invoked when the RTIC attestation information is available.
     *
     * @param data  RTIC data in CBOR format
     * @param event the events the data was requested for
     */
    void onRticDataReady(byte[] data, long event);
}
