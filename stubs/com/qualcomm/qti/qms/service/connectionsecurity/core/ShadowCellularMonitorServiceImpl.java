/*
 * Stand-in for the modem part of the device's native library (service-api), which belongs to the
 * modem and cannot be had here. It implements CellularMonitorServiceImpl's native methods under
 * Robolectric:
 * - the algorithm path loads when the file is readable and not empty; monitoring starts only
 *   with a loaded algorithm (code 11 otherwise);
 * - a cellular report is a device event that the host raises with raiseReport; it reaches
 *   onCellularReport and the cellular telemetry;
 * - nativeGetSummaryReport builds the summary from the reports raised so far.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import com.qualcomm.qti.qms.connectionsecuritysdk.CellTower;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorListener.CellularMonitorResult;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorListener.SummaryReportEnum;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(CellularMonitorServiceImpl.class)
public class ShadowCellularMonitorServiceImpl {
    private static final int ERROR_NOT_INITIALIZED = 13;
    private static final int ERROR_NO_ALGORITHM = 11;
    private static final int ERROR_BAD_ALGORITHM = 12;
    private static ShadowCellularMonitorServiceImpl current;

    @RealObject private CellularMonitorServiceImpl real;
    private boolean initialized;
    private boolean monitoring;
    /** How many algorithm files have loaded: the version that reports carry. */
    private int algorithmLoads;
    private String algorithmPath;
    private final List<ICellularMonitorReport> reports = new ArrayList<>();

    /** The modem reports on the cell it is camped on. Returns false when nothing monitors. */
    public static boolean raiseReport(int score, int analysis, int envState, CellTower tower) {
        if (current == null || !current.monitoring) {
            return false;
        }
        ICellularMonitorReport report = new ICellularMonitorReport(score, analysis, envState,
                tower, current.algorithmLoads);
        current.reports.add(report);
        current.real.onCellularReport(report);
        current.real.onSendCellularTelemetry(false, encode(report));
        return true;
    }

    @Implementation
    protected void nativeInit() {
        initialized = true;
        current = this;
    }

    @Implementation
    protected int nativeSetAlgorithmPath(String path) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        File algorithm = new File(path);
        if (!algorithm.canRead() || algorithm.length() == 0) {
            return ERROR_BAD_ALGORITHM;
        }
        algorithmPath = path;
        algorithmLoads++;
        return 0;
    }

    @Implementation
    protected int nativeStartMonitor(boolean isStart, boolean passiveOnly) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (isStart && algorithmPath == null) {
            return ERROR_NO_ALGORITHM;
        }
        monitoring = isStart;
        return 0;
    }

    @Implementation
    protected void nativeDestroy() {
        initialized = false;
        monitoring = false;
        reports.clear();
    }

    @Implementation
    protected void nativeGetSummaryReport() {
        if (reports.isEmpty()) {
            ICellularSummaryReport none = new ICellularSummaryReport(1);
            none.Populate_ICellularSummaryReport(0, SummaryReportEnum.SUMMARY_UNSUPPORTED.getValue(),
                    0, 0, 0, 0, 0, 0, 0, 0, 0);
            real.onCellularSummary(none);
            return;
        }
        int malicious = 0;
        int unknown = 0;
        for (ICellularMonitorReport report : reports) {
            if ((report.getAnalysis() & 0x3f) != 0) {
                malicious++;
            } else if (report.getAnalysis() == CellularMonitorResult.CATEGORY_FLAG_UNKNOWN.getValue()) {
                unknown++;
            }
        }
        ICellularSummaryReport summary = new ICellularSummaryReport(1);
        summary.Populate_ICellularSummaryReport(0, SummaryReportEnum.SummaryReportTime_OVERALL.getValue(),
                percent(malicious), percent(unknown),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_IMSI_LEAK),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_IMPRISONER),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_DOS),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_DOWNGRADE),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_LOCATION_TRACKER),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_ATTRACTIVE),
                percentOf(CellularMonitorResult.CATEGORY_FLAG_AUTH_PASSED));
        real.onCellularSummary(summary);
    }

    private float percent(int count) {
        return 100f * count / reports.size();
    }

    private float percentOf(CellularMonitorResult flag) {
        int count = 0;
        for (ICellularMonitorReport report : reports) {
            if ((report.getAnalysis() & flag.getValue()) != 0) {
                count++;
            }
        }
        return percent(count);
    }

    /** The record that the modem library hands to the cellular telemetry, as CBOR. */
    private static byte[] encode(ICellularMonitorReport report) {
        try {
            CellTower tower = report.getTower();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new CborEncoder(out).encode(new CborBuilder().addMap()
                    .put("score", report.getScore()).put("analysis", report.getAnalysis())
                    .put("env", report.getEnvState()).put("mcc", tower.getMcc())
                    .put("mnc", tower.getMnc()).put("cid", tower.getCid()).end().build());
            return out.toByteArray();
        } catch (CborException e) {
            throw new IllegalStateException(e);
        }
    }
}
