/*
 * Hands out service binders to client apps after certificate licence checks, and decides whether
 * telemetry runs for the process. getService records, for each calling uid on its first request,
 * whether its licence verified, plus an empty set of enabled-service bits. Services flip those
 * bits through setBitInMap and resetBitInMap, and every change to the map, the user setting or a
 * telemetry callback re-runs updateTelemetryState. ConnectivityReceiver and DataCollectionReceiver
 * turn system broadcasts and a repeating alarm into calls on the Wi-Fi auditor and
 * AuditController. onCreate must run before any binder call, because it creates the client map and
 * sets up the services that getService returns.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.service.connectionsecurity.APLicensing;
import com.qualcomm.qti.qms.service.connectionsecurity.APLicensing.APLicensingStatus;
import com.qualcomm.qti.qms.service.connectionsecurity.BuildUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.DataUpdaterService;
import com.qualcomm.qti.qms.service.connectionsecurity.UpdateJobListener;
import com.qualcomm.qti.qms.service.connectionsecurity.telemetry.TelemetryServiceManager;
import com.qualcomm.qti.qms.service.telemetry.TelemetryError;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service Manager manages all services in ConnectionSecurity process. It maps the service name to
 * services binder.
 *
 */
public class ServiceManagerImpl extends IServiceManager.Stub {
    /**
     * One action string serves both the repeating alarm's broadcast and the receiver's filter.
     * onDestroy builds an equal intent from it so that AlarmManager matches and cancels the same
     * PendingIntent.
     */
    private static final String                     DATA_COLLECTION_ACTION      =
        "data_collection_action";
    /**
     * 60 * 1000 * 15 = 900000 ms, or 15 minutes between data collection alarms.
     * setInexactRepeating may deliver them later than this.
     */
    private static final long                     DATA_COLLECTION_INTERVAL_MS = 60 * 1000 * 15; // 15mins
    /**
     * Set to SETTING_ENABLED when the telemetry callback reports a rooted device. Because it is
     * kept in preferences, it keeps telemetry stopped across process restarts.
     */
    private static final String                     KEY_DEVICE_STATUS_ROOTED    =
        "device_status_rooted";
    /**
     * Holds SETTING_DISABLED or SETTING_ENABLED once the user has chosen. A missing key reads back
     * as SETTING_DEFAULT.
     */
    private static final String                     KEY_USER_TELEMETRY_SETTING  =
        "user_telemetry_setting";
    /**
     * readIntPref returns this only when the context is null. It matches no SETTING_* value, so
     * updateTelemetryState neither stops nor starts telemetry on it, unless no client is bound.
     */
    private static final int                        PREF_ERROR                  = -1;
    private static final String                     PREFS_NAME                  =
        "Service_Mgr_Prefs";
    /**
     * writeIntPref refuses to store this value, so it only comes from a key that was never
     * written. updateTelemetryState treats it the same as SETTING_ENABLED.
     */
    private static final int                        SETTING_DEFAULT             = 2;
    private static final int                        SETTING_DISABLED            = 0;
    private static final int                        SETTING_ENABLED             = 1;
    // This value should be equal to largest bit value of LAST service + 1
    public static final  int                        TOTAL_NUMBER_OF_SERVICES    = 8;
    private static final String                     TAG                         = "ServiceManagerImpl";
    /**
     * Bit positions within a client's BitSet. UpdateServiceImpl sets and clears
     * UPDATE_SERVICE_ENABLED_BIT when callbacks register and unregister.
     */
    public static final  int                        ARP_SERVICE_ENABLED_BIT     = 0;
    public static final  int                        CELL_SERVICE_ENABLED_BIT    = 1;
    public static final  int                        CERT_AUDIT_SERVICE_ENABLED_BIT   = 2;
    public static final  int                        DNS_SERVICE_ENABLED_BIT     = 3;
    public static final  int                        RTIC_SERVICE_ENABLED_BIT    = 4;
    public static final  int                        TLOC_SERVICE_ENABLED_BIT    = 5;
    public static final  int                        UPDATE_SERVICE_ENABLED_BIT  = 6;
    public static final  int                        WIFI_SERVICE_ENABLED_BIT    = 7;
    /**
     * Static, so telemetry state is shared process-wide and is still set when onDestroy is
     * followed by a new instance's onCreate.
     */
    private static boolean telemetryStarted = false;
    /**
     * Counts consecutive failed starts and goes back to 0 on success. Once it passes 3, on the
     * fourth failure, updateTelemetryState returns before making any decision.
     */
    private static int     telemetryStartFailures    = 0;
    /**
     * Only the SERVER_FORCE_SHUTDOWN callback sets this, and nothing in this class sets it back,
     * so it holds for the rest of the process.
     */
    private static boolean serverShutdownTelemetry   = false;
    /**
     * The service objects exist from construction, but they get their context and their link back
     * to this manager only when onCreate calls their create methods.
     */
    private final CellularMonitorServiceImpl cellularMonitor      = new CellularMonitorServiceImpl();
    private final UpdateServiceImpl          updateService        = new UpdateServiceImpl();
    private final WifiAuditorServiceImpl     wifiAuditor          = new WifiAuditorServiceImpl();
    private final ConnectivityReceiver       connectivityReceiver = new ConnectivityReceiver(this);
    private final DataCollectionReceiver dataCollectionReceiver =
        new DataCollectionReceiver(this);
    private Context context;
    /**
     * Stops registerConnectivityReceivers from registering the same receiver a second time.
     */
    private boolean      receiversRegistered;
    /**
     * True only after scheduleDataCollection registered the receiver and set the alarm. onDestroy
     * uses it to decide whether to unregister and cancel.
     */
    private boolean      dataCollectionScheduled;
    /**
     * Registered with the context, so it holds the manager weakly. A collected manager makes each
     * broadcast a no-op, and the registration does not keep the manager alive.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        private final WeakReference<ServiceManagerImpl> serviceManager;

        ConnectivityReceiver(ServiceManagerImpl sMgr) {
            serviceManager = new WeakReference<ServiceManagerImpl>(sMgr);
        }

        public void onReceive(Context context, Intent intent) {
            if (serviceManager.get() == null) {
                return;
            }
            // On a connectivity change, onNoConnectivity runs first when the broadcast says no
            // connectivity. The change notification is then always sent, with the active network
            // and network info, which may be null.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mgr =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
                Network network = mgr.getActiveNetwork();
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    serviceManager.get().onNoConnectivity();
                }
                serviceManager.get().notifyConnectedNetworkChange(mgr, network, networkInfo);
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                int oldWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);

                // Both extras default to WIFI_STATE_UNKNOWN, so a broadcast with neither extra is
                // also dropped. Only real transitions reach the Wi-Fi auditor.
                if (wifiState == oldWifiState)
                    return;

                serviceManager.get().onWifiStateChanged(wifiState);
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info =
                        intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // For a connected network, the current connection details come from WifiManager,
                // not from the intent. A null NetworkInfo triggers neither branch.
                if (info != null && info.isConnected() && wmgr != null) {
                    WifiInfo changeInfo = wmgr.getConnectionInfo();
                    serviceManager.get().handleWifiConnected(changeInfo);
                } else if (info != null && !info.isConnected()) {
                    serviceManager.get().onWifiDisconnected();
                }
            }
        }
    }

    /**
     * Each alarm broadcast holds a partial wake lock while the Wi-Fi auditor starts a data
     * collection scan. The lock is released a fixed time later, whether or not the work has
     * finished.
     */
    private static class DataCollectionReceiver extends BroadcastReceiver {
        /**
         * 2 * 60 * 1000 = 120000 ms, or 2 minutes.
         */
        private static final int                     WAKELOCK_TIMEOUT_MS = 2 * 60 * 1000;
        private final WeakReference<ServiceManagerImpl> serviceManager;

