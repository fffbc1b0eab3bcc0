/*
 * Callbacks a cellular reports connection uses to signal readiness, hand over a fetched report
 * with its type, and pass errors back.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

public interface CellularSecurityReportsListener {

    void onConnected();
    void onGetCellularReport(CellularSecurityValues.CellularReportTypes reportType, byte[] report);
    void onGetCellularReportError(CellularSecurityValues.CellularSecurityException e);
    void onConnectionError(CellularSecurityValues.CellularSecurityException e);

}
