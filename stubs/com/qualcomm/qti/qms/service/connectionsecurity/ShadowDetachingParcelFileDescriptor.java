/*
 * Stand-in for the device's ParcelFileDescriptor.detachFd. Robolectric's fails (it reaches
 * libcore's descriptor owner ids, which the JVM lacks); Android hands the raw descriptor to the
 * caller, who owns it from then on, and closes the ParcelFileDescriptor without closing the
 * descriptor. So does this: the descriptor stays open for its new owner.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** The open files behind the detached descriptors, by descriptor. */
    private static final Map<Integer, Object> DETACHED = new ConcurrentHashMap<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, ReflectionHelpers.getField(this, "file"));
        ReflectionHelpers.setField(this, "closed", true);
        return fd;
    }
}
