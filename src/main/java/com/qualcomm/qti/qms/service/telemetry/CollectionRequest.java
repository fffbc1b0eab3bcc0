/*
 * Maps collection request categories between enum constants, integer codes and names, and decides
 * which categories may be transmitted. The code lookup and the name lookup share one fallback
 * rule: input that matches nothing yields OPTIN in legacy service mode and null otherwise.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.util.Log;

import java.util.Locale;

public class CollectionRequest {
    private static final String TAG = "CollectionRequest";

    /**
     * Each constant carries a code spaced five apart. requestTypeForCode repeats these values by
     * hand, so adding or renumbering a constant means changing both places.
     */
    public enum RequestType {
        THIRD_PARTY(0), /* 3P */
        INFORMATION(5), /* Information */
        OPTOUT(10),     /* Opt Out */
        OPTIN(15);      /* Opt In */

        private int code;

        RequestType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * OPTIN is the only type that returns false. A null argument makes the switch throw
     * NullPointerException.
     */
    static boolean isTransmittable(RequestType requestType) {
        switch (requestType) {
            case THIRD_PARTY:
            case INFORMATION:
            case OPTOUT:
                return true;
            default:
                return false;
        }
    }

    // Unknown codes fall back to OPTIN only in legacy mode
    static RequestType requestTypeForCode(int code, boolean legacyServiceMode) {
        switch (code) {
            case 0:
                return RequestType.THIRD_PARTY;
            case 5:
                return RequestType.INFORMATION;
            case 10:
                return RequestType.OPTOUT;
            case 15:
                return RequestType.OPTIN;
            default:
                return legacyServiceMode ? RequestType.OPTIN : null;
        }
    }

    public static RequestType getRequestTypeForName(String name, boolean legacyServiceMode) {
        RequestType result = null;
        try {
            // Locale.ROOT keeps uppercasing independent of the device locale, so, for example,
            // "optout" resolves to OPTOUT everywhere.
            result = RequestType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            Log.e(TAG, "Failed to find a RequestType for the name " + name + ". Error: "
                    + e.getMessage());
            return legacyServiceMode ? RequestType.OPTIN : null;
        }
        return result;
    }
}
