package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Trusted Location supported commands.
 */

public enum TlocCommands {

    /* Command 0: warm up
     */
    TLOC_WARMUP_CMD (0),

    /* Command 1: retrieve trusted location info
     */
    TLOC_GET_TRUSTED_LOCATION (1);

    /**
     * The number is explicit rather than the ordinal, so reordering the constants leaves
     * getCommandNumber() unchanged.
     */
    private final int commandNumber;

    private TlocCommands(int commandNumber) {
        this.commandNumber = commandNumber;
    }

    public int getCommandNumber() {
        return this.commandNumber;
    }
}
