package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mink interface for establishing a connection and for setting, getting and generating policy
 * management properties.
 **/
public interface IConnectionSecurity
{

    /** Encoder error **/
    public static final int IConnectionSecurity_ENCODER_ERROR = 10;

    /** Error - license feature not available **/
    public static final int IConnectionSecurity_LICENSE_FEATURE_NOT_AVAILABLE_ERROR = 11;

    /** TZSC not available **/
    public static final int IConnectionSecurity_TZSC_NOT_AVAILABLE_ERROR = 12;

    /** Invalid feature length **/
    public static final int IConnectionSecurity_INVALID_FEATURE_LENGTH = 13;

    /** Error opening PFM license **/
    public static final int IConnectionSecurity_PFM_LICENSE_OPEN_ERROR = 14;

    /** TZ busy **/
    public static final int IConnectionSecurity_TZ_BUSY_ERROR = 15;

    /**
     * The OP_ constants are the opcodes carried by invoke. Proxy and MinkObject must use the same
     * value for each method, and the dispatcher rejects any value not listed here with code 2.
     */
    public static final int IConnectionSecurity_OP_connect = 0;

    public static final int IConnectionSecurity_OP_ssgccsSetPolicyMgmtInt = 1;

    public static final int IConnectionSecurity_OP_ssgccsSetPolicyMgmtStr = 2;

    public static final int IConnectionSecurity_OP_generatePolicyMgmtInt = 3;

    public static final int IConnectionSecurity_OP_generatePolicyMgmtStr = 4;

    public static final int IConnectionSecurity_OP_ssgccsGetPolicyMgmtInt = 5;

    public static final int IConnectionSecurity_OP_ssgccsGetPolicyMgmtStr = 6;

    /**
     * Establish a connection with an entity
     * 
     * @param hLoC handle of the entity with which connection is to be established
     * @param loCCookie opaque value associated with the entity
     * @param queryIfc interface object passed along with the connection request
     * @param v0ConnectionKey receives the connection key
     * @param lenConnectionKey maximum number of ints accepted for the connection key
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void connect(int hLoC, byte[] loCCookie, IMinkObject queryIfc, int[][] v0ConnectionKey, int lenConnectionKey)
            throws IMinkObject.InvokeException;

    /**
     * Set an integer policy property
     * 
     * @param connectionHandle connection handle
     * @param locCookieType type of policy property
     * @param locCookieTypeLen length of policy property type
     * @param locCookie value of the policy property
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void ssgccsSetPolicyMgmtInt(int connectionHandle, char locCookieType, byte locCookieTypeLen, int locCookie)
            throws IMinkObject.InvokeException;

    /**
     * Set a byte array policy property
     * 
     * @param connectionHandle connection handle
     * @param locCookieType type of policy property
     * @param locCookieTypeLen length of policy property type
     * @param locCookie value of the policy property
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void ssgccsSetPolicyMgmtStr(int connectionHandle, char locCookieType, byte locCookieTypeLen, byte[] locCookie)
            throws IMinkObject.InvokeException;

    /**
     * Returns an integer policy property
     * 
     * @param locCookieType receives the type of policy property
     * @param locCookieTypeLen receives the length of policy property type
     * @param actualCount receives the count value
     * @param locCookie receives the value of the policy property
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void ssgccsGetPolicyMgmtInt(char[] locCookieType, byte[] locCookieTypeLen, int[] actualCount, int[] locCookie)
            throws IMinkObject.InvokeException;

    /**
     * Returns a byte array policy property
     * 
     * @param expectedType receives the type of policy property
     * @param locCookieTypeLen receives the length of policy property type
     * @param locCookie receives the value of the policy property
     * @param lengthIn number of bytes that can be accepted in the byte array
     * @param lengthOut receives the returned length
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void ssgccsGetPolicyMgmtStr(char[] expectedType, byte[] locCookieTypeLen, byte[][] locCookie, int lengthIn, int[] lengthOut)
            throws IMinkObject.InvokeException;

    /**
     * Generates integer policy properties
     * 
     * @param policyClass policy class
     * @param mask bit mask
     * @param matchSize match size
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void generatePolicyMgmtInt(int policyClass, char mask, byte matchSize) throws IMinkObject.InvokeException;

    /**
     * Generates byte array policy properties
     * 
     * @param policyClass policy class
     * @param mask bit mask
     * @param matchSize match size
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void generatePolicyMgmtStr(int policyClass, char mask, byte matchSize) throws IMinkObject.InvokeException;

    /**
     * Server-side adapter. It unpacks the little-endian input buffers for an opcode, calls the
     * wrapped implementation and packs the outputs back into obuf. The wrapped reference is
     * dropped on the last release, after which every invoke throws -92.
     */
    public static class MinkObject extends JMinkObject
    {

