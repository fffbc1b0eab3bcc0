package com.qualcomm.qti.qms.service.connectionsecurity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.qualcomm.qti.qms.service.connectionsecurity.core.ConnectionSecurityService;
import com.qualcomm.qti.qms.service.telemetry.QmsTelemetryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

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
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        controller.unbind().destroy();
    }
}
