/*
 * Parcelable report of one ARP monitor finding: a threat status code plus IP, MAC and
 * conflicting-address strings. writeToParcel and readFromParcel use the same field order, and
 * CREATOR rebuilds instances from a Parcel through the private constructor. Equality and hashing
 * depend only on the status.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Parcel;
import android.os.Parcelable;

public class IArpMonitorReport implements Parcelable, ArpMonitorListener.ArpMonitorReport {

    private int arpEntryStatus;
    private String ipAddress;
    private String macAddress;
    private String conflictedAddress;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof IArpMonitorReport)) return false;
        // Address fields are ignored, so two reports with the same status but different addresses
        // are equal.
        return ((IArpMonitorReport) obj).getArpEntryStatus() == this.getArpEntryStatus();
    }

    @Override
    public ArpMonitorListener.ArpMonitorThreat getArpEntryStatus() {
        // The stored int is used as an ArpMonitorThreat ordinal; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        return ArpMonitorListener.ArpMonitorThreat.values()[this.arpEntryStatus];
    }

    @Override
    public String getConflictedAddress() {
        return this.conflictedAddress;
    }

    @Override
    public String getIpAddress() {
        return this.ipAddress;
    }

    @Override
    public String getMacAddress() {
        return this.macAddress;
    }

    @Override
    public int hashCode() {
        // Built from the status alone, the only field equals compares, so equal reports hash alike.
        return this.arpEntryStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel: status, IP, MAC, conflicted address.
        dest.writeInt(this.arpEntryStatus);
        dest.writeString(this.ipAddress);
        dest.writeString(this.macAddress);
        dest.writeString(this.conflictedAddress);
    }

    /**
     * Stores the status as a raw int; it is checked against ArpMonitorThreat only when
     * getArpEntryStatus is called.
     */
    public IArpMonitorReport(int arpEntryStatus, String ipAddress,
                              String macAddress, String conflictedAddress) {
        this.arpEntryStatus = arpEntryStatus;
        this.ipAddress = ipAddress;
        this.conflictedAddress = conflictedAddress;
        this.macAddress = macAddress;

    }

    public void readFromParcel(Parcel source) {
        this.arpEntryStatus = source.readInt();
        this.ipAddress = source.readString();
        this.macAddress = source.readString();
        this.conflictedAddress = source.readString();
    }

    /**
     * Used only by CREATOR to rebuild a report written by writeToParcel.
     */
    private IArpMonitorReport(Parcel source) {
        this.readFromParcel(source);

    }

    public static final Parcelable.Creator<IArpMonitorReport> CREATOR
            = new Parcelable.Creator<IArpMonitorReport>() {
        @Override
        public IArpMonitorReport createFromParcel(Parcel in) {
            return new IArpMonitorReport(in);
        }

        @Override
        public IArpMonitorReport[] newArray(int size) {
            return new IArpMonitorReport[size];
        }
    };
}
