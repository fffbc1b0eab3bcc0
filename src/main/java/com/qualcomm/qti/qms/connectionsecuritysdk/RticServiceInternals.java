package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * RticServiceInternals provides methods to interact with the running rtic service.
 * @hide
 */

public class RticServiceInternals extends ConnectionSecurityFeature {

    // Mink IPC status values reported by the service
    private static final int MINK_IPC_FAILED = 1;
    /**
     * Zero means the IPC succeeded; any other value that is neither constant is reported as an
     * unknown remote exception.
     */
    private static final int MINK_CBOR_FAILED = 2;

    /** @hide */
    private final Phaser mConnectionPhaser = new Phaser( 1 );
    private IRticService mRticService;
    public static final String SERVICE_NAME = "rtic";

    /**
     * Callback for when the service has connected/disconnected.
     * @hide
     */
    private class RticServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
            // Reset first so that a failed lookup leaves no stale service proxy and reports
            // UNKNOWN_AUTH_FAILURE.
            mRticService = null;
            mConnectionStatus = ConnectionStatus.UNKNOWN_AUTH_FAILURE;
            try {
                // A one-element array serves as an out parameter that getService fills with the
                // status.
                final int[] conStatus = new int[ 1 ];
                final IServiceManager sm =
                    IServiceManager.Stub.asInterface( serviceBinder );
                final IBinder binder = sm.getService( SERVICE_NAME,
                                                      mClientCertificate, conStatus );

                // The status is used as a ConnectionStatus ordinal, so the enum order must match
                // the numbering the service reports.
                mConnectionStatus = ConnectionStatus.values()[ conStatus[ 0 ] ];

                if( ConnectionStatus.CONNECTED == mConnectionStatus ) {
                    mRticService = IRticService.Stub.asInterface( binder );
                }
                else {
                    // Any status other than CONNECTED is raised here and stored in
                    // mConnectionError, where the async task picks it up and hands it to the
                    // listeners.
                    throw new SecurityException( mConnectionStatus.toString() );
                }
            }
            catch( Exception error ) {
                 // Whether setup succeeded or failed, the single party registered at construction
                 // then arrives and deregisters, ending phase 0 and releasing waitForConnection.
                 mConnectionError = error;
            }

