/*
 * Nine plain constants with no fields, distinguished only by name and ordinal.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

public enum HandlerMessage {
    DETECT,
    PASSIVE_DETECT,
    SCAN,
    TRUTH_UPDATE,
    STATUS,
    NEW_CLIENT,
    DATA,
    INCOMPLETE,
    SUMMARY_REPORT;
}
