/*
 * Stand-in for ServiceManagerImpl's part of the device's native library (service-api): it opens
 * and closes the library's session, which here is only whether one is open.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceManagerImpl.class)
public class ShadowServiceManagerImpl {
    private boolean open;

    @Implementation
    protected void nativeInit() {
        if (open) {
            throw new IllegalStateException("native session already open");
        }
        open = true;
    }

    @Implementation
    protected void nativeDestroy() {
        open = false;
    }
}
