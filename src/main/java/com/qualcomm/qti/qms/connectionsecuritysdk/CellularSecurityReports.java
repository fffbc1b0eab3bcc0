package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.Context;

/**
 * Cellular security reports user interfaces
 */
public class CellularSecurityReports extends CellularSecurityReportsInternal {


    /**
     * Creates a new CellularSecurityReports instance
     *
     * @param context  The application's context
     * @param listener The callback to legitimate owner
     * @param cert     cert bytes: certificate name to be used as ID for the mink connection
     */
    public CellularSecurityReports(Context context, CellularSecurityReportsListener listener, byte[] cert) {
        super(context, listener, cert);
    }

    /********************************************* USER INTERFACES ****************************************************/

    /**
     * Connect to TA (open mink socket and init proxy)
     *
     * @return true once the connection attempt was started
     */
    @Override
    public boolean connect() {
        // This delegates to the parent's connectInternal(). Whatever the attempt leads to beyond
        // this return value is handled by the parent.
        return super.connectInternal();
    }


    /**
     * Disconnect from the TA
     */
    @Override
    public void disconnect() {
        super.disconnect();
    }

    /**
     * @return true if the socket is connected or else false
     */
    @Override
    public boolean isConnected() {
        // This class holds no state of its own, so the answer is entirely the parent's.
        return super.isConnected();
    }


    /**
     * @param reportType the type of report to request
     */
    @Override
    public void getCellularReport(CellularSecurityValues.CellularReportTypes reportType) {
        // The report type is passed through unchanged. No checks are added at this level.
        super.getCellularReport(reportType);
    }
}
