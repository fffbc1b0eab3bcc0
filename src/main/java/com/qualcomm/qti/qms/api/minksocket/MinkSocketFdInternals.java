/*
 * Binds to a service by action and package, asks it over IMinkSocketFd for a descriptor for the
 * object name, and turns that descriptor into a native mink object handed to the listener. connect
 * only starts the binding; the result arrives later through the ServiceConnection callback, which
 * reports onConnect or onConnectionError. disconnect unbinds and always calls onDisconnect.
 * isConnected reflects only whether a service proxy is held.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.qualcomm.qti.qms.api.mink.CMinkObject;

import java.io.IOException;

/**
 * Manages the connection to and retrieval of the eventual file descriptor from the service.
 * Extended by MinkSocketFd.
 */
public class MinkSocketFdInternals {
    private static final String TAG = "MinkSocketFd";
    private ParcelFileDescriptor fileDescriptor = null;
    private IMinkSocketFd service;
    private String serviceAction = "com.qualcomm.qti.qms.service.trustzoneaccess.TZAccessService";
    private String servicePackage = "com.qualcomm.qti.qms.service.trustzoneaccess";
    private boolean bound;
    private Context context;
    private MinkSocketFd.ConnectionListener listener;
    private String objectName = null;
    /**
     * Passed to request as the output array. Its first element is read after the call and given to
     * nativeGetMinkOpener as the socket type. It has one element, so one is the length sent to the
     * service.
     */
    private int[] fdInfo = new int[]{-1};

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderService) {
            Log.i(TAG, "connected");
            try {
                service = IMinkSocketFd.Stub.asInterface(binderService);
                // This runs for each connection callback, and each request overwrites both the
                // descriptor and fdInfo.
                fileDescriptor = service.request(objectName, fdInfo);
                // The descriptor is checked before being detached. If the check fails, it is still
                // owned by fileDescriptor, which closes it.
                if (fileDescriptor != null && nativeCheckFd(fileDescriptor.getFd())){
                    // detachFd gives ownership of the raw descriptor to native code, so
                    // fileDescriptor no longer closes it.
                    CMinkObject obj = nativeGetMinkOpener(fileDescriptor.detachFd(), fdInfo[0]);
                    listener.onConnect(obj);
                } else {
                    if (fileDescriptor != null) {
                        fileDescriptor.close();
                    }
                    listener.onConnectionError(MinkSocketFd.ConnectionError.OBJECT_INVALID);
                }
            } catch (RemoteException t) {
                listener.onConnectionError(MinkSocketFd.ConnectionError.REMOTE_ERROR);
                Log.e(TAG, "Unable to get socket: " + t.getMessage());
            } catch (IOException e) {
                listener.onConnectionError(MinkSocketFd.ConnectionError.OBJECT_INVALID);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "disconnected");
            // The system calls this when the service goes away. bound stays set, so a later
            // connect still unbinds first.
            listener.onDisconnect();
            service = null;
        }
    };

    public MinkSocketFdInternals(@NonNull Context context, String objectName, MinkSocketFd.ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.objectName = objectName;
    }

    /**
     * Attempts to bind to the service
     * @return true if binding successful, else false
     */
    protected boolean connect() {
        // Unbinding first stops repeated connect calls from holding more than one binding on the
        // same connection.
        if (isBound()) {
            context.unbindService(connection);
        }
        // bind to the service by action and package
        Intent intent = new Intent(serviceAction);
        intent.setPackage(servicePackage);
        // A true result means the bind request was accepted, not that onServiceConnected has run.
        // isConnected stays false until the callback sets service.
        setBound(context.bindService(intent, connection, Context.BIND_AUTO_CREATE));
        return isBound();
    }

    /**
     * Unbinds from the service and notifies the listener
     * (onDisconnect called)
     */
    protected void disconnect() {
        if (isBound()) {
            context.unbindService(connection);
        }
        setBound(false);
        // The listener receives onDisconnect even when nothing was bound.
        this.listener.onDisconnect();
        service = null;
    }

    protected boolean isConnected() {
        return service != null;
    }

    protected boolean isBound() {
        return bound;
    }

    protected void setBound(boolean bound) {
        this.bound = bound;
    }

    static {
        try {
            System.loadLibrary("mink-sock-native-api");
        } catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "couldn't load sdk lib");
        }
    }

    /**
     * This affects only later connect calls, because the intent is built there.
     */
    public void overrideIntentParams(String serviceAction, String servicePackage) {
        this.serviceAction = serviceAction;
        this.servicePackage = servicePackage;
    }

    private native boolean nativeCheckFd(int fd);

    private native CMinkObject nativeGetMinkOpener(int fd, int sockType);

}
