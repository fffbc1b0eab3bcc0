package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mink client environment, handed out on connect, that opens service objects by uid.
 **/
public interface IClientEnv
{

    /**
     * This is the only opcode this interface accepts. Anything else fails with code 2.
     */
    public static final int IClientEnv_OP_open = 0;

    /**
     * Opens the service identified by uid.
     * 
     * @param uid service identifier
     * 
     * @return the interface object of the opened service
     * 
     * @throws IMinkObject.InvokeException
     **/
    public IMinkObject open(int uid) throws IMinkObject.InvokeException;

    /**
     * Server-side adapter for open. The target is dropped on the last release, after which calls
     * throw -92.
     */
    public static class MinkObject extends JMinkObject
    {

        protected IClientEnv clientEnv;

        public MinkObject(IClientEnv clientEnv)
        {
            this.clientEnv = clientEnv;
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

                case IClientEnv_OP_open:

                    // The uid is a single 4-byte little-endian int. Any other size is ignored:
                    // nothing is called and oobjs stays unset.
                    if(ibuf[0].length != 4)
                    {
                        return;
                    }

                    int uid = ByteBuffer.wrap(ibuf[0]).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // The opened service goes back to the caller through oobjs[0].
                    oobjs[0] = clientEnv.open(uid);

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
            if(mRefs.get() == 0)
            {
                this.clientEnv = null;
            }
        }

        @Override
        public boolean isNull()
        {
            return (this.clientEnv == null) ? true : false;
        }
    }

    public static class Proxy extends MinkProxy implements IClientEnv
    {

        public Proxy(IMinkObject minkObject)
        {
            super(minkObject);
        }

        /**
         * Opens the service identified by uid.
         * 
         * @param uid service identifier
         * 
         * @return the interface object of the opened service
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public IMinkObject open(int uid) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            IMinkObject[] oobjs = new IMinkObject[1];
            int[] lengths = null;
            ibufs[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(uid).array();
            this.minkObject.invoke(IClientEnv.IClientEnv_OP_open, ibufs, lengths, obufs, null, oobjs);
            // Null if the remote side returned without setting an object.
            return oobjs[0];
        }
    }
}
