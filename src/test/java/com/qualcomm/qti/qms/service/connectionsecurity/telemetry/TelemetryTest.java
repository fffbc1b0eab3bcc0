/*
 * Checks how the connection security service feeds the device's telemetry service. Binding a
 * licensed client starts a telemetry session unless the user preference or an earlier reported
 * error forbids it. Wi-Fi scans and cellular reports then arrive as CBOR payloads per data type.
 * The manager's send answers retry-later until the bind completes and rejects payloads that are
 * not CBOR. A server shutdown is kept in a static flag, so one test resets it for the tests that
 * follow.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qms.connectionsecuritysdk.CellTower;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorListener;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorService;
import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorService2;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;
import com.qualcomm.qti.qms.service.connectionsecurity.core.ServiceManagerImpl;
import com.qualcomm.qti.qms.service.connectionsecurity.core.ShadowCellularMonitorServiceImpl;
import com.qualcomm.qti.qms.service.telemetry.TelemetryError;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private static final byte[] CBOR = {(byte) 0xa1, 0x61, 'k', 0x01}; // {"k": 1}

    /**
     * Binding the update service is enough to start telemetry, as restartStartsTelemetryAfter
     * asserts after one idle.
     */
    private static void bindLicensedClient(Host host) throws Exception {
        IServiceManager.Stub.asInterface(host.binder).getService("update-service", new byte[0], new int[1]);
    }

    @Test
    public void scansAndCellularReportsReachTheTelemetryService() throws Exception {
        Host host = new Host();
        host.wifiOn(List.of(Host.accessPoint("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]")));
        WifiAuditorService2 wifi = new WifiAuditorService2(host.app, new WifiAuditorListener2() {
            public void onScanStart() { }
            public void onScanResultsAvailable(WifiAuditorResult result, List<WifiScanResult> list) { }
            public void onDeauthAttackDetected(String bssid, String ssid, int mode) { }
            public void onConnectionStatusUpdate(ConnectionStatus status) { }
        }, new byte[0]);
        CellularMonitorService cellular = new CellularMonitorService(host.app, new CellularMonitorListener() {
            public void onScanReportAvailable(CellularMonitorReport report) { }
            public void onScanResultsAvailable(CellularMonitorResult result, int score) { }
            public void onCellularSummaryReportAvailable(CellularSummaryReport summary) { }
            public void onScanStart() { }
            public void onConnectionStatusUpdate(ConnectionStatus status) { }
        }, new byte[0]);
        wifi.connect();
        cellular.connect();
        for (int i = 0; i < 5; i++) {
            Host.idle();
        }
        assertTrue(host.telemetry.isInitialized());
        // raiseReport must succeed for the cellular payload checked below to exist.
        assertTrue(ShadowCellularMonitorServiceImpl.raiseReport(80, 0, 1, new CellTower(1, 310, 260, 1234, 5, 6)));

        // decode also asserts exactly one payload, so the connect scan sent one analysis result
        // and one report.
        Map scan = decode(host.telemetry.received(TelemetryServiceManager.DATA_TYPE_WIFIANALYSISRESULT));
        assertTrue(scan.getKeys().contains(new UnicodeString("WifiScanResults")));
        assertEquals(1, host.telemetry.received(TelemetryServiceManager.DATA_TYPE_WIFISCANRECORD).size());
        Map cell = decode(host.telemetry.received(TelemetryServiceManager.DATA_TYPE_CELLULARREPORT));
        assertTrue(cell.getKeys().contains(new UnicodeString("ssgccs")));

        // the user turns telemetry off: a scan sends nothing more
        ((ServiceManagerImpl) host.binder).saveUserPrefsForTelemetry(false);
        wifi.scan();
        Host.idle();
        // Still one scan record: the scan after the preference was turned off added none.
        assertEquals(1, host.telemetry.received(TelemetryServiceManager.DATA_TYPE_WIFISCANRECORD).size());
        wifi.disconnect();
        cellular.disconnect();
        Host.idle();
        host.stop();
    }

    @Test
    public void sendWaitsForTheBindRejectsNonCborAndDeliversPerType() throws Exception {
        Host host = new Host();
        bindLicensedClient(host);
        TelemetryServiceManager telemetry = TelemetryServiceManager.getInstance();
        // Sent before the bind has run on an idle, so the manager asks to retry later.
        assertEquals(TelemetryServiceManager.TELEMETRY_RETRY_LATER, telemetry.send("A", CBOR));
        Host.idle();
        assertEquals(TelemetryServiceManager.TELEMETRY_PAYLOAD_ERR,
                telemetry.send("A", "not cbor".getBytes()));
        assertEquals(TelemetryServiceManager.TELEMETRY_SUCCEESS, telemetry.send("A", CBOR));
        // Single bytes 0x02 and 0x03 are each a whole CBOR integer, so they pass the payload
        // check.
        assertEquals(TelemetryServiceManager.TELEMETRY_SUCCEESS, telemetry.send("B", new byte[] {0x02}));
        assertEquals(TelemetryServiceManager.TELEMETRY_SUCCEESS, telemetry.send("A", new byte[] {0x03}));
        // Payloads are kept per data type in send order: "A" holds the map and then 0x03.
        assertEquals(2, host.telemetry.received("A").size());
        assertEquals(0x03, host.telemetry.received("A").get(1)[0]);
        assertEquals(0x02, host.telemetry.received("B").get(0)[0]);
        host.stop();
    }

    @Test
    public void telemetryDoesNotStartWhenTheUserDisabledIt() throws Exception {
        Host host = new Host();
        ((ServiceManagerImpl) host.binder).saveUserPrefsForTelemetry(false);
        bindLicensedClient(host);
        Host.idle();
        assertFalse(host.telemetry.isInitialized());
        host.stop();
    }

    @Test
    public void telemetryRestartsWithTheServiceButNotAfterARootedDevice() throws Exception {
        // An OEM-disabled error lets the next start run telemetry; a rooted-device error prevents
        // it.
        assertTrue(restartStartsTelemetryAfter(TelemetryError.OEM_DISABLED_TELEMETRY));
        assertFalse(restartStartsTelemetryAfter(TelemetryError.DEVICE_ROOTED));
    }

    @Test
    public void telemetryDoesNotRestartAfterAServerShutdown() throws Exception {
        try {
            assertFalse(restartStartsTelemetryAfter(TelemetryError.SERVER_FORCE_SHUTDOWN));
        } finally {
            // the shutdown holds for the process, which the next test shares
            ReflectionHelpers.setStaticField(ServiceManagerImpl.class, "serverShutdownTelemetry", false);
        }
    }

    /** The device's telemetry service reports an error; then the service restarts. */
    private static boolean restartStartsTelemetryAfter(int error) throws Exception {
        Host host = new Host();
        bindLicensedClient(host);
        Host.idle();
        assertTrue(host.telemetry.isInitialized());
        host.telemetry.raiseError(error);
        boolean running = host.telemetry.isInitialized();
        host.stop();
        Host again = new Host();
        bindLicensedClient(again);
        Host.idle();
        boolean started = again.telemetry.isInitialized();
        again.stop();
        // the running session already stopped, or goes on, as the next start does
        assertEquals(started, running);
        return started;
    }

    /**
     * Asserts a single payload and returns its first decoded CBOR item as a map.
     */
    private static Map decode(List<byte[]> payloads) throws Exception {
        assertEquals(1, payloads.size());
        return (Map) CborDecoder.decode(payloads.get(0)).get(0);
    }
}
