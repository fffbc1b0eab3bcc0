package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * {@link TlocListener} is a callback interface for retrieval of Trusted Location information
 * and a successful warm up notification.
 */

public interface TlocListener {

    /**
     * Invoked when a trusted location request fails.
     * @param error the failure.
     */
    void onError(Exception error);

    /**
     * This method will be invoked when the trusted location information is available.
     * @param result trusted location information.
     */
    void onTrustedLocationReady(String result);

    /**
     * This method is invoked when the warm up has succeeded.
     */
    void onWarmUpSuccess();
}
