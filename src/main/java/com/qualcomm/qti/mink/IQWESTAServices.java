/*
 * Carries a single service-creation request across a Mink object boundary. Proxy packs the
 * caller's data bytes and a 4-byte little-endian id into two input buffers and invokes operation 0
 * on the wrapped object. MinkObject checks the id buffer's size, decodes the id and asks its
 * delegate for the service. It hands the resulting object back through the output object slot, and
 * Proxy copies it to the caller's array. MinkObject drops its delegate once its reference count
 * reaches zero, after which invoke throws ERROR_BADOBJ.
 */
package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mink interface that creates service objects by service id.
 **/
public interface IQWESTAServices
{

    public static final int IQWESTAServices_DEVICE_ATTESTATION = 2;

    /**
     * Operation code shared by Proxy.createServiceById and the MinkObject switch; both sides must
     * agree on it.
     */
    public static final int IQWESTAServices_OP_createServiceById = 0;

    public static final int IQWESTAServices_PLATFORM_FEATURE_MANAGER = 1;

    public static final int IQWESTAServices_TRUSTED_REPORT = 3;

    public static final int IQWESTAServices_SECURE_PROVISIONING = 4;

    public static final int IQWESTAServices_QWES_KEYSTORE = 5;

    /**
     * Creates the service identified by id.
     * 
     * @param data data passed along with the request
     * @param id service identifier
     * @param iobj receives the interface object of the service
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void createServiceById(byte[] data, int id, IMinkObject[] iobj) throws IMinkObject.InvokeException;

    public static class MinkObject extends JMinkObject
    {

        protected IQWESTAServices qwestaServices;

        public MinkObject(IQWESTAServices qwestaServices)
        {
            this.qwestaServices = qwestaServices;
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

                case IQWESTAServices_OP_createServiceById:

                    // The id must arrive as exactly four bytes; any other size returns normally
                    // without calling the delegate, leaving oobjs[0] unset.
                    if(ibuf[1].length != 4)
                    {
                        return;
                    }

                    // ByteBuffer.wrap(...).array() returns the wrapped array itself, so data
                    // reaches the delegate unchanged and the byte order setting has no effect.
                    byte[] data = ByteBuffer.wrap(ibuf[0]).order(ByteOrder.LITTLE_ENDIAN).array();
                    int id = ByteBuffer.wrap(ibuf[1]).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    IMinkObject[] iobj = new IMinkObject[1];

                    qwestaServices.createServiceById(data, id, iobj);

                    // The created service object travels back only through oobjs, so the caller
                    // must supply an oobjs array with at least one slot.
                    oobjs[0] = iobj[0];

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
            // Once the last reference is released the delegate is dropped, so isNull becomes true
            // and later invoke calls throw ERROR_BADOBJ.
            if(mRefs.get() == 0)
            {
                this.qwestaServices = null;
            }
        }

        @Override
        public boolean isNull()
        {
            return (this.qwestaServices == null) ? true : false;
        }
    }

    public static class Proxy extends MinkProxy implements IQWESTAServices
    {

        public Proxy(IMinkObject minkObject)
        {
            super(minkObject);
        }

        /**
         * Creates the service identified by id.
         * 
         * @param data data passed along with the request
         * @param id service identifier
         * @param iobj receives the interface object of the service
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void createServiceById(byte[] data, int id, IMinkObject[] iobj) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[2][];
            byte[][] obufs = null;
            IMinkObject[] oobjs = new IMinkObject[1];
            int[] lengths = null;
            ibufs[0] = data;
            // Little-endian to match the decoding in MinkObject.invoke, e.g. id 5 becomes the
            // bytes 05 00 00 00.
            ibufs[1] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array();
            this.minkObject.invoke(IQWESTAServices.IQWESTAServices_OP_createServiceById, ibufs, lengths, obufs, null, oobjs);
            // With a null iobj the copy is skipped and the returned object is discarded.
            if(iobj != null)
            {
                iobj[0] = oobjs[0];
            }
        }
    }
}
