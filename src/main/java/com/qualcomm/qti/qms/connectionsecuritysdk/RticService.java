package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This service represents a facility that can be used to interact with the RTIC service.
 */
public class RticService extends RticServiceInternals {

    /** @hide */
    public RticService( Context context ) {
        super( context );
    }

    /**
     * Request connection to the running instance of the RTIC service.
     * @see RticService#waitForConnection(long, TimeUnit) to block until the service is ready to
     * handle requests for data.
     */
    @Override
    public boolean connect() {
        // This class adds no behavior; every override calls RticServiceInternals unchanged, so
        // behavior changes belong there.
        return super.connect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public byte[] getRticDataCbor( long context ) throws RemoteException {
        return super.getRticDataCbor( context );
    }

    @Override
    public String getRticDataJson( long context ) throws RemoteException,
        UnsupportedEncodingException {
        return super.getRticDataJson( context );
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    public void requestRticData( long event, RticCborListener listener ) {
        // The forms without a timeout wait up to 15 seconds for the connection on a new thread and
        // return to the caller at once.
        super.requestRticData( event, listener );
    }

    @Override
    public boolean waitForConnection( long timeout, TimeUnit units ) throws InterruptedException,
        TimeoutException {
        // Returns false, rather than throwing, when setup finished without a connected service;
        // throws TimeoutException when setup did not finish in time.
        return super.waitForConnection( timeout, units );
    }

    @Override
    public void requestRticData( long event, RticJsonListener listener ) {
        super.requestRticData( event, listener );
    }

    @Override
    public void requestRticData( long event, long timeout, TimeUnit unit, RticJsonListener
        listener ) {
        super.requestRticData( event, timeout, unit, listener );
    }

    @Override
    public void requestRticData( long event, long timeout, TimeUnit unit, RticCborListener
        listener ) {
        super.requestRticData( event, timeout, unit, listener );
    }
}
