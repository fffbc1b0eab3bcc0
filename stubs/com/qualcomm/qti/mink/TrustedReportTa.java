/*
 * Stand-in for TrustZone's trusted report service (IQWESTAServices_TRUSTED_REPORT), written on the
 * project's ITrustedReport interface and served through its MinkObject adapter. The licence keeps
 * it out of reach: createServiceById hands out no object. refresh builds the cellular report of
 * the requested type from TrustZone's state (the cell that the device reports and the policy
 * values set through IConnectionSecurity) and answers the callback; getReport hands out the
 * report last built for that type.
 */
package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrustedReportTa implements ITrustedReport {
    private final TrustZone trustZone;
    private final Map<Long, byte[]> reports = new ConcurrentHashMap<>();

    public TrustedReportTa(TrustZone trustZone) {
        this.trustZone = trustZone;
    }

    @Override
    public void refresh(long reportTypeFlag, long controlFlag, IMinkObject callback)
            throws IMinkObject.InvokeException {
        if (reportTypeFlag != ITrustedReport_CSR_REPORT && reportTypeFlag != ITrustedReport_CDR_REPORT
                && reportTypeFlag != ITrustedReport_SMSR_REPORT) {
            throw new IMinkObject.InvokeException(ITrustedReport_INVALID_REPORT_TYPE);
        }
        String report = "type=" + reportTypeFlag + " cell " + trustZone.servingCell()
                + " policies " + trustZone.policies();
        reports.put(reportTypeFlag, report.getBytes(StandardCharsets.UTF_8));
        new IRefreshCallback.Proxy(callback).onResponse(IRefreshCallback.IRefreshCallback_REFRESH_SUCCESS);
    }

    @Override
    public void getReport(long type, byte[][] report, int reportLen) throws IMinkObject.InvokeException {
        byte[] built = reports.get(type);
        if (built == null) {
            throw new IMinkObject.InvokeException(ITrustedReport_INVALID_ARGUMENT);
        }
        if (built.length > reportLen) {
            throw new IMinkObject.InvokeException(ITrustedReport_NO_MEMORY);
        }
        report[0] = built;
    }

    /** Not called by the SDK's jobs. */
    @Override
    public void getStatus(long reportTypeFlag, byte[][] status, int statusLen) throws IMinkObject.InvokeException {
        throw new IMinkObject.InvokeException(IMinkObject.ERROR_INVALID);
    }
}
