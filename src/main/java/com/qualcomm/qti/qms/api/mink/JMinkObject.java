/*
 * Base for mink objects implemented in Java. The constructor gets a native handle from nativeInit.
 * Native callers reach the subclass's invoke through invokeImpl, which returns OK on a normal
 * return and the exception's error code on InvokeException. Reference counting matches
 * CMinkObject: one reference at creation, with the native handle freed when release brings the
 * count to zero, or at finalization if references remain.
 */
package com.qualcomm.qti.qms.api.mink;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for native JAVA implementation of MinkObject
 */
@Keep
public abstract class JMinkObject implements IMinkObject {
    private long mNativePtr = 0;
    protected AtomicInteger mRefs;

    static {
        try {
            // The library is loaded in a static block so the native methods are bound before any
            // constructor calls nativeInit. A load failure is only logged, and a later native call
            // then throws UnsatisfiedLinkError.
            System.loadLibrary("mink-sock-native-api");
        } catch(UnsatisfiedLinkError e) {
            Log.e("JMINKOBJECT", "couldn't load sdk lib");
        }
    }

    /**
     * Constructor
     */
    public JMinkObject() {
        mNativePtr = nativeInit();
        mRefs = new AtomicInteger(1);
    }

    /**
     * This method is private and marked Keep, so native code calls it. For example, an invoke that
     * throws InvokeException(ERROR_INVALID) yields 2, and one that returns normally yields 0.
     */
    @Keep
    private int invokeImpl(
            int op,
            byte[][] inBufs,
            int[] fds,
            byte[][] outBufs,
            IMinkObject[] objIn,
            IMinkObject[] objOut) {
        try {
            invoke(op, inBufs, fds, outBufs, objIn, objOut);
            return OK;
        } catch (InvokeException e) {
            return e.getError();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mRefs.get() > 0) {
            nativeRelease(mNativePtr);
        }
    }

    @VisibleForTesting
    public long getNativePtr() {
        return mNativePtr;
    }

    @Override
    public void release() {
        if (mRefs.decrementAndGet() == 0) {
            nativeRelease(mNativePtr);
        }
    }

    @Override
    public void retain() {
        mRefs.incrementAndGet();
    }

    private native long nativeInit();
    private native void nativeRelease(long objPtr);

    @Override
    public abstract void invoke(
            int op,
            byte[][] inBufs,
            int[] fds,
            byte[][] outBufs,
            IMinkObject[] objIn,
            IMinkObject[] objOut)
            throws InvokeException;

    @Override
    public abstract boolean isNull();
}
