/*
 * Public entry point for the socket connection. It exposes connect, disconnect and isConnected
 * from MinkSocketFdInternals and declares the listener that receives the opened mink object, a
 * disconnect, or an error. The two-argument constructor leaves the object name null, and that null
 * is passed unchanged to the service request.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualcomm.qti.qms.api.mink.IMinkObject;

public class MinkSocketFd extends MinkSocketFdInternals {
    public enum ConnectionError {
        OBJECT_INVALID,
        REMOTE_ERROR,
        UNKNOWN
    }
    public interface ConnectionListener {
        void onConnect(IMinkObject object);
        void onDisconnect();
        void onConnectionError(ConnectionError error);
    }

    public MinkSocketFd(@NonNull Context context, String objectName, @NonNull ConnectionListener listener) {
        super(context, objectName, listener);
    }

    public MinkSocketFd(@NonNull Context context, @NonNull ConnectionListener listener) {
        super(context, null,  listener);
    }

    @Override
    public boolean connect() {
        return super.connect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }
}
