/*
 * Defines what a V1 Wi-Fi auditor binder calls when a legacy client registers or unregisters a
 * callback, plus a holder that groups a V1 audit result with its confidence and scan results.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core.legacy;

import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorServiceCallback;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiScanResult;
import com.qualcomm.qti.qms.connectionsecuritysdk.WifiAuditorListener;

import java.util.List;

public interface LegacyWifiServiceProvider {

    class V1CallbackResult {
        float confidence;
        WifiAuditorListener.WifiAuditorResult result;
        List<IWifiScanResult> scanResults;

        public V1CallbackResult(final WifiAuditorListener.WifiAuditorResult result, float confidence,
                                final List<IWifiScanResult> scanResults) {
            this.confidence = confidence;
            this.result = result;
            this.scanResults = scanResults;
        }
    }

    /**
     * Called after the callback has joined the binder's broadcast list, so that client can already
     * receive broadcasts.
     */
    void legacyV1ClientRegistered(IWifiAuditorServiceCallback callback);

    void legacyV1ClientUnregistered(IWifiAuditorServiceCallback callback);
}
