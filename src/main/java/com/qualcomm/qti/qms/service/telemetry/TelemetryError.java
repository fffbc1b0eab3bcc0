/*
 * Holds the error code passed out of manager calls. The caller supplies the object, the remote
 * sets it, and the reply copies the code back in through readFromParcel. On the wire it is a
 * single int.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

public class TelemetryError implements Parcelable {
    public TelemetryError() {}

    /**
     * Holds one of the codes below. A new object starts at 0, which is the same value as
     * CALLER_UNAUTHORIZED.
     */
    public int err;

    public static final int CALLER_UNAUTHORIZED = 0;
    public static final int POLICY_NOT_INITIALIZED = 1;
    public static final int POLICY_ALREADY_INITIALIZED = 2;
    public static final int POLICY_SETTING_ERROR = 3;
    public static final int SERVICE_TYPE_NOT_SUPPORTED = 4;
    public static final int INVALID_CALLBACK = 5;
    public static final int CALLBACK_REGISTRATION_FAILED = 6;
    public static final int CALLBACK_NOT_FOUND = 7;
    public static final int ERROR_SETTING_CERT = 8;
    public static final int OEM_DISABLED_TELEMETRY = 9;
    public static final int INTERNAL_ERROR = 10;
    public static final int TOKEN_NOT_FOUND = 11;
    public static final int DEVICE_ROOTED = 12;
    public static final int SERVER_FORCE_SHUTDOWN = 13;

    public static final Creator<TelemetryError> CREATOR =
            new Creator<TelemetryError>() {
                @Override
                public TelemetryError createFromParcel(Parcel in) {
                    return new TelemetryError(in);
                }

                @Override
                public TelemetryError[] newArray(int size) {
                    return new TelemetryError[size];
                }
            };

    /**
     * Overwrites err in place. This lets the proxy fill the caller's own object instead of
     * returning a new one.
     */
    public void readFromParcel(Parcel in) {
        err = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(err);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by CREATOR. It decodes through readFromParcel, so both paths read the same single int.
     */
    protected TelemetryError(Parcel in) {
        this.readFromParcel(in);
    }
}
