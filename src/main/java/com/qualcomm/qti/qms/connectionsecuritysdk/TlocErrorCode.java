package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Enumeration of helper constants defining general errors declared by the HAVEN TA.
 * @hide
 */

public enum TlocErrorCode {
    // HAVEN Error Codes

    TLOC_SUCCESS(0, "Great Success"),
    /**
     * getError matches by value, so codes must stay unique; with a duplicate, only the earlier
     * constant could ever be returned.
     */
    TLOC_SYSTEM_NOT_READY(1, "At least one of the system component is not ready e.g. "
      + "modem is not up yet"),
    TLOC_NO_LOCATION(2, "There is no available location in the modem"),
    TLOC_GENERAL_ERROR(3, "Any error"),
    TLOC_ERROR_BUFFER_TOO_SMALL(4, "Buffer too small to copy location data"),
    TLOC_ERROR_CBOR_ENCODING_FAILURE(5, "CBOR encoding failed"),
    TLOC_LOCATION_IN_PROGRESS(6, "Trusted Location in Progress, check gps connection"),
    TLOC_GET_HLOS_CREDENTIALS_FAILIRE(7, "Failed to get HLOS credentials"),
    TLOC_CHECK_CS_CREDENTIALS_FAILURE(8, "Connection security credentials mismatch"),

    // AEEResult (32-bit integer) values that HAVEN TA can return
    Object_ERROR_DEFUNCT((-1) * 90, "HAVEN TA is likely unloaded (object no longer exists)"),
    /**
     * AEEResult codes are negative, (-1) * 90 = -90 and (-1) * 97 = -97, so they sit apart from
     * the positive TLOC codes.
     */
    Object_ERROR_KMEM((-1) * 97, "TrustZone kernel out of memory"),
    IOpener_ERROR_NOT_FOUND(10, "HAVEN TA client environment not found (Mink error)"),
    IOpener_ERROR_PRIVILEGE(11, "TrustZone configuration prevents calling HAVEN TA from HLOS"),

    // Extra error codes (not defined in TA's header) that we use
    HAVEN_TA_NOT_LOADED(999, "HAVEN TA unloaded, or ssgtzd is not running; could also be a "
      + "generic Mink Socket error"),
    /**
     * UNKNOWN is also the fallback that getError returns for any unmatched value, for example 9.
     */
    UNKNOWN(1000, "unknown - not RTIC/Mink error (or could not translate the error code)");

    /**
     * Evaluates the integer result returned by the native service to a more useful string
     * representation to the consumer.
     */
    public static TlocErrorCode getError(final int error) {
        TlocErrorCode result = TlocErrorCode.UNKNOWN; // in case we err
        // A linear scan; the first constant whose code matches is returned.
        for (TlocErrorCode err : TlocErrorCode.values()) {
            if (error == err.errorCode) {
                result = err;
                break;
            }
        }
        return result;
    }

    public final int errorCode;
    public final String description;

    private TlocErrorCode(final int code,
                              final String description) {
        this.errorCode = code;
        this.description = description;
    }
}
