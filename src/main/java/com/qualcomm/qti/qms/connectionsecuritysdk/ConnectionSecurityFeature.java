/*
 * Binds a feature to the connection security service through an intent aimed at one package, and
 * tracks whether that binding is held. Subclasses supply mServiceConnection along with
 * releaseResources and isConnected; disconnect frees their resources before unbinding.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public abstract class ConnectionSecurityFeature {
    public byte[] mClientCertificate = null;
    private boolean bound;
    private String serviceAction = "com.qualcomm.qti.qms.service.connectionsecurity.core.ConnectionSecurityService";
    private String servicePackage = "com.qualcomm.qti.qms.service.connectionsecurity";
    public ServiceConnection mServiceConnection;
    private Context context;

    protected abstract void releaseResources();
    protected abstract boolean isConnected();

    public ConnectionSecurityFeature(Context context, byte[] cert) throws IllegalArgumentException {

        if (context == null) {
            throw new IllegalArgumentException("Client context cannot be null");
        }

        this.context = context;
        this.mClientCertificate = cert;
    }

    protected boolean isBound() {
        return bound;
    }

    protected void setBound(boolean bound) {
        this.bound = bound;
    }

    protected boolean connect() {
        // An earlier binding is dropped first so repeated connects do not stack bindings on the
        // same connection.
        if (isBound()) {
            context.unbindService(mServiceConnection);
        }

        Intent bindIntent = new Intent(serviceAction);
        bindIntent.setPackage(servicePackage);
        // bound records bindService's result, so a refused bind leaves it false and disconnect
        // skips unbinding.
        setBound(context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE));
        return isBound();
    }

    protected void disconnect() {
        releaseResources();
        if (isBound()) {
            context.unbindService(mServiceConnection);
        }
        setBound(false);
    }

    /**
     * Overrides the action and package of the intent used to bind to the service.
     *
     * @param action The intent action
     * @param pkg    The service package name
     */
    public void overrideIntentParams(String action, String pkg) {
        // Takes effect on the next connect; a binding already held is unchanged.
        serviceAction = action;
        servicePackage = pkg;
    }

}
