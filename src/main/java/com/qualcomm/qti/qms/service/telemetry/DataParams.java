package com.qualcomm.qti.qms.service.telemetry;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * writeToParcel and the Parcel constructor read the stream by position, so their field order must
 * stay identical.
 */
public final class DataParams implements Parcelable {
    /**
     * For {@link ITelemetryService#sendData(DataParams)},
     * this is used to specify the type of data for which data transmission is required.
     */
    public final String dataType;
    /**
     * For {@link ITelemetryService#sendData(DataParams)},
     * this is used to specify the package registered for data transmission.
     */
    public final String packageName;
    /**
     * For {@link ITelemetryService#sendData(DataParams)},
     * this contains the payload sent for data transmission.
     */
    public final byte[] data;
    /**
     * For {@link ITelemetryService#sendData(DataParams)},
     * whether the data is to be transmitted immediately.
     */
    public final boolean transmitImmediately;

    public DataParams(String dataType, String packageName, byte[] data, boolean transmitImmediately) {
        this.dataType            = dataType;
        this.packageName         = packageName;
        this.data                = data;
        this.transmitImmediately = transmitImmediately;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.dataType);
        out.writeString(this.packageName);
        // The length goes out ahead of the array so the reader can size its buffer before
        // readByteArray fills it.
        out.writeInt(this.data.length);
        out.writeByteArray(this.data);
        out.writeByte((byte) (this.transmitImmediately ? 1 : 0));
    }

    public static final Creator<DataParams> CREATOR = new Creator<DataParams>() {
        @Override
        public DataParams createFromParcel(Parcel parcel) {
            return new DataParams(parcel);
        }

        @Override
        public DataParams[] newArray(int size) {
            return new DataParams[size];
        }
    };

    public DataParams(Parcel in) {
        this.dataType            = in.readString();
        this.packageName         = in.readString();
        int dataLength           = in.readInt();
        // Rejects a negative length or one larger than the bytes left, so a bad prefix cannot
        // force a large allocation; e.g. 1000 with 40 bytes remaining throws.
        if (dataLength < 0 || dataLength > in.dataAvail()) {
            throw new BadParcelableException("Invalid data length: " + dataLength);
        }
        this.data                = new byte[dataLength];
        in.readByteArray(this.data);
        // Any nonzero byte reads as true, matching the 1 or 0 written by writeToParcel.
        this.transmitImmediately = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
