/*
 * Stand-in for the Wi-Fi engine of the device's native library (service-api), which belongs to
 * the Wi-Fi chipset and cannot be had here. It implements WifiAuditorServiceImpl's native methods
 * under Robolectric and answers through the class's own @Keep callbacks:
 * - a model loads when its file is readable and not empty;
 * - a scan reads the access points of WifiManager.getScanResults(); an access point is TRUSTED
 *   when the client marked it trusted (same SSID, BSSID prefix), UNTRUSTED with BSSID spoofing
 *   when its SSID is trusted but its BSSID is not, NEW_ASSOCIATION otherwise, and then the client
 *   is asked for feedback;
 * - a deauthentication frame is a device event that the host raises with raiseDeauth.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.ITrustedAp;
import com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi.WifiAuditorListener2;
import com.qualcomm.qti.qms.service.connectionsecurity.DeauthResult;
import com.qualcomm.qti.qms.service.connectionsecurity.DhcpTableInfo;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps per-client trusted entries and answered access points, with the instance that last ran
 * nativeCreate as the static current one that raiseDeauth reaches. Scans do nothing until
 * nativeCreate has found an existing directory. Every answer is a call to a method of the real
 * object by name through Robolectric's ReflectionHelpers. For each access point, a scan asks those
 * methods for an attack map, an environment context and IP backbone info, then sends the records,
 * then onScanComplete, then any feedback requests, in that order. A trusted answer in
 * nativeOnFeedbackReceived adds an entry under the BSSID's prefix; nativeRemoveTrustedAp drops the
 * entry and forgets the answers under that prefix.
 */
@Implements(WifiAuditorServiceImpl.class)
public class ShadowWifiAuditorServiceImpl {
    static final int SCAN_TYPE_FULL = 0;
    static final int SCAN_TYPE_ASSOCIATION = 1;
    static final int SCAN_TYPE_CLIENT = 2;
    private static ShadowWifiAuditorServiceImpl current;

    @RealObject private WifiAuditorServiceImpl real;
    /** Trusted entries per client id, and the access points each client already answered. */
    private final Map<String, List<ITrustedAp>> trusted = new LinkedHashMap<>();
    private final Map<String, Set<String>> answered = new HashMap<>();
    private int nextEntryId = 1;
    private boolean created;

    /** The device saw a deauthentication frame; confidence is 0 to 100. */
    public static void raiseDeauth(int reason, int confidence) {
        if (current != null && current.created) {
            current.callback("onDeauthResult", ClassParameter.from(DeauthResult.class,
                    new DeauthResult(0, 0, reason, true, confidence)));
        }
    }

    @Implementation
    protected void nativeCreate(String dataDir) {
        created = new File(dataDir).isDirectory();
        current = this;
    }

    @Implementation
    protected void nativeDestroy() {
        created = false;
        trusted.clear();
        answered.clear();
    }

    @Implementation
    protected void nativeRegisterClient(String clientId) {
        if (!trusted.containsKey(clientId)) {
            trusted.put(clientId, new ArrayList<>());
            answered.put(clientId, new HashSet<>());
        }
    }

    @Implementation
    protected int nativeUpdateModel(String filePath) {
        File model = new File(filePath);
        return model.canRead() && model.length() > 0 ? 0 : -1;
    }

    @Implementation
    protected void nativeStartScan() {
        scan("", SCAN_TYPE_FULL);
    }

    @Implementation
    protected void nativeStartAssociationScan() {
        scan("", SCAN_TYPE_ASSOCIATION);
    }

    @Implementation
    protected void nativeStartClientScan(String clientId) {
        scan(clientId, SCAN_TYPE_CLIENT);
    }

    @Implementation
    protected ArrayList<ITrustedAp> nativeGetTrustedAps(String clientId, ArrayList<ITrustedAp> aps) {
        for (ITrustedAp ap : entries(clientId)) {
            callback("addTrustedAp", ClassParameter.from(ArrayList.class, aps),
                    ClassParameter.from(String.class, ap.getSsid()),
                    ClassParameter.from(byte[].class, ap.getRawSsid()),
                    ClassParameter.from(String.class, ap.getBssidPrefix()),
                    ClassParameter.from(int.class, ap.getEntryId()),
                    ClassParameter.from(long.class, ap.getEntryTimestamp()));
        }
        return aps;
    }

