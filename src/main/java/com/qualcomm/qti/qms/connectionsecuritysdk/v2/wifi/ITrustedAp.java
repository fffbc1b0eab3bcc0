/*
 * Carries one trusted access point entry across processes as a Parcelable and exposes it through
 * the TrustedAp getters. writeToParcel and readFromParcel must handle the five fields in the same
 * order: SSID, raw SSID bytes, BSSID prefix, entry id and timestamp. CREATOR rebuilds an instance
 * through the private Parcel constructor.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.os.Parcel;
import android.os.Parcelable;

public class ITrustedAp implements Parcelable, WifiAuditorService2.TrustedAp {

    private void readFromParcel(Parcel in) {
        ssid = in.readString();
        // createByteArray reads a length and then that many bytes, matching writeByteArray in
        // writeToParcel.
        rawSsid = in.createByteArray();
        bssidPrefix = in.readString();
        entryId = in.readInt();
        entryTimestamp = in.readLong();
    }

    /**
     * Only SSID, BSSID prefix and entry id are compared; two entries that differ only in raw SSID
     * bytes or timestamp count as equal.
     */
    public static boolean isEqual(ITrustedAp trustedAp, WifiAuditorService2.TrustedAp comparedOne) {
        return trustedAp.getSsid().equals(comparedOne.getSsid())
                && trustedAp.getBssidPrefix().equals(comparedOne.getBssidPrefix())
                && trustedAp.getEntryId() == comparedOne.getEntryId();
    }

    @Override
    public String getBssidPrefix() {
        return bssidPrefix;
    }

    @Override
    public int getEntryId() {
        return entryId;
    }

    @Override
    public long getEntryTimestamp() {
        return entryTimestamp;
    }

    public byte[] getRawSsid() {
        return rawSsid;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    private String ssid;
    private byte[] rawSsid;
    private String bssidPrefix;
    private int entryId;
    private long entryTimestamp;

    private ITrustedAp(Parcel in) {
        readFromParcel(in);
    }

    public ITrustedAp(String ssid, byte[] rawSsid, String bssidPrefix, int entryId, long entryTimestamp) {
        this.ssid = ssid;
        this.rawSsid = rawSsid;
        this.bssidPrefix = bssidPrefix;
        this.entryId = entryId;
        this.entryTimestamp = entryTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(ssid);
        parcel.writeByteArray(rawSsid);
        parcel.writeString(bssidPrefix);
        parcel.writeInt(entryId);
        parcel.writeLong(entryTimestamp);
    }

    /**
     * Used by both sides of IWifiAuditorService2 to rebuild entries from a Parcel.
     */
    public static final Parcelable.Creator<ITrustedAp> CREATOR = new Parcelable.Creator<ITrustedAp>() {
        @Override
        public ITrustedAp createFromParcel(Parcel source) {
            return new ITrustedAp(source);
        }

        @Override
        public ITrustedAp[] newArray(int size) {
            return new ITrustedAp[size];
        }
    };
}
