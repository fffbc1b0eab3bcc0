/*
 * One test checks that creating the service posts notification 0 with its title. The binder is a
 * ServiceManagerImpl that, for a name it does not serve, returns null and writes INVALID_REQUEST
 * into the status out-array.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSecurityServiceTest {
    @Test
    public void startPostsNotificationAndServesOnlyKnownNames() throws Exception {
        Host host = new Host();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(0);
        assertEquals("Connection Security Service Enabled Device",
                shadowOf(posted).getContentTitle().toString());

        assertTrue(host.binder instanceof ServiceManagerImpl);
        IServiceManager manager = IServiceManager.Stub.asInterface(host.binder);
        int[] status = new int[1];
        // status is an out-parameter: getService writes a ConnectionStatus ordinal into its single
        // slot.
        assertNull(manager.getService("dns-service", new byte[] {1}, status));
        assertEquals(ConnectionStatus.INVALID_REQUEST.ordinal(), status[0]);
        host.stop();
    }
}
