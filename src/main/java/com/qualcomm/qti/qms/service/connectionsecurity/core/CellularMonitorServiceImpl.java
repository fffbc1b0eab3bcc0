/*
 * Bridges a native cellular monitor to binder clients. create must run first: it stores the
 * context, initializes native code, makes sure the algorithm file in the files directory is
 * present and current, starts monitoring and registers that file with the update job listener.
 * Native code calls back into the @Keep methods, which post messages to ImplHandler, so caching
 * the last report and all client broadcasts happen on the handler's thread. Reports reach clients
 * only after enableCellularMonitor. Clients that lacked location permission when they registered
 * get each report with an all-zero cell tower.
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
import android.util.Log;

import androidx.annotation.Keep;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import com.qualcomm.qti.qms.connectionsecuritysdk.CellTower;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback;
import com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport;
import com.qualcomm.qti.qms.service.connectionsecurity.BuildUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.FileUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.HandlerMessage;
import com.qualcomm.qti.qms.service.connectionsecurity.JobServiceID;
import com.qualcomm.qti.qms.service.connectionsecurity.UpdateJobClient;
import com.qualcomm.qti.qms.service.connectionsecurity.UpdateJobListener;
import com.qualcomm.qti.qms.service.connectionsecurity.telemetry.CborUtils;
import com.qualcomm.qti.qms.service.connectionsecurity.telemetry.TelemetryServiceManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class CellularMonitorServiceImpl extends
        ICellularMonitorService.Stub {
    private static final String TAG = "CellularMonitorImpl";
    private static final String EMPTY = "";
    /**
     * reportError compares only against this code; any other non-zero code maps to
     * SCORE_ERROR_SECONDARY.
     */
    private static final int ERROR_CODE_FIRST = 11;
    private static final int ERROR_CODE_SECOND = 12;
    private static final int ERROR_CODE_THIRD = 13;
    private static final int ERROR_CODE_FOURTH = 14;
    private static final int SCORE_ERROR_PRIMARY = -1;
    private static final int SCORE_ERROR_SECONDARY = -2;
    private static final String ALGORITHM_FILE_NAME = "ssgccs_algorithm.bin";


    /**
     * Stored as the RemoteCallbackList cookie of each registered callback; the permission is
     * captured once at registration and never rechecked.
     */
    private static class ClientCookie {
        private boolean allowLocation = false;
        private ClientCookie(boolean allowLocation) {
            this.allowLocation = allowLocation;
        }
    }


    private final RemoteCallbackList <ICellularMonitorServiceCallback>
            callbacks = new RemoteCallbackList<>();
    /**
     * ImplHandler uses the no-argument Handler constructor, so it binds to the Looper of the
     * thread that constructs this object.
     */
    private final Handler handler = new ImplHandler(this);
    private ServiceManagerImpl serviceManager;
    private Context context;
    private boolean enabled;
    /**
     * All-zero tower that replaces the real one for clients without location permission and in
     * error reports.
     */
    private final CellTower cellTower = new CellTower(0, 0, 0, 0, 0, 0);
    /**
     * Replayed to each new client; until a native report or an error arrives it is this all-zero
     * placeholder.
     */
    private ICellularMonitorReport lastReport = new ICellularMonitorReport(0, 0, 0,
            cellTower, 0);

    private final UpdateJobClient algorithmJobClient = new UpdateJobClient
            (JobServiceID.CELLULAR_ALGORITHM_JOB_ID) {
        @Override
        public int callback (String updatePath, Context context) {
            // Stays -1 when the rollover does not happen; otherwise it becomes the native result
            // of loading the path, where 0 means accepted.
            int res = -1;
            String path = FileUtils.getFilePath(ALGORITHM_FILE_NAME,
                    context.getFilesDir());
            if (FileUtils.doFileRollover (context, getJobID (), path, updatePath)) {

                res = setAlgorithmPath(path);
                // If native code rejects the new file, the backup is restored at the same path and
                // loaded again; if restoring the backup fails, the failing code is returned.
                if (res != 0) {
                    Log.e (TAG, "Revert. Algorithm update failed "+res);
                    if (FileUtils.doBackupFileRollover
                            (context, getJobID (), path)) {
                        res = setAlgorithmPath(path);
                    }
                }
            }
            return res;
        }
    };

    private static final class ImplHandler extends Handler {
        /**
         * Weak reference, so queued messages do not keep the service object alive; messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<CellularMonitorServiceImpl> implRef;
        ImplHandler(CellularMonitorServiceImpl c) {
            implRef = new WeakReference<>(c);
        }
        @Override
        public void handleMessage(Message msg) {
            if (implRef.get() == null) {
                return;
            }
            CellularMonitorServiceImpl impl = implRef.get();
            // msg.what carries a HandlerMessage ordinal, since every sender in this class uses
            // ordinal().
            HandlerMessage type = HandlerMessage.values()[msg.what];
            switch (type) {
                case DETECT:
                    ICellularMonitorReport report =
                            (ICellularMonitorReport) msg.obj;
                    // Cached before broadcasting so that a client registering later receives this
                    // report through NEW_CLIENT.
                    impl.lastReport = report;
                    impl.broadcastScanStart();
                    impl.broadcastReport(report);
                    break;
                case NEW_CLIENT:
                    // Sends scan-start and the cached report to every registered client, not only
                    // the new one.
                    impl.broadcastScanStart();
                    impl.broadcastReport(impl.lastReport);
                    break;
                case SUMMARY_REPORT:
                    ICellularSummaryReport summary =
                            (ICellularSummaryReport) msg.obj;
                    impl.broadcastSummary(summary);
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    private void broadcastReport(ICellularMonitorReport report) {
        if (!isEnabled()) {
            Log.d (TAG, "Cellular Monitor Disabled");
            return;
        }
        // beginBroadcast must be paired with finishBroadcast; RemoteExceptions from dead clients
        // are swallowed so the remaining clients still receive the report.
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                ICellularMonitorReport r = null;
                ClientCookie cookie = (ClientCookie)
                        callbacks.getBroadcastCookie(i);
                // The cookie is always a ClientCookie, because registerCallback registers every
                // callback with one.
                if (cookie.allowLocation) {
                    callbacks.getBroadcastItem(i).onScanReportAvailable
                            (report);
                }
                else {
                    // Clients without location permission get an empty cell tower
                    r = new ICellularMonitorReport(report.getScore(),
                            report.getAnalysis(), report.getEnvState(),
                            cellTower, report.getVersion());
                    callbacks.getBroadcastItem(i).onScanReportAvailable(r);
                }
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastScanStart() {
        // Unlike broadcastReport, this is not gated by enabled.
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onScanStart();
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }

    private void reportError(int code) {
        // Runs on the handler so lastReport is written on the same thread as DETECT. Code 11
        // yields a report with SCORE_ERROR_PRIMARY (-1) as its second constructor argument, any
        // other non-zero code yields -2, and 0 does nothing.
        final Runnable reporter = new Runnable() {
            @Override
            public void run() {
                if (code != 0) {
                    if (code == ERROR_CODE_FIRST) {
                        lastReport = new
                                ICellularMonitorReport(0, SCORE_ERROR_PRIMARY,
                                0, cellTower, 0);
                    }
                    else {
                        lastReport = new
                                ICellularMonitorReport(0, SCORE_ERROR_SECONDARY,
                                0, cellTower, 0);
                    }
                    broadcastScanStart();
                    broadcastReport(lastReport);
                }
            }
        };
        handler.post(reporter);
    }

    private void broadcastSummary(ICellularSummaryReport report) {
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).onSummaryReportAvailable(report);
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }

    private boolean hasPermission(String p) {
        // checkCallingPermission reports denied outside an incoming binder call, so the result
        // only means something while serving registerCallback.
        return context.checkCallingPermission(p) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean isEnabled() {
        return enabled;
    }

    private native void nativeInit();
    private native int nativeSetAlgorithmPath(String path);
    private native int nativeStartMonitor(boolean isStart, boolean passiveOnly);
    private native void nativeDestroy();
    private native void nativeGetSummaryReport();

    private int startMonitoring(String algoPath) {
        // A path failure is only logged; the monitor still starts, and its result alone is
        // returned.
        int res = setAlgorithmPath(algoPath);
        if (res != 0) {
            Log.e (TAG, "setPath " + algoPath + " failed: " + res);
        }
        Log.d (TAG, "Calling StartMonitor on ssgccs");
        // The arguments are the native isStart and passiveOnly flags.
        res = nativeStartMonitor (true, true);
        if (res != 0) {
            Log.e (TAG, "couldn't Start Monitoring: " + res);
        }
        return res;
    }

    private int setAlgorithmPath(String algoPath) {
        int res = nativeSetAlgorithmPath(algoPath);
        Log.d (TAG, "Set Algo ret: "+res);
        return res;
    }

    private int loadAlgorithm(Context context, String startAlgoPath) {
        int assetVersion = 0;
        int fileVersion = 0;
        File f = new File(startAlgoPath);
        try {
            // Any exception leaves both versions at 0, so the asset is used only when the file is
            // missing.
            assetVersion = FileUtils.getResourceInt
                    ("cellular_algorithm_major_version", context);
            fileVersion = FileUtils.getSavedVersion(context,
                    algorithmJobClient.getJobID());
        }
        catch(Exception e) {
            Log.e(TAG, "Error reading Algo version");
        }

        // Example: asset version 3 with saved version 2 reads the asset and saves 3; equal
        // versions keep the existing file, including one installed by the update job.
        if (!f.exists() || assetVersion > fileVersion) {
            FileUtils.readFromAssets(ALGORITHM_FILE_NAME, context);
            FileUtils.saveVersion(context, algorithmJobClient.getJobID(),
                    assetVersion);
        }
        return startMonitoring(startAlgoPath);
    }

    public void create(UpdateJobListener jobListener,
                Context context, ServiceManagerImpl manager) {
        this.context = context;
        this.serviceManager = manager;
        nativeInit();
        String algoPath = FileUtils.getFilePath(ALGORITHM_FILE_NAME,
                context.getFilesDir());
        // A non-zero result goes to clients as an error report and the update job is not
        // registered; 0 registers algorithmJobClient so later updates can replace the file at
        // algoPath.
        int res = loadAlgorithm(context, algoPath);
        if (res != 0) {
            reportError(res);
        }
        else {
            jobListener.registerClient(algorithmJobClient, algoPath);
        }
    }

    /**
     * enabled is never cleared in this class.
     */
    public void enableCellularMonitor() {
        enabled = true;
    }

    void destroy() {
        // Drops queued DETECT, NEW_CLIENT and SUMMARY_REPORT messages before native teardown;
        // Runnables posted by reportError are not removed by these calls.
        handler.removeMessages(HandlerMessage.DETECT.ordinal());
        handler.removeMessages(HandlerMessage.NEW_CLIENT.ordinal());
        handler.removeMessages(HandlerMessage.SUMMARY_REPORT.ordinal());
        nativeDestroy();
    }

    @Keep
    public void onCellularReport(ICellularMonitorReport report) {
        handler.sendMessage(
                handler.obtainMessage(HandlerMessage.DETECT.ordinal(), report));
    }

    @Keep
    public void onCellularSummary(ICellularSummaryReport summaryReport) {
        handler.sendMessage
                (handler.obtainMessage(HandlerMessage.SUMMARY_REPORT.ordinal(), summaryReport));
    }

    @Keep
    public void onSendCellularTelemetry(boolean isDataCollection, byte[] data) {
        // Telemetry is dropped until enableCellularMonitor is called.
        if (!isEnabled()) {
            Log.d (TAG, "Cellular Telemetry Disabled");
            return;
        }
        String event;
        TelemetryServiceManager telMgr =
                TelemetryServiceManager.getInstance();
        if (isDataCollection) {
            // Data-collection payloads are sent only in the collect-data build flavor; regular
            // payloads go out in any flavor.
            if (BuildUtils.getInstance().getBuildFlavor() != BuildUtils.BUILD_FLAVOR_COLLECTDATA) {
                return;
            }
            event = "HSP2_ACC_CELLULAR_2_DATA_COLLECTION";
        } else {
            event = "HSP2_ACC_CELLULAR_1";
        }
        // The payload is wrapped as a CBOR map whose single key "ssgccs" holds the raw bytes;
        // nothing is sent without data or when the telemetry manager has not been created.
        if (data != null && telMgr != null) {
            Map m = new Map();
            m.put(new UnicodeString("ssgccs"), new ByteString(data));
            telMgr.send(event, CborUtils.mapToByteArray(m));
        }
    }

    @Override
    public void registerCallback(ICellularMonitorServiceCallback callback)
            throws RemoteException {
        if (callback == null) {
            return;
        }
        // Marks the calling uid in the service manager's enabled map, skipped when create has not
        // supplied a manager.
        int uid = Binder.getCallingUid();
        if (serviceManager != null) {
            serviceManager.setBitInMap(ServiceManagerImpl.CELL_SERVICE_ENABLED_BIT, uid);
        }
        boolean hasLocationPerm = hasPermission
                (Manifest.permission.ACCESS_COARSE_LOCATION) ||
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        callbacks.register (callback,
                new ClientCookie(hasLocationPerm));
        // NEW_CLIENT replays the cached report through the handler.
        handler.sendMessage
                (handler.obtainMessage(
                        HandlerMessage.NEW_CLIENT.ordinal(), callback));
    }

    @Override
    public void summaryReport() throws RemoteException {
        // The native call returns nothing here; summaries reach clients when native code calls
        // onCellularSummary.
        nativeGetSummaryReport();
    }

    @Override
    public void unregisterCallback(ICellularMonitorServiceCallback callback)
            throws RemoteException {
        if (callback == null) {
            return;
        }
        int uid = Binder.getCallingUid();
        // The bit is kept per uid, so unregistering any one callback of a uid clears it.
        if (serviceManager != null) {
            serviceManager.resetBitInMap(ServiceManagerImpl.CELL_SERVICE_ENABLED_BIT, uid);
        }
        callbacks.unregister (callback);
    }
}