            // completed the setup operation
            mConnectionPhaser.arriveAndDeregister();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            mConnectionStatus = ConnectionStatus.DISCONNECTED;
            // setup next potential configuration encounter
            mConnectionPhaser.register();
            mRticService = null;
        }

        private ConnectionStatus mConnectionStatus =
            ConnectionStatus.DISCONNECTED;
        /**
         * Volatile so an error written on the binder callback thread is visible to the worker
         * thread that reads it.
         */
        public volatile Exception mConnectionError = null;
    }


    /** @hide */
    @Override
    protected void releaseResources() {
        // Nothing to release.
    }

    /**
     * @param context
     * @hide
     */
    public RticServiceInternals( Context context ) {
        super( context, null );
        // The connection callback is installed here, so it must exist before connect() is first
        // called.
        this.mServiceConnection = new RticServiceConnection();
    }

    /**
     * Internal method to synchronously fetch RTIC data from the service.
     *
     * @param event   RTIC metadata events.
     * @param asJson  boolean marker indicating json (as opposed to cbor data format)
     */
    private byte[] getRticData( long event, boolean asJson ) throws RemoteException {
        // isConnected only checks for a service proxy, which is set only after the manager
        // reported CONNECTED.
        if( !this.isConnected() ) {
            throw new RemoteException( "RTIC service is not connected" );
        }

        // prepare return state
        int[] mink_ipc_status = new int[ 1 ];
        int[] rtic_status = new int[ 1 ];

        byte[] result = mRticService.getRticData( event, mink_ipc_status, rtic_status, asJson );

        // The Mink status is checked first; any non-zero value throws before rtic_status is looked
        // at.
        if( MINK_IPC_FAILED == mink_ipc_status[ 0 ] ) {
            throw new RemoteException( "Mink IPC failed" );
        }
        else if( MINK_CBOR_FAILED == mink_ipc_status[ 0 ] ) {
            throw new RemoteException( "CBOR decoding failed" );
        }
        else if( mink_ipc_status[ 0 ] != 0 ) {
            throw new RemoteException( "unknown remote exception" );
        }

        // AEEResult or internal "RticErrorCode" non-zero indicates some kind of error
        if( rtic_status[ 0 ] != 0 ) {
            // A non-zero RTIC status becomes the matching description, e.g. 15 gives "RTIC
            // temporarily blocked due to too many accesses"; unmatched values give the UNKNOWN
            // text.
            final String err = RticErrorCode.getError( rtic_status[ 0 ] ).description;
            throw new RemoteException( err );
        }

        return result;
    }

    /**
     * Internal method to fetch RTIC data on a separate thread and notify the given listeners.
     *
     * @param eventsOfInterest RTIC metadata events.
     * @param timeout          max acceptable wait time for the connection to the service.
     */
    private void fetchRticDataAsync( long eventsOfInterest, long timeout, TimeUnit timeUnits,
                                     RticJsonListener jsonListener,
                                     RticCborListener cborListener ) {
        // Binding starts only if not already bound; the wait itself runs on the worker thread so
        // the caller is not blocked.
        if( !this.isBound() )
            this.connect();

        class RticDataTask implements Runnable {
            @Override
            public void run() {
                try {
                    // If the wait ends unconnected with no recorded error, the task goes on and
                    // getRticData throws "RTIC service is not connected", which reaches onError.
                    boolean connected = waitForConnection( timeout, timeUnits );
                    // bind to service failed
                    if( !connected ) {
                        final Exception connectionError =
                            ( ( RticServiceConnection ) mServiceConnection ).mConnectionError;
                        if( connectionError != null ) {
                            throw ( connectionError );
                        }
                    }
                    // call appropriate listener
                    if( cborListener != null ) {
                        final byte[] cbor = getRticDataCbor( eventsOfInterest );
                        cborListener.onRticDataReady( cbor, eventsOfInterest );
                    }
                    if( jsonListener != null ) {
                        final String json = getRticDataJson( eventsOfInterest );
                        jsonListener.onRticDataReady( json, eventsOfInterest );
                    }
                }
                catch( Exception e ) {
                    if( cborListener != null ) {
                        cborListener.onError( e );
                    }
                    if( jsonListener != null ) {
                        jsonListener.onError( e );
                    }
                }
            }
        }

        // One new thread per request, and listener callbacks run on that thread, not on the
        // caller's.
        final Thread rticDataThread = new Thread( new RticDataTask() );
        rticDataThread.start();
    }

    /**
     * Requests RTIC metadata in CBOR data format from the RTIC service.
     *
     * @param event RTIC metadata events.
     */
    public byte[] getRticDataCbor( long event ) throws RemoteException {
        return this.getRticData( event, false /*as cbor*/ );
    }

    /**
     * Requests RTIC metadata in JSON data format from the RTIC service.
     *
     * @param event RTIC metadata events.
     */
    public String getRticDataJson( long event ) throws RemoteException, UnsupportedEncodingException {
        byte[] raw = this.getRticData( event, true /*as json*/ );
        // ISO-8859-1 maps each byte to one char, so decoding never fails on any byte sequence.
        return new String( raw, "ISO-8859-1" );
    }

    @Override
    public boolean isConnected() {
        return this.mRticService != null;
    }

    /**
     * Request to be notified when RTIC metadata is available.
     *
     * @param eventOfInterest RTIC metadata events.
     */
    public void requestRticData( long eventOfInterest, RticCborListener listener ) {
        // Waits up to 15 seconds for the connection before fetching.
        this.requestRticData( eventOfInterest, 15 /*secs*/, TimeUnit.SECONDS, listener );
    }

    /**
     * Blocks until the service connection has been set up or the timeout has elapsed.
     *
     * @param timeout maximum time to wait for the connection.
     * @return true if connected to the service.
     */
    public boolean waitForConnection( final long timeout, TimeUnit timeUnit ) throws
        InterruptedException, TimeoutException {
        // Waits only for phase 0 to end, so once the first connection attempt has completed it
        // returns at once.
        mConnectionPhaser.awaitAdvanceInterruptibly( 0, timeout, timeUnit );
        return this.isConnected();
    }

    public void requestRticData( long eventOfInterest, RticJsonListener listener ) {
        this.requestRticData( eventOfInterest, 15, TimeUnit.SECONDS, listener );
    }

    public void requestRticData( long eventOfInterest, long timeout, TimeUnit unit, RticJsonListener
        listener ) {
        this.fetchRticDataAsync( eventOfInterest, timeout, unit, listener, null );
    }

    public void requestRticData( long eventOfInterest, long timeout, TimeUnit unit, RticCborListener
        listener ) {
        this.fetchRticDataAsync( eventOfInterest, timeout, unit, null, listener );
    }

}
