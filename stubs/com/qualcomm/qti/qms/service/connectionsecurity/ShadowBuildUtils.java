/*
 * Stand-in for the build flavour of the device's native library (service-api): the flavour that
 * this build was made for, read from BuildConfig.FLAVOR.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BuildUtils.class)
public class ShadowBuildUtils {
    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected void nativeDestroy() {
    }

    @Implementation
    protected int nativeGetBuildFlavor() {
        switch (BuildConfig.FLAVOR) {
            case "general":
                return BuildUtils.BUILD_FLAVOR_GENERAL;
            case "collectdata":
                return BuildUtils.BUILD_FLAVOR_COLLECTDATA;
            default:
                return 2;
        }
    }
}
