package com.qualcomm.qti.qms.connectionsecuritysdk;

import java.util.ArrayList;

/**
 * Listener to use with Cellular Security SDK
 */
public interface CellularSecurityPolicyMgmtListener {

    /**
     * this is called after the connection succeeded and the TA reported features.
     *
     * @param features The feature list
     */
    void onConnected(ArrayList<CellularSecurityValues.FeatureID> features);


    /**
     * this is called when there is a generic error from the TA or the connection.
     *
     * @param e The error
     */
    void onConnectionError(CellularSecurityValues.CellularSecurityException e);


    /**
     * gets invoked when get policy succeeds
     *
     * @param subOpcode the sub opcode
     * @param asid      the asid
     * @param value     the value returned for the above two
     */
    void onCellularGetPolicyMgmtInt(char subOpcode, byte asid, int value);


    /**
     * this gets invoked when get policy fails for some reason.
     *
     * @param e Cellular Security exception
     */
    void onCellularGetPolicyMgmtIntError(CellularSecurityValues.CellularSecurityException e);



    /**
     * this gets invoked when the setter is set
     */
    void onCellularPolicyMgmtSetInt();


    /**
     * this gets invoked when setting the policy fails.
     *
     * @param e Cellular Security exception.
     */
    void onCellularPolicyMgmtSetIntError(CellularSecurityValues.CellularSecurityException e);
}
