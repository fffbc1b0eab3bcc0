/*
 * Connects an app to the cellular monitoring service through a service manager binder and relays
 * scan reports, summary reports and scan starts to a CellularMonitorListener. The
 * ServiceConnection fetches the service with the client certificate and registers the binder
 * callback only when the status is CONNECTED. Binder callbacks post messages, and the handler
 * rebuilds each report before handing it to the weakly held listener. getSummaryReport only sends
 * a request, and its answer arrives later through the same callback path.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CellularMonitorServiceInternals extends ConnectionSecurityFeature {
  public static final String SERVICE_NAME = "cellular-monitor";

  private ICellularMonitorService cellularService;
  private CellularMonitorListener listener;

  /**
   * The listener field is still null when this initializer runs, so the handler's reference stays
   * empty until the constructor calls setListener.
   */
  private final CellularMonitorServiceInternals.CellularMonitorHandler handler = new CellularMonitorServiceInternals.CellularMonitorHandler(
      listener);

  private final ICellularMonitorServiceCallback callback = new ICellularMonitorServiceCallback.Stub() {

    @Override
    public void onScanReportAvailable(ICellularMonitorReport cellularMonitorReport) throws RemoteException {
      // Posting to the handler moves delivery off the binder thread and onto the handler's looper
      // thread.
      handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.DETECT.ordinal(), cellularMonitorReport));
    }

    @Override
    public  void onScanResultsAvailable(int result, int score) throws RemoteException {
    }

    @Override
    public  void onSummaryReportAvailable(ICellularSummaryReport summaryReport) throws RemoteException {
      handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.SUMMARY_REPORT.ordinal(), summaryReport));
    }

    @Override
    public void onScanStart() throws RemoteException {
      handler.sendMessage(handler.obtainMessage(SDKUtils.HandlerMessage.START.ordinal()));
    }

  };

  public CellularMonitorServiceInternals(Context ctx, CellularMonitorListener listener, byte[] certificate) {
    super(ctx, certificate);
    mServiceConnection = new CellularMonitorServiceInternals.CellularMonitorConnection();
    setListener(listener);
  }

  private void setListener(CellularMonitorListener listener) {
    this.listener = listener;
    handler.setListener(listener);
  }

  @Override
  protected void releaseResources() {

    try {
      if(cellularService != null) {
        // Exceptions are swallowed so that the proxy is cleared even when the service is already
        // gone.
        cellularService.unregisterCallback(callback);
      }
    } catch (Exception ignored) {
    }
    cellularService = null;
  }

  /**
   * Sends a request only when a proxy is held, and swallows any remote exception. The summary
   * comes back asynchronously through onSummaryReportAvailable and reaches the listener as
   * onCellularSummaryReportAvailable.
   */
  protected void getSummaryReport() {
    Log.d("getSummaryReport", "getsummary report called from internal.java, mService: " + cellularService);
    try {
      if(cellularService != null) {
        cellularService.summaryReport();
      }
    } catch (Exception ignored) {
    }
  }

  private static final class CellularMonitorHandler extends Handler {
    private WeakReference<CellularMonitorListener> listenerRef;

    CellularMonitorHandler(CellularMonitorListener listener) {
      this.listenerRef = new WeakReference<>(listener);
    }

    private void setListener(CellularMonitorListener listener) {
      if (listenerRef != null) {
        listenerRef.clear();
      }
      this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message m) {
      // A listener that has been collected makes every message drop.
      if (listenerRef.get() == null) {
        return;
      }

      CellularMonitorListener listener = listenerRef.get();
      switch (SDKUtils.HandlerMessage.values()[m.what]) {
        case START:
          listener.onScanStart();
          break;
        case DETECT:
          // cellular monitor scanning results should be of type CellularMonitorReport
          ICellularMonitorReport cellularMonitorReport = (ICellularMonitorReport) m.obj;
          // A null report is ignored, and the listener is not called.
          if(cellularMonitorReport != null) {
            int unsupported = CellularMonitorListener.CellularMonitorResult.SERVICE_UNSUPPORTED.getValue();
            // When the analysis equals SERVICE_UNSUPPORTED (-1), the environment state is forced
            // to -1 too, so EnvironmentState.fromValue gives SERVICE_UNSUPPORTED whatever state
            // the service sent. Otherwise every field is copied unchanged into the new report.
            if(cellularMonitorReport.getAnalysis() == unsupported) {
                cellularMonitorReport = new ICellularMonitorReport(cellularMonitorReport.getScore(),
                        cellularMonitorReport.getAnalysis(),
                        unsupported,
                        cellularMonitorReport.getTower(), cellularMonitorReport.getVersion());
            } else {
                cellularMonitorReport = new ICellularMonitorReport(cellularMonitorReport.getScore(),
                        cellularMonitorReport.getAnalysis(),
                        cellularMonitorReport.getEnvState(),
                        cellularMonitorReport.getTower(), cellularMonitorReport.getVersion());
            }
            listener.onScanReportAvailable(cellularMonitorReport);
          }
          break;
        case STATUS:
          // STATUS reads its code from arg1, not from obj.
          listener.onConnectionStatusUpdate(ConnectionStatus.fromCode(m.arg1));
          break;
        case SUMMARY_REPORT:
          ICellularSummaryReport cellularSummaryReport = (ICellularSummaryReport) m.obj;

          if(cellularSummaryReport != null) {
            // Rows are copied by index into a new report sized by getReportCounts. With a count of
            // 0, an empty report is still delivered.
            ICellularSummaryReport populateReport = new ICellularSummaryReport(cellularSummaryReport.getReportCounts());
            for(int i = 0; i < cellularSummaryReport.getReportCounts(); i++) {
              populateReport.Populate_ICellularSummaryReport(i, cellularSummaryReport.getReportType(i),
                      cellularSummaryReport.getMaliciousTowerPercent(i),
                      cellularSummaryReport.getUnknownThreatPercent(i),
                      cellularSummaryReport.getIMSILeakPercent(i),
                      cellularSummaryReport.getImprisonerPercent(i),
                      cellularSummaryReport.getDosPercent(i),
                      cellularSummaryReport.getDowngradePercent(i),
                      cellularSummaryReport.getLocationTrackerPercent(i),
                      cellularSummaryReport.getAttractivePercent(i),
                      cellularSummaryReport.getThreatPreventedPercent(i));
            }
            listener.onCellularSummaryReportAvailable(populateReport);
          }
          break;
        default:
          super.handleMessage(m);
      }
    }
  }

  private class CellularMonitorConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ConnectionStatus[] statuses = ConnectionStatus.values();

      int[] errorCode = new int[1];
      // This one-element out-parameter receives a ConnectionStatus ordinal from getService. It
      // starts at UNKNOWN_AUTH_FAILURE, which is what gets reported if the call throws before
      // setting it.
      errorCode[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();

      try {
        IServiceManager cadsService = IServiceManager.Stub.asInterface(binder);
        binder = cadsService.getService(SERVICE_NAME, mClientCertificate, errorCode);
        cellularService = ICellularMonitorService.Stub.asInterface(binder);

        // An ordinal past the end of ConnectionStatus becomes UNKNOWN_AUTH_FAILURE, so
        // statuses[errorCode[0]] stays in range.
        if(errorCode[0] >= statuses.length) {
          errorCode[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
        }
        ConnectionStatus status = statuses[errorCode[0]];

        // The callback is registered only for CONNECTED. Any other status still reaches the
        // listener, but no events follow.
        if (status == ConnectionStatus.CONNECTED) {
          cellularService.registerCallback(callback);
        }

        if (listener != null) {
          listener.onConnectionStatusUpdate(status);
        }
      } catch (Exception ignored) {
        // Without its callback the service sends nothing, so CONNECTED is not reported.
        cellularService = null;
        if(listener != null) {
          // Out-of-range codes are clamped the same way as in the try block.
          if(errorCode[0] >= statuses.length || errorCode[0] == ConnectionStatus.CONNECTED.ordinal()) {
            errorCode[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
          }
          ConnectionStatus status = statuses[errorCode[0]];
          listener.onConnectionStatusUpdate(status);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The disconnect is reported directly and the proxy is cleared. Only START and DETECT
      // messages are removed, so a SUMMARY_REPORT message already queued can still reach the
      // listener afterwards.
      if (listener != null) {
        listener.onConnectionStatusUpdate(ConnectionStatus.DISCONNECTED);
      }
      cellularService = null;
      handler.removeMessages(SDKUtils.HandlerMessage.START.ordinal());
      handler.removeMessages(SDKUtils.HandlerMessage.DETECT.ordinal());
    }
  }

  @Override
  public boolean isConnected() { return cellularService != null; }
}