        DataCollectionReceiver(ServiceManagerImpl sMgr) {
            serviceManager = new WeakReference<ServiceManagerImpl>(sMgr);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataCollectionWakelock");
            // The lock is acquired with no timeout, so only the delayed runnable below releases
            // it.
            wakeLock.acquire();
            if (serviceManager.get() != null) {
                serviceManager.get().triggerDataCollectionScan();
            }
            // Give operations some time to finish
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wakeLock.release();
                }
            }, WAKELOCK_TIMEOUT_MS);
        }
    }

    private void triggerDataCollectionScan() {
        wifiAuditor.requestDataCollectionScan();
    }

    /**
     * Three filters are registered on one receiver object, so onReceive must tell the actions
     * apart itself.
     */
    private void registerConnectivityReceivers() {
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;
        // Connectivity events
        context.registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(connectivityReceiver, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
        context.registerReceiver(connectivityReceiver, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void scheduleDataCollection() {
        // Data collection runs only in the collect-data build flavor. The receiver is registered
        // before the alarm is set, because the first trigger time is now and the broadcast could
        // otherwise arrive with no receiver.
        if (BuildUtils.getInstance().getBuildFlavor() == BuildUtils.BUILD_FLAVOR_COLLECTDATA) {
            context.registerReceiver(dataCollectionReceiver, new IntentFilter(DATA_COLLECTION_ACTION));
            dataCollectionScheduled = true;

            Intent intent = new Intent(DATA_COLLECTION_ACTION);
            // Request code 0 and this action must match the PendingIntent that onDestroy rebuilds
            // to cancel the alarm.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            // Interval can be inexact (for performance)
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    DATA_COLLECTION_INTERVAL_MS, pendingIntent);
        }
    }

    /**
     * Built in the constructor and shut down in onDestroy.
     */
    private final DataUpdaterService dataUpdaterService;
    /**
     * Registered in onCreate before the Wi-Fi and cellular services receive it, and unregistered
     * in onDestroy.
     */
    private final UpdateJobListener updateJobListener = new UpdateJobListener();
    /**
     * map is indexed by uid associated with the client
     * Pair.first contains Boolean indicating if client has valid AP license.
     * Pair.second contains BitArray of enabled service. BitNumber is the service number
     */
    private Map<Integer, Pair<Boolean, BitSet>> boundClients;

    /**
     * Only stores the context and builds the data updater. All other setup waits for onCreate.
     */
    public ServiceManagerImpl(Context context) {
        this.context           = context;
        this.dataUpdaterService =  new DataUpdaterService(context);
    }

    private void handleWifiConnected(WifiInfo changeInfo) {
        if (changeInfo == null)
            return;

        wifiAuditor.onNewWifiAPConnected(changeInfo);
    }

    /**
     * Goes through the AuditController singleton, which onCreate sets up with setInstance before
     * any receiver is registered.
     */
    private void onNoConnectivity() {
        AuditController.getInstance().networkConnectivityLost();
    }

    private void onWifiDisconnected() {

    }

    /**
     * A single unregisterReceiver removes all three filter registrations, since they share one
     * receiver object.
     */
    private void unregisterConnectivityReceivers() {
        if(!receiversRegistered) {
            return;
        }

        context.unregisterReceiver(connectivityReceiver);

    }

    private void onWifiStateChanged(int wifiState) {
        wifiAuditor.wifiSettingChanged(wifiState);
    }

    @Override
    public IBinder getService(String serviceName, byte[] certBytes, int responseCode[])
            throws RemoteException {
        int                 uid         = Binder.getCallingUid();
        byte[]              signingCert = certBytes;
        Boolean             result;
        APLicensingStatus   licStatus;
        MessageDigest       md;
        String              base64Hash;

        //Check if client is registered for licensing
        if (!boundClients.containsKey(uid)) {
            //uid is not registered yet. This mean first service is requested by the uid.
            result = APLicensing.verifyCert(context, signingCert, 400)
                                            == APLicensingStatus.LICENSE_VERIFIED;
            /**
             * When a service for uid is requested for first time, no service is enabled.
             * Initialize mapValue first then use it for further process.
             */
            boundClients.put(uid, new Pair<>(result, new BitSet(TOTAL_NUMBER_OF_SERVICES)));
            // Check if telemetry service can be started for this client.
            updateTelemetryState();
        }

        // A null certificate becomes an empty array, so the digest and the per-service verifyCert
        // calls below always receive an array.
        if (signingCert == null) {
            signingCert = new byte[0];
        }

        try {
            // The SHA-256 digest of the certificate is Base64-encoded with no line breaks and
            // handed to the Wi-Fi auditor along with the service name.
            md = MessageDigest.getInstance("SHA-256");
            base64Hash = Base64.encodeToString(md.digest(signingCert),
                    Base64.NO_WRAP);
        } catch(NoSuchAlgorithmException e) {
            Log.e(TAG, "Can't get MessageDigest Function connection denied: " + e.getMessage());
            return null;
        }

        // "wifi-service" and "wifi-service2" run the same check. The auditor receives the
        // requested name to choose between them.
        if ("wifi-service".equals(serviceName)) {
            licStatus = APLicensing.verifyCert(context, signingCert, 601);
            if (responseCode != null && responseCode.length > 0) {
                responseCode[0] = toConnectionStatus(licStatus);
            }

            if (licStatus != APLicensingStatus.LICENSE_VERIFIED)
                return null;

            return wifiAuditor.getWifiServiceBinder(serviceName, base64Hash);
        } else if ("wifi-service2".equals(serviceName)) {
            licStatus = APLicensing.verifyCert(context, signingCert, 601);
            if (responseCode != null && responseCode.length > 0) {
                responseCode[0] = toConnectionStatus(licStatus);
            }

            if (licStatus != APLicensingStatus.LICENSE_VERIFIED)
                return null;

            return wifiAuditor.getWifiServiceBinder(serviceName, base64Hash);
        } else if ("cellular-monitor".equals(serviceName)) {
            // Two separate checks run here. If the first passes, the monitor is enabled, but the
            // binder is returned only if the second also passes, and responseCode ends up holding
            // the second result. For example, first verified and second failing leaves the monitor
            // enabled, returns null and reports the second error.
            licStatus = APLicensing.verifyCert(context, signingCert, 605);
            if (responseCode != null && responseCode.length > 0) {
                responseCode[0] = toConnectionStatus(licStatus);
            }

            if (licStatus == APLicensingStatus.LICENSE_VERIFIED)
                cellularMonitor.enableCellularMonitor();

            licStatus = APLicensing.verifyCert(context, signingCert, 606);
            if (responseCode != null && responseCode.length > 0) {
                responseCode[0] = toConnectionStatus(licStatus);
            }
            if (licStatus != APLicensingStatus.LICENSE_VERIFIED)
                return null;

            return cellularMonitor;
        }  else if ("update-service".equals(serviceName)) {
            licStatus = APLicensing.verifyCert(context, signingCert, 400);
            if (responseCode != null && responseCode.length > 0) {
                responseCode[0] = toConnectionStatus(licStatus);
            }
            if (licStatus != APLicensingStatus.LICENSE_VERIFIED)
               return null;
            return updateService;
        } else {
            // An unknown name is reported as INVALID_REQUEST, but a uid entry created above stays
            // in the map.
            if (responseCode != null && responseCode.length > 0)
                responseCode[0] = ConnectionStatus.INVALID_REQUEST.ordinal();
        }
        return null;
    }

    /**
     * A rooted-device report is saved to preferences and so outlasts the process. A server
     * shutdown lives only in the static flag. Any other error returns without re-evaluating
     * telemetry.
     */
    public void handleTelemetryCb(TelemetryError error) {
        switch(error.err) {
        case TelemetryError.DEVICE_ROOTED: // device rooted
            writeIntPref(context, KEY_DEVICE_STATUS_ROOTED, SETTING_ENABLED);
            break;
        case TelemetryError.SERVER_FORCE_SHUTDOWN: // server shut down telemetry
            serverShutdownTelemetry = true;
            break;
        default:
            return;
        }
        updateTelemetryState();
    }

    /**
     * Turns a licence status into the int sent back over binder, which is the ordinal of the
     * matching ConnectionStatus. Statuses not listed fall through to 0, the ordinal of
     * ConnectionStatus's first constant.
     */
    private int toConnectionStatus(APLicensingStatus status) {
        switch (status) {
        case LICENSE_VERIFIED:
            return ConnectionStatus.CONNECTED.ordinal();
        case LICENSE_ERROR_CERT_FEATUREID:
            return ConnectionStatus.LICENSE_ERROR_CERT_FEATUREID.ordinal();
        case LICENSE_ERROR_CERT_EXPIRED:
            return ConnectionStatus.LICENSE_ERROR_CERT_EXPIRED_OR_NOTYETVALID.ordinal();
        case LICENSE_ERROR_CERT_GENERAL_ERR:
            return ConnectionStatus.LICENSE_ERROR_CERT_GENERAL_ERR.ordinal();
        case LICENSE_ERROR_CERT_HWVERSION:
            return ConnectionStatus.LICENSE_ERROR_CERT_HWVERSION.ordinal();
        case LICENSE_ERROR_CERT_LICENSEE_HASH:
            return ConnectionStatus.LICENSE_ERROR_CERT_ISVCERTHASH.ordinal();
        case LICENSE_ERROR_CERT_NOT_TRUSTED:
            return ConnectionStatus.LICENSE_ERROR_CERT_NOT_TRUSTED.ordinal();
        case LICENSE_ERROR_CERT_OEM:
            return ConnectionStatus.LICENSE_ERROR_CERT_OEM.ordinal();
        case LICENSE_ERROR_INVALID_CERT:
            return ConnectionStatus.LICENSE_ERROR_INVALID_CERT.ordinal();
        }
        // Error
        return 0;
    }

    @Keep
    public boolean isNetworkConnected() {
        ConnectivityManager mgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isNetworkConnected(mgr);
    }

    public void notifyConnectedNetworkChange(ConnectivityManager mgr,
            Network network, NetworkInfo newNetwork) {

        int networkId = -1;
        LinkProperties linkProperties;

        if (network != null) {
            linkProperties = mgr.getLinkProperties(network);
            // Network.toString() is parsed as an integer, so a non-numeric string would throw
            // NumberFormatException out of this method before the forward below.
            networkId = Integer.parseInt(network.toString());
        }

        if (newNetwork != null && newNetwork.isConnected()) {
            int networkType = newNetwork.getType();
        }
        // Forwarded every time, including when the network or its info is null.
        AuditController.getInstance().notifyConnectedNetworkChange(mgr, network, newNetwork);
    }

    /**
     * The order matters here. The client map must exist before binder calls or telemetry checks
     * reach it. AuditController and the job listener are set up before the services that use them.
     * The receivers and the alarm come last, so their events find the services ready.
     */
    public void onCreate() {
        Log.i(TAG, "Service starting now");
        // Binder calls from several clients reach the map on their own threads.
        boundClients = new ConcurrentHashMap<>();
        AuditController.setInstance(context);
        updateJobListener.register(context);
        nativeInit();
        wifiAuditor.create(updateJobListener, context, this);
        updateService.create(context, this);
        cellularMonitor.create(updateJobListener, context, this);
        registerConnectivityReceivers();
        scheduleDataCollection();
    }

    public void onDestroy() {
        // onDestroy clears the map first and stops telemetry near the end. nativeDestroy runs
        // last, mirroring nativeInit running before the services are created.
        boundClients.clear();
        unregisterConnectivityReceivers();
        wifiAuditor.destroy();
        cellularMonitor.destroy();
        updateJobListener.unregister();
        dataUpdaterService.shutdown();
        // The cancel rebuilds the same action, request code and flags used in
        // scheduleDataCollection, so the system matches the existing alarm.
        if(dataCollectionScheduled == true) {
            context.unregisterReceiver(dataCollectionReceiver);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(
                    context, 0, new Intent(DATA_COLLECTION_ACTION), PendingIntent.FLAG_IMMUTABLE));
            dataCollectionScheduled = false;
        }
        // Telemetry stops here regardless of the map, but the static failure count and
        // server-shutdown flag carry over to any later instance.
        stopTelemetry();
        nativeDestroy();
    }

    public void onUnbind() {
        // Drops every uid without calling updateTelemetryState, so telemetry keeps its current
        // state until the next event re-evaluates it.
        boundClients.clear();
    }

    /**
     * Read the user setting for telemetry
     * Should be one of (SETTING_*)
     */
    public int readUserPrefsForTelemetry() {
        // Returns SETTING_DEFAULT (2) when the user never chose, and PREF_ERROR (-1) if the
        // context is null.
        return readIntPref(context, KEY_USER_TELEMETRY_SETTING);
    }

    /**
     * Reset a particular bit in service enable bitmap for particular uid
     *
     * @param bitNumber bit number to be reset
     * @param uid       uid for the corresponding bound client
     */
    public void resetBitInMap(int bitNumber, int uid) {
        Pair<Boolean, BitSet> mapValue = boundClients.get(uid);
        // A uid that never called getService has no entry and is ignored.
        if (mapValue == null)
            return;
        mapValue.second.clear(bitNumber);
        // A uid with no bits left is dropped. For example, a client whose only bit is
        // UPDATE_SERVICE_ENABLED_BIT unregisters its callback, its entry is removed, and if the
        // map is now empty, updateTelemetryState stops telemetry. Its next getService verifies its
        // licence again.
        if (mapValue.second.cardinality() == 0) {
            boundClients.remove(uid);
        } else
            boundClients.put(uid, mapValue);
        updateTelemetryState();
    }

    /**
     * Save the user setting for telemetry
     *
     * @param enabled true if user has enabled telemetry, otherwise false
     */
    public void saveUserPrefsForTelemetry(boolean enabled) {
        // The setting is stored as 1 or 0, so after the first save the key never reads back as
        // SETTING_DEFAULT.
        writeIntPref(context, KEY_USER_TELEMETRY_SETTING,
                enabled ? SETTING_ENABLED : SETTING_DISABLED);
        updateTelemetryState();
    }

    /**
     * Set a particular bit in service enable bitmap for particular uid
     *
     * @param bitNumber bit number to be set
     * @param uid       uid for the corresponding bound client
     */
    public void setBitInMap(int bitNumber, int uid) {
        Pair<Boolean, BitSet> mapValue = boundClients.get(uid);
        // Setting a bit needs a prior getService from the same uid. Without one, the call changes
        // nothing, although telemetry is not re-evaluated either.
        if (mapValue == null)
            return;
        mapValue.second.set(bitNumber);
        boundClients.put(uid, mapValue);
        updateTelemetryState();
    }

    private void startTelemetry() {
        // Repeated calls while running do nothing. A failed start only bumps the counter, and the
        // next updateTelemetryState call retries until the counter exceeds 3.
        if (telemetryStarted)
            return;

        if (!TelemetryServiceManager.startTelemetryService(context, this)) {
            telemetryStartFailures++;
            return;
        }
        telemetryStartFailures = 0;
        telemetryStarted       = true;
        /**
         * After a successful telemetry binding, let update service know so that it can
         * propagate it to its clients.
         */
        updateService.onStateChangeOfUpdateService(true);
    }

    private void stopTelemetry() {
        // Does nothing when telemetry is not running, so the many stop paths in
        // updateTelemetryState do not send repeated notifications.
        if (!telemetryStarted)
            return;

        TelemetryServiceManager.stopTelemetryService(context);
        telemetryStarted = false;
        updateService.onStateChangeOfUpdateService(false);
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(ConnectivityManager mgr) {
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    private int readIntPref(Context context, String key) {
        if (context == null) {
            return PREF_ERROR;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        int val = SETTING_DEFAULT;
        // The key is checked first, so a missing key always yields SETTING_DEFAULT.
        if (pref.contains(key)) {
            val = pref.getInt(key, SETTING_DEFAULT);
        }
        return val;
    }

    /**
     * The checks run in a fixed order, and the first one that matches wins: too many failed
     * starts, then rooted device or server shutdown, then user disabled, then no bound client,
     * then any unlicensed client. Example: no saved setting (2), not rooted, one client with a
     * true licence flag leads to a start. Adding a second client whose flag is false stops
     * telemetry at the next re-evaluation.
     */
    private void updateTelemetryState() {
        // With four failures the counter is 4 > 3, and every later call returns here, so neither a
        // start nor a stop happens again in this process.
        if (telemetryStartFailures > 3) {
            // Give up after repeated start failures
            return;
        }
        // Check if device is rooted
        if (SETTING_ENABLED == readIntPref(context, KEY_DEVICE_STATUS_ROOTED) || serverShutdownTelemetry) {
            Log.d(TAG, "Stopping telemetry as device is rooted or server shutdown telemetry");
            stopTelemetry();
            return;
        }
        int settingVal = readIntPref(context, KEY_USER_TELEMETRY_SETTING);
        // Check if user setting is disabled
        if (SETTING_DISABLED == settingVal) {
            Log.d(TAG, "Stopping telemetry as per user setting");
            stopTelemetry();
            return;
        }

        // Check if at least one client is online.
        if (this.boundClients.isEmpty()) {
            Log.d(TAG, "Stopping telemetry as no client exists in bound services map");
            stopTelemetry();
            return;
        }

        // Check if TelemetryLicensee has valid AP license
        if (SETTING_DEFAULT == settingVal || SETTING_ENABLED == settingVal) {
            for (Map.Entry<Integer, Pair<Boolean, BitSet>> entry : boundClients.entrySet()) {
                // One unlicensed bound uid is enough to keep telemetry stopped for all clients.
                if (entry.getValue().first == false) {
                    Log.d(TAG, "Stopping telemetry as per client license in bound services map");
                    stopTelemetry();
                    return;
                }
            }
            Log.d(TAG, "Start telemetry from Connection Security");
            startTelemetry();
        }
        // Other combinations will not be handled in this scenario.
    }

    private void writeIntPref(Context context, String key, int val) {
        if (context == null) {
            return;
        }
        // Only 0 and 1 are accepted, so SETTING_DEFAULT and any other value are silently dropped.
        if (SETTING_DISABLED != val && SETTING_ENABLED != val) {
            //invalid input
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor writer = pref.edit();
        writer.putInt(key, val);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a readIntPref right after sees the new value.
        writer.apply();
    }

    // Native methods
    private native void nativeDestroy();
    /**
     * Called once at the start of onCreate's service setup. nativeDestroy is the last step of
     * onDestroy.
     */
    private native void nativeInit();
}
