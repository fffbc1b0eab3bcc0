package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.mink.JMinkObject;
import com.qualcomm.qti.qms.api.mink.MinkProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mink interface for querying the status of, refreshing and retrieving trusted reports.
 **/
public interface ITrustedReport
{

    /** Report type flag: trusted location report **/
    public static final long ITrustedReport_TLOC_REPORT = 1;

    /** Report type flag: CSR report **/
    public static final long ITrustedReport_CSR_REPORT = 8;

    /** Report type flag: SMSR score report **/
    public static final long ITrustedReport_SMSR_REPORT = 32;

    /** Report type flag: trusted time report **/
    public static final long ITrustedReport_TTIME_REPORT = 4;

    /** Report type flag: CDR report **/
    public static final long ITrustedReport_CDR_REPORT = 16;

    /** Indicates that a requested report type isn't supported **/
    public static final int ITrustedReport_INVALID_REPORT_TYPE = 13;

    /** Indicates a resource allocation failure **/
    public static final int ITrustedReport_NO_MEMORY = 10;

    /** Indicates an invalid argument **/
    public static final int ITrustedReport_INVALID_ARGUMENT = 16;

    /**
     * The reserved codes fill the gaps between the named errors 10, 13 and 16, so every value from
     * 10 to 16 is taken.
     */
    public static final int ITrustedReport_RESERVED_1 = 11;

    public static final int ITrustedReport_RESERVED_2 = 12;

    public static final int ITrustedReport_RESERVED_3 = 14;

    public static final int ITrustedReport_RESERVED_4 = 15;

    /**
     * Opcodes shared by Proxy and MinkObject. The dispatcher rejects any other value with code 2.
     */
    public static final int ITrustedReport_OP_getStatus = 0;

    public static final int ITrustedReport_OP_refresh = 1;

    public static final int ITrustedReport_OP_getReport = 2;

    /**
     * Get the status of the requested reports.
     * 
     * @param reportTypeFlag bit mask of the requested report types
     * @param status receives the status
     * @param statusLen number of bytes that can be accepted for the status
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void getStatus(long reportTypeFlag, byte[][] status, int statusLen) throws IMinkObject.InvokeException;

    /**
     * Refreshes the requested report(s).
     * 
     * @param reportTypeFlag bit mask of the requested report types
     * @param controlFlag control flag
     * @param callback callback object to be notified upon completion
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void refresh(long reportTypeFlag, long controlFlag, IMinkObject callback) throws IMinkObject.InvokeException;

    /**
     * Get a report.
     * 
     * @param type report type flag
     * @param report receives the report
     * @param reportLen number of bytes that can be accepted for the report
     * 
     * @throws IMinkObject.InvokeException
     **/
    public void getReport(long type, byte[][] report, int reportLen) throws IMinkObject.InvokeException;

    /**
     * Server-side adapter for the report calls. It drops the target on the last release, after
     * which every invoke throws -92.
     */
    public static class MinkObject extends JMinkObject
    {

        protected ITrustedReport trustedReport;

