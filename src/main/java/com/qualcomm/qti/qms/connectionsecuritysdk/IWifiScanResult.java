package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Representation of Wi-Fi access point scan result and its potential
 * {@link WifiAuditorListener.WifiAuditorThreat}.
 */
@Deprecated
public class IWifiScanResult implements Parcelable, WifiAuditorListener.WifiScanResult {

    private int mThreatValue;
    private float mConfidence;
    private String mSsid;
    private String mBssid;

    /** @hide */
    public static final Creator<IWifiScanResult> CREATOR = new Creator<IWifiScanResult>() {
        @Override
        public IWifiScanResult createFromParcel(Parcel in) {
            return new IWifiScanResult(in);
        }

        @Override
        public IWifiScanResult[] newArray(int size) {
            return new IWifiScanResult[size];
        }
    };

    /** @hide */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is needed.
        return 0;
    }

    /** @hide */
    private IWifiScanResult(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Equality of this operation is explicitly based on an equality of SSID and BSSID values. Any
     * other fields are not considered for purposes of equality.
     */
    @Override
    public boolean equals(
            Object target) {
        if (target == this) {
            return true;
        }
        if (!(target instanceof IWifiScanResult)) {
            return false;
        }

        // Two null SSIDs, or two null BSSIDs, compare equal through TextUtils.equals; threat value
        // and confidence are ignored.
        IWifiScanResult other = (IWifiScanResult) target;
        boolean ssidEq = TextUtils.equals(other.getSSID(), this.mSsid);
        boolean bssidEq = TextUtils.equals(other.getBSSID(), this.mBssid);

        return ssidEq && bssidEq;
    }

    /**
     * Hash code built from the SSID and BSSID.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike; a null field hashes as 0.
        return Objects.hashCode(this.mSsid) * 31 * Objects.hashCode(this.mBssid);
    }

    /** @hide */
    public IWifiScanResult(
            int threatValue,
            float confidence,
            String ssid,
            String bssid) {
        this.mThreatValue = threatValue;
        this.mConfidence = confidence;
        this.mSsid = ssid;
        this.mBssid = bssid;
    }

    /** @hide */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Field order must match readFromParcel exactly: int, float, string, string.
        p.writeInt(this.mThreatValue);
        p.writeFloat(this.mConfidence);
        p.writeString(this.mSsid);
        p.writeString(this.mBssid);
    }

    /** @hide */
    private void readFromParcel(Parcel p) {
        this.mThreatValue = p.readInt();
        this.mConfidence = p.readFloat();
        this.mSsid = p.readString();
        this.mBssid = p.readString();
    }

    @Override
    public float getConfidence() {
        return this.mConfidence;
    }

    @Override
    public String getSSID() {
        return this.mSsid;
    }

    @Override
    public String getBSSID() {
        return this.mBssid;
    }

    @Override
    public WifiAuditorListener.WifiAuditorThreat getAnalysis() {
        // A threat value that matches no constant yields UNKNOWN_THREAT; the first constant whose
        // value matches wins.
        WifiAuditorListener.WifiAuditorThreat output =
            WifiAuditorListener.WifiAuditorThreat.UNKNOWN_THREAT;
        WifiAuditorListener.WifiAuditorThreat[] values = WifiAuditorListener.WifiAuditorThreat
            .values();

        for (WifiAuditorListener.WifiAuditorThreat threat : values) {
            if (threat.getValue() == this.mThreatValue) {
                output = threat;
                break;
            }
        }
        return output;
    }
}