        protected IConnectionSecurity connectionSecurity;

        public MinkObject(IConnectionSecurity connectionSecurity)
        {
            this.connectionSecurity = connectionSecurity;
        }

        @Override
        public void invoke(int op, byte[][] ibuf, int[] lens, byte[][] obuf, IMinkObject[] iobjs, IMinkObject[] oobjs)
                throws IMinkObject.InvokeException
        {

            // Perform an IO call
            if(isNull() == true)
            {
                // release() has cleared the target, so no call can be served.
                throw new IMinkObject.InvokeException(IMinkObject.ERROR_BADOBJ);
            }

            switch(op)
            {

                case IConnectionSecurity_OP_connect:

                    // The handle travels as exactly one 4-byte int. A buffer of any other size is
                    // ignored: the implementation is not called and obuf is not filled.
                    if(ibuf[0].length != 4)
                    {
                        return;
                    }

                    ByteBuffer connectArgs = ByteBuffer.wrap(ibuf[0]);
                    connectArgs.order(ByteOrder.LITTLE_ENDIAN);
                    int hLoC = connectArgs.getInt();
                    // wrap(...).array() returns ibuf[1] itself, so the implementation receives the
                    // caller's array, not a copy. Byte order has no effect on a byte array.
                    byte[] loCCookie = ByteBuffer.wrap(ibuf[1]).order(ByteOrder.LITTLE_ENDIAN).array();

                    int[][] v0ConnectionKey = new int[1][];
                    // lens[0] carries the output capacity the caller asked for.
                    int lenConnectionKey = lens[0];

                    // iobjs[0] is the queryIfc object placed there by the proxy.
                    connectionSecurity.connect(hLoC, loCCookie, iobjs[0], v0ConnectionKey, lenConnectionKey);

                    // Four bytes for each int of the key the implementation returned.
                    ByteBuffer connectionKeyReply = ByteBuffer.allocate(v0ConnectionKey[0].length * 4);
                    connectionKeyReply.order(ByteOrder.LITTLE_ENDIAN);
                    connectionKeyReply.asIntBuffer().put(v0ConnectionKey[0]);

                    obuf[0] = connectionKeyReply.array();

                break;

                case IConnectionSecurity_OP_ssgccsSetPolicyMgmtInt:

                    // The 11 bytes are connectionHandle (4), locCookie (4), locCookieType (2) and
                    // locCookieTypeLen (1). The value comes before the type, unlike the parameter
                    // order.
                    if(ibuf[0].length != 11)
                    {
                        return;
                    }

                    ByteBuffer setIntArgs = ByteBuffer.wrap(ibuf[0]);
                    setIntArgs.order(ByteOrder.LITTLE_ENDIAN);
                    int connectionHandle = setIntArgs.getInt();
                    int locCookie = setIntArgs.getInt();
                    char locCookieType = setIntArgs.getChar();
                    byte locCookieTypeLen = setIntArgs.get();

                    connectionSecurity.ssgccsSetPolicyMgmtInt(connectionHandle, locCookieType, locCookieTypeLen, locCookie);

                break;

                case IConnectionSecurity_OP_ssgccsSetPolicyMgmtStr:

                    // The 7 bytes are connectionHandle (4), locCookieType (2) and locCookieTypeLen
                    // (1). The value bytes arrive separately in ibuf[1] and have no size check.
                    if(ibuf[0].length != 7)
                    {
                        return;
                    }

                    ByteBuffer setStrArgs = ByteBuffer.wrap(ibuf[0]);
                    setStrArgs.order(ByteOrder.LITTLE_ENDIAN);
                    int connectionHandle0 = setStrArgs.getInt();
                    char locCookieType0 = setStrArgs.getChar();
                    byte locCookieTypeLen0 = setStrArgs.get();
                    // As with connect, this is ibuf[1] itself, passed on uncopied.
                    byte[] locCookie0 = ByteBuffer.wrap(ibuf[1]).order(ByteOrder.LITTLE_ENDIAN).array();

                    connectionSecurity.ssgccsSetPolicyMgmtStr(connectionHandle0, locCookieType0, locCookieTypeLen0, locCookie0);

                break;

                case IConnectionSecurity_OP_generatePolicyMgmtInt:

                    // The 7 bytes are policyClass (4), mask (2) and matchSize (1). The Str variant
                    // below uses the same layout.
                    if(ibuf[0].length != 7)
                    {
                        return;
                    }

                    ByteBuffer generateIntArgs = ByteBuffer.wrap(ibuf[0]);
                    generateIntArgs.order(ByteOrder.LITTLE_ENDIAN);
                    int policyClass = generateIntArgs.getInt();
                    char mask = generateIntArgs.getChar();
                    byte matchSize = generateIntArgs.get();

                    connectionSecurity.generatePolicyMgmtInt(policyClass, mask, matchSize);

                break;

                case IConnectionSecurity_OP_generatePolicyMgmtStr:

                    if(ibuf[0].length != 7)
                    {
                        return;
                    }

                    ByteBuffer generateStrArgs = ByteBuffer.wrap(ibuf[0]);
                    generateStrArgs.order(ByteOrder.LITTLE_ENDIAN);
                    int policyClass0 = generateStrArgs.getInt();
                    char mask0 = generateStrArgs.getChar();
                    byte matchSize0 = generateStrArgs.get();

                    connectionSecurity.generatePolicyMgmtStr(policyClass0, mask0, matchSize0);

                break;

                case IConnectionSecurity_OP_ssgccsGetPolicyMgmtInt:

                    // There is no input buffer. lens[0] is the reply size the caller expects, and
                    // it must be exactly the 11-byte layout written below.
                    if(lens[0] != 11)
                    {
                        return;
                    }

                    int[] actualCount = new int[1];
                    int[] locCookieOut = new int[1];
                    char[] locCookieTypeOut = new char[1];
                    byte[] locCookieTypeLenOut = new byte[1];

                    connectionSecurity.ssgccsGetPolicyMgmtInt(locCookieTypeOut, locCookieTypeLenOut, actualCount, locCookieOut);

                    // The reply has the same shape as the Set Int request, except that actualCount
                    // takes the place of the handle: actualCount (4), locCookie (4), locCookieType
                    // (2), locCookieTypeLen (1), 11 bytes in all.
                    ByteBuffer getIntReply = ByteBuffer.allocate(11);
                    getIntReply.order(ByteOrder.LITTLE_ENDIAN);
                    getIntReply.putInt(actualCount[0]);
                    getIntReply.putInt(locCookieOut[0]);
                    getIntReply.putChar(locCookieTypeOut[0]);
                    getIntReply.put(locCookieTypeLenOut[0]);

                    obuf[0] = getIntReply.array();

                break;

                case IConnectionSecurity_OP_ssgccsGetPolicyMgmtStr:

                    // lens[0] must name the 7-byte header. lens[1] is the capacity the caller
                    // allows for the value bytes.
                    if(lens[0] != 7)
                    {
                        return;
                    }

                    int[] lengthOut = new int[1];
                    char[] expectedType = new char[1];
                    byte[] locCookieTypeLen1 = new byte[1];
                    byte[][] locCookie1 = new byte[1][];
                    int lengthIn = lens[1];

                    connectionSecurity.ssgccsGetPolicyMgmtStr(expectedType, locCookieTypeLen1, locCookie1, lengthIn, lengthOut);

                    // The header is lengthOut (4), expectedType (2) and locCookieTypeLen (1). The
                    // value itself goes out separately in obuf[1].
                    ByteBuffer getStrReply = ByteBuffer.allocate(7);
                    getStrReply.order(ByteOrder.LITTLE_ENDIAN);
                    getStrReply.putInt(lengthOut[0]);
                    getStrReply.putChar(expectedType[0]);
                    getStrReply.put(locCookieTypeLen1[0]);

                    obuf[0] = getStrReply.array();
                    // The implementation's array is placed in obuf[1] as it is.
                    obuf[1] = locCookie1[0];

                break;

                default:
                    // Unknown opcode.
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
            // Once mRefs reaches zero the target is dropped, so isNull() becomes true and later
            // invoke calls throw -92.
            if(mRefs.get() == 0)
            {
                this.connectionSecurity = null;
            }
        }

        @Override
        public boolean isNull()
        {
            return (this.connectionSecurity == null) ? true : false;
        }
    }

