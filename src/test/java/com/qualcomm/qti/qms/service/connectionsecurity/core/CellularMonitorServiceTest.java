/*
 * Tests the cellular monitor that the bound service serves. Client connects through the SDK and
 * records each callback. ShadowCellularMonitorServiceImpl.raiseReport feeds reports in, and
 * Host.idle lets the queued deliveries run. The tests cover the tower hidden without location
 * permission, the summary, the choice between the saved and the bundled algorithm, refusal of an
 * unlicensed caller and a disabled monitor. Tests that prepare the algorithm file do it before new
 * Host, because the service decides which file to keep and load while it is created.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.qualcomm.qti.qms.connectionsecuritysdk.CellTower;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorListener;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorService;
import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport;
import com.qualcomm.qti.qms.service.connectionsecurity.FileUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;
import com.qualcomm.qti.qms.service.connectionsecurity.JobServiceID;
import com.qualcomm.qti.qms.service.connectionsecurity.UpdateJobListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellularMonitorServiceTest {
    /**
     * Job id under which FileUtils keeps the saved algorithm's version.
     */
    private static final JobServiceID ALGORITHM = JobServiceID.CELLULAR_ALGORITHM_JOB_ID;
    /**
     * Analysis flag bits, combined with "|", for example IMSI_LEAK | DOS = 0x05.
     */
    private static final int IMSI_LEAK = 0x01, DOS = 0x04, AUTH_PASSED = 0x40;
    /**
     * Its fields read back in the order pid 7, mcc 310, mnc 260, cid 4242, radio 3, policy 2.
     */
    private final CellTower tower = new CellTower(7, 310, 260, 4242, 3, 2);

    /** An SDK client that keeps what its listener hears. */
    static final class Client implements CellularMonitorListener {
        /**
         * Connection statuses in the order they came.
         */
        final List<ConnectionStatus> statuses = new ArrayList<>();
        final List<CellularMonitorReport> reports = new ArrayList<>();
        final List<CellularSummaryReport> summaries = new ArrayList<>();
        /**
         * Count of onScanStart calls.
         */
        int starts;
        final CellularMonitorService sdk;

        /**
         * connect returning true only means the bind went out. Even a refused caller gets true, so
         * the status arrives after the idle.
         */
        Client(Host host) {
            sdk = new CellularMonitorService(host.app, this, new byte[] {1});
            assertTrue(sdk.connect());
            Host.idle();
        }
        public void onScanReportAvailable(CellularMonitorReport r) { reports.add(r); }
        public void onScanResultsAvailable(CellularMonitorResult r, int score) { }
        public void onCellularSummaryReportAvailable(CellularSummaryReport s) { summaries.add(s); }
        public void onScanStart() { starts++; }
        public void onConnectionStatusUpdate(ConnectionStatus s) { statuses.add(s); }
        /**
         * Throws when no report has arrived; the tests call it only where a report is expected.
         */
        CellularMonitorReport last() { return reports.get(reports.size() - 1); }
    }

    /** The report's score, analysis, environment state, then its tower: pid mcc mnc cid radio policy. */
    private static void assertReport(CellularMonitorListener.CellularMonitorReport r, int... want) {
        CellularMonitorListener.CellTower t = r.getTower();
        assertArrayEquals(want, new int[] {r.getScore(), r.getAnalysis(), r.getEnvState(),
                t.getPid(), t.getMcc(), t.getMnc(), t.getCid(), t.getRadio(), t.getPolicy()});
    }

    private static File algorithmFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ssgccs_algorithm.bin");
    }

    @Test
    public void reportsReachClientsWithTowerOnlyWithLocationPermission() {
        Host host = new Host();
        Client located = new Client(host);
        assertEquals(List.of(ConnectionStatus.CONNECTED), located.statuses);
        // With nothing raised yet, the report replayed at registration is all zeros.
        assertReport(located.last(), 0, 0, 0, 0, 0, 0, 0, 0, 0);   // replayed at registration

        assertTrue(ShadowCellularMonitorServiceImpl.raiseReport(80, IMSI_LEAK | DOS, 3, tower));
        Host.idle();
        assertReport(located.last(), 80, IMSI_LEAK | DOS, 3, 7, 310, 260, 4242, 3, 2);
        assertEquals(1, located.last().getVersion());

        // Permission is taken away only for the client registered next. The first client still
        // gets the tower below, so the decision made at registration is kept for that client.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Client blind = new Client(host);
        assertReport(blind.last(), 80, IMSI_LEAK | DOS, 3, 0, 0, 0, 0, 0, 0);
        ShadowCellularMonitorServiceImpl.raiseReport(20, AUTH_PASSED, 1, tower);
        Host.idle();
        // Reports reach clients only after the main looper is idled.
        assertReport(located.last(), 20, AUTH_PASSED, 1, 7, 310, 260, 4242, 3, 2);
        assertReport(blind.last(), 20, AUTH_PASSED, 1, 0, 0, 0, 0, 0, 0);
        located.sdk.disconnect();
        blind.sdk.disconnect();
        host.stop();
    }

    /**
     * Each percentage is a count out of the eight reports times 100: 12.5 is one report, 87.5 is
     * seven.
     */
    @Test
    public void summaryIsBuiltFromTheReportsRaised() {
        Host host = new Host();
        Client client = new Client(host);
        // eight reports, chosen so that every figure of the summary differs (in eighths)
        for (int analysis : new int[] {0x60, 0x70, 0x78, 0x7c, 0x7e, 0x7e, 0x41, 0x40}) {
            ShadowCellularMonitorServiceImpl.raiseReport(50, analysis, 2, tower);
        }
        Host.idle();
        // The summary is requested, then delivered after idling, as a single entry of type
        // OVERALL.
        client.sdk.getSummaryReport();
        Host.idle();
        assertEquals(1, client.summaries.size());
        CellularMonitorListener.CellularSummaryReport s = client.summaries.get(0);
        assertEquals(1, s.getReportCounts());
        assertEquals(CellularMonitorListener.SummaryReportEnum.SummaryReportTime_OVERALL.getValue(),
                s.getReportType(0));
        float[] got = {s.getMaliciousTowerPercent(0), s.getUnknownThreatPercent(0),
                s.getIMSILeakPercent(0), s.getImprisonerPercent(0), s.getDosPercent(0),
                s.getDowngradePercent(0), s.getLocationTrackerPercent(0),
                s.getAttractivePercent(0), s.getThreatPreventedPercent(0)};
        // A tolerance of 0.01 allows for float rounding.
        assertArrayEquals(new float[] {87.5f, 0f, 12.5f, 25f, 37.5f, 50f, 62.5f, 75f, 100f}, got, 0.01f);
        client.sdk.disconnect();
        host.stop();
    }

    @Test
    public void algorithmThatFailsToLoadGivesClientsTheErrorReport() throws Exception {
        // An empty saved algorithm, as new as the bundled one, so it is kept and fails to load.
        assertTrue(algorithmFile().createNewFile());
        // The version is saved before the service is created, because creation compares it with
        // the bundled version. Here the two are equal, so the empty file is kept.
        FileUtils.saveVersion(RuntimeEnvironment.getApplication(), ALGORITHM, 1);
        Host host = new Host();
        Client client = new Client(host);
        // Only the error report, replayed at registration, has arrived.
        assertEquals(1, client.reports.size());
        // analysis -1; with it the SDK gives SERVICE_UNSUPPORTED (-1) as the environment state
        assertReport(client.last(), 0, -1, -1, 0, 0, 0, 0, 0, 0);
        // decoded as the SDK's documentation says, -1 is the marker and not every flag at once
        assertEquals(List.of(CellularMonitorListener.CellularMonitorResult.SERVICE_UNSUPPORTED),
                CellularMonitorListener.CellularMonitorResult.fromValue(client.last().getAnalysis()));
        client.sdk.disconnect();
        // Once disconnected, the SDK reports that it is not connected.
        assertFalse(client.sdk.isConnected());
        host.stop();
    }

    @Test
    public void newerBundledAlgorithmReplacesTheSavedOneAndLoads() throws Exception {
        Files.write(algorithmFile().toPath(), "old algorithm".getBytes());
        // Version 0 is older than the bundled version 1, so creation replaces the file.
        FileUtils.saveVersion(RuntimeEnvironment.getApplication(), ALGORITHM, 0);
        Host host = new Host();
        // The saved file now holds the asset's bytes and version 1, and the loaded algorithm
        // passes a raised report on in full.
        assertArrayEquals(bundled(), Files.readAllBytes(algorithmFile().toPath()));
        assertEquals(1, FileUtils.getSavedVersion(host.app, ALGORITHM));
        Client client = new Client(host);
        assertTrue(ShadowCellularMonitorServiceImpl.raiseReport(70, DOS, 2, tower));
        Host.idle();
        assertReport(client.last(), 70, DOS, 2, 7, 310, 260, 4242, 3, 2);
        client.sdk.disconnect();
        host.stop();
    }

    @Test
    public void savedAlgorithmAsNewAsTheBundledOneIsKept() throws Exception {
        // A saved version equal to the bundled one keeps the saved bytes untouched.
        Files.write(algorithmFile().toPath(), "updated algorithm".getBytes());
        FileUtils.saveVersion(RuntimeEnvironment.getApplication(), ALGORITHM, 1);
        Host host = new Host();
        assertEquals("updated algorithm", new String(Files.readAllBytes(algorithmFile().toPath())));
        assertTrue(ShadowCellularMonitorServiceImpl.raiseReport(70, DOS, 2, tower));
        host.stop();
    }

    private static byte[] bundled() throws Exception {
        // try-with-resources closes the asset stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ssgccs_algorithm.bin")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void callerWithoutLicenceIsRefusedAndGetsNoReport() {
        Host host = new Host();
        PackageInfo stranger = new PackageInfo();
        stranger.packageName = "com.example.stranger";
        stranger.signatures = new Signature[] {new Signature("0bad")};
        // A package with a signature other than the service's, mapped to uid 20123.
        shadowOf(host.app.getPackageManager()).installPackage(stranger);
        shadowOf(host.app.getPackageManager()).setPackagesForUid(20123, stranger.packageName);
        // The connect below appears to come from that uid. The uid is reset right after, so later
        // binder calls run as the app again.
        ShadowBinder.setCallingUid(20123);
        Client client = new Client(host);
        ShadowBinder.reset();
        assertEquals(List.of(ConnectionStatus.UNKNOWN_AUTH_FAILURE), client.statuses);
        assertFalse(client.sdk.isConnected());
        ShadowCellularMonitorServiceImpl.raiseReport(80, DOS, 3, tower);
        Host.idle();
        assertEquals(0, client.reports.size());
        // A refused client gets no scan start and no report.
        assertEquals(0, client.starts);
        host.stop();
    }

    @Test
    public void disabledMonitorSendsScanStartButNoReport() throws Exception {
        // The implementation is created directly, outside the service, with a null third argument,
        // and a raw AIDL callback is registered.
        CellularMonitorServiceImpl impl = new CellularMonitorServiceImpl();
        UpdateJobListener jobs = new UpdateJobListener();
        impl.create(jobs, RuntimeEnvironment.getApplication(), null);
        List<ICellularMonitorReport> reports = new ArrayList<>();
        int[] starts = new int[1];
        impl.registerCallback(new ICellularMonitorServiceCallback.Stub() {
            public void onScanReportAvailable(ICellularMonitorReport r) { reports.add(r); }
            public void onScanResultsAvailable(int result, int score) { }
            public void onScanStart() { starts[0]++; }
            public void onSummaryReportAvailable(ICellularSummaryReport s) { }
        });
        Host.idle();
        assertTrue(ShadowCellularMonitorServiceImpl.raiseReport(80, DOS, 3, tower));
        Host.idle();
        // Two scan starts but no report arrive. raiseReport returns true here too, so its result
        // does not show that a report was delivered.
        assertEquals(2, starts[0]);
        assertEquals(0, reports.size());
        impl.destroy();
    }
}
