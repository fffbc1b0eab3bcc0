/*
 * Checks the update service as a client reaches it through the service manager's binder. A
 * callback registered on it hears the enabled state, and the saved user preference reads back
 * differently before and after each save. Telemetry starts and stops with that preference.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService;
import com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Test
    public void preferencesRoundTripAndCallbackHearsTelemetryBoundAndUnbound() throws Exception {
        Host host = new Host();
        // getService fills this one-slot array with the ConnectionStatus ordinal as an
        // out-parameter, beside the binder it returns.
        int[] status = new int[1];
        IUpdateService update = IUpdateService.Stub.asInterface(IServiceManager.Stub
                .asInterface(host.binder).getService("update-service", new byte[0], status));
        assertEquals(ConnectionStatus.CONNECTED.ordinal(), status[0]);
        List<Boolean> heard = new ArrayList<>();
        update.registerCallback(new IUpdateServiceCallback.Stub() {
            @Override
            public void onUpdateServiceStateChanged(boolean enabled) {
                heard.add(enabled);
            }
        });
        // The asserts below read telemetry and the callback list only after this idle, so they
        // expect the bind and the callback delivery to have been run by it.
        Host.idle();
        assertTrue(host.telemetry.isInitialized());
        assertEquals(List.of(true), heard);

        // A fresh host reads 2 before any save, while saves read back as 0 (false) and 1 (true),
        // so the first value stays apart from both saved choices.
        assertEquals(2, update.getUserPrefsForUpdateService());
        update.setUserPrefsForUpdateService(false);
        Host.idle();
        assertEquals(0, update.getUserPrefsForUpdateService());
        assertFalse(host.telemetry.isInitialized());
        assertEquals(List.of(true, false), heard);
        update.setUserPrefsForUpdateService(true);
        Host.idle();
        assertEquals(1, update.getUserPrefsForUpdateService());
        assertEquals(List.of(true, false, true), heard);
        host.stop();
    }
}