    /**
     * Client-side stub. It packs each call's arguments into little-endian buffers in the same
     * layouts the MinkObject dispatcher reads, and unpacks the replies in the same field order.
     */
    public static class Proxy extends MinkProxy implements IConnectionSecurity
    {

        public Proxy(IMinkObject minkObject)
        {
            super(minkObject);
        }

        /**
         * Establish a connection with an entity
         * 
         * @param hLoC handle of the entity with which connection is to be established
         * @param loCCookie opaque value associated with the entity
         * @param queryIfc interface object passed along with the connection request
         * @param v0ConnectionKey receives the connection key
         * @param lenConnectionKey maximum number of ints accepted for the connection key
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void connect(int hLoC, byte[] loCCookie, IMinkObject queryIfc, int[][] v0ConnectionKey, int lenConnectionKey)
                throws IMinkObject.InvokeException
        {

            IMinkObject[] iobjs = new IMinkObject[1];
            byte[][] ibufs = new byte[2][];
            byte[][] obufs = new byte[1][];
            int[] lengths = new int[1];
            ibufs[0] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(hLoC).array();
            ibufs[1] = loCCookie;
            iobjs[0] = queryIfc;
            // The capacity is sent in bytes, for example lenConnectionKey 4 becomes 16.
            lengths[0] = lenConnectionKey * 4;
            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_connect, ibufs, lengths, obufs, iobjs, null);
            // A null holder discards the key, but the call still takes place.
            if(v0ConnectionKey != null)
            {
                // At most lenConnectionKey whole ints are kept from the reply. For example, a
                // 12-byte reply with lenConnectionKey 5 gives 3 ints, and any trailing partial int
                // is dropped.
                int keyLength = Math.min((obufs[0].length / 4), lenConnectionKey);
                v0ConnectionKey[0] = new int[keyLength];
                ByteBuffer.wrap(obufs[0]).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(v0ConnectionKey[0], 0, keyLength);
            }

        }

        /**
         * Set an integer policy property
         * 
         * @param connectionHandle connection handle
         * @param locCookieType type of policy property
         * @param locCookieTypeLen length of policy property type
         * @param locCookie value of the policy property
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void ssgccsSetPolicyMgmtInt(int connectionHandle, char locCookieType, byte locCookieTypeLen, int locCookie)
                throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            int[] lengths = null;
            // This must match, byte for byte, the 11-byte layout the dispatcher checks: handle,
            // value, type, type length.
            ByteBuffer args = ByteBuffer.allocate(11);
            args.order(ByteOrder.LITTLE_ENDIAN);
            args.putInt(connectionHandle);
            args.putInt(locCookie);
            args.putChar(locCookieType);
            args.put(locCookieTypeLen);

            ibufs[0] = args.array();

            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_ssgccsSetPolicyMgmtInt, ibufs, lengths, obufs, null, null);
        }

        /**
         * Set a byte array policy property
         * 
         * @param connectionHandle connection handle
         * @param locCookieType type of policy property
         * @param locCookieTypeLen length of policy property type
         * @param locCookie value of the policy property
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void ssgccsSetPolicyMgmtStr(int connectionHandle, char locCookieType, byte locCookieTypeLen, byte[] locCookie)
                throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[2][];
            byte[][] obufs = null;
            int[] lengths = null;
            ByteBuffer args = ByteBuffer.allocate(7);
            args.order(ByteOrder.LITTLE_ENDIAN);
            args.putInt(connectionHandle);
            args.putChar(locCookieType);
            args.put(locCookieTypeLen);

            ibufs[0] = args.array();
            // The value bytes travel as their own buffer, so the 7-byte header does not limit
            // their length.
            ibufs[1] = locCookie;

            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_ssgccsSetPolicyMgmtStr, ibufs, lengths, obufs, null, null);
        }

        /**
         * Returns an integer policy property
         * 
         * @param locCookieType receives the type of policy property
         * @param locCookieTypeLen receives the length of policy property type
         * @param actualCount receives the count value
         * @param locCookie receives the value of the policy property
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void ssgccsGetPolicyMgmtInt(char[] locCookieType, byte[] locCookieTypeLen, int[] actualCount, int[] locCookie)
                throws IMinkObject.InvokeException
        {

            byte[][] obufs = new byte[1][];
            int[] lengths = new int[1];
            // The reply size is fixed. The dispatcher ignores the call unless lens[0] is exactly
            // 11.
            lengths[0] = 11;
            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_ssgccsGetPolicyMgmtInt, null, lengths, obufs, null, null);
            // Fields are read in reply order: actualCount, locCookie, locCookieType,
            // locCookieTypeLen.
            ByteBuffer reply = ByteBuffer.wrap(obufs[0]).order(ByteOrder.LITTLE_ENDIAN);
            if(actualCount != null)
            {
                actualCount[0] = reply.getInt();
            }

            if(locCookie != null)
            {
                locCookie[0] = reply.getInt();
            }

            if(locCookieType != null)
            {
                locCookieType[0] = reply.getChar();
            }

            if(locCookieTypeLen != null)
            {
                locCookieTypeLen[0] = reply.get();
            }

        }

        /**
         * Returns a byte array policy property
         * 
         * @param expectedType receives the type of policy property
         * @param locCookieTypeLen receives the length of policy property type
         * @param locCookie receives the value of the policy property
         * @param lengthIn number of bytes that can be accepted in the byte array
         * @param lengthOut receives the returned length
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void ssgccsGetPolicyMgmtStr(char[] expectedType, byte[] locCookieTypeLen, byte[][] locCookie, int lengthIn, int[] lengthOut)
                throws IMinkObject.InvokeException
        {

            byte[][] obufs = new byte[2][];
            int[] lengths = new int[2];
            lengths[0] = 7;
            // lengths[1] tells the server how many value bytes the caller accepts.
            lengths[1] = lengthIn;
            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_ssgccsGetPolicyMgmtStr, null, lengths, obufs, null, null);
            // The header is read in order: lengthOut, expectedType, locCookieTypeLen.
            ByteBuffer reply = ByteBuffer.wrap(obufs[0]).order(ByteOrder.LITTLE_ENDIAN);
            if(lengthOut != null)
            {
                lengthOut[0] = reply.getInt();
            }

            if(expectedType != null)
            {
                expectedType[0] = reply.getChar();
            }

            if(locCookieTypeLen != null)
            {
                locCookieTypeLen[0] = reply.get();
            }

            if(locCookie != null)
            {
                // The value array is handed over from obufs[1] without copying.
                locCookie[0] = obufs[1];
            }

        }

        /**
         * Generates integer policy properties
         * 
         * @param policyClass policy class
         * @param mask bit mask
         * @param matchSize match size
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void generatePolicyMgmtInt(int policyClass, char mask, byte matchSize) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            int[] lengths = null;
            // The 7 bytes are policyClass, mask and matchSize, in the order the dispatcher reads
            // them.
            ByteBuffer args = ByteBuffer.allocate(7);
            args.order(ByteOrder.LITTLE_ENDIAN);
            args.putInt(policyClass);
            args.putChar(mask);
            args.put(matchSize);

            ibufs[0] = args.array();

            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_generatePolicyMgmtInt, ibufs, lengths, obufs, null, null);
        }

        /**
         * Generates byte array policy properties
         * 
         * @param policyClass policy class
         * @param mask bit mask
         * @param matchSize match size
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void generatePolicyMgmtStr(int policyClass, char mask, byte matchSize) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            int[] lengths = null;
            // This uses the same 7-byte layout as generatePolicyMgmtInt; only the opcode differs.
            ByteBuffer args = ByteBuffer.allocate(7);
            args.order(ByteOrder.LITTLE_ENDIAN);
            args.putInt(policyClass);
            args.putChar(mask);
            args.put(matchSize);

            ibufs[0] = args.array();

            this.minkObject.invoke(IConnectionSecurity.IConnectionSecurity_OP_generatePolicyMgmtStr, ibufs, lengths, obufs, null, null);
        }
    }
}
