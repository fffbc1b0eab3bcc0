/*
 * Checks MinkSocketFd's connect and disconnect against a Host whose TZ access service each test
 * sets up. Every ConnectionListener callback is appended, in order, to one shared list. Each test
 * can then assert the exact sequence it heard, by index or as a whole list. The listener's state
 * is read only after Host.idle() has run.
 */
package com.qualcomm.qti.qms.api.minksocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.qualcomm.qti.mink.IClientEnv;
import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.service.connectionsecurity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MinkSocketFdTest {
    private final Host host = new Host();
    /**
     * Holds callback arguments in arrival order: the IMinkObject from onConnect, the string
     * "disconnected" from onDisconnect, or a ConnectionError.
     */
    private final List<Object> heard = new ArrayList<>();
    private final MinkSocketFd.ConnectionListener listener = new MinkSocketFd.ConnectionListener() {
        public void onConnect(IMinkObject object) {
            heard.add(object);
        }
        public void onDisconnect() {
            heard.add("disconnected");
        }
        public void onConnectionError(MinkSocketFd.ConnectionError error) {
            heard.add(error);
        }
    };

    @Test
    public void connectHandsOverTrustZonesOpenerAndDisconnectEnds() throws Exception {
        host.trustZone();
        MinkSocketFd socket = new MinkSocketFd(host.app, listener);
        assertTrue(socket.connect());
        // connect() returning true is checked at once, but the connected state and the onConnect
        // object are read only after idling.
        Host.idle();
        assertTrue(socket.isConnected());
        IMinkObject opener = (IMinkObject) heard.get(0);
        assertFalse(opener.isNull());
        // The object handed to onConnect is wrapped as an IClientEnv, and a non-null result from
        // open shows it answers open calls.
        assertNotNull(new IClientEnv.Proxy(opener).open(275));

        socket.disconnect();
        // No idle comes between disconnect and this check, so onDisconnect must already have been
        // heard when disconnect returns.
        assertEquals("disconnected", heard.get(1));
        assertFalse(socket.isConnected());
    }

    @Test
    public void noMinkSocketIsObjectInvalidAndADeadServiceARemoteError() {
        // A regular file rather than a Mink socket; the first stub hands out a read-only
        // descriptor to it.
        File plain = new File(host.app.getFilesDir(), "plain");
        host.tzAccess(new IMinkSocketFd.Stub() {
            public ParcelFileDescriptor request(String name, int[] info) {
                try {
                    plain.createNewFile();
                    return ParcelFileDescriptor.open(plain, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (Exception e) {
                    // request declares no checked exceptions, so a failure to create or open the
                    // file is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        new MinkSocketFd(host.app, listener).connect();
        Host.idle();
        host.tzAccess(new IMinkSocketFd.Stub() {
            public ParcelFileDescriptor request(String name, int[] info) throws RemoteException {
                // DeadObjectException is a RemoteException, standing for a service that died
                // during the call.
                throw new DeadObjectException();
            }
        });
        new MinkSocketFd(host.app, listener).connect();
        Host.idle();
        // Exactly two entries means neither connect reached onConnect, and their order ties
        // OBJECT_INVALID to the plain file and REMOTE_ERROR to the dead service.
        assertEquals(List.of(MinkSocketFd.ConnectionError.OBJECT_INVALID,
                MinkSocketFd.ConnectionError.REMOTE_ERROR), heard);
    }
}
