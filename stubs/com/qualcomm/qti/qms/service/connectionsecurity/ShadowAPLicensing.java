/*
 * Stand-in for the licence check of the device's native library (service-api). The licence
 * server behind it cannot be had, so nativeVerifyCert always refuses: no key, setting or flag
 * passes it. It counts the checks that reach it.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(APLicensing.class)
public class ShadowAPLicensing {
    /** How many checks reached the native library. */
    public static int calls;

    @Implementation
    protected static int nativeVerifyCert(int featureId, byte[] caCert, byte[] pcKeyHash,
                                          byte[] certBlob) {
        calls++;
        return APLicensing.APLicensingStatus.LICENSE_NOT_VERIFIED.getCode();
    }

    @Resetter
    public static void reset() {
        calls = 0;
    }
}
