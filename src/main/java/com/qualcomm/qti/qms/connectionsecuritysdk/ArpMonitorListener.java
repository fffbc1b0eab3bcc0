package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Callback Interface for ArpMonitor events.
 */
public interface ArpMonitorListener {

    /**
     * These are different ARP related threats that the scan results can report
     */
    public enum ArpMonitorThreat {
        /**
         * Each constant's numeric code is fixed and read through getValue, so it does not depend
         * on declaration order.
         */
        SPOOF_NONE(0),
        SPOOF_IP_ADDRESS(1),
        SPOOF_MAC_ADDRESS(2);

        private final int m_value;
        private ArpMonitorThreat(int value) {
            m_value = value;
        }
        public int getValue() {
            return m_value;
        }
    }

    /**
     * Report for the ARP scan results
     */
    public interface ArpMonitorReport {
        /**
         * @return the ArpMonitorThreat (ARP Threat) of this ARP entry
         */
        ArpMonitorThreat getArpEntryStatus();

        /**
         * @return a String representation of the IP address of this ARP
         * entry
         */
        String getIpAddress();

        /**
         * Returns a String representation of the IP address of the conflicting,
         * genuine ARP Entry to which this ARP Entry collides with
         */
        String getConflictedAddress();

        /**
         * @return a String representation of the MAC address of this ARP
         * entry
         */
        String getMacAddress();
    }

    /**
     * This enum summarizes the ARP scan results
     */
    public enum ArpMonitorResult {
        /**
         * Declaration order matters: the handler maps the service's integer result through
         * values()[result], so SAFE is 0, MITM 1 and UNKNOWN 2.
         */
        SAFE,
        MITM,
        UNKNOWN
    }

    /**
     * This callback is fired when the ARP scan is finished and the report is analyzed
     * @param result Result of the ARP scan @see {@link ArpMonitorResult}
     * @param score Probability of the result being a Man in the Middle attack
     * (ranges from 0.0 to 100.0)
     * @param analysis ARP Analysis report from the ArpMonitorService. The report
     * tells which ARP entry has been corrupted and the address it conflicts with.
     * Please use the ArpMonitorReport type to read these details @see {@link ArpMonitorReport}
     */
    void onScanResultsAvailable(ArpMonitorResult result, float score,
                                ArpMonitorReport analysis);

    /**
     * This callback is fired when the ARP monitor service starts scanning for a
     * potential ARP Poisoning attack
     */
    void onScanStart();

    /**
     * This callback is fired when the connection state with the SDK changes
     * @param status Connection status.
     */
    void onConnectionStatusUpdate(ConnectionStatus status);
}
