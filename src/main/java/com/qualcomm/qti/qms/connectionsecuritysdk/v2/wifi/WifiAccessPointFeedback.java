/*
 * Wraps a remote access-point feedback handle with its SSID and BSSID so a client can answer it
 * once. needsFeedback stays true until setTrusted succeeds, and after that the handle is dropped.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.os.RemoteException;
import android.util.Log;

final class WifiAccessPointFeedback implements WifiAuditorService2.AccessPointFeedback {

    private static final String TAG = "AccessPointFeedback";

    private IAccessPointFeedback feedback;
    private String ssid;
    private String bssid;

    WifiAccessPointFeedback(IAccessPointFeedback feedback, String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.feedback = feedback;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public boolean needsFeedback() {
        return feedback != null;
    }

    @Override
    public boolean setTrusted(boolean trusted) {

        boolean ret;
        // Feedback already given: there is no handle left to give it through.
        if (feedback == null) {
            return false;
        }
        try {
            feedback.setTrust(trusted);
            // The handle is cleared only after a successful remote call, so trust can be given
            // once. On RemoteException the handle is kept, so needsFeedback stays true and the
            // caller may retry.
            feedback = null;
            ret = true;
        } catch (RemoteException ex) {
            ret = false;
            Log.e(TAG, "Unable to set trust for Access Point: " + ssid + " " + bssid);
        }

        return ret;

    }
}
