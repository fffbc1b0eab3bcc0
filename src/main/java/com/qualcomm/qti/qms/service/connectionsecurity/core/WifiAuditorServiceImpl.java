/*
 * Connects a native Wi-Fi audit engine to binder clients and telemetry. Version 2 clients each get
 * a ClusterClient stored by client id. Version 1 clients go through legacyAuditor, identified by
 * its cert hash, and an empty id means every client. Scan requests become SCAN messages on a
 * Handler, which checks the client count, modelLoaded and the Wi-Fi state before calling a native
 * start method. Results, errors and deauth detections come back through @Keep methods that post
 * DETECT, INCOMPLETE or PASSIVE_DETECT messages, so dispatch to callbacks runs on the handler's
 * thread. create must run first: it sets up the system managers, the native layer, legacyAuditor
 * and the model.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.SinglePrecisionFloat;
import co.nstant.in.cbor.model.UnicodeString;

import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiAuditorServiceCallback;
import com.qualcomm.qti.qms.connectionsecuritysdk.IWifiScanResult;
import com.qualcomm.qti.qms.connectionsecuritysdk.WifiAuditorListener;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IAccessPointFeedback;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.ITrustedAp;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorService2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiAuditorServiceCallback2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiScanResult2;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.IWifiServiceFeedbackDelegate;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2;
import com.qualcomm.qti.qms.service.connectionsecurity.AuditProvider;
import com.qualcomm.qti.qms.service.connectionsecurity.BuildUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.DeauthResult;
import com.qualcomm.qti.qms.service.connectionsecurity.DhcpTableInfo;
import com.qualcomm.qti.qms.service.connectionsecurity.FileUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.HandlerMessage;
import com.qualcomm.qti.qms.service.connectionsecurity.JobServiceID;
import com.qualcomm.qti.qms.service.connectionsecurity.UpdateJobClient;
import com.qualcomm.qti.qms.service.connectionsecurity.UpdateJobListener;
import com.qualcomm.qti.qms.service.connectionsecurity.core.legacy.LegacyWifiServiceProvider;
import com.qualcomm.qti.qms.service.connectionsecurity.core.legacy.WifiAuditorServiceImpl1;
import com.qualcomm.qti.qms.service.connectionsecurity.telemetry.CborUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.telemetry.TelemetryServiceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as an AuditProvider, where timed scans arrive through doTimedScan, and as a
 * LegacyWifiServiceProvider, which counts version 1 registrations so they join
 * registeredClientCount.
 */
public class WifiAuditorServiceImpl implements AuditProvider, LegacyWifiServiceProvider {

    private static final String LOG_TAG = "ConnectionSecWifiImpl";

    private static final String EMPTY_SSID = "";
    private static final String EMPTY_CLIENT_ID = "";
    private static final String MODEL_FILE_NAME = "model";
    private static final float CONFIDENCE_SCALE = 10f;
    /**
     * Holds two kinds of value: the NO_ERROR ordinal (0), set on start and by onScanError, and
     * INCOMPLETE_UNSUPPORTED (-1) or INCOMPLETE_ERROR (-2), set by the INCOMPLETE handler. Only
     * the -1 case changes behaviour: every Wi-Fi-disabled path stops reporting WIFI_DISABLED while
     * it is held.
     */
    private int scanErrorState = ScanError.NO_ERROR.ordinal();
    private static final int FLAVOR_DEFAULT = 0;
    /**
     * Compared with BuildUtils' build flavor. Data collection builds send telemetry under their
     * own tag, refuse detection scans in requestScanForClient, and are the only builds that
     * requestDataCollectionScan accepts.
     */
    private static final int FLAVOR_DATA_COLLECTION = 1;
    private static final int FLAVOR_RESERVED = 2;

    /**
     * Sent as the second int argument of DETECT and INCOMPLETE messages.
     */
    private static final int RESULT_OK = 0;
    /**
     * Carried as arg1 of an INCOMPLETE message, and copied into scanErrorState when the handler
     * processes it.
     */
    private static final int INCOMPLETE_UNSUPPORTED = -1;
    private static final int INCOMPLETE_ERROR = -2;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    // legacy v1 support
    private WifiAuditorServiceImpl1 legacyAuditor;
    /**
     * Changed only by the legacyV1ClientRegistered and legacyV1ClientUnregistered callbacks, and
     * added into registeredClientCount so that version 1 listeners alone are enough to allow a
     * scan.
     */
    private int legacyClientCount;

    private ServiceManagerImpl serviceManager;

    // reported to clients along with deauth detections
    private String deauthSsid;
    /**
     * Both are null until the first onNewWifiAPConnected call, and each ClusterClient.notifyDeauth
     * sends whatever they hold at that moment.
     */
    private String deauthBssid;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * object, so every posted message is handled on that thread.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Entries are added only in getWifiServiceBinder, one for each distinct client id, and are
     * dropped all at once in destroy.
     */
    private HashMap<String,ClusterClient> clusterClients = new HashMap<>();

    /**
     * Set only by loadNativeModel. When false, every scan entry point returns early and
     * addScanResult drops UNTRUSTED and NEW_ASSOCIATION entries.
     */
    private boolean modelLoaded;

