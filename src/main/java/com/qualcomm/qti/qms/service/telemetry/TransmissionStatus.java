/*
 * Immutable pair of a status code and the time of the most recent transmission, parcelled as an
 * int followed by a long. The Parcel constructor and CREATOR read the two values back in the order
 * writeToParcel writes them.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

public final class TransmissionStatus implements Parcelable {
    public final int transmissionStatusCode;

    public int getTransmissionStatusCode() {
        return transmissionStatusCode;
    }

    public final long mostRecentTransmissionTime;

    public long getMostRecentTransmissionTime() {
        return mostRecentTransmissionTime;
    }

    /**
     * Status codes are plain ints. The constructors accept any int without checking it against
     * these values.
     */
    public static final int STATUS_BUSY = 32;
    public static final int STATUS_COMPLETED = 16;
    public static final int STATUS_FAILURE = 18;
    public static final int STATUS_QUEUED = 17;
    public static final int STATUS_SHUTDOWN = 64;

    public TransmissionStatus(int transmissionStatusCode, long mostRecentTransmissionTime) {
        this.transmissionStatusCode = transmissionStatusCode;
        this.mostRecentTransmissionTime = mostRecentTransmissionTime;
    }

    /**
     * Field order must match writeToParcel: the int first, then the long.
     */
    public TransmissionStatus(Parcel in) {
        this.transmissionStatusCode = in.readInt();
        this.mostRecentTransmissionTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transmissionStatusCode);
        dest.writeLong(mostRecentTransmissionTime);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<TransmissionStatus> CREATOR = new Creator<TransmissionStatus>() {
        public TransmissionStatus createFromParcel(Parcel in) {
            return new TransmissionStatus(in);
        }

        public TransmissionStatus[] newArray(int size) {
            return new TransmissionStatus[size];
        }
    };
}