        public MinkObject(ITrustedReport trustedReport)
        {
            this.trustedReport = trustedReport;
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

                case ITrustedReport_OP_getStatus:

                    // The flag mask is one 8-byte little-endian long. Any other size is ignored:
                    // nothing is called and obuf stays unset.
                    if(ibuf[0].length != 8)
                    {
                        return;
                    }

                    // The report flags are separate bits (1, 4, 8, 16, 32), so several types can
                    // be OR-ed together, for example TLOC | TTIME = 5.
                    long reportTypeFlag = ByteBuffer.wrap(ibuf[0]).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    byte[][] status = new byte[1][];
                    // lens[0] is the caller's capacity for the status, passed on unchanged as
                    // statusLen.
                    int statusLen = lens[0];

                    trustedReport.getStatus(reportTypeFlag, status, statusLen);

                    // The implementation's array is returned as it is, with no copy or trimming.
                    obuf[0] = status[0];

                break;

                case ITrustedReport_OP_refresh:

                    // The 16 bytes are reportTypeFlag (8) followed by controlFlag (8).
                    if(ibuf[0].length != 16)
                    {
                        return;
                    }

                    ByteBuffer refreshArgs = ByteBuffer.wrap(ibuf[0]);
                    refreshArgs.order(ByteOrder.LITTLE_ENDIAN);
                    long reportTypeFlag0 = refreshArgs.getLong();
                    long controlFlag = refreshArgs.getLong();

                    // The callback arrives as iobjs[0].
                    trustedReport.refresh(reportTypeFlag0, controlFlag, iobjs[0]);

                break;

                case ITrustedReport_OP_getReport:

                    // The report type is one 8-byte long. Other sizes are ignored and obuf stays
                    // unset.
                    if(ibuf[0].length != 8)
                    {
                        return;
                    }

                    long type = ByteBuffer.wrap(ibuf[0]).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    byte[][] report = new byte[1][];
                    int reportLen = lens[0];

                    trustedReport.getReport(type, report, reportLen);

                    obuf[0] = report[0];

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
            // Once mRefs reaches zero the target is dropped, so later invoke calls throw -92.
            if(mRefs.get() == 0)
            {
                this.trustedReport = null;
            }
        }

        @Override
        public boolean isNull()
        {
            return (this.trustedReport == null) ? true : false;
        }
    }

    public static class Proxy extends MinkProxy implements ITrustedReport
    {

        public Proxy(IMinkObject minkObject)
        {
            super(minkObject);
        }

        /**
         * Get a report.
         * 
         * @param type report type flag
         * @param report receives the report
         * @param reportLen number of bytes that can be accepted for the report
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void getReport(long type, byte[][] report, int reportLen) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = new byte[1][];
            IMinkObject[] oobjs = null;
            int[] lengths = new int[1];
            // The type goes out as 8 bytes, and lengths[0] gives the capacity the caller accepts
            // for the report.
            ibufs[0] = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(type).array();
            lengths[0] = reportLen;
            this.minkObject.invoke(ITrustedReport.ITrustedReport_OP_getReport, ibufs, lengths, obufs, null, oobjs);
            if(report != null)
            {
                // A null holder discards the report, but the call still happens.
                report[0] = obufs[0];
            }
        }

        /**
         * Get the status of the requested reports.
         * 
         * @param reportTypeFlag bit mask of the requested report types
         * @param status receives the status
         * @param statusLen number of bytes that can be accepted for the status
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void getStatus(long reportTypeFlag, byte[][] status, int statusLen) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = new byte[1][];
            IMinkObject[] oobjs = null;
            int[] lengths = new int[1];
            ibufs[0] = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(reportTypeFlag).array();
            lengths[0] = statusLen;
            this.minkObject.invoke(ITrustedReport.ITrustedReport_OP_getStatus, ibufs, lengths, obufs, null, oobjs);
            // A null holder discards the status, but the call still happens.
            if(status != null)
            {
                status[0] = obufs[0];
            }
        }

        /**
         * Refreshes the requested report(s).
         * 
         * @param reportTypeFlag bit mask of the requested report types
         * @param controlFlag control flag
         * @param callback callback object to be notified upon completion
         * 
         * @throws IMinkObject.InvokeException
         **/
        @Override
        public void refresh(long reportTypeFlag, long controlFlag, IMinkObject callback) throws IMinkObject.InvokeException
        {

            byte[][] ibufs = new byte[1][];
            byte[][] obufs = null;
            IMinkObject[] oobjs = new IMinkObject[1];
            int[] lengths = null;
            ByteBuffer args = ByteBuffer.allocate(16);
            args.order(ByteOrder.LITTLE_ENDIAN);
            args.putLong(reportTypeFlag);
            args.putLong(controlFlag);

            ibufs[0] = args.array();
            // The array holding the callback is passed in the input-object position of invoke,
            // which the dispatcher reads as iobjs[0]. The output-object argument stays null.
            oobjs[0] = callback;

            this.minkObject.invoke(ITrustedReport.ITrustedReport_OP_refresh, ibufs, lengths, obufs, oobjs, null);
        }

    }
}