    /**
     * The vector is decoded with fromValue, and UNKNOWN_THREAT entries are dropped. The result int
     * is used directly as an index into AttackVectorResult.values(), so it must be a valid
     * ordinal, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    @Keep
    private void addAttackResult(HashMap<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> map,
                                 int vector, int result) {
        WifiAuditorListener2.WifiAttackVector attack =
                WifiAuditorListener2.WifiAttackVector.fromValue(vector);
        if (attack == WifiAuditorListener2.WifiAttackVector.UNKNOWN_THREAT) {
            // skip vectors we are unfamiliar with
            return;
        }
        WifiAuditorListener2.AttackVectorResult analysis =
                WifiAuditorListener2.AttackVectorResult.values()[result];
        map.put(attack, analysis);
    }

    @Keep
    private void addByteArray(ArrayList<byte[]> list, byte[] record) {
        // Appends to a list obtained from getJavaByteArrayList; there is no filtering or copying
        // here.
        list.add(record);
    }

    /**
     * backbone and environment arrive as Object and are cast back to the types built by
     * createIpBackboneInfo and createEnvironmentContext, so any other type throws
     * ClassCastException.
     */
    @Keep
    private void addScanResult(ArrayList<IWifiScanResult2> list, String ssid, String bssid,
                               int scanResult, float confidence, boolean isNetworkLabel,
                               boolean isHighValue,
                               HashMap<WifiAuditorListener2.WifiAttackVector,
                                       WifiAuditorListener2.AttackVectorResult> map,
                               Object backbone, Object environment) {
        IWifiScanResult2 scan = new IWifiScanResult2(
                ssid,
                bssid,
                scanResult,
                confidence,
                isNetworkLabel,
                isHighValue,
                map,
                (IWifiScanResult2.WifiIpBackboneInfo) backbone,
                (IWifiScanResult2.IEnvironmentContext) environment
        );
        // With a model loaded every result is kept. Without one, entries whose ML analysis is
        // UNTRUSTED or NEW_ASSOCIATION are dropped and all others are kept.
        if (modelLoaded
                || (scan.getMLAnalysis() != WifiAuditorListener2.WifiMLScanAnalysis.UNTRUSTED
                && scan.getMLAnalysis() != WifiAuditorListener2.WifiMLScanAnalysis.NEW_ASSOCIATION)) {
            list.add(scan);
        }
    }

    @Keep
    private void addTrustedAp(ArrayList<ITrustedAp> list, String ssid, byte[] rawSsid, String bssidPrefix,
                              int entryId, long entryTimestamp) {
        // The timestamp arrives in seconds and is stored in milliseconds, so 1500 becomes
        // 1,500,000. removeTrustedAp divides by 1000 to go back.
        list.add(new ITrustedAp(
                ssid, rawSsid, bssidPrefix, entryId,entryTimestamp * 1000 // ms
        ));
    }

    @Keep
    private Object createEnvironmentContext(int associationsCount, int edgesCount,
                                               int highLabelOccurrenceCount,
                                               int lowLabelOccurrenceCount,
                                               int missingHighLabelOccurrenceCount,
                                               int newLabelOccurrenceCount,
                                               long previousOccurrence,
                                               int similarSsidCount, int similarSsidToLabels,
                                               int envValue, int envConfidence) {
        // Returned as Object and later passed to addScanResult, which casts it back to
        // IEnvironmentContext.
        return new IWifiScanResult2.IEnvironmentContext(
                associationsCount, edgesCount, highLabelOccurrenceCount, lowLabelOccurrenceCount,
                missingHighLabelOccurrenceCount, newLabelOccurrenceCount, previousOccurrence,
                similarSsidCount, similarSsidToLabels, envValue,
                envConfidence);
    }

    @Keep
    private Object createIpBackboneInfo(int backboneCertainty, String searchPaths, int dns1, int dns2,
                                        int gateway, int ipaddr, int leaseDuration, int netmask) {
        // The certainty int is decoded with WifiIpBackboneAnalysis.fromValue, and the remaining
        // network fields pass through unchanged.
        return new IWifiScanResult2.WifiIpBackboneInfo(
                WifiAuditorListener2.WifiIpBackboneAnalysis.fromValue(backboneCertainty),
                searchPaths, dns1, dns2, gateway, ipaddr,
                leaseDuration, netmask
        );
    }

    @Keep
    private HashMap<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> getAttackMap() {
        // Each call builds a fresh map with six vectors preset to NOT_EVALUATED, so
        // addAttackResult can overwrite only the vectors that were analysed while the rest keep
        // the default.
        HashMap<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> vectors
                = new HashMap<>();
        vectors.put(WifiAuditorListener2.WifiAttackVector.BSSID_SPOOFING, WifiAuditorListener2.AttackVectorResult.NOT_EVALUATED);
        vectors.put(WifiAuditorListener2.WifiAttackVector.BEACON_FRAME_CRAFTING, WifiAuditorListener2.AttackVectorResult.NOT_EVALUATED);
        vectors.put(WifiAuditorListener2.WifiAttackVector.SUMMONING, WifiAuditorListener2.AttackVectorResult.NOT_EVALUATED);
        vectors.put(WifiAuditorListener2.WifiAttackVector.DEAUTH, WifiAuditorListener2.AttackVectorResult.NOT_EVALUATED);
        vectors.put(WifiAuditorListener2.WifiAttackVector.OPEN_AP_IMPOSTER_BSSID, WifiAuditorListener2.AttackVectorResult.NOT_EVALUATED);
        vectors.put(WifiAuditorListener2.WifiAttackVector.OPEN_AP_IMPOSTER_SSID, WifiAuditorListener2.AttackVectorResult.NOT_EVALUATED);
        return vectors;
    }

