package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Types of the v1 Wi-Fi auditor API. The v2 API is
 * {@link com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2}.
 */
public interface WifiAuditorListener {

    /**
     * The service sends a result to v1 clients as its ordinal, so this declaration order is the
     * mapping. It follows WifiAuditorListener2.WifiAuditorResult, with SAFE for NO_THREAT.
     */
    enum WifiAuditorResult {
        SAFE,
        THREAT,
        WIFI_DISABLED,
        SERVICE_UNSUPPORTED,
        UNKNOWN
    }

    /**
     * Each constant carries an explicit code that IWifiScanResult sends and decodes through
     * getValue. The attack-vector threats keep the codes of their
     * WifiAuditorListener2.WifiAttackVector counterparts (the open-AP imposter vectors become the
     * security-mismatch threats), and UNKNOWN_THREAT(-1) is declared last so that the other codes
     * equal their ordinals.
     */
    enum WifiAuditorThreat {

        BSSID_SPOOFING(0),
        BEACON_FRAME_CRAFTING(1),
        SUMMONING(2),
        DEAUTH(3),
        SECURITY_MISMATCH_BSSID(4),
        SECURITY_MISMATCH_SSID(5),
        /**
         * The ML analysis marked the access point as a new association.
         */
        ML_SUSPICIOUS(6),
        /**
         * The ML analysis marked the access point as untrusted.
         */
        ML_MALICIOUS(7),
        NONE(8),
        UNKNOWN_THREAT(-1);

        private final int value;

        WifiAuditorThreat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    interface WifiScanResult {
        String getBSSID();

        String getSSID();

        /**
         * The threat found for the access point.
         */
        WifiAuditorThreat getAnalysis();

        /**
         * The confidence for the threat, 0 - 100.
         */
        float getConfidence();
    }
}
