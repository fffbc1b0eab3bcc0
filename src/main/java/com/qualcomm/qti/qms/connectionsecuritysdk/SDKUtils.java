package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * SDKUtils class used internally to provide access to SDK implementation values.
 * @hide
 */

public class SDKUtils {
    /**
     * Internal feature related messages.
     * @hide
     */
    public enum HandlerMessage {
        /**
         * Declaration order fixes each constant's ordinal; reordering changes any value derived
         * from ordinal().
         */
        DETECT,
        PASSIVE_DETECT,
        START,
        PROGRESS,
        STATUS,
        FEEDBACK,
        SUMMARY_REPORT
    }
}