    @Keep
    private DhcpTableInfo getDhcpInfoForActiveNetwork() {
        // Returns null when there are no link properties for the active network, so the caller
        // must handle a missing table.
        LinkProperties props = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        if (props == null) {
            return null;
        }
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // Combines the search domains from LinkProperties with the address, lease and netmask
        // fields of WifiManager's DhcpInfo, which are plain ints.
        return new DhcpTableInfo(props.getDomains(), dhcp.dns1, dhcp.dns2, dhcp.gateway,
                dhcp.ipAddress, dhcp.leaseDuration, dhcp.netmask, dhcp.serverAddress
        );
    }

    @Keep
    private ArrayList<IWifiScanResult2> getJavaArrayList() {
        // Returns an empty list to be filled entry by entry through addScanResult.
        return new ArrayList<>();
    }

    @Keep
    private ArrayList<byte[]> getJavaByteArrayList() {
        return new ArrayList<>();
    }

    @Keep
    private void onDeauthResult(DeauthResult result) {
        // Posts PASSIVE_DETECT with arg1 set to the DEAUTH ordinal and arg2 set to the confidence.
        // dispatchPassive later passes arg1 to notifyDeauth, which decodes it with fromValue.
        handler.sendMessage(handler.obtainMessage(HandlerMessage.PASSIVE_DETECT.ordinal(),
                WifiAuditorListener2.WifiAttackVector.DEAUTH.ordinal(),
                result.getConfidence()));
    }

    @Keep
    private void onFeedbackRequested(String clientId, String bssid, String ssid) {
        // A version 1 client is answered at once: legacyAuditor is asked for the verdict and the
        // answer goes straight back to native. Version 2 clients are answered through
        // ClusterClient.requestFeedback.
        if (TextUtils.equals(clientId, legacyAuditor.getCertHash())) {
            boolean value = legacyAuditor.getFeedback(bssid, ssid);
            nativeOnFeedbackReceived(legacyAuditor.getCertHash(), bssid, ssid, value);
        } else {
            clusterClients.get(clientId).requestFeedback(bssid, ssid);
        }
    }

    @Keep
    private void onScanComplete(String clientId, ArrayList<IWifiScanResult2> scanList, int scanType) {
        TelemetryServiceManager telemetryManager = TelemetryServiceManager.getInstance();
        // Telemetry is sent only for a non-empty list while a telemetry manager exists, and only
        // if the CBOR encoding produced bytes.
        if (!scanList.isEmpty() && telemetryManager != null) {
            byte[] data = toCborBytes(WifiAuditorServiceImpl1.getV1ResultListFromV2(scanList), scanType);
            if (data != null && data.length > 0) {
                telemetryManager.send("HSP2_ACC_WIFI_1", data);
            }
        }
        // Dispatch is posted rather than called, so clients are notified on the handler thread.
        // The Pair keeps the client id with its list for the DETECT case.
        handler.sendMessage(handler.obtainMessage(HandlerMessage.DETECT.ordinal(), RESULT_OK, scanType,
                new Pair<>(clientId, scanList)));
    }

    @Keep
    private void onScanError(String clientId, int error, int operationCode) {
        // The int indexes ScanError.values(), so it must fall within that enum's range.
        ScanError errorType = ScanError.values()[error];
        switch(errorType) {
            case MINK_LOWI_IPC_ERROR:
                Log.e(LOG_TAG, "Unable to scan, device might not be supported");
                // The unsupported case posts INCOMPLETE_UNSUPPORTED. The handler then reports
                // SERVICE_UNSUPPORTED and sets scanErrorState to -1, which mutes later
                // WIFI_DISABLED reports.
                handler.sendMessage(handler.obtainMessage(HandlerMessage.INCOMPLETE.ordinal(),
                        INCOMPLETE_UNSUPPORTED, RESULT_OK, clientId));
                break;
            case SCAN_TIMEOUT_ERROR:
                Log.e(LOG_TAG, "Scan timed out");
                handler.sendMessage(handler.obtainMessage(HandlerMessage.INCOMPLETE.ordinal(),
                        INCOMPLETE_ERROR, RESULT_OK, clientId));
                break;
            case DISCOVERY_SCAN_ERROR:
            case RANGING_SCAN_ERROR:
            case BEHAVIOR_EXTRACTION_ERROR:
            case ANALYZER_ERROR:
                Log.e(LOG_TAG, "Unknown internal error occurred");
                handler.sendMessage(handler.obtainMessage(HandlerMessage.INCOMPLETE.ordinal(),
                        INCOMPLETE_ERROR, RESULT_OK, clientId));
                break;
            case NO_ERROR:
                // NO_ERROR sends no message; it only clears scanErrorState, which brings back the
                // WIFI_DISABLED reports muted by an earlier unsupported error.
                scanErrorState = ScanError.NO_ERROR.ordinal();
                break;
        }
    }

    @Keep
    private void onWifiScanRecordsAvailable(ArrayList<byte[]> records) {
        TelemetryServiceManager telemetryManager = TelemetryServiceManager.getInstance();
        // Each record is sent as its own telemetry event, and a null or empty list, or a missing
        // manager, sends nothing.
        if (records != null && telemetryManager != null && !records.isEmpty()) {
            for (byte[] record : records) {
                if (BuildUtils.getInstance().getBuildFlavor() == FLAVOR_DATA_COLLECTION) { // log a special identifier for data collection builds
                    telemetryManager.send("HSP2_ACC_WIFI_2_DATA_COLLECTION", record);
                } else { // regular scan
                    telemetryManager.send("HSP2_ACC_WIFI_2", record);
                }
            }
            Log.i(LOG_TAG, "Wrote " + records.size() + " scans");
            // Data collection builds also post DATA, which broadcasts an empty NO_THREAT result to
            // every client.
            if (BuildUtils.getInstance().getBuildFlavor() == FLAVOR_DATA_COLLECTION) {
                handler.sendMessage(handler.obtainMessage(HandlerMessage.DATA.ordinal()));
            }
        }
    }

