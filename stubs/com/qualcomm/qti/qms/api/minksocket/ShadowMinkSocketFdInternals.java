/*
 * Stand-in for MinkSocketFdInternals' part of the Mink native library (mink-sock-native-api).
 * nativeCheckFd accepts a descriptor that is a Mink socket opened by the TZ access service
 * (TZAccessService); nativeGetMinkOpener connects over a Mink socket and hands out the opener at
 * its far end, TrustZone's client environment (IClientEnv), as a native reference.
 */
package com.qualcomm.qti.qms.api.minksocket;

import com.qualcomm.qti.mink.IClientEnv;
import com.qualcomm.qti.mink.TrustZone;
import com.qualcomm.qti.qms.api.mink.CMinkObject;
import com.qualcomm.qti.qms.api.mink.ShadowCMinkObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MinkSocketFdInternals.class)
public class ShadowMinkSocketFdInternals {
    @Implementation
    protected boolean nativeCheckFd(int fd) {
        return TZAccessService.trustZone(fd) != null;
    }

    @Implementation
    protected CMinkObject nativeGetMinkOpener(int fd, int sockType) {
        TrustZone trustZone = TZAccessService.trustZone(fd);
        if (trustZone == null || sockType != TZAccessService.MINK_SOCKET) {
            return null;
        }
        return ShadowCMinkObject.reference(new IClientEnv.MinkObject(trustZone));
    }
}
