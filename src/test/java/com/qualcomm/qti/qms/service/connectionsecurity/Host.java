package com.qualcomm.qti.qms.service.connectionsecurity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.qti.mink.TrustZone;
import com.qualcomm.qti.qms.api.minksocket.TZAccessService;
import com.qualcomm.qti.qms.service.connectionsecurity.core.ConnectionSecurityService;
import com.qualcomm.qti.qms.service.telemetry.QmsTelemetryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The host's part, as Android does it: creates the service, binds it for the SDK's bind intent,
 * signs the app's package, installs the device's telemetry service and sets the device's Wi-Fi.
 */
public final class Host {
    public static final String ACTION =
            "com.qualcomm.qti.qms.service.connectionsecurity.core.ConnectionSecurityService";
    public static final Signature SERVICE_SIGNATURE = new Signature("5eca11ab1e");

    public final Application app = RuntimeEnvironment.getApplication();
    /** The device's QMS telemetry service, installed for the service to bind. */
    public final QmsTelemetryService telemetry = QmsTelemetryService.register(app);
    public final ServiceController<ConnectionSecurityService> controller;
    public final IBinder binder;

    public Host() {
        // A new process: LocalBroadcastManager's singleton would keep an earlier test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PackageInfo own = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {SERVICE_SIGNATURE};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE);
        Intent bind = bindIntent();
        controller = Robolectric.buildService(ConnectionSecurityService.class, bind).create();
        binder = controller.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ConnectionSecurityService.class), binder);
    }

    public static Intent bindIntent() {
        return new Intent(ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public static ScanResult accessPoint(String ssid, String bssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2437);
    }

    /** Turns Wi-Fi on with these access points in range, and tells the service as Android does. */
    public void wifiOn(List<ScanResult> accessPoints) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(accessPoints);
        setWifi(true);
    }

    /** Turns Wi-Fi off, and tells the service as Android does. */
    public void wifiOff() {
        setWifi(false);
    }

    private void setWifi(boolean enabled) {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        int on = WifiManager.WIFI_STATE_ENABLED;
        int off = WifiManager.WIFI_STATE_DISABLED;
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? on : off)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, enabled ? off : on));
        idle();
    }

    /** The device connects to this access point, and Android tells the service. */
    public void connectTo(ScanResult accessPoint) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(accessPoint.SSID);
        shadowOf(info).setBSSID(accessPoint.BSSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        idle();
    }

    /** Registers service as the device's TZ access service, which the Mink SDK features bind. */
    public void tzAccess(IBinder service) {
        Intent bind = new Intent("com.qualcomm.qti.qms.service.trustzoneaccess.TZAccessService")
                .setPackage("com.qualcomm.qti.qms.service.trustzoneaccess");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(bind.getPackage(), bind.getAction()), service);
    }

    /** Brings up the device's TZ access service and TrustZone behind it. */
    public TrustZone trustZone() {
        TrustZone trustZone = new TrustZone(app);
        tzAccess(new TZAccessService(trustZone));
        return trustZone;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a scheduled job as the JobScheduler does, and waits until it has finished. */
    public UpdateJobService runJob(int jobId) throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler.getPendingJob(jobId) == null) {
            throw new IllegalStateException("job " + jobId + " is not scheduled");
        }
        UpdateJobService service = Robolectric.setupService(UpdateJobService.class);
        service.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false,
                false, null, null, null));
        for (int i = 0; i < 1000 && !shadowOf(service).getIsJobFinished(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return service;
    }

    public void stop() {
        controller.unbind().destroy();
    }
}
