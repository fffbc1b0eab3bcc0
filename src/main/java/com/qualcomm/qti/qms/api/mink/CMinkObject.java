/*
 * Wraps a native mink object pointer as an IMinkObject, forwarding invoke and isNull to JNI and
 * keeping a Java-side reference count. The count starts at one; retain raises it, and release
 * lowers it and frees the native object when it reaches zero. Finalization frees the object only
 * if references are still held, so an object already released to zero is not freed again when it
 * is collected.
 */
package com.qualcomm.qti.qms.api.mink;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Representation IMinkObject interface, wrapping a native C mink object
 */
@Keep
public class CMinkObject implements IMinkObject {
    private long mNativePtr;
    private AtomicInteger mRefs;

    /**
     * Create CMinkObject from native pointer
     *
     * @param objPtr native pointer
     */
    @Keep
    private CMinkObject(long objPtr) {
        // The constructor is private and marked Keep, so instances are not created by normal Java
        // code; nativeGetMinkOpener returns them instead. A new wrapper starts holding one
        // reference.
        mNativePtr = objPtr;
        mRefs = new AtomicInteger(1);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mRefs.get() > 0) {
            nativeRelease(mNativePtr);
        }
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    @Override
    public void invoke(
            int op,
            byte[][] inBufs,
            int[] fds,
            byte[][] outBufs,
            IMinkObject[] objIn,
            IMinkObject[] objOut)
            throws InvokeException {
        nativeInvoke(mNativePtr, op, inBufs, fds, outBufs, objIn, objOut);
    }

    @Override
    public boolean isNull() {
        return nativeIsNull(mNativePtr);
    }

    @Override
    public void release() {
        // The pointer is freed only when the count moves to exactly zero. Further releases push
        // the count negative without freeing it again.
        if (mRefs.decrementAndGet() == 0) {
            nativeRelease(mNativePtr);
        }
    }

    @Override
    public void retain() {
        mRefs.incrementAndGet();
    }

    /**
     * JNI synchronous invocation
     */
    private native void nativeInvoke(
            long objPtr,
            int op,
            byte[][] inBufs,
            int[] fds,
            byte[][] outBufs,
            IMinkObject[] objIn,
            IMinkObject[] objOut)
            throws InvokeException;

    private native boolean nativeIsNull(long objPtr);

    private native void nativeRelease(long objPtr);
}
