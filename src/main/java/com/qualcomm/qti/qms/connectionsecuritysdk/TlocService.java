package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This service represents a facility that can be used to interact with the HAVEN Trusted Location
 * service.
 * @hide
 */

public class TlocService extends TlocServiceInternals {

    /** @hide */
    public TlocService( Context context ) {
        super( context );
    }

    /**
     * Request connection to the running instance of the HAVEN Trusted Location service.
     */
    @Override
    public boolean connect() {
        // Each override calls TlocServiceInternals unchanged, so this class adds no behavior of
        // its own.
        return super.connect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public void getTrustedLocation(TlocListener listener) {
        super.getTrustedLocation(listener);
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    public void tlocWarmUp(TlocListener listener) {
        super.tlocWarmUp(listener);
    }

    @Override
    public boolean waitForConnection( final long timeout, final  TimeUnit timeUnit ) throws
        InterruptedException, TimeoutException {
        return super.waitForConnection( timeout, timeUnit );
    }
}
