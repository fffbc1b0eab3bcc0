/*
 * Exercises the cellular reports, policy management and ARP monitor clients of the SDK against a
 * Host with a trust zone. Without a granting TZ access service, connect ends in a licence error.
 * One Heard object implements all three listener interfaces and turns each callback into a string
 * on a blocking queue. Tests assert exact messages in order with next(), and assert silence with a
 * timed poll that must return null. Tests that need a granted client either install a TZ access
 * service over grantingTrustZone, or swap a client's private proxy through ReflectionHelpers for
 * one backed by a local TA on the shared trustZone.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import static com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.PolicyMgmtSubOpCode.INT_LTE_COUNTERMEASURE_MAX;
import static com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.PolicyMgmtSubOpCode.STR_LTE_CM_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.qualcomm.qti.mink.ConnectionSecurityTa;
import com.qualcomm.qti.mink.ICellularSDKListener;
import com.qualcomm.qti.mink.IConnectionSecurity;
import com.qualcomm.qti.mink.IQWESTAServices;
import com.qualcomm.qti.mink.ITrustedReport;
import com.qualcomm.qti.mink.TrustZone;
import com.qualcomm.qti.mink.TrustedReportTa;
import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.minksocket.TZAccessService;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.CellularReportTypes;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.CellularSecurityException;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.FeatureID;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSecurityFeaturesTest {
    /**
     * Passed as the certificate argument of every client built here; no test checks what is done
     * with its bytes.
     */
    private static final byte[] CERT = {1, 2, 3};
    /**
     * The policy calls take sub-opcodes as chars, so the int from getVal is narrowed here; Heard
     * casts them back to int when printing.
     */
    private static final char MAX = (char) INT_LTE_COUNTERMEASURE_MAX.getVal();
    private static final char CM_POLICY = (char) STR_LTE_CM_POLICY.getVal();

    private final Host host = new Host();
    /**
     * Built in a field initializer, so host.trustZone() runs before every test, including those
     * that later install their own TZ access service.
     */
    private final TrustZone trustZone = host.trustZone();
    private final Heard heard = new Heard();

    @Test
    public void reportsConnectMeetsTheRefusingLicence() throws Exception {
        CellularSecurityReports reports = new CellularSecurityReports(host.app, heard, CERT);
        assertTrue(reports.connect());
        Host.idle();
        // connect() returned true although the licence refuses; the refusal arrives only later, as
        // an onConnectionError.
        assertEquals("connection error No licenses available", heard.next());
        assertFalse(reports.isConnected());

        reports.getCellularReport(CellularReportTypes.CSR_REPORT);
        // A report request on the unconnected client is answered with a connection error instead
        // of a report; only the message prefix is fixed.
        assertTrue(heard.next().startsWith("connection error"));
        // A null from the three-second poll proves that no further callback, such as a late
        // report, follows the error.
        assertNull(heard.events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void reportBehindTheLicenceIsBuiltFromTheDeviceCellAndPolicies() throws Exception {
        // One registered LTE cell with MCC 310, MNC 260, TAC 77 and CI 4660, which the expected
        // report text repeats.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setAllCellInfo(List.of(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder
                        .newBuilder().setMcc("310").setMnc("260").setTac(77).setCi(4660).build()).build()));
        // Stores a string policy through a ConnectionSecurityTa on the shared trustZone; the
        // TrustedReportTa below uses the same trustZone, and the expected report lists this
        // policy.
        grantedPolicy().cellularSetPolicyMgmtStr(CM_POLICY, (byte) 1, "block".getBytes(StandardCharsets.UTF_8));
        CellularSecurityReports reports = new CellularSecurityReports(host.app, heard, CERT);
        reports.connect();
        Host.idle();
        // Discards the licence refusal; the report proxy is then set directly, and the request
        // below succeeds although the connection was refused.
        heard.next();
        ReflectionHelpers.setField(reports, "trustedReportProxy",
                new ITrustedReport.Proxy(new ITrustedReport.MinkObject(new TrustedReportTa(trustZone))));

        reports.getCellularReport(CellularReportTypes.CSR_REPORT);
        assertEquals("report CSR_REPORT type=8 cell mcc=310 mnc=260 tac=77 ci=4660 policies {15/1=block}",
                heard.next());
    }

    @Test
    public void reportsGrantedBehindTheLicenceFetchEachTypeAskedUntilDisconnected() throws Exception {
        // Installs a TZ access service over grantingTrustZone, so connect reaches the granting TAs
        // instead of the refusing licence.
        host.tzAccess(new TZAccessService(grantingTrustZone()));
        CellularSecurityReports reports = new CellularSecurityReports(host.app, heard, CERT);
        reports.connect();
        Host.idle();
        assertEquals("connected", heard.next());
        assertTrue(reports.isConnected());

        // two requests in quick succession, each fetched after its own delay
        reports.getCellularReport(CellularReportTypes.CSR_REPORT);
        // The two reports may arrive in either order, so they are compared as a set; "cell none"
        // and "policies {}" follow from this test setting no cell info and storing no policy.
        reports.getCellularReport(CellularReportTypes.CDR_REPORT);
        assertEquals(Set.of("report CSR_REPORT type=8 cell none policies {}",
                "report CDR_REPORT type=16 cell none policies {}"), Set.of(heard.next(), heard.next()));

        // After disconnect, a request fails with "Mink not connected", and the poll below shows
        // nothing else follows.
        reports.disconnect();
        assertFalse(reports.isConnected());
        reports.getCellularReport(CellularReportTypes.CSR_REPORT);
        assertEquals("connection error Mink not connected", heard.next());
        assertNull(heard.events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void policyGrantedBehindTheLicenceGetsItsFeaturesFromTheWholeKeyUntilDisconnected() throws Exception {
        host.tzAccess(new TZAccessService(grantingTrustZone()));
        CellularSecurityPolicyMgmt policy = new CellularSecurityPolicyMgmt(host.app, heard, CERT);
        policy.connect();
        Host.idle();
        // The TA's key holds EFS_CONTROL and 9, but only EFS_CONTROL is listed, so the unknown
        // feature is dropped and the connection still succeeds.
        assertEquals("connected [EFS_CONTROL]", heard.next());
        assertTrue(policy.isConnected());

        policy.disconnect();
        assertFalse(policy.isConnected());
        // A set-int after disconnect yields only the connection error; the one-second poll
        // confirms no set result comes later.
        policy.cellularSetPolicyMgmtInt(MAX, (byte) 1, 42);
        assertEquals("connection error Mink not connected", heard.next());
        assertNull(heard.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void policyConnectMeetsTheRefusingLicenceAndTheSessionServesNothing() throws Exception {
        CellularSecurityPolicyMgmt policy = new CellularSecurityPolicyMgmt(host.app, heard, CERT);
        assertTrue(policy.connect());
        Host.idle();
        // A refused policy connect is heard twice, first as an error value and then as the licence
        // error, whereas the refused reports client above hears only the licence error.
        assertEquals("connection error Error val: 11", heard.next());
        assertEquals("connection error No licenses available", heard.next());
        assertFalse(policy.isConnected());

        policy.cellularSetPolicyMgmtInt(MAX, (byte) 1, 42);
        // The session left by the refused connect still takes the call, which fails with an
        // InvokeException carrying the same number as the first connection error.
        assertTrue(heard.next().endsWith("InvokeException, err=11"));
    }

    @Test
    public void policyBehindTheLicenceAnswersEachRequestByItsNonce() throws Exception {
        CellularSecurityPolicyMgmt policy = grantedPolicy();
        // Each call waits for its own answer through next() before the next call is made, so every
        // expectation belongs to the call just above it.
        policy.cellularSetPolicyMgmtInt(MAX, (byte) 1, 42);
        assertEquals("set int", heard.next());
        // An int set on the string-policy sub-opcode is answered with an error value instead of
        // "set int".
        policy.cellularSetPolicyMgmtInt(CM_POLICY, (byte) 1, 5);
        assertEquals("set int error Error val: -6", heard.next());
        // Reads back the 42 set above for the same sub-opcode and ASID 1; Heard prints the
        // sub-opcode as a number.
        policy.cellularGetPolicyMgmtInt(MAX, (byte) 1);
        assertEquals("get int 12/1=42", heard.next());
        // Nothing was set for ASID 2, and the get is answered with an error value.
        policy.cellularGetPolicyMgmtInt(MAX, (byte) 2);
        assertEquals("get int error Error val: -13", heard.next());
    }

    @Test
    public void arpMonitorIsAnsweredInvalidRequest() throws Exception {
        ArpMonitorServiceInternals arp = new ArpMonitorServiceInternals(host.app, heard, CERT);
        assertTrue(arp.connect());
        Host.idle();
        // This client reports the refusal as a status update rather than a connection error, and
        // is left unconnected.
        assertEquals("status INVALID_REQUEST", heard.next());
        assertFalse(arp.isConnected());

        // a status this client does not know, as a newer service may send
        IArpMonitorServiceCallback callback = ReflectionHelpers.getField(arp, "callback");
        // values().length is one past the last ordinal: with n constants, valid ordinals are 0 to
        // n-1, so n is out of range, and the client maps it to UNKNOWN_AUTH_FAILURE.
        callback.onConnectionStatusUpdate(ConnectionStatus.values().length);
        Host.idle();
        assertEquals("status UNKNOWN_AUTH_FAILURE", heard.next());

        // reports are equal by their status, so a set keeps one of them
        assertEquals(1, new HashSet<>(Arrays.asList(new IArpMonitorReport(1, "10.0.0.1", "a", "b"),
                new IArpMonitorReport(1, "10.0.0.2", "c", null))).size());
    }

    /**
     * TrustZone as it answers a client that the licence grants: the QWES services hand out the
     * trusted report service, and the Connection Security TA connects with a key of two ints, a
     * feature and one this SDK does not know.
     */
    private TrustZone grantingTrustZone() {
        // Every open yields one of two objects: uid 120 gets the IQWESTAServices object, and any
        // other uid gets a connection security TA.
        return new TrustZone(host.app) {
            @Override
            public IMinkObject open(int uid) throws IMinkObject.InvokeException {
                TrustZone zone = this;
                if (uid == 120) {
                    // Ignores the request data and id and fills the first out-object slot with a
                    // trusted report service over this same zone.
                    return new IQWESTAServices.MinkObject((data, id, objects) ->
                            objects[0] = new ITrustedReport.MinkObject(new TrustedReportTa(zone)));
                }
                // The TA is built with a null listener because the overridden connect answers
                // through the listener argument it receives.
                return new IConnectionSecurity.MinkObject(new ConnectionSecurityTa(zone, null) {
                    @Override
                    public void connect(int nonce, byte[] cookie, IMinkObject listener, int[][] key, int keyLength)
                            throws IMinkObject.InvokeException {
                        // key is an out parameter: its first row becomes the two-int key,
                        // EFS_CONTROL followed by a value the SDK has no FeatureID for.
                        key[0] = new int[] {FeatureID.EFS_CONTROL.getVal(), 9};
                        // Success is sent with the nonce of this connect request, so the client
                        // can match the answer to it.
                        new ICellularSDKListener.Proxy(listener).onSuccess(nonce);
                    }
                });
            }
        };
    }

    /** A policy client whose refused connection the test replaces by a granted one, as the licence would. */
    private CellularSecurityPolicyMgmt grantedPolicy() throws Exception {
        CellularSecurityPolicyMgmt policy = new CellularSecurityPolicyMgmt(host.app, heard, CERT);
        policy.connect();
        Host.idle();
        // Drops the refusal events from connect, so a test's first next() returns the answer to
        // its first policy call.
        heard.events.clear();
        ICellularSDKListener.MinkObject sdkListener =
                new ICellularSDKListener.MinkObject(policy.new CellularSDKListenerDefined());
        // Replaces the proxy left by the refused connect with one backed by a local
        // ConnectionSecurityTa on the shared trustZone.
        ReflectionHelpers.setField(policy, "connectionSecurityProxy", new IConnectionSecurity.Proxy(
                new IConnectionSecurity.MinkObject(new ConnectionSecurityTa(trustZone, sdkListener))));
        return policy;
    }

    private static final class Heard implements CellularSecurityReportsListener,
            CellularSecurityPolicyMgmtListener, ArpMonitorListener {
        /**
         * An unbounded thread-safe queue, so callbacks arriving on any thread add without
         * blocking.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Returns null after ten seconds instead of throwing, so a missing event shows up as
            // an assertion mismatch.
            return events.poll(10, TimeUnit.SECONDS);
        }

        public void onConnected() {
            events.add("connected");
        }
        /**
         * Uses ArrayList's toString for the features, giving text such as "connected
         * [EFS_CONTROL]".
         */
        public void onConnected(ArrayList<FeatureID> features) {
            events.add("connected " + features);
        }
        public void onConnectionError(CellularSecurityException e) {
            events.add("connection error " + e.getMessage());
        }
        public void onGetCellularReport(CellularReportTypes type, byte[] report) {
            events.add("report " + type + " " + new String(report, StandardCharsets.UTF_8));
        }
        public void onGetCellularReportError(CellularSecurityException e) {
            events.add("report error " + e.getMessage());
        }
        public void onCellularGetPolicyMgmtInt(char subOpcode, byte asid, int value) {
            // The cast makes the sub-opcode print as a number rather than as a character.
            events.add("get int " + (int) subOpcode + "/" + asid + "=" + value);
        }
        public void onCellularGetPolicyMgmtIntError(CellularSecurityException e) {
            events.add("get int error " + e.getMessage());
        }
        public void onCellularPolicyMgmtSetInt() {
            events.add("set int");
        }
        public void onCellularPolicyMgmtSetIntError(CellularSecurityException e) {
            events.add("set int error " + e.getMessage());
        }
        public void onConnectionStatusUpdate(ConnectionStatus status) {
            events.add("status " + status);
        }
        public void onScanStart() {
            events.add("scan start");
        }
        public void onScanResultsAvailable(ArpMonitorResult result, float score, ArpMonitorReport analysis) {
            // Only the result is recorded; score and analysis are not.
            events.add("scan " + result);
        }
    }
}
