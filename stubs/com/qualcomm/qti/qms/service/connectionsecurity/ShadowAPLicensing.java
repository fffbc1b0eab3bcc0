/*
 * Stand-in for the licence check of the device's native library (service-api). The licence
 * server behind it cannot be had, so nativeVerifyCert always refuses: no key, setting or flag
 * passes it.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(APLicensing.class)
public class ShadowAPLicensing {
    @Implementation
    protected static int nativeVerifyCert(int featureId, byte[] caCert, byte[] pcKeyHash,
                                          byte[] certBlob) {
        return APLicensing.APLicensingStatus.LICENSE_NOT_VERIFIED.getCode();
    }
}
