/*
 * Stand-in for CMinkObject's part of the Mink native library (mink-sock-native-api). A CMinkObject
 * is a reference to an object in the native table (ShadowJMinkObject). nativeInvoke calls the
 * referenced object through JMinkObject's invokeImpl, as the library does, and throws the status
 * when it is not OK; objects cross the call as references: one passed in gains a reference for
 * the callee, one handed out passes its creator's reference to the caller. nativeRelease drops a
 * reference, nativeIsNull tells whether the object is gone.
 */
package com.qualcomm.qti.qms.api.mink;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(CMinkObject.class)
public class ShadowCMinkObject {

    /** A new native reference to object. */
    public static CMinkObject reference(JMinkObject object) {
        return ReflectionHelpers.callConstructor(CMinkObject.class, from(long.class, object.getNativePtr()));
    }

    @Implementation
    protected void nativeInvoke(long objPtr, int op, byte[][] inBufs, int[] fds, byte[][] outBufs,
                                IMinkObject[] objIn, IMinkObject[] objOut) throws IMinkObject.InvokeException {
        JMinkObject target = ShadowJMinkObject.object(objPtr);
        if (target == null) {
            throw new IMinkObject.InvokeException(IMinkObject.ERROR_BADOBJ);
        }
        for (int i = 0; objIn != null && i < objIn.length; i++) {
            if (objIn[i] instanceof JMinkObject) {
                objIn[i].retain();
                objIn[i] = reference((JMinkObject) objIn[i]);
            }
        }
        int status = ReflectionHelpers.callInstanceMethod(JMinkObject.class, target, "invokeImpl",
                from(int.class, op), from(byte[][].class, inBufs), from(int[].class, fds),
                from(byte[][].class, outBufs), from(IMinkObject[].class, objIn),
                from(IMinkObject[].class, objOut));
        if (status != IMinkObject.OK) {
            throw new IMinkObject.InvokeException(status);
        }
        for (int i = 0; objOut != null && i < objOut.length; i++) {
            if (objOut[i] instanceof JMinkObject) {
                objOut[i] = reference((JMinkObject) objOut[i]);
            }
        }
    }

    @Implementation
    protected boolean nativeIsNull(long objPtr) {
        JMinkObject object = ShadowJMinkObject.object(objPtr);
        return object == null || object.isNull();
    }

    @Implementation
    protected void nativeRelease(long objPtr) {
        JMinkObject object = ShadowJMinkObject.object(objPtr);
        if (object != null) {
            object.release();
        }
    }
}
