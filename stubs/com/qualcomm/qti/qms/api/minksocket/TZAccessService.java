/*
 * Stand-in for the device's TZ access service (IMinkSocketFd), which hands an app a Mink socket to
 * TrustZone. request opens a socket to the TrustZone that it serves (here: the client
 * environment, whatever object name is asked), notes which TrustZone the descriptor leads to and
 * fills info[0] with the socket's type. The Mink native stand-in (ShadowMinkSocketFdInternals)
 * finds TrustZone by the descriptor.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.qualcomm.qti.mink.TrustZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TZAccessService extends IMinkSocketFd.Stub {
    /** The type of a Mink socket to TrustZone. */
    static final int MINK_SOCKET = 1;
    private static final Map<Integer, TrustZone> SOCKETS = new ConcurrentHashMap<>();

    private final TrustZone trustZone;
    /** TrustZone's ends of the sockets handed out. */
    private final List<ParcelFileDescriptor> ownEnds = new ArrayList<>();

    public TZAccessService(TrustZone trustZone) {
        this.trustZone = trustZone;
    }

    /** The TrustZone that the descriptor is a Mink socket to, or null. */
    static TrustZone trustZone(int fd) {
        return SOCKETS.get(fd);
    }

    @Override
    public ParcelFileDescriptor request(String name, int[] info) throws RemoteException {
        try {
            ParcelFileDescriptor[] ends = ParcelFileDescriptor.createPipe();
            ownEnds.add(ends[1]);
            SOCKETS.put(ends[0].getFd(), trustZone);
            info[0] = MINK_SOCKET;
            return ends[0];
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
