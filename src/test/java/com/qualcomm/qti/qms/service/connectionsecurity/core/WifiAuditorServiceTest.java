/*
 * Drives the Wi-Fi auditor end to end through the v2 SDK client and, in one test, a v1 binder
 * callback, and records what each listener hears. A test sets up access points on the host, then
 * connects a client. Each connect ends with an idle, so the automatic first scan is heard before
 * the test acts. Scans are then raised by a client call, Wi-Fi and connectivity changes, timers or
 * engine errors. The timed scan controller is a process-wide singleton and is cleared before each
 * test. Trust and scan delivery are kept for each client.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Looper;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorServiceCallback;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiScanResult;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorService2;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi auditor's jobs, from the SDK client (or a v1 callback) to what the client hears. */
@RunWith(RobolectricTestRunner.class)
public class WifiAuditorServiceTest {
    /**
     * Rebuilt in setUp and stopped in tearDown, so no test sees another's host.
     */
    private Host host;
    private ScanResult home;
    private ScanResult cafe;
    /**
     * Shares HomeNet's SSID but has a different BSSID and no security flags, so it plays a spoof
     * of home once home is trusted.
     */
    private ScanResult fakeHome;

    /** An SDK listener that writes down what it hears. */
    static class Heard implements WifiAuditorListener2, WifiAuditorService2.WifiAuditorServiceFeedbackDelegate {
        /**
         * Events in arrival order: status and result enum names, "start", deauth lines and
         * "feedback <ssid>".
         */
        final List<String> events = new ArrayList<>();
        /**
         * Replaced, not merged, on each results callback, so analysis() describes only the latest
         * scan.
         */
        List<WifiScanResult> results;

        public void onScanStart() {
            events.add("start");
        }
        public void onScanResultsAvailable(WifiAuditorResult result, List<WifiScanResult> list) {
            events.add(result.name());
            results = list;
        }
        public void onDeauthAttackDetected(String bssid, String ssid, int mode) {
            events.add("deauth bssid=" + bssid + " ssid=" + ssid + " " + mode);
        }
        public void onConnectionStatusUpdate(ConnectionStatus status) {
            events.add(status.name());
        }
        /**
         * Trusts only an access point whose SSID is HomeNet. The feedback tests rely on this to
         * trust home and leave the café untrusted.
         */
        public void handleFeedback(WifiAuditorService2.AccessPointFeedback feedback) {
            events.add("feedback " + feedback.getSsid());
            feedback.setTrusted(feedback.getSsid().equals("HomeNet"));
        }
        /**
         * Copies and clears the events so that each assert sees only what arrived since the last
         * take.
         */
        List<String> take() {
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
        /**
         * Formats each result as SSID/BSSID=analysis, adds "!" when it carries a threat, and joins
         * them with spaces.
         */
        String analysis() {
            StringBuilder s = new StringBuilder();
            for (WifiScanResult r : results) {
                s.append(r.getSSID()).append('/').append(r.getBSSID()).append('=').append(r.getMLAnalysis())
                        .append(r.hasThreat() ? "!" : "").append(' ');
            }
            return s.toString().trim();
        }
    }

