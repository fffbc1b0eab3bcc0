/*
 * Serves the version-1 Wi-Fi auditor binder interface: static helpers turn version-2 audit results
 * into the older enums and scan-result list, and the broadcast methods send V1 values to every
 * registered V1 callback. Callbacks are held in a RemoteCallbackList, and each register or
 * unregister is also passed to the provider so it can track legacy clients. destroy() kills the
 * list, so later broadcasts reach no one.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core.legacy;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorService;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorServiceCallback;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiScanResult;
import com.qualcomm.qti.qms.connectionsecuritysdk.WifiAuditorListener;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiScanResult2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2;

import java.util.ArrayList;
import java.util.Map;

public class WifiAuditorServiceImpl1 extends IWifiAuditorService.Stub {

    /**
     * Maps each V2 attack vector to the V1 threat of the same meaning. The two open-AP imposter
     * vectors become the V1 security-mismatch threats, and any other vector gives UNKNOWN_THREAT.
     */
    private static WifiAuditorListener.WifiAuditorThreat toThreat(final WifiAuditorListener2.WifiAttackVector attackVector) {
        switch (attackVector) {
            case BSSID_SPOOFING:
                return WifiAuditorListener.WifiAuditorThreat.BSSID_SPOOFING;
            case DEAUTH:
                return WifiAuditorListener.WifiAuditorThreat.DEAUTH;
            case BEACON_FRAME_CRAFTING:
                return WifiAuditorListener.WifiAuditorThreat.BEACON_FRAME_CRAFTING;
            case SUMMONING:
                return WifiAuditorListener.WifiAuditorThreat.SUMMONING;
            case OPEN_AP_IMPOSTER_BSSID:
                return WifiAuditorListener.WifiAuditorThreat.SECURITY_MISMATCH_BSSID;
            case OPEN_AP_IMPOSTER_SSID:
                return WifiAuditorListener.WifiAuditorThreat.SECURITY_MISMATCH_SSID;
        }
        return WifiAuditorListener.WifiAuditorThreat.UNKNOWN_THREAT;
    }

    /**
     * NOT_EVALUATED and TRUSTED both map to NONE. Values not listed here fall through to
     * UNKNOWN_THREAT.
     */
    private static WifiAuditorListener.WifiAuditorThreat mlAnalysisToThreat(
            final WifiAuditorListener2.WifiMLScanAnalysis analysis) {
        switch (analysis) {
            case NOT_EVALUATED:
            case TRUSTED:
                return WifiAuditorListener.WifiAuditorThreat.NONE;
            case NEW_ASSOCIATION:
                return WifiAuditorListener.WifiAuditorThreat.ML_SUSPICIOUS;
            case UNTRUSTED:
                return WifiAuditorListener.WifiAuditorThreat.ML_MALICIOUS;
        }
        return WifiAuditorListener.WifiAuditorThreat.UNKNOWN_THREAT;
    }

    /**
     * Any V2 result other than the four listed maps to UNKNOWN.
     */
    public static WifiAuditorListener.WifiAuditorResult getV1ResultFromV2(
            final WifiAuditorListener2.WifiAuditorResult result) {
        switch (result) {
            case NO_THREAT:
                return WifiAuditorListener.WifiAuditorResult.SAFE;
            case THREAT:
                return WifiAuditorListener.WifiAuditorResult.THREAT;
            case WIFI_DISABLED:
                return WifiAuditorListener.WifiAuditorResult.WIFI_DISABLED;
            case SERVICE_UNSUPPORTED:
                return WifiAuditorListener.WifiAuditorResult.SERVICE_UNSUPPORTED;
            default:
                return WifiAuditorListener.WifiAuditorResult.UNKNOWN;
        }
    }

    /**
     * Flattens V2 scan results into one V1 entry per detected threat, so one access point can
     * appear several times. For example, an AP with an UNTRUSTED verdict and DEAUTH flagged as
     * THREAT gives two entries: ML_MALICIOUS with the ML confidence, and DEAUTH with 100.
     */
    public static ArrayList<IWifiScanResult>
    getV1ResultListFromV2(final ArrayList<IWifiScanResult2> results) {
        // Null or empty input gives a new empty list, never null.
        if (results == null || results.isEmpty()) {
            return new ArrayList<>();
        }

        final ArrayList<IWifiScanResult> resultsList = new ArrayList<>();
        for (final IWifiScanResult2 result : results) {
            // Results without the threat flag are skipped, whatever their ML analysis or attack
            // map holds.
            if (!result.hasThreat()) {
                continue;
            }

            if (result.getMLAnalysis() == WifiAuditorListener2.WifiMLScanAnalysis.UNTRUSTED ||
                    result.getMLAnalysis() == WifiAuditorListener2.WifiMLScanAnalysis.NEW_ASSOCIATION) {
                resultsList.add(new IWifiScanResult(mlAnalysisToThreat(result.getMLAnalysis()).getValue(),
                        result.getMLConfidence(), result.getSSID(), result.getBSSID()));
            }

            for (Map.Entry<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult>
                    iterator : result.getAttackAnalysis().entrySet()) {
                if (iterator.getValue() == WifiAuditorListener2.AttackVectorResult.THREAT) {
                    // Attack-vector entries always get a fixed confidence of 100.
                    resultsList.add(new IWifiScanResult(toThreat(iterator.getKey()).getValue(), 100f,
                            result.getSSID(), result.getBSSID()));
                }
            }
        }

        return resultsList;
    }
    private LegacyWifiServiceProvider provider;

    private static final String CERT_HASH = "cert-hash-v1";

    public WifiAuditorServiceImpl1(final LegacyWifiServiceProvider provider) {
        this.provider = provider;
    }

    private final RemoteCallbackList<IWifiAuditorServiceCallback> callbacks =
            new RemoteCallbackList<>();

    public void broadcastScanResult(final WifiAuditorListener.WifiAuditorResult result, float confidence,
                                          final ArrayList<IWifiScanResult> wifiScanResults) {
        // beginBroadcast takes a snapshot of the registered callbacks and must be paired with the
        // finishBroadcast below, or the next broadcast fails.
        final int N = callbacks.beginBroadcast();
        for (int index = 0; index < N; index++) {
            try {
                // The result goes out as its ordinal, so the order of the V1 result enum is part
                // of the contract with clients. A RemoteException from one client is ignored so
                // the others still receive the result.
                callbacks.getBroadcastItem(index).onScanResultsAvailable(result.ordinal(), confidence,
                        wifiScanResults);
            } catch (RemoteException ignore) {
            }
        }
        callbacks.finishBroadcast();
    }

    public void broadcastScanStart() {
        final int N = callbacks.beginBroadcast();
        for (int index = 0; index < N; index++) {
            try {
                callbacks.getBroadcastItem(index).onScanStart();
            } catch (RemoteException ignore) {
            }
        }
        callbacks.finishBroadcast();
    }

    public void destroy() {
        // kill unregisters every callback, and later register calls on this list are refused.
        callbacks.kill();
    }

    @Override
    public void registerCallback(final IWifiAuditorServiceCallback callback) throws RemoteException {
        callbacks.register(callback);
        // The provider hears of the client only after it has joined the broadcast list.
        provider.legacyV1ClientRegistered(callback);
    }

    @Override
    public void unregisterCallback(final IWifiAuditorServiceCallback callback) throws RemoteException {
        callbacks.unregister(callback);
        provider.legacyV1ClientUnregistered(callback);
    }

    public String getCertHash() {
        return CERT_HASH;
    }

    /**
     * Returns true for any ssid and bssid.
     */
    public boolean getFeedback(String ssid, String bssid) {
        return true;
    }
}
