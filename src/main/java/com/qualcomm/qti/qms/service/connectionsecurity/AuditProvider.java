package com.qualcomm.qti.qms.service.connectionsecurity;

/**
 * Common interface for different types of audits
 */

public interface AuditProvider {
    /**
     * Each audit type implements its own timed scan for the type of the connected network.
     */
    void doTimedScan(int networkType);
}
