package com.qualcomm.qti.qms.connectionsecuritysdk;

/**
 * Ints from the service are turned into constants by indexing values(). Each value must therefore
 * equal its ordinal, so the declaration order must not change.
 */
public enum ConnectionStatus {
    UNKNOWN_AUTH_FAILURE(0),
    INVALID_REQUEST(1),
    LICENSE_ERROR_INVALID_CERT(2),
    LICENSE_ERROR_CERT_FEATUREID(3),
    LICENSE_ERROR_CERT_EXPIRED_OR_NOTYETVALID(4),
    LICENSE_ERROR_CERT_OEM(5),
    LICENSE_ERROR_CERT_HWVERSION(6),
    LICENSE_ERROR_CERT_ISVCERTHASH(7),
    LICENSE_ERROR_CERT_NOT_TRUSTED(8),
    LICENSE_ERROR_CERT_GENERAL_ERR(9),
    CONNECTED(10),
    DISCONNECTED(11),
    LOCATION_PERMISSIONS_ERROR(12);

    private int value;

    ConnectionStatus(int value)
    {
        this.value = value;
    }

    int getValue()
    {
        return value;
    }

    /**
     * The status a service's code stands for. A code past the last constant, as a newer service
     * may send, is UNKNOWN_AUTH_FAILURE, as the connect paths clamp it.
     */
    public static ConnectionStatus fromCode(int code)
    {
        ConnectionStatus[] statuses = values();
        return code < statuses.length ? statuses[code] : UNKNOWN_AUTH_FAILURE;
    }

}
