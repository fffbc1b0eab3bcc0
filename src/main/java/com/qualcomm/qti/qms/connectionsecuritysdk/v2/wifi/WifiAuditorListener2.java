package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;

import java.util.List;
import java.util.Map;

public interface WifiAuditorListener2 {

    /**
     * The handler turns the service's integer result into a constant by ordinal, so this
     * declaration order is the mapping. A code past the last constant is reported as UNKNOWN.
     */
    enum WifiAuditorResult {
        NO_THREAT,
        THREAT,
        WIFI_DISABLED,
        SERVICE_UNSUPPORTED,
        UNKNOWN
    }

    enum AttackVectorResult {
        NO_THREAT,
        THREAT,
        NOT_EVALUATED
    }

    /**
     * Each constant carries an explicit code that is separate from its ordinal. The codes 0-5
     * equal their ordinals only because UNKNOWN_THREAT(-1) is declared last, and the deauth path
     * in WifiAuditorServiceBase relies on that.
     */
    enum WifiAttackVector {

        BSSID_SPOOFING(0),
        BEACON_FRAME_CRAFTING(1),
        SUMMONING(2),
        /**
         * The deauth callback sends DEAUTH.ordinal() and decodes it with fromValue, so this value
         * and this position must stay equal (both 3).
         */
        DEAUTH(3),
        OPEN_AP_IMPOSTER_BSSID(4),
        OPEN_AP_IMPOSTER_SSID(5),
        UNKNOWN_THREAT(-1);

        private final int value;

        WifiAttackVector(int value) {
            this.value = value;
        }

        /**
         * Linear scan over all constants. Any unmatched code, for example 7, returns
         * UNKNOWN_THREAT instead of throwing.
         */
        public static WifiAttackVector fromValue(int value) {
            for (WifiAttackVector attackVector
                : values()) {
                if (attackVector.getValue() == value) {
                    return attackVector;
                }
            }
            return UNKNOWN_THREAT;
        }

        public int getValue() {
            return value;
        }

    }

    enum WifiMLScanAnalysis {

        TRUSTED(0),
        UNTRUSTED(1),
        NEW_ASSOCIATION(2),
        NOT_EVALUATED(3),
        UNKNOWN_THREAT(-1);

        private final int value;

        WifiMLScanAnalysis(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes, for example 4, return UNKNOWN_THREAT, the same as the explicit code -1.
         */
        public static WifiMLScanAnalysis fromValue(int value) {
            for (WifiMLScanAnalysis scanAnalysis
                : values()) {
                if (scanAnalysis.getValue() == value) {
                    return scanAnalysis;
                }
            }
            return UNKNOWN_THREAT;
        }

        public int getValue() {
            return value;
        }

    }

    enum WifiEnvContextScale {

        UNANALYZED(0),
        SMALL(1),
        LARGE(2);

        private final int value;

        WifiEnvContextScale(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes fall back to UNANALYZED, so code 0 and an unrecognized code give the
         * same result.
         */
        public static WifiEnvContextScale fromValue(int value) {
            for (WifiEnvContextScale scale
                : values()) {
                if (scale.getValue() == value) {
                    return scale;
                }
            }
            return UNANALYZED;
        }

        public int getValue() {
            return value;
        }

    }

    enum WifiEnvContextSpread {

        UNANALYZED(0),
        LOCALIZED(1),
        DISTRIBUTED(2);

        private final int value;

        WifiEnvContextSpread(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes fall back to UNANALYZED, so code 0 and an unrecognized code give the
         * same result.
         */
        public static WifiEnvContextSpread fromValue(int value) {
            for (WifiEnvContextSpread spread
                : values()) {
                if (spread.getValue() == value) {
                    return spread;
                }
            }
            return UNANALYZED;
        }

        public int getValue() {
            return value;
        }

    }

    enum WifiEnvContextAnalysis {