    private void broadcastResults(WifiAuditorListener2.WifiAuditorResult result,
                                  ArrayList<IWifiScanResult2> scanList) {
        // A null id is treated as empty by TextUtils.isEmpty, so dispatchResults takes its
        // all-clients branch.
        dispatchResults(null, result, scanList);
    }

    private void dispatchPassive(int attackVector, int confidence) {
        // Only cluster clients are notified; legacyAuditor receives no deauth notice from this
        // path.
        for (HashMap.Entry<String, ClusterClient> client : clusterClients.entrySet()) {
            client.getValue().notifyDeauth(attackVector, confidence);
        }
    }

    private void dispatchResults(String clientId, WifiAuditorListener2.WifiAuditorResult result,
                                 ArrayList<IWifiScanResult2> scanList) {
        // Empty or null id: every cluster client and legacyAuditor receive the result. The legacy
        // cert hash: only legacyAuditor receives it. Any other id: only that cluster, and an
        // unknown id is dropped without notice.
        if (TextUtils.isEmpty(clientId)) { // scan for all
            for (HashMap.Entry<String, ClusterClient> client : clusterClients.entrySet()) {
                client.getValue().notifyScanResults(result, scanList);
            }
            // Version 1 listeners receive converted results plus a fixed 100f value in the second
            // argument.
            legacyAuditor.broadcastScanResult(WifiAuditorServiceImpl1.getV1ResultFromV2(result),
                    100f, WifiAuditorServiceImpl1.getV1ResultListFromV2(scanList));
        } else if (TextUtils.equals(clientId, legacyAuditor.getCertHash())) { // legacy v1 request
            legacyAuditor.broadcastScanResult(WifiAuditorServiceImpl1.getV1ResultFromV2(result),
                    100f, WifiAuditorServiceImpl1.getV1ResultListFromV2(scanList));
        } else { // client specific scan
            ClusterClient client = clusterClients.get(clientId);
            if (client != null) {
                client.notifyScanResults(result, scanList);
            }
        }
    }

    private void broadcastScanStart() {
        for (HashMap.Entry<String, ClusterClient> client : clusterClients.entrySet()) {
            client.getValue().notifyScanStart();
        }
        // legacyAuditor is notified last, after every cluster client.
        legacyAuditor.broadcastScanStart();
    }

    /**
     * Encodes a map with "WifiScanResults", an array of maps of SSID, BSSID, the result enum name
     * and a 32-bit confidence, and "ScanType" as a decimal string, so scanType 2 is stored as "2".
     */
    private byte[] toCborBytes(ArrayList<IWifiScanResult> scanList, int scanType) {
        Array scan = new Array();
        for (IWifiScanResult res : scanList) {
            co.nstant.in.cbor.model.Map r = new co.nstant.in.cbor.model.Map();
            r.put(new UnicodeString("SSID"), new UnicodeString(res.getSSID()));
            r.put(new UnicodeString("BSSID"), new UnicodeString(res.getBSSID()));
            r.put(new UnicodeString("Result"), new UnicodeString(res.getAnalysis().name()));
            r.put(new UnicodeString("Confidence"), new SinglePrecisionFloat(res.getConfidence()));
            scan.add(r);
        }
        co.nstant.in.cbor.model.Map rec = new co.nstant.in.cbor.model.Map();
        rec.put(new UnicodeString("WifiScanResults"), scan);
        rec.put(new UnicodeString("ScanType"), new UnicodeString(String.valueOf(scanType)));
        return CborUtils.mapToByteArray(rec);
    }

    /**
     * Returns THREAT as soon as any entry has a threat; an empty list yields NO_THREAT.
     */
    private static WifiAuditorListener2.WifiAuditorResult resultFromScans(ArrayList<IWifiScanResult2> list) {
        for (IWifiScanResult2 result : list) {
            if (result.hasThreat()) {
                return WifiAuditorListener2.WifiAuditorResult.THREAT;
            }
        }
        return WifiAuditorListener2.WifiAuditorResult.NO_THREAT;
    }

    /**
     * Starts from the version 1 count and adds each cluster's registered callbacks. A cluster with
     * no callbacks adds 0, so having clusters alone does not allow a scan.
     */
    private int registeredClientCount() {
        int count = legacyClientCount;
        for (HashMap.Entry<String, ClusterClient> client : clusterClients.entrySet()) {
            count = count + client.getValue().getCallbackCount();
        }
        return count;
    }

    @MainThread
    private void startScan() {
        // Runs from the SCAN handler with an empty id, after the request was queued, so the checks
        // see the state at handling time.
        if (registeredClientCount() == 0 || !modelLoaded) {
            // there are no clients to detect for or a model is not loaded yet, return
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            // While the device is marked unsupported, a Wi-Fi-off scan returns without notifying
            // anyone.
            if (scanErrorState != INCOMPLETE_UNSUPPORTED) {
                broadcastScanStart();
                broadcastResults(WifiAuditorListener2.WifiAuditorResult.WIFI_DISABLED, new ArrayList<>());
            }
            return;
        }
        // Pending NEW_CLIENT messages are removed before the start notice, and clients are told
        // the scan started before the native call.
        handler.removeMessages(HandlerMessage.NEW_CLIENT.ordinal());
        broadcastScanStart();
        nativeStartScan();
    }