    @Implementation
    protected void nativeRemoveTrustedAp(String clientId, String ssid, byte[] rawSsid,
                                         String bssidPrefix, int entryId, long timestamp) {
        Iterator<ITrustedAp> it = entries(clientId).iterator();
        while (it.hasNext()) {
            ITrustedAp ap = it.next();
            if (ap.getEntryId() == entryId && TextUtils.equals(ap.getSsid(), ssid)
                    && TextUtils.equals(ap.getBssidPrefix(), bssidPrefix)) {
                it.remove();
                answered(clientId).removeIf(key -> key.startsWith(key(ssid, bssidPrefix)));
            }
        }
    }

    @Implementation
    protected void nativeOnFeedbackReceived(String clientId, String bssid, String ssid,
                                            boolean isTrusted) {
        answered(clientId).add(key(ssid, bssid));
        if (isTrusted && trustOf(clientId, ssid, bssid) != WifiAuditorListener2.WifiMLScanAnalysis.TRUSTED) {
            // seconds, as addTrustedAp expects
            entries(clientId).add(new ITrustedAp(ssid, ssid.getBytes(StandardCharsets.UTF_8),
                    prefixOf(bssid), nextEntryId++, System.currentTimeMillis() / 1000));
        }
    }

    private List<ITrustedAp> entries(String clientId) {
        nativeRegisterClient(clientId);
        return trusted.get(clientId);
    }

    private Set<String> answered(String clientId) {
        nativeRegisterClient(clientId);
        return answered.get(clientId);
    }

    /** An answered access point, or the start of the keys of a trusted entry's access points. */
    private static String key(String ssid, String bssid) {
        return ssid + "/" + bssid.toLowerCase();
    }

    /** The BSSID prefix is the first five octets: the access point's radio family. */
    private static String prefixOf(String bssid) {
        int cut = bssid.lastIndexOf(':');
        return (cut > 0 ? bssid.substring(0, cut) : bssid).toLowerCase();
    }

    private WifiAuditorListener2.WifiMLScanAnalysis trustOf(String clientId, String ssid, String bssid) {
        boolean ssidTrusted = false;
        for (ITrustedAp ap : entries(clientId)) {
            if (TextUtils.equals(ap.getSsid(), ssid)) {
                ssidTrusted = true;
                if (bssid.toLowerCase().startsWith(ap.getBssidPrefix())) {
                    return WifiAuditorListener2.WifiMLScanAnalysis.TRUSTED;
                }
            }
        }
        return ssidTrusted ? WifiAuditorListener2.WifiMLScanAnalysis.UNTRUSTED
                : WifiAuditorListener2.WifiMLScanAnalysis.NEW_ASSOCIATION;
    }

