package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;

/**
 * Public entry point over CellularSecurityPolicyMgmtInternal. The policy methods only delegate.
 */
public class CellularSecurityPolicyMgmt extends CellularSecurityPolicyMgmtInternal {

  /**
   * Constructor call to instantiate a Cellular Security Policy Mgmt client
   * @param ctx                 The context of the caller.
   * @param cellularSecurityPolicyMgmtListener   The cellular security policy callback interface implementation that will
   *                               be called back on events from the service.
   * @param clientCertificate   The client certificate (the array of bytes) used to identify
   *                            the caller of this SDK.
   */
  public CellularSecurityPolicyMgmt(Context ctx,
                                    CellularSecurityPolicyMgmtListener cellularSecurityPolicyMgmtListener,
                                    byte[] clientCertificate) {
    super(ctx, cellularSecurityPolicyMgmtListener, clientCertificate);
  }

  /*
   * MUST BE CALLED IMMEDIATELY AFTER CellularSecurityPolicyMgmt() constructor.
   * (non-Javadoc)
   *
   * @see com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionSecurityFeature#
   * connect()
   */
  @Override
  public boolean connect() { return super.connectInternal(); }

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
  public boolean isConnected() { return super.isConnected(); }

  @Override
  public void cellularSetPolicyMgmtInt(char kPolicyMode,
                                       byte kPolicySetting, int kPolicyValue) {
    super.cellularSetPolicyMgmtInt(kPolicyMode, kPolicySetting, kPolicyValue);
  }

  @Override
  public void cellularGetPolicyMgmtInt(char kPolicyMode, byte kPolicySetting) {
    super.cellularGetPolicyMgmtInt(kPolicyMode, kPolicySetting);
  }
}
