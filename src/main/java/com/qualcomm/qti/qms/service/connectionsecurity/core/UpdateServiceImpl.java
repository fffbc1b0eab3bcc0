/*
 * Lets client apps watch whether the manager's telemetry is running, and read or change the user's
 * telemetry setting, which is stored by ServiceManagerImpl. Registering a callback sets the
 * caller's update bit in the manager's client map, and unregistering clears it, which can start or
 * stop telemetry. The manager reports each start or stop through onStateChangeOfUpdateService.
 * That call posts a message, and the handler then broadcasts it to every registered callback.
 * create must be called before any binder method, since they use the context and manager it
 * stores.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateService;
import com.qualcomm.qti.qms.connectionsecuritysdk.IUpdateServiceCallback;
import com.qualcomm.qti.qms.service.connectionsecurity.HandlerMessage;

import java.lang.ref.WeakReference;

public class UpdateServiceImpl extends IUpdateService.Stub {
    private static class CallbackInfo {
        /**
         * Stored as the cookie alongside each callback, recording whether the caller held a
         * location permission at registration time.
         */
        private boolean hasLocationPermission = false;

        private CallbackInfo(boolean locationPerm) {
            hasLocationPermission = locationPerm;
        }
    }

    /**
     * Holds the service weakly, so queued messages do not keep it alive. msg.what is used as an
     * index into HandlerMessage.values(), and a STATUS message carries a Boolean in obj.
     */
    private static final class UpdateHandler extends Handler {
        private final WeakReference<UpdateServiceImpl> updateService;

        UpdateHandler(UpdateServiceImpl updateService) {
            this.updateService = new WeakReference<>(updateService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (updateService.get() == null)
                return;

            UpdateServiceImpl updateServiceImpl = updateService.get();
            HandlerMessage status = HandlerMessage.values()[msg.what];
            switch (status) {
                case STATUS:
                    updateServiceImpl.notifyCallbacks((boolean) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private static final String                         TAG       =
        UpdateServiceImpl.class.getSimpleName();
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that constructs this object. Here that is the thread building ServiceManagerImpl.
     */
    private final Handler                               handler   = new UpdateHandler(this);
    private final RemoteCallbackList<IUpdateServiceCallback> callbacks =
        new RemoteCallbackList<>();
    private Context context;
    private ServiceManagerImpl serviceManager;

    /**
     * beginBroadcast and finishBroadcast must be paired. A client whose process died throws
     * RemoteException, which is skipped so the remaining callbacks are still notified.
     */
    private void notifyCallbacks(boolean enabled) {
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                IUpdateServiceCallback item = callbacks.getBroadcastItem(i);
                item.onUpdateServiceStateChanged(enabled);
            } catch (RemoteException e) {
                // Exited.
            }
        }
        callbacks.finishBroadcast();
    }

    private boolean hasPermission(String perm) {
        // checkCallingPermission only reflects the caller while an incoming binder call is being
        // handled, so this is used only from binder methods.
        return context.checkCallingPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int getUserPrefsForUpdateService() throws RemoteException {
        return serviceManager.readUserPrefsForTelemetry();
    }

    public void create(Context context, ServiceManagerImpl serviceManager) {
        this.context            = context;
        this.serviceManager     = serviceManager;
    }

    public void onStateChangeOfUpdateService(boolean status) {
        // The state is posted instead of delivered directly, so callbacks are invoked from the
        // handler's thread and not from the manager's call stack.
        handler.sendMessage(handler.obtainMessage(HandlerMessage.STATUS.ordinal(),
                status));

    }

    @Override
    public void registerCallback(IUpdateServiceCallback callback) throws RemoteException {
        if (callback == null) {
            return;
        }
        int uid = Binder.getCallingUid();
        if(serviceManager != null) {
            // The bit is set only if this uid already has an entry from getService; otherwise the
            // manager ignores it.
            serviceManager.setBitInMap(ServiceManagerImpl.UPDATE_SERVICE_ENABLED_BIT, uid);
        }
        // Either coarse or fine location is enough.
        boolean locationPerm = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        callbacks.register(callback, new CallbackInfo(locationPerm));
    }

    @Override
    public void setUserPrefsForUpdateService(boolean enable) throws RemoteException {
        serviceManager.saveUserPrefsForTelemetry(enable);
    }

    @Override
    public void unregisterCallback(IUpdateServiceCallback callback) throws RemoteException {
        if (callback == null) {
            return;
        }
        int uid = Binder.getCallingUid();
        if (serviceManager != null) {
            // Clearing the last bit removes the uid from the manager's map and can stop telemetry.
            serviceManager.resetBitInMap(ServiceManagerImpl.UPDATE_SERVICE_ENABLED_BIT, uid);
        }
        callbacks.unregister(callback);
    }
}