    /** The clients that a scan for clientId reports to: all of them for the empty id. */
    private List<String> audience(String clientId) {
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(clientId)) {
            ids.add(clientId);
            return ids;
        }
        for (String id : trusted.keySet()) {
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private void scan(String clientId, int scanType) {
        if (!created) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> aps = wifi.getScanResults();
        WifiInfo connection = wifi.getConnectionInfo();
        String connectedBssid = connection == null ? null : connection.getBSSID();
        List<String> audience = audience(clientId);
        ArrayList<?> list = (ArrayList<?>) callback("getJavaArrayList");
        ArrayList<?> records = (ArrayList<?>) callback("getJavaByteArrayList");
        List<String[]> feedback = new ArrayList<>();
        for (ScanResult ap : aps) {
            String ssid = ap.SSID;
            String bssid = ap.BSSID;
            // the worst analysis over the audience: one client's spoofed AP is a threat for all
            WifiAuditorListener2.WifiMLScanAnalysis analysis = audience.isEmpty()
                    ? WifiAuditorListener2.WifiMLScanAnalysis.NEW_ASSOCIATION
                    : WifiAuditorListener2.WifiMLScanAnalysis.TRUSTED;
            for (String id : audience) {
                WifiAuditorListener2.WifiMLScanAnalysis own = trustOf(id, ssid, bssid);
                if (own == WifiAuditorListener2.WifiMLScanAnalysis.UNTRUSTED
                        || (own == WifiAuditorListener2.WifiMLScanAnalysis.NEW_ASSOCIATION
                        && analysis == WifiAuditorListener2.WifiMLScanAnalysis.TRUSTED)) {
                    analysis = own;
                }
                if (own == WifiAuditorListener2.WifiMLScanAnalysis.NEW_ASSOCIATION
                        && !answered(id).contains(key(ssid, bssid))) {
                    feedback.add(new String[] {id, bssid, ssid});
                }
            }
            boolean spoofed = analysis == WifiAuditorListener2.WifiMLScanAnalysis.UNTRUSTED;
            Object map = callback("getAttackMap");
            callback("addAttackResult", ClassParameter.from(HashMap.class, map),
                    ClassParameter.from(int.class, WifiAuditorListener2.WifiAttackVector.BSSID_SPOOFING.getValue()),
                    ClassParameter.from(int.class, (spoofed
                            ? WifiAuditorListener2.AttackVectorResult.THREAT
                            : WifiAuditorListener2.AttackVectorResult.NO_THREAT).ordinal()));
            int sameSsid = 0;
            for (ScanResult other : aps) {
                if (TextUtils.equals(other.SSID, ssid)) {
                    sameSsid++;
                }
            }
            Object environment = callback("createEnvironmentContext",
                    ClassParameter.from(int.class, trustedCount(audience)),
                    ClassParameter.from(int.class, aps.size()),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(long.class, System.currentTimeMillis()),
                    ClassParameter.from(int.class, sameSsid > 1 ? 2 : 1),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(int.class, spoofed ? 1 : 0),
                    ClassParameter.from(int.class, 100 * (aps.size() - sameSsid + 1) / aps.size()));
            boolean associated = bssid.equalsIgnoreCase(connectedBssid);
            boolean secure = ap.capabilities != null && (ap.capabilities.contains("WPA")
                    || ap.capabilities.contains("WEP") || ap.capabilities.contains("SAE"));
            callback("addScanResult", ClassParameter.from(ArrayList.class, list),
                    ClassParameter.from(String.class, ssid), ClassParameter.from(String.class, bssid),
                    ClassParameter.from(int.class, analysis.getValue()),
                    ClassParameter.from(float.class, spoofed ? 0.9f : 1f - 1f / (1 + trustedCount(audience))),
                    ClassParameter.from(boolean.class, associated),
                    ClassParameter.from(boolean.class, secure),
                    ClassParameter.from(HashMap.class, map),
                    ClassParameter.from(Object.class, associated ? backbone() : noBackbone()),
                    ClassParameter.from(Object.class, environment));
            callback("addByteArray", ClassParameter.from(ArrayList.class, records),
                    ClassParameter.from(byte[].class, record(ap)));
        }
        callback("onWifiScanRecordsAvailable", ClassParameter.from(ArrayList.class, records));
        callback("onScanComplete", ClassParameter.from(String.class, clientId),
                ClassParameter.from(ArrayList.class, list), ClassParameter.from(int.class, scanType));
        for (String[] ask : feedback) {
            callback("onFeedbackRequested", ClassParameter.from(String.class, ask[0]),
                    ClassParameter.from(String.class, ask[1]), ClassParameter.from(String.class, ask[2]));
        }
    }

    private int trustedCount(List<String> audience) {
        int count = 0;
        for (String id : audience) {
            count += entries(id).size();
        }
        return count;
    }

    private Object backbone() {
        DhcpTableInfo dhcp = (DhcpTableInfo) callback("getDhcpInfoForActiveNetwork");
        if (dhcp == null) {
            return noBackbone();
        }
        return callback("createIpBackboneInfo",
                ClassParameter.from(int.class, dhcp.getGateway() != 0
                        ? WifiAuditorListener2.WifiIpBackboneAnalysis.TRUSTED.getValue()
                        : WifiAuditorListener2.WifiIpBackboneAnalysis.NO_RESULT.getValue()),
                ClassParameter.from(String.class, dhcp.getDnsSearchDomains()),
                ClassParameter.from(int.class, dhcp.getDns1()), ClassParameter.from(int.class, dhcp.getDns2()),
                ClassParameter.from(int.class, dhcp.getGateway()), ClassParameter.from(int.class, dhcp.getIpAddress()),
                ClassParameter.from(int.class, dhcp.getLeaseDuration()), ClassParameter.from(int.class, dhcp.getNetmask()));
    }

    private Object noBackbone() {
        return callback("createIpBackboneInfo",
                ClassParameter.from(int.class, WifiAuditorListener2.WifiIpBackboneAnalysis.NO_RESULT.getValue()),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
    }

    /** One scan record, as CBOR, for the telemetry that the engine feeds. */
    private static byte[] record(ScanResult ap) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new CborEncoder(out).encode(new CborBuilder().addMap()
                    .put("SSID", ap.SSID).put("BSSID", ap.BSSID)
                    .put("Level", ap.level).put("Frequency", ap.frequency)
                    .put("Capabilities", String.valueOf(ap.capabilities)).end().build());
            return out.toByteArray();
        } catch (CborException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object callback(String name, ClassParameter<?>... params) {
        return ReflectionHelpers.callInstanceMethod(real, name, params);
    }
}
