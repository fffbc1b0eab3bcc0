package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Callback that receives the outcome of a Connection Security request, matched by its nonce. It
 * is passed to the TA as the queryIfc object of IConnectionSecurity.connect.
 **/
public interface ICellularSDKListener
{

    /**
     * Opcodes shared by Proxy and MinkObject. The dispatcher rejects any other value with code 2.
     */
    public static final int ICellularSDKListener_OP_onSuccess = 0;

    public static final int ICellularSDKListener_OP_onError = 1;

    /**
     * Called when the request carrying nonce succeeded
     * 
     * @param nonce nonce of the request
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void onSuccess(int nonce) throws IMinkObject.InvokeException;

    /**
     * Called when the request carrying nonce failed
     * 
     * @param nonce nonce of the request
     * @param errorCode error code reported by the TA
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void onError(int nonce, int errorCode) throws IMinkObject.InvokeException;

    /**
     * Server-side adapter that delivers the TA's replies to the wrapped listener. After the last
     * release it throws -92 instead.
     */
    public static class MinkObject extends JMinkObject
    {

        protected ICellularSDKListener cellularSDKListener;

        public MinkObject(ICellularSDKListener cellularSDKListener)
        {
            this.cellularSDKListener = cellularSDKListener;
        }

        @Override
        public void invoke(int op, byte[][] ibuf, int[] lens, byte[][] obuf, IMinkObject[] iobjs, IMinkObject[] oobjs)
                throws IMinkObject.InvokeException
        {

            // Perform an IO call
            if(isNull() == true)
            {
                throw new IMinkObject.InvokeException(IMinkObject.ERROR_BADOBJ);
            }

            switch(op)
            {

                case ICellularSDKListener_OP_onSuccess:

                    // The nonce is a single 4-byte little-endian int. Any other size is ignored
                    // and onSuccess is not called.
                    if(ibuf[0].length != 4)
                    {
                        return;
                    }

                    int nonce = ByteBuffer.wrap(ibuf[0]).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    cellularSDKListener.onSuccess(nonce);

                break;

                case ICellularSDKListener_OP_onError:

                    // The 8 bytes are nonce (4) followed by errorCode (4).
                    if(ibuf[0].length != 8)
                    {
                        return;
                    }

                    ByteBuffer onErrorArgs = ByteBuffer.wrap(ibuf[0]);
                    onErrorArgs.order(ByteOrder.LITTLE_ENDIAN);
                    int nonce0 = onErrorArgs.getInt();
                    int errorCode = onErrorArgs.getInt();

                    cellularSDKListener.onError(nonce0, errorCode);

                break;

                default:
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
            // Dropping the listener at zero references makes a late reply fail rather than reach
            // it.
            if(mRefs.get() == 0)
            {
                this.cellularSDKListener = null;
            }
        }

        @Override
        public boolean isNull()
        {
            return (this.cellularSDKListener == null) ? true : false;
        }
    }

    public static class Proxy extends MinkProxy implements ICellularSDKListener
    {

        public Proxy(IMinkObject minkObject)
        {
            super(minkObject);
        }

        /**
         * Called when the request carrying nonce succeeded
         * 
         * @param nonce nonce of the request
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void onSuccess(int nonce) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            int[] lengths = null;
            ibufs[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(nonce).array();
            this.minkObject.invoke(ICellularSDKListener.ICellularSDKListener_OP_onSuccess, ibufs, lengths, obufs, null, null);
        }

        /**
         * Called when the request carrying nonce failed
         * 
         * @param nonce nonce of the request
         * @param errorCode error code reported by the TA
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void onError(int nonce, int errorCode) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            int[] lengths = null;
            // nonce then errorCode, in the order the dispatcher reads them.
            ByteBuffer args = ByteBuffer.allocate(8);
            args.order(ByteOrder.LITTLE_ENDIAN);
            args.putInt(nonce);
            args.putInt(errorCode);

            ibufs[0] = args.array();

            this.minkObject.invoke(ICellularSDKListener.ICellularSDKListener_OP_onError, ibufs, lengths, obufs, null, null);
        }
    }
}