        TRUSTED(0),
        UNTRUSTED(1),
        NOT_EVALUATED(2),
        UNKNOWN_THREAT(-1);

        private final int value;

        WifiEnvContextAnalysis(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes, for example 5, return UNKNOWN_THREAT.
         */
        public static WifiEnvContextAnalysis fromValue(int value) {
            for (WifiEnvContextAnalysis analysis
                : values()) {
                if (analysis.getValue() == value) {
                    return analysis;
                }
            }
            return UNKNOWN_THREAT;
        }

        public int getValue() {
            return value;
        }

    }

    enum WifiIpBackboneAnalysis {

        TRUSTED(0),
        UNTRUSTED(1),
        NO_RESULT(2);

        private final int value;

        WifiIpBackboneAnalysis(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes fall back to NO_RESULT, so code 2 and an unrecognized code give the same
         * result.
         */
        public static WifiIpBackboneAnalysis fromValue(int value) {
            for (WifiIpBackboneAnalysis analysis
                : values()) {
                if (analysis.getValue() == value) {
                    return analysis;
                }
            }
            return NO_RESULT;
        }

        public int getValue() {
            return value;
        }

    }

    interface MismatchedIpBackboneInfo {
        WifiIpBackboneAnalysis getIpBackboneInfoAnalysis();

        int getConfidence();

        int getDhcpServer();

        int getGateway();

        int getPrimaryDns();

        int getSecondaryDns();

        int getLeaseDuration();

        String getSearchDomains();
    }

    interface EnvironmentContext {
        WifiEnvContextAnalysis getEnvContextAnalysis();

        WifiEnvContextSpread getSsidSpread();

        WifiEnvContextScale getSsidScale();

        int getLowOccurrencesCount();

        int getHighOccurrencesCount();

        int getMissingHighOccurrencesCount();

        long getLastSeenTimestamp();

        int getEdgesCount();

        int getNewOccurrencesCount();

        int getAssociationsCount();

        int getTrustConfidence();
    }

    interface WifiScanResult {
        String getBSSID();

        String getSSID();

        EnvironmentContext getEnvContext();

        /**
         * A ML layer threat assessment of found access point.
         */
        WifiMLScanAnalysis getMLAnalysis();

        /**
         * A ML layer confidence for the assessment of found access point.
         */
        float getMLConfidence();

        /**
         * Returns whether the network attack detection logic has marked this as
         * a threat.
         */
        boolean hasThreat();

        /**
         * Returns last analysis per each attack vector.
         */
        Map<WifiAttackVector, AttackVectorResult> getAttackAnalysis();

        MismatchedIpBackboneInfo getIpBackboneInfo();

        /**
         * Indicates whether the access point is a secured network.
         */
        boolean isSecureNetwork();

        /**
         * Indicates whether client is associated with found access point.
         */
        boolean wasAssociated();

        /**
         * Indicates whether client has not evaluated found access point for any
         * of the registered attack vectors yet.
         */
        boolean hasNotEvaluated();
    }

    /**
     * Launch event for scan operation
     */
    void onScanStart();

    /**
     * Set of Access Points found in the scan will be returned to the callback.
     *
     * @param result
     *            The audit result of the scan.
     * @param scanResult
     *            List of access points found and tested for attacks.
     */
    void onScanResultsAvailable(WifiAuditorResult result,
        List<WifiScanResult> scanResult);

    /**
     * Launch when there is a Deauth Attack detected in the air.
     * @param BSSID
     *        It returns the BSSID to whose communication deauth attack was
     *        initiated.
     * @param SSID
     *        It returns the SSID to whose communication deauth attack was
     *        initiated.
     * @param mode
     *        It returns the mode to whose communication deauth attack was
     *        initiated.
     */
    void onDeauthAttackDetected(String BSSID, String SSID, int mode);

    /**
     * Event published whenever connection status have changed.
     */
    void onConnectionStatusUpdate(ConnectionStatus connectionStatus);
}
