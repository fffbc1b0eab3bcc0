/*
 * Stand-in for JMinkObject's part of the Mink native library (mink-sock-native-api): the table of
 * Java Mink objects that native references (CMinkObject, see ShadowCMinkObject) point to.
 * nativeInit enters the object and hands back its handle; nativeRelease takes it out.
 */
package com.qualcomm.qti.qms.api.mink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(JMinkObject.class)
public class ShadowJMinkObject {
    private static final Map<Long, JMinkObject> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    @RealObject private JMinkObject real;

    /** The object that handle names, or null once it is released. */
    static JMinkObject object(long handle) {
        return OBJECTS.get(handle);
    }

    @Implementation
    protected long nativeInit() {
        long handle = HANDLES.incrementAndGet();
        OBJECTS.put(handle, real);
        return handle;
    }

    @Implementation
    protected void nativeRelease(long objPtr) {
        OBJECTS.remove(objPtr);
    }
}