    @MainThread
    private void startClientScan(String clientId) {
        // The legacy id checks only legacyClientCount; cluster ids check only that cluster's
        // callback count.
        if (TextUtils.equals(clientId, legacyAuditor.getCertHash())) {
            Log.i(LOG_TAG, "Starting scan request for legacy client");
            if (legacyClientCount == 0 || !modelLoaded) {
                // there are no clients to detect for or a model is not loaded yet, return
                return;
            }
            if (!wifiManager.isWifiEnabled()) {
                // When Wi-Fi is off and the device is marked unsupported, no return is taken and
                // no start notice is sent, but control still reaches nativeStartClientScan. The
                // cluster branch below behaves the same way.
                if (scanErrorState != INCOMPLETE_UNSUPPORTED) {
                    legacyAuditor.broadcastScanStart();
                    legacyAuditor.broadcastScanResult(WifiAuditorListener.WifiAuditorResult.WIFI_DISABLED,
                            100f, new ArrayList<>());
                    return;
                }
            } else {
                legacyAuditor.broadcastScanStart();
            }
        } else { // cluster client
            ClusterClient client = clusterClients.get(clientId);
            // An id with no ClusterClient, such as one never passed to getWifiServiceBinder or one
            // cleared by destroy, is ignored.
            if (client == null) {
                return;
            }
            if (client.getCallbackCount() == 0 || !modelLoaded) {
                // there are no clients to detect for or a model is not loaded yet, return
                return;
            }
            Log.i(LOG_TAG, "Starting scan request for cluster");
            if (!wifiManager.isWifiEnabled()) {
                if (scanErrorState != INCOMPLETE_UNSUPPORTED) {
                    client.notifyScanStart();
                    client.notifyScanResults(WifiAuditorListener2.WifiAuditorResult.WIFI_DISABLED, new ArrayList<>());
                    return;
                }
            } else {
                client.notifyScanStart();
            }
        }
        nativeStartClientScan(clientId);
    }

    /**
     * RemoteCallbackList.kill unregisters every callback and refuses later registrations, so
     * killed clusters cannot be revived.
     */
    private void killAllClusters() {
        for (HashMap.Entry<String, ClusterClient> client : clusterClients.entrySet()) {
            client.getValue().killCallbacks();
        }
    }

    private final UpdateJobClient modelUpdateJob = new UpdateJobClient(JobServiceID.QCS_WIFI_MODEL_JOB_ID) {
        @Override
        public int callback(String filePath, Context context) {
            // Stays -1 when the file rollover fails, and that value is returned without touching
            // the loaded model.
            int error = -1;
            String modelName = FileUtils.getFilePath(MODEL_FILE_NAME, context.getFilesDir());
            boolean rollRes = FileUtils.doFileRollover(context, getJobID(), modelName, filePath);
            if (rollRes) { // first try to load the new model
                error = loadNativeModel(modelName);
                // A new model that fails to load triggers a rollback to the backup, which is then
                // loaded. For example, if the new load returns 3 and the backup loads with 0, the
                // job returns 0 and modelLoaded is true. If the backup rollover fails, 3 is
                // returned and modelLoaded stays false.
                if (error != 0) {
                    Log.e(LOG_TAG, "New WIFI ML Model load failed, try the old model");
                    if (FileUtils.doBackupFileRollover(context, getJobID(), modelName)) {
                        // fall back to the old model
                        error = loadNativeModel(modelName);
                    }
                }
            }
            return error;
        }
    };

    /**
     * Serves as the version 2 binder stub for one client id. Its callbacks list receives scan and
     * deauth events, and feedbackDelegate is read and written only inside its synchronized
     * methods.
     */
    private final class ClusterClient extends IWifiAuditorService2.Stub {

        private String clientId;
        private IWifiServiceFeedbackDelegate feedbackDelegate = null;
        private final RemoteCallbackList<IWifiAuditorServiceCallback2> callbacks =
                new RemoteCallbackList<>();

        public ClusterClient(String clientId) {
            this.clientId = clientId;
        }

