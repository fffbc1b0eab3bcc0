/*
 * Runs the connection security service end to end under Robolectric and prints what two SDK
 * clients hear, rather than checking fixed values. Access points are parsed first, Wi-Fi is turned
 * on with them, and only then are the Wi-Fi auditor v2 and cellular monitor clients created and
 * connected. Idling repeats until the Wi-Fi listener sets wifiResults or fifty rounds pass. Both
 * clients are then disconnected and the host stopped, and the run fails only if no Wi-Fi results
 * were heard.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;

import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorListener;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularMonitorService;
import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the service under Robolectric as Android would, with the access points of the
 * file named by -DaccessPoints (one "ssid,bssid,capabilities" a line), and a Wi-Fi and a cellular
 * client of the SDK that print what they hear. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSecurityStart {
    /**
     * Written by the Wi-Fi listener, then read by the idle loop and by the final check.
     */
    private boolean wifiResults;

    @Test
    public void run() throws Exception {
        List<ScanResult> accessPoints = new ArrayList<>();
        // If the accessPoints property is unset, System.getProperty returns null and Paths.get
        // throws before the host is created.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("accessPoints")))) {
            // The limit of 3 keeps later commas inside the capabilities field, so "a,b,c,d" gives
            // "a", "b" and "c,d"; lines with fewer than three fields, blank ones included, are
            // skipped.
            String[] f = line.split(",", 3);
            if (f.length == 3) {
                accessPoints.add(Host.accessPoint(f[0].trim(), f[1].trim(), f[2].trim()));
            }
        }
        Host host = new Host();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints any notifications already posted once the host is created, before Wi-Fi is on or
        // any client connects.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(n).getContentTitle());
        }
        host.wifiOn(accessPoints);

        WifiAuditorService2 wifi = new WifiAuditorService2(host.app, new WifiAuditorListener2() {
            public void onScanStart() {
                System.out.println("wifi: scan start");
            }
            public void onScanResultsAvailable(WifiAuditorResult result, List<WifiScanResult> list) {
                System.out.println("wifi: results " + result);
                for (WifiScanResult r : list) {
                    System.out.println("wifi:   " + r.getSSID() + " " + r.getBSSID() + " "
                            + r.getMLAnalysis() + (r.hasThreat() ? " THREAT" : ""));
                }
                // Set only when results arrive, so scan starts, deauth reports or status updates
                // alone do not end the loop.
                wifiResults = true;
            }
            public void onDeauthAttackDetected(String bssid, String ssid, int mode) {
                System.out.println("wifi: deauth " + ssid + " " + bssid + " " + mode);
            }
            public void onConnectionStatusUpdate(ConnectionStatus status) {
                System.out.println("wifi: " + status);
            }
        }, new byte[0]);
        CellularMonitorService cellular = new CellularMonitorService(host.app, new CellularMonitorListener() {
            public void onScanReportAvailable(CellularMonitorReport report) {
                System.out.println("cellular: report score " + report.getScore() + " analysis "
                        + report.getAnalysis() + " env " + report.getEnvState());
            }
            public void onScanResultsAvailable(CellularMonitorResult result, int score) {
                System.out.println("cellular: result " + result + " " + score);
            }
            public void onCellularSummaryReportAvailable(CellularSummaryReport summary) {
                System.out.println("cellular: summary of " + summary.getReportCounts());
            }
            public void onScanStart() {
                System.out.println("cellular: scan start");
            }
            public void onConnectionStatusUpdate(ConnectionStatus status) {
                System.out.println("cellular: " + status);
            }
        }, new byte[0]);
        wifi.connect();
        cellular.connect();
        // At most fifty idle rounds; the loop stops as soon as any Wi-Fi result arrives, whether
        // or not cellular has reported.
        for (int i = 0; i < 50 && !wifiResults; i++) {
            Host.idle();
        }
        wifi.disconnect();
        cellular.disconnect();
        // Idles once more after both disconnects and before host.stop().
        Host.idle();
        host.stop();
        // The check follows the cleanup, so the host is stopped even on a run with no Wi-Fi
        // results.
        if (!wifiResults) {
            throw new AssertionError("no Wi-Fi results");
        }
    }
}
