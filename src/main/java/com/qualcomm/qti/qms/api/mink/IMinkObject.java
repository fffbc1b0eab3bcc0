package com.qualcomm.qti.qms.api.mink;

import android.util.AndroidException;

import androidx.annotation.Keep;

/**
 * Interface for a Java Mink Object
 */
@Keep
public interface IMinkObject {

    /**
     * Codes from ERROR_USERBASE upward are free for user-defined errors and must not collide with
     * the fixed codes here.
     */
    int ERROR_ABORT = -91;
    int ERROR_BADOBJ = -92;
    int ERROR_DEFUNCT = -90;
    /** Generic Error */
    int ERROR = 1;
    /** Request completed successfully */
    int OK = 0;
    int ERROR_INVALID = 2;
    int ERROR_KMEM = -97;
    int ERROR_MAXARGS = -94;
    int ERROR_MAXDATA = -95;
    int ERROR_NOSLOTS = -93;
    int ERROR_REMOTE = -98;
    int ERROR_UNAVAIL = -96;
    /** Base for user defined error codes */
    int ERROR_USERBASE = 10;

    /**
     * Invoke the Mink Object synchronously
     *
     * @param op request operation
     * @param inBufs input buffers
     * @param fds input file descriptors
     * @param outBufs output buffers
     * @param objIn input objects (MinkInterface)
     * @param objOut output objects (MinkInterface)
     * @throws InvokeException if invocation does not return normally
     */
    void invoke(int op, byte[][] inBufs, int[] fds, byte[][] outBufs, IMinkObject[] objIn, IMinkObject[] objOut)
            throws InvokeException;
    boolean isNull();

    /**
     * Native code creates this exception through the kept constructor, using one of the codes
     * above or a user code.
     */
    class InvokeException extends AndroidException {
        private int error;
        @Keep
        public InvokeException(int error){
            this.error = error;
        }
        public int getError() {return error;}
        @Override
        public String getMessage() {
            // For example, an InvokeException with code -92 gives "InvokeException, err=-92". A
            // subclass shows its own simple name.
            return this.getClass().getSimpleName() + ", err=" + error;
        }
    }

    /**
     * IMinkInterface is the typed view of an IMinkObject. Its retain() and release() act on the
     * same reference count.
     */
    interface IMinkInterface {
        IMinkObject asIMinkObject();
        void release();
        void retain();
    }
    void release();
    void retain();
}
