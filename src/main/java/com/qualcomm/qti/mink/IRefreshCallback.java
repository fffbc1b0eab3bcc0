/*
 * Delivers a refresh completion status across a Mink object boundary. Proxy encodes the status as
 * a 4-byte little-endian int and invokes operation 0 with no output buffers. MinkObject decodes
 * those four bytes and hands the value to its local IRefreshCallback delegate. MinkObject drops
 * its delegate when its reference count reaches zero, after which invoke throws ERROR_BADOBJ.
 */
package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Callback that receives the completion status of a refresh call.
 **/
public interface IRefreshCallback
{

    /** Indicates refresh was successful **/
    public static final int IRefreshCallback_REFRESH_SUCCESS = 0;

    /** Indicates refresh was unsuccessful **/
    public static final int IRefreshCallback_REFRESH_FAILURE = 1;

    /** Indicates refresh timed out **/
    public static final int IRefreshCallback_REFRESH_TIMEOUT = 2;

    /**
     * Operation code that Proxy.onResponse sends and MinkObject.invoke dispatches on.
     */
    public static final int IRefreshCallback_OP_onResponse = 0;

    /**
     * Called to provide the refresh status
     * 
     * @param status one of IRefreshCallback_REFRESH_SUCCESS, IRefreshCallback_REFRESH_FAILURE
     * or IRefreshCallback_REFRESH_TIMEOUT
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void onResponse(int status) throws IMinkObject.InvokeException;

    /**
     * Adapter that receives raw invocations and forwards them to a local IRefreshCallback
     * implementation.
     */
    public static class MinkObject extends JMinkObject
    {

        protected IRefreshCallback refreshCallback;

        public MinkObject(IRefreshCallback refreshCallback)
        {
            this.refreshCallback = refreshCallback;
        }

        @Override
        public void invoke(int op, byte[][] ibuf, int[] lens, byte[][] obuf, IMinkObject[] iobjs, IMinkObject[] oobjs)
                throws IMinkObject.InvokeException
        {

            // Perform an IO call
            if(isNull() == true)
            {
                // Checked before the op switch, so a released object rejects every operation,
                // including unknown ones.
                throw new IMinkObject.InvokeException(IMinkObject.ERROR_BADOBJ);
            }

            switch(op)
            {

                case IRefreshCallback_OP_onResponse:

                    // A status buffer of any size other than four bytes is ignored: invoke returns
                    // normally and onResponse is never called.
                    if(ibuf[0].length != 4)
                    {
                        return;
                    }

                    // Reads little-endian to mirror Proxy.onResponse; bytes 01 00 00 00 yield 1,
                    // IRefreshCallback_REFRESH_FAILURE.
                    int status = ByteBuffer.wrap(ibuf[0]).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    refreshCallback.onResponse(status);

                break;

                default:
                    // Any op other than 0 is rejected with ERROR_INVALID.
                    throw new IMinkObject.InvokeException(IMinkObject.ERROR_INVALID);
            }
        }

        @Override
        public void retain()
        {
            super.retain();
        }

        @Override
        public void release()
        {
            super.release();
            // When the last reference goes away the delegate is cleared, which makes isNull true
            // for later calls.
            if(mRefs.get() == 0)
            {
                this.refreshCallback = null;
            }
        }

        @Override
        public boolean isNull()
        {
            return (this.refreshCallback == null) ? true : false;
        }
    }

    public static class Proxy extends MinkProxy implements IRefreshCallback
    {

        public Proxy(IMinkObject minkObject)
        {
            super(minkObject);
        }

        /**
         * Called to provide the refresh status
         * 
         * @param status one of IRefreshCallback_REFRESH_SUCCESS, IRefreshCallback_REFRESH_FAILURE
         * or IRefreshCallback_REFRESH_TIMEOUT
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void onResponse(int status) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            int[] lengths = null;
            // Status 2 (IRefreshCallback_REFRESH_TIMEOUT) is sent as 02 00 00 00; the value is not
            // checked against the three status constants.
            ibufs[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(status).array();
            // Output buffers and object arrays are null because onResponse returns nothing.
            this.minkObject.invoke(IRefreshCallback.IRefreshCallback_OP_onResponse, ibufs, lengths, obufs, null, null);
        }
    }
}