        public void notifyDeauth(int attackVector, int confidence) {
            // Each beginBroadcast needs a matching finishBroadcast. A RemoteException from one
            // callback is swallowed so the remaining callbacks still get the event.
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    switch (WifiAuditorListener2.WifiAttackVector.fromValue(attackVector)) {
                        case DEAUTH:
                            // Reads the enclosing service's deauthSsid and deauthBssid, which hold
                            // the last association seen by onNewWifiAPConnected.
                            callbacks.getBroadcastItem(i).onDeauthAttackDetected(deauthSsid,
                                    deauthBssid, confidence);
                        default: // non wifi events
                            break;
                    }
                } catch(RemoteException ignore) {}
            }
            callbacks.finishBroadcast();
        }

        public void notifyScanResults(
                WifiAuditorListener2.WifiAuditorResult result,
                ArrayList<IWifiScanResult2> scanList) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    // The result crosses binder as its ordinal, with the same list object passed
                    // to every callback.
                    callbacks.getBroadcastItem(i).onScanResultsAvailable(
                            result.ordinal(), scanList
                    );
                } catch(RemoteException ignore) {}
            }
            callbacks.finishBroadcast();
        }

        public void notifyScanStart() {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onScanStart();
                } catch(RemoteException ignore) {}
            }
            callbacks.finishBroadcast();
        }

        public void killCallbacks() {
            callbacks.kill();
        }

        public String getClientId() {
            return clientId;
        }

        public int getCallbackCount() {
            return callbacks.getRegisteredCallbackCount();
        }

        /**
         * Without a delegate, the native layer is told at once that the point is not trusted. With
         * one, the answer arrives later through AccessPointFeedback.setTrust, and a
         * RemoteException leaves the request unanswered apart from a log line.
         */
        public synchronized void requestFeedback(String bssid, String ssid) {
            try {
                if (feedbackDelegate != null) {
                    feedbackDelegate.getFeedback(
                            new AccessPointFeedback(clientId, bssid, ssid));
                } else {
                    nativeOnFeedbackReceived(clientId, bssid, ssid, false);
                }
            } catch(RemoteException e) {
                Log.e(LOG_TAG, "Unable to request feedback for cluster");
            }
        }

        @Override
        public List<ITrustedAp> getTrustedAps() {
            // Hands the native call a fresh list and returns what it gives back.
            return nativeGetTrustedAps(clientId, new ArrayList<>());
        }

        @Override
        public synchronized boolean hasDelegate() throws RemoteException {
            return (feedbackDelegate != null);
        }

        @Override
        public synchronized boolean isDelegateRegistered(IWifiServiceFeedbackDelegate r) throws RemoteException {
            // Binder proxies for the same remote object can be different Java objects, so identity
            // is compared through asBinder.
            return (feedbackDelegate != null && r != null && feedbackDelegate.asBinder() == r.asBinder());
        }

        @Override
        public void registerCallback(IWifiAuditorServiceCallback2 r) throws RemoteException {
            if (r == null) {
                return;
            }
            // Marks the Wi-Fi service bit for the calling uid in the service manager's map, then
            // registers the callback and queues a scan for this client so it receives results.
            final int uid = Binder.getCallingUid();
            if (serviceManager != null) {
                serviceManager.setBitInMap(ServiceManagerImpl.WIFI_SERVICE_ENABLED_BIT, uid);
            }
            callbacks.register(r);
            requestScanForClient(clientId);
        }

        @Override
        public void removeTrustedAp(ITrustedAp ap) {
            // Integer division turns 1,500,999 ms into 1500 s, dropping the sub-second part added
            // back by addTrustedAp's multiply.
            long seconds = ap.getEntryTimestamp() / 1000;
            nativeRemoveTrustedAp(clientId, ap.getSsid(), ap.getRawSsid(), ap.getBssidPrefix(), ap.getEntryId(), seconds);
        }

        @Override
        public void scan() throws RemoteException {
            requestScanForClient(clientId);
        }

        @Override
        public synchronized void setFeedbackDelegate(IWifiServiceFeedbackDelegate delegateRequest) throws RemoteException {
            // A null request is ignored, so once set, a delegate can be replaced but not cleared
            // through this call.
            if (delegateRequest != null) {
                this.feedbackDelegate = delegateRequest;
            }
        }

        @Override
        public void unregisterCallback(IWifiAuditorServiceCallback2 r) throws RemoteException {
            if (r == null) {
                return;
            }
            final int uid = Binder.getCallingUid();
            // Clears the calling uid's bit even if other callbacks from that uid remain
            // registered.
            if (serviceManager != null) {
                serviceManager.resetBitInMap(ServiceManagerImpl.WIFI_SERVICE_ENABLED_BIT, uid);
            }
            callbacks.unregister(r);
        }
    }

    /**
     * Order matters here. The managers must exist before any scan check, nativeCreate comes before
     * the native model load, and legacyAuditor is built before any posted SCAN message reaches
     * startScan or dispatch.
     */
    public void create(UpdateJobListener listener, Context context, ServiceManagerImpl serviceManager) {
        // get the wifi manager
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.serviceManager = serviceManager;
        // get a workspace dir
        File workspace = new File(context.getFilesDir() + "/wifiauditor-workspace/");
        // If the workspace directory can't be created, the app files directory is used instead so
        // that native setup still gets a writable path.
        if (!workspace.exists()) {
            boolean mkdirRes = workspace.mkdirs();
            if (!mkdirRes) {
                Log.e(LOG_TAG, "Unable to create a workspace dir. falling back to files dir");
                workspace = context.getFilesDir();
            }
        }
        // initialise the native layer with the workspace
        nativeCreate(workspace.getAbsolutePath());
        // legacy v1 service
        legacyAuditor = new WifiAuditorServiceImpl1(this);
        AuditController.getInstance().addClient(this);
        // make sure a model exists and is loaded for detection
        String modelName = FileUtils.getFilePath(MODEL_FILE_NAME, context.getFilesDir());
        int res = loadModel(modelName, context);
        // The scan is only posted, and it runs once the handler's looper processes it.
        if (res == 0) {
            // if the model was loaded, start a scan for all clients
            requestScanForAll();
        }
        // register model update job
        listener.registerClient(modelUpdateJob, modelName);
        // Registers the empty id, which the rest of this class uses to mean every client.
        nativeRegisterClient(EMPTY_CLIENT_ID);
    }

    public void destroy() {
        // The native side is torn down before callbacks are killed and clients cleared, and then
        // pending messages of these five kinds are dropped.
        nativeDestroy();
        killAllClusters();
        legacyAuditor.destroy();
        clusterClients.clear();
        handler.removeMessages(HandlerMessage.DETECT.ordinal());
        handler.removeMessages(HandlerMessage.SCAN.ordinal());
        handler.removeMessages(HandlerMessage.NEW_CLIENT.ordinal());
        handler.removeMessages(HandlerMessage.INCOMPLETE.ordinal());
        handler.removeMessages(HandlerMessage.PASSIVE_DETECT.ordinal());
    }

    @Override
    public void doTimedScan(int networkType) {
        // A Wi-Fi network starts no scan here; every other network type scans for all clients.
        if (networkType != ConnectivityManager.TYPE_WIFI) {
            requestScanForAll();
        }
    }

    public IBinder getWifiServiceBinder(String interfaceKey, String clientId) {
        IBinder stub = null;
        // Any other key returns null.
        switch(interfaceKey) {
            case "wifi-service":
                // legacy V1
                stub = legacyAuditor;
                break;
            case "wifi-service2":
                // get a client or obtain one if it doesnt exist for this process
                ClusterClient client = clusterClients.get(clientId);
                // The first request for an id creates its stub and registers it natively; later
                // requests with the same id return that same stub.
                if (client == null) {
                    client = new ClusterClient(clientId);
                    nativeRegisterClient(clientId);
                    clusterClients.put(clientId, client);
                }
                stub = client;
                break;
        }
        return stub;
    }

    @Override
    public void legacyV1ClientRegistered(IWifiAuditorServiceCallback callback) {
        // Queues a scan for the legacy id so that the new listener receives results.
        legacyClientCount++;
        requestScanForClient(legacyAuditor.getCertHash());
    }

    @Override
    public void legacyV1ClientUnregistered(IWifiAuditorServiceCallback callback) {
        legacyClientCount--;
    }

    public int loadModel(String filePath, Context context) {
        File model = new File(filePath);
        // Both versions stay 0 if reading the resource fails. If only the saved version fails
        // after the resource version was read, say as 3, the comparison 3 > 0 forces a copy.
        int savedVersion = 0;
        int resourceVersion = 0;
        try {
            resourceVersion = FileUtils.getResourceInt(
                    "qcs_wifi_model_major_version",
                    context
            );
            savedVersion = FileUtils.getSavedVersion(context, modelUpdateJob.getJobID());
        } catch(Exception e) {
            Log.e(LOG_TAG, "Error reading model version");
        }
        // For example, resource version 3 against saved version 2 copies the bundled model and
        // saves 3. A missing model file is copied whatever the versions are.
        if (!model.exists() || resourceVersion > savedVersion) {
            // copy the resource model to the model file for out-of-the-box versions
            FileUtils.readFromRawResource(MODEL_FILE_NAME, context);
            FileUtils.saveVersion(context, modelUpdateJob.getJobID(), resourceVersion);
        }
        return loadNativeModel(filePath);
    }

    public int loadNativeModel(String filePath) {
        // Zero from the native side means success. Any other value marks the model as not loaded,
        // which blocks every scan entry point.
        int errRes = nativeUpdateModel(filePath);
        if (errRes != 0) {
            modelLoaded = false;
            Log.e(LOG_TAG, "WIFI ML Model load failed");
        } else {
            modelLoaded = true;
            Log.i(LOG_TAG, "WIFI ML Model loaded successfully");
        }
        return errRes;
    }

    public void onNewWifiAPConnected(WifiInfo info) {
        // These values are kept for later deauth notices before the association scan starts.
        deauthSsid = info.getSSID();
        deauthBssid = info.getBSSID();
        scanOnAssociation(info);
    }

    public void requestDataCollectionScan() {
        // non data collection builds cant request scan for data collection
        if (BuildUtils.getInstance().getBuildFlavor() != FLAVOR_DATA_COLLECTION) return;
        // Posts SCAN with a null id, which the handler treats as empty and so routes to startScan.
        handler.sendMessage(handler.obtainMessage(HandlerMessage.SCAN.ordinal()));
    }

    public void requestScanForAll() {
        requestScanForClient(EMPTY_CLIENT_ID);
    }

    public void requestScanForClient(String clientId) {
        // data collection builds cant start detection
        if(BuildUtils.getInstance().getBuildFlavor() == FLAVOR_DATA_COLLECTION) return;
        // Queues the request instead of scanning, so the scan runs on the handler thread, and an
        // empty id goes to startScan.
        handler.sendMessage(handler.obtainMessage(HandlerMessage.SCAN.ordinal(), clientId));
    }

    @MainThread
    public void scanOnAssociation(WifiInfo info) {
        // if nobody is interested in the results don't bother
        if (registeredClientCount() == 0 || !modelLoaded) {
            return;
        }
        Log.i(LOG_TAG, "Association scan request");
        handler.removeMessages(HandlerMessage.NEW_CLIENT.ordinal());
        broadcastScanStart();
        // start scan through native layers
        nativeStartAssociationScan();
    }

    public void wifiSettingChanged(int state) {
        // Only the final enabled and disabled states trigger a scan; the enabling and disabling
        // transitions are ignored.
        if (WifiManager.WIFI_STATE_ENABLED == state || WifiManager.WIFI_STATE_DISABLED == state) {
            requestScanForAll();
        }
    }

    /**
     * onScanError selects a constant by ordinal, so the order of these constants fixes which
     * incoming int means which error.
     */
    private enum ScanError {
        NO_ERROR,
        MINK_LOWI_IPC_ERROR,
        SCAN_TIMEOUT_ERROR,
        DISCOVERY_SCAN_ERROR,
        RANGING_SCAN_ERROR,
        BEHAVIOR_EXTRACTION_ERROR,
        ANALYZER_ERROR,
    }

    private static final class MessageHandler extends Handler {

        /**
         * A weak reference lets messages still in the queue avoid keeping the service alive; once
         * it is collected, every message is ignored.
         */
        private final WeakReference<WifiAuditorServiceImpl> owner;

        MessageHandler(WifiAuditorServiceImpl owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner.get() == null) {
                return;
            }
            WifiAuditorServiceImpl serviceImpl = owner.get();
            // Every sender here uses HandlerMessage ordinals, so msg.what indexes values()
            // directly.
            HandlerMessage what = HandlerMessage.values()[msg.what];
            switch (what) {
                case NEW_CLIENT:
                    try {
                        IWifiAuditorServiceCallback2 callback = (IWifiAuditorServiceCallback2) msg.obj;
                        // Wi-Fi off: the callback in msg.obj gets a start notice and WIFI_DISABLED
                        // at once, unless the device is marked unsupported. Wi-Fi on: nothing is
                        // done.
                        if (!serviceImpl.wifiManager.isWifiEnabled()) {
                            if (serviceImpl.scanErrorState != INCOMPLETE_UNSUPPORTED) {
                                callback.onScanStart();
                                callback.onScanResultsAvailable(
                                        WifiAuditorListener2.WifiAuditorResult.WIFI_DISABLED.ordinal(), new ArrayList<>());
                            }
                            return;
                        }
                    } catch(RemoteException ignore) {}
                    break;
                case SCAN:
                    String clientId = (String) msg.obj;
                    if (!TextUtils.isEmpty(clientId)) { // this is a client specific request
                        serviceImpl.startClientScan(clientId);
                    } else {
                        serviceImpl.startScan();
                    }
                    break;
                case DETECT:
                    Pair<String, ArrayList<IWifiScanResult2>> resultPair =
                            (Pair<String, ArrayList<IWifiScanResult2>>) msg.obj;
                    ArrayList<IWifiScanResult2> resultList = resultPair.second;
                    // The overall result is worked out from the list: THREAT if any entry has a
                    // threat, otherwise NO_THREAT.
                    serviceImpl.dispatchResults(resultPair.first,
                            WifiAuditorServiceImpl.resultFromScans(resultList), resultList);
                    break;
                case PASSIVE_DETECT:
                    serviceImpl.dispatchPassive(msg.arg1, msg.arg2);
                    break;
                case DATA:
                    // keep the UI fresh
                    serviceImpl.broadcastResults(WifiAuditorListener2.WifiAuditorResult.NO_THREAT,
                            new ArrayList<>());
                    break;
                case INCOMPLETE:
                    int errorType = msg.arg1;
                    // The unsupported case reports SERVICE_UNSUPPORTED, and other errors report
                    // NO_THREAT with an empty list. Each one stores its code so later
                    // Wi-Fi-disabled paths can check it.
                    if (errorType == INCOMPLETE_UNSUPPORTED) {
                        serviceImpl.dispatchResults((String) msg.obj,
                                WifiAuditorListener2.WifiAuditorResult.SERVICE_UNSUPPORTED,
                                new ArrayList<>());
                        serviceImpl.scanErrorState = INCOMPLETE_UNSUPPORTED;
                    } else if (errorType == INCOMPLETE_ERROR){ // Other errors
                        serviceImpl.dispatchResults((String) msg.obj,
                                WifiAuditorListener2.WifiAuditorResult.NO_THREAT,
                                new ArrayList<>());
                        serviceImpl.scanErrorState = INCOMPLETE_ERROR;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    // IWifiServiceFeedBackDelegate wrapper
    public final class AccessPointFeedback extends IAccessPointFeedback.Stub {

        /**
         * Holds the client, BSSID and SSID of one question, so setTrust can answer the native
         * layer for exactly that access point.
         */
        String clientId;
        String bssid;
        String ssid;

        AccessPointFeedback(String clientId, String bssid, String ssid) {
            this.clientId = clientId;
            this.bssid = bssid;
            this.ssid = ssid;
        }

        @Override
        public String getBssid() throws RemoteException {
            return bssid;
        }

        @Override
        public String getSsid() throws RemoteException {
            return ssid;
        }

        @Override
        public void setTrust(boolean value) throws RemoteException {
            // Sends the delegate's verdict back to the native layer under the same client id that
            // requestFeedback used.
            nativeOnFeedbackReceived(clientId, bssid, ssid, value);
        }
    }

    // JNI functions
    private native void nativeCreate(String dataDir);
    private native void nativeDestroy();
    /**
     * Called with the empty id in create and with each new cluster id in getWifiServiceBinder.
     */
    private native void nativeRegisterClient(String clientId);
    private native void nativeStartScan();
    private native void nativeStartAssociationScan();
    private native void nativeStartClientScan(String clientId);
    /**
     * The caller supplies the list and gets the returned list back, which getTrustedAps returns as
     * is.
     */
    private native ArrayList<ITrustedAp> nativeGetTrustedAps(String clientId, ArrayList<ITrustedAp> aps);
    private native void nativeRemoveTrustedAp(String clientId, String SSID, byte[] rawSSID,
                                              String bssidPrefix, int entryId, long timestamp);
    private native void nativeOnFeedbackReceived(String clientId, String bssid, String ssid,
                                                 boolean isTrusted);
    /**
     * Returns 0 on success, as loadNativeModel reads it.
     */
    private native int nativeUpdateModel(String filePath);
}
