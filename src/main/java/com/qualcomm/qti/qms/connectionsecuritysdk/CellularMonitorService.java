package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;

/**
 * Public entry point for cellular monitoring. Every member only delegates to
 * CellularMonitorServiceInternals.
 */
public class CellularMonitorService extends CellularMonitorServiceInternals {

  /**
   * Constructor call to instantiate a Cellular Monitor service client
   * @param ctx                 The context of the caller.
   * @param cellularMonitorListener   The cellular monitor service callback interface implementation that will
   *                               be called back on events from the cellular monitor service.
   * @param clientCertificate   The client certificate (the array of bytes) used to identify
   *                            the caller of this SDK.
   */
  public CellularMonitorService(Context ctx,
                                CellularMonitorListener cellularMonitorListener,
                                byte[] clientCertificate) {
    super(ctx, cellularMonitorListener, clientCertificate);
  }

  /*
   * MUST BE CALLED IMMEDIATELY AFTER CellularMonitorService() constructor.
   * (non-Javadoc)
   *
   * @see com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionSecurityFeature#
   * connect()
   */
  @Override
  public boolean connect() {
    return super.connect();
  }

  /*
   * MUST BE CALLED TO DISCONNECT. (non-Javadoc)
   *
   * @see com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionSecurityFeature#
   * disconnect()
   */
  @Override
  public void disconnect() {
    super.disconnect();
  }

  @Override
  public void getSummaryReport() {
    super.getSummaryReport();
  }

  @Override
  public boolean isConnected() { return super.isConnected(); }

}