    @Before
    public void setUp() {
        // a fresh process: the timed scan controller is a process-wide singleton
        ReflectionHelpers.setStaticField(AuditController.class, "instance", null);
        host = new Host();
        home = Host.accessPoint("HomeNet", "a4:2b:b0:11:22:33", "[WPA2-PSK-CCMP][ESS]");
        cafe = Host.accessPoint("CoffeeShop", "f0:9f:c2:44:55:66", "[ESS]");
        fakeHome = Host.accessPoint("HomeNet", "de:ad:be:ef:00:01", "[ESS]");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * With a delegate, the client is built with the feedback-delegate constructor. connect must
     * report true, and the idle lets CONNECTED and the first scan arrive before returning.
     */
    private WifiAuditorService2 connect(Heard heard, boolean delegate) {
        WifiAuditorService2 client = delegate ? new WifiAuditorService2(host.app, heard, heard, new byte[0])
                : new WifiAuditorService2(host.app, heard, new byte[0]);
        assertTrue(client.connect());
        Host.idle();
        return client;
    }

    @Test
    public void scanGivesStartThenResults() {
        host.wifiOn(Arrays.asList(home, cafe));
        Heard heard = new Heard();
        WifiAuditorService2 client = connect(heard, false);
        // Connecting alone gives CONNECTED followed by a full scan (start, result), before any
        // scan call.
        assertEquals(Arrays.asList("CONNECTED", "start", "NO_THREAT"), heard.take());
        client.scan();
        Host.idle();
        assertEquals(Arrays.asList("start", "NO_THREAT"), heard.take());
        // Without a delegate, no access point becomes trusted, so both results read
        // NEW_ASSOCIATION.
        assertEquals("HomeNet/a4:2b:b0:11:22:33=NEW_ASSOCIATION CoffeeShop/f0:9f:c2:44:55:66=NEW_ASSOCIATION",
                heard.analysis());
    }

    @Test
    public void feedbackTrustsAnAccessPointAndItsSpoofIsAThreat() {
        host.wifiOn(Arrays.asList(home, cafe));
        Heard heard = new Heard();
        WifiAuditorService2 client = connect(heard, true);
        // The delegate is asked once per access point during the first scan, before the result is
        // delivered.
        assertEquals(Arrays.asList("CONNECTED", "start", "feedback HomeNet", "feedback CoffeeShop", "NO_THREAT"),
                heard.take());
        List<WifiAuditorService2.TrustedAp> trusted = client.getTrustedAPs();
        assertEquals(1, trusted.size());
        // Trust keeps the first five octets of the BSSID: a4:2b:b0:11:22:33 becomes prefix
        // a4:2b:b0:11:22.
        assertEquals("HomeNet a4:2b:b0:11:22", trusted.get(0).getSsid() + " " + trusted.get(0).getBssidPrefix());

        host.wifiOn(Arrays.asList(home, cafe, fakeHome));
        assertEquals(Arrays.asList("start", "THREAT"), heard.take());
        // The genuine HomeNet matches the trusted prefix and reads TRUSTED. fakeHome has the same
        // SSID but prefix de:ad:be:ef:00, so it reads UNTRUSTED and is flagged as a threat.
        assertEquals("HomeNet/a4:2b:b0:11:22:33=TRUSTED CoffeeShop/f0:9f:c2:44:55:66=NEW_ASSOCIATION"
                + " HomeNet/de:ad:be:ef:00:01=UNTRUSTED!", heard.analysis());
        assertEquals(WifiAuditorListener2.AttackVectorResult.THREAT, heard.results.get(2).getAttackAnalysis()
                .get(WifiAuditorListener2.WifiAttackVector.BSSID_SPOOFING));

        // Once trust is removed, nothing is left for fakeHome to spoof, so the next scan ends in
        // NO_THREAT. Only the last event is checked, because a start precedes it.
        client.removeTrustedAP(trusted.get(0));
        assertEquals(0, client.getTrustedAPs().size());
        client.scan();
        Host.idle();
        assertEquals("NO_THREAT", heard.events.get(heard.events.size() - 1));
    }

    @Test
    public void deauthNamesTheAccessPointTheDeviceConnectedTo() {
        host.wifiOn(Arrays.asList(home, cafe));
        Heard heard = new Heard();
        connect(heard, false);
        // The deauth report is named after this connected access point, not anything in the raised
        // event.
        host.connectTo(home);
        heard.take();
        ShadowWifiAuditorServiceImpl.raiseDeauth(7, 80);
        Host.idle();
        // The second raised argument reaches the listener as the mode. The SSID arrives wrapped in
        // quotes, unlike the SSIDs in scan results.
        assertEquals(Arrays.asList("deauth bssid=a4:2b:b0:11:22:33 ssid=\"HomeNet\" 80"), heard.take());
    }

    @Test
    public void legacyClientGetsScanStartAndV1Results() throws Exception {
        host.wifiOn(Arrays.asList(home, cafe));
        IServiceManager manager = IServiceManager.Stub.asInterface(host.binder);
        int[] status = new int[1];
        IWifiAuditorService v1 = IWifiAuditorService.Stub.asInterface(
                manager.getService("wifi-service", new byte[0], status));
        assertEquals(ConnectionStatus.CONNECTED.ordinal(), status[0]);
        List<String> heard = new ArrayList<>();
        v1.registerCallback(new IWifiAuditorServiceCallback.Stub() {
            public void onScanStart() {
                heard.add("start");
            }
            public void onConnectionStatusUpdate(int s) {
                heard.add("status " + s);
            }
            // v1 hands a result code and confidence instead of an enum, with entries as
            // IWifiScanResult.
            public void onScanResultsAvailable(int result, float confidence, List<IWifiScanResult> list) {
                heard.add(result + " " + confidence);
                for (IWifiScanResult r : list) {
                    heard.add(r.getSSID() + "/" + r.getBSSID() + "=" + r.getAnalysis() + " " + r.getConfidence());
                }
            }
        });
        Host.idle();
        // the v1 client trusts every new access point, so a later spoof of one is a threat
        host.wifiOn(Arrays.asList(home, fakeHome));
        // Only findings are listed. The first scan gives result 0 and no entries. The second gives
        // result 1, and fakeHome appears twice, once as the ML finding at 0.9 and once as
        // BSSID_SPOOFING at 100.
        assertEquals(Arrays.asList("start", "0 100.0", "start", "1 100.0",
                "HomeNet/de:ad:be:ef:00:01=ML_MALICIOUS 0.9", "HomeNet/de:ad:be:ef:00:01=BSSID_SPOOFING 100.0"), heard);
    }

    @Test
    public void wifiStateChangesAndConnectionsStartScans() {
        host.wifiOn(Arrays.asList(home, cafe));
        Heard heard = new Heard();
        connect(heard, false);
        heard.take();
        // Turning Wi-Fi off starts a scan that ends in WIFI_DISABLED instead of results.
        host.wifiOff();
        assertEquals(Arrays.asList("start", "WIFI_DISABLED"), heard.take());
        host.wifiOn(Arrays.asList(home, cafe));
        assertEquals(Arrays.asList("start", "NO_THREAT"), heard.take());
        host.connectTo(home);
        assertEquals(Arrays.asList("start", "NO_THREAT"), heard.take());
        // Associating with home starts a scan, and home, the first result, is marked as the
        // associated one.
        assertTrue(heard.results.get(0).wasAssociated());
    }

    @Test
    public void timedScansRestartOnNetworkChangeAndLostConnectivity() {
        host.wifiOn(Arrays.asList(home));
        Heard heard = new Heard();
        connect(heard, false);
        heard.take();
        // the short timer (5 min, +-25%) fires once; the medium one (30 min) follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(Arrays.asList("start", "NO_THREAT"), heard.take());
        // No further scan in the next eight minutes, since the schedule has moved on to the
        // 30-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(0, heard.take().size());

        // a new network restarts the schedule at the short timer
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(Arrays.asList("start", "NO_THREAT"), heard.take());

        // so does lost connectivity, on the same network
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(Arrays.asList("start", "NO_THREAT"), heard.take());
    }

    @Test
    public void engineErrorsGiveUnsupportedOrNoThreat() {
        host.wifiOn(Arrays.asList(home, fakeHome));
        Heard heard = new Heard();
        connect(heard, false);
        heard.take();
        // The engine is read from the binder's private field so that its error handler can be
        // called directly.
        WifiAuditorServiceImpl engine = ReflectionHelpers.getField(host.binder, "wifiAuditor");
        scanError(engine, 2); // SCAN_TIMEOUT_ERROR
        assertEquals(Arrays.asList("NO_THREAT"), heard.take());
        scanError(engine, 1); // MINK_LOWI_IPC_ERROR: the device cannot scan
        assertEquals(Arrays.asList("SERVICE_UNSUPPORTED"), heard.take());
        // no WIFI_DISABLED replies on an unsupported device, until the engine reports no error
        host.wifiOff();
        assertEquals(0, heard.take().size());
        // Error 0 clears the unsupported state, so the later Wi-Fi on and off give a scan result
        // and then WIFI_DISABLED again.
        scanError(engine, 0);
        host.wifiOn(Arrays.asList(home));
        host.wifiOff();
        assertEquals(Arrays.asList("start", "NO_THREAT", "start", "WIFI_DISABLED"), heard.take());
    }

    @Test
    public void eachClientHasItsOwnScansAndTrust() throws Exception {
        host.wifiOn(Arrays.asList(home));
        Heard a = new Heard();
        Heard b = new Heard();
        // Two clients with different byte arrays; only A has a feedback delegate.
        WifiAuditorService2 clientA = new WifiAuditorService2(host.app, a, a, new byte[] {1});
        WifiAuditorService2 clientB = new WifiAuditorService2(host.app, b, new byte[] {2});
        clientA.connect();
        clientB.connect();
        Host.idle();
        assertEquals(Arrays.asList("CONNECTED", "start", "feedback HomeNet", "NO_THREAT"), a.take());
        assertEquals(Arrays.asList("CONNECTED", "start", "NO_THREAT"), b.take());
        // without a delegate the access point is answered as not trusted, and not asked again
        clientB.scan();
        Host.idle();
        assertEquals("HomeNet/a4:2b:b0:11:22:33=NEW_ASSOCIATION", b.analysis());
        // B's list is empty and A's holds HomeNet, so trust is kept per client.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(clientB.getTrustedAPs().size(), clientA.getTrustedAPs().size()));
        clientA.scan();
        Host.idle();
        assertEquals(Arrays.asList("start", "NO_THREAT"), a.take());
        assertEquals("HomeNet/a4:2b:b0:11:22:33=TRUSTED", a.analysis());
        // These events come from B's own scan above, which were never taken; A's scan reaches only
        // A, as the Wi-Fi-off case below confirms.
        assertEquals(Arrays.asList("start", "NO_THREAT"), b.take());

        host.wifiOff();
        a.take();
        b.take();
        clientA.scan();
        Host.idle();
        assertEquals(Arrays.asList("start", "WIFI_DISABLED"), a.take());
        assertEquals(0, b.take().size());
        // a status from a newer service, which this client does not know
        IWifiAuditorServiceCallback2 callback = ReflectionHelpers.getField(clientA, "callback");
        // One past the last known ConnectionStatus ordinal, which the client reports as
        // UNKNOWN_AUTH_FAILURE.
        callback.onConnectionStatusUpdate(ConnectionStatus.values().length);
        Host.idle();
        assertEquals(Arrays.asList("UNKNOWN_AUTH_FAILURE"), a.take());

        // a client that left hears nothing more
        clientB.disconnect();
        // disconnect clears isConnected at once, before any idle.
        assertFalse(clientB.isConnected());
        Host.idle();
        b.take();
        // A shared trigger such as Wi-Fi turning on still scans for A but no longer reaches the
        // departed B.
        host.wifiOn(Arrays.asList(home));
        assertEquals(Arrays.asList("start", "NO_THREAT"), a.take());
        assertEquals(0, b.take().size());
        assertTrue(clientA.isActiveDelegate(a));
        clientA.disconnect();
        // disconnect also ends A's delegate.
        assertFalse(clientA.isActiveDelegate(a));
    }

    /**
     * Calls the engine's private onScanError with an empty string, the given error code and 0,
     * then idles so that the listeners hear the outcome.
     */
    private static void scanError(WifiAuditorServiceImpl engine, int error) {
        ReflectionHelpers.callInstanceMethod(engine, "onScanError", ClassParameter.from(String.class, ""),
                ClassParameter.from(int.class, error), ClassParameter.from(int.class, 0));
        Host.idle();
    }
}
