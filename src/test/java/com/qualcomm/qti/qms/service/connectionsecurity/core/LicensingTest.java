/*
 * Tests IServiceManager.getService for the four served names under the licence check. A caller
 * with the app's own uid and signature gets each service with CONNECTED, even when its certificate
 * is empty. A foreign uid gets null and UNKNOWN_AUTH_FAILURE. With a non-empty certificate the
 * licence is consulted, which ShadowAPLicensing.calls counts. A null or empty certificate is
 * refused before any licence call.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;
import com.qualcomm.qti.qms.service.connectionsecurity.ShadowAPLicensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
    /**
     * Both tests loop over these names.
     */
    private static final String[] SERVED =
            {"wifi-service2", "wifi-service", "cellular-monitor", "update-service"};
    private static final int FOREIGN_UID = 10123;

    @Test
    public void callerSignedLikeTheServiceGetsEachService() throws Exception {
        Host host = new Host();
        IServiceManager manager = IServiceManager.Stub.asInterface(host.binder);
        for (String name : SERVED) {
            int[] status = new int[1];
            // An empty certificate is enough here because the caller is signed like the service;
            // the foreign caller below is refused with the same empty array.
            assertNotNull(name, manager.getService(name, new byte[0], status));
            assertEquals(name, ConnectionStatus.CONNECTED.ordinal(), status[0]);
        }
        host.stop();
    }

    @Test
    public void foreignCallerMeetsTheRefusingLicenceAndStartsNoTelemetry() throws Exception {
        Host host = new Host();
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = "com.example.foreign";
        foreign.signatures = new Signature[] {new Signature("f0e1")};
        foreign.applicationInfo = new ApplicationInfo();
        foreign.applicationInfo.packageName = foreign.packageName;
        foreign.applicationInfo.uid = FOREIGN_UID;
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.installPackage(foreign);
        pm.setPackagesForUid(FOREIGN_UID, "com.example.foreign");
        IServiceManager manager = IServiceManager.Stub.asInterface(host.binder);
        // Binder calls now appear to come from the foreign uid. The uid is restored in finally, so
        // stop and later calls run as the app even after a failed assertion.
        ShadowBinder.setCallingUid(FOREIGN_UID);
        try {
            for (String name : SERVED) {
                int[] status = new int[1];
                int before = ShadowAPLicensing.calls;
                // A non-empty certificate, which reaches the licence check and is refused there.
                assertNull(name, manager.getService(name, new byte[] {0x30, 0x01}, status));
                assertEquals(name, ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal(), status[0]);
                assertTrue(name, ShadowAPLicensing.calls > before);
            }
            for (byte[] cert : new byte[][] {null, new byte[0]}) {
                int[] status = new int[1];
                int before = ShadowAPLicensing.calls;
                assertNull(manager.getService("wifi-service2", cert, status));
                assertEquals(ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal(), status[0]);
                // The licence count is unchanged, because the refusal comes before licensing.
                assertEquals(before, ShadowAPLicensing.calls);
            }
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        // Pending work is run first, so a telemetry start queued by the refused calls would show.
        Host.idle();
        assertFalse(host.telemetry.isInitialized());
        host.stop();
    }
}
