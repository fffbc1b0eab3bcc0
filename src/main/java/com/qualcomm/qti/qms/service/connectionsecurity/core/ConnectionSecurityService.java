/*
 * Android service that hosts the connection security binder. Loading the class loads the native
 * library, and constructing the service creates its ServiceManagerImpl, which onBind returns to
 * every client. onCreate starts the manager and posts a notification. onUnbind and onDestroy
 * forward to the manager (onDestroy also to BuildUtils) before calling the superclass.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.qualcomm.qti.qms.service.connectionsecurity.BuildUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.R;

public class ConnectionSecurityService extends Service {

    private static final String TAG = "CCSservice";
    private final ServiceManagerImpl serviceManager = new ServiceManagerImpl(this);
    /**
     * Names passed to System.loadLibrary, which maps each to a lib<name>.so file.
     */
    private static final String[] LIBRARY_NAMES={"service-api"};

    static {
        // Runs once at class initialization, before any instance exists or any native method is
        // used.
        loadLibraries();
    }

    public static void loadLibraries () {
        for (String lib : LIBRARY_NAMES) {
           try {
               System.loadLibrary(lib);
           } catch (UnsatisfiedLinkError e) {
               // A failure is logged, not thrown, so the service still starts and native methods
               // throw UnsatisfiedLinkError when first called.
               Log.i(TAG, lib + " failed to load.\n" + e.getMessage());
           }
        }
    }

    /**
     *  Shows the notification for the connection security service.
     *
     */

    public void ShowNotification() {
        NotificationManager notificationManager;
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.CHANNEL_ID_SERVICE), "CS Service",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("CS Service notification");
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null,null);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tapping opens the system app-details settings page for this package.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        PendingIntent pendingIntent;
        // The mutability flag must be given when targeting Android 12 or later.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes repeated calls replace the same notification; releases before API
        // 26 ignore the channel id.
        notificationManager.notify(0, new NotificationCompat.Builder(getBaseContext(), getString(R.string.CHANNEL_ID_SERVICE))
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Tap to disable the service and revoke modem access permissions"))
                .setContentTitle("Connection Security Service Enabled Device")
                .setContentText("Tap to disable the service and revoke modem access permissions")
                .setContentIntent(pendingIntent)
                .build());
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The same ServiceManagerImpl binder is returned for every bind.
        return serviceManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceManager.onCreate();
        ShowNotification();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service ending now");
        // The manager is torn down before BuildUtils and before super.onDestroy.
        serviceManager.onDestroy();
        BuildUtils.getInstance().onDestroy();
        super.onDestroy();
    }

    /**
     * Pass-through that returns Service's default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The manager is told first; the default onUnbind returns false, so onRebind is not
        // called.
        serviceManager.onUnbind();
        return super.onUnbind(intent);
    }
}
