package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Enumeration of helper constants defining known errors declared by the RTIC service.
 */
public enum RticErrorCode {
    // RtICErrorCodes
    DH_SUCCESS( 0, "Great Success" ),
    /**
     * getError matches by value, so codes must stay unique; with a duplicate, only the earlier
     * constant could ever be returned.
     */
    DH_INTERNAL_RTIC_ERROR( 1, "internal RTIC error" ),
    DH_ERROR_WRONG_ARGUMENT( 2, "unexpected argument error" ),
    DH_ERROR_BUFFER_TOO_SMALL( 3, "generic buffer/ memory related error" ),
    DH_ERROR_PERMISSION_DENIED( 5, "the client doesn't have permission for the operation " +
        "requested" ),
    DH_ERROR_TEMPORARY_DENIED( 15, "RTIC temporarily blocked due to too many accesses" ),
    DH_ERROR_EMPTY_CATALOG( 33, "no single attestation performed due to empty MP catalog; " +
        "nothing to do" ),
    DH_ERROR_REPORT_HISTORY_IS_EMPTY( 34, "no single attestation performed yet; cached reports not" +
        " available" ),

    // AEEResult (32-bit integer) values that RTIC can return
    Object_ERROR_DEFUNCT( ( -1 ) * 90, "RTIC TA is likely unloaded (object no longer exists)" ),
    /**
     * AEEResult codes are negative, (-1) * 90 = -90 and (-1) * 97 = -97, so they sit apart from
     * the positive RTIC codes.
     */
    Object_ERROR_KMEM( ( -1 ) * 97, "TrustZone kernel out of memory" ),
    IOpener_ERROR_NOT_FOUND( 10, "RTIC TA client environment not found (Mink error)" ),
    IOpener_ERROR_PRIVILEGE( 11, "TrustZone configuration prevents calling RTIC TA from HLOS" ),

    // Extra error codes (not defined in RTIC TA's header) that we use
    RTIC_TA_NOT_LOADED( 999, "RTIC TA unloaded, or ssgtzd is not running; could also be a generic " +
        "Mink Socket error" ),
    /**
     * UNKNOWN is also the fallback that getError returns for any unmatched value, for example 4 or
     * -1.
     */
    UNKNOWN( 1000, "unknown - not RTIC/Mink error (or could not translate the error code)" );

    /**
     * Evaluates the integer result returned by the native service to a more useful string
     * representation to the consumer.
     * @hide intentionally hidden
     */
    public static RticErrorCode getError( final int error ) {
        RticErrorCode result = RticErrorCode.UNKNOWN; // in case we err
        // A linear scan over a short list; the first constant whose code matches is returned.
        for( RticErrorCode err : RticErrorCode.values() ) {
            if( error == err.errorCode ) {
                result = err;
                break;
            }
        }
        return result;
    }

    /**
     * @hide intentionally hidden
     */
    public final int errorCode;
    public final String description;
    private RticErrorCode( final int code,
                              final String description ) {
        this.errorCode = code;
        this.description = description;
    }
}
