/*
 * Immutable collection policy sent across processes as a Parcel. On the wire it is three longs, a
 * request-type code and two flag bytes, always in that order. The shorter constructors fill in
 * OPTIN and false for the values they omit. isEqual compares field by field, and checking the
 * reserved flag is optional.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

public class Policy implements Parcelable {
    public final long expirationTime;
    public final long rateLimit;
    public final CollectionRequest.RequestType requestType;
    public final long extraFlags;
    /**
     * Private field, read only by isEqual and writeToParcel.
     */
    private final boolean reserved;
    public final boolean allowCellular;

    /**
     * Shorthand for OPTIN with both flags false.
     */
    public Policy(long expirationTime, long rateLimit, long extraFlags) {
        this(expirationTime, rateLimit, extraFlags,
                CollectionRequest.RequestType.OPTIN, false, false);
    }

    public Policy(long expirationTime, long rateLimit, long extraFlags,
            boolean reserved, boolean allowCellular) {
        this(expirationTime, rateLimit, extraFlags,
                CollectionRequest.RequestType.OPTIN, reserved, allowCellular);
    }

    public Policy(long expirationTime, long rateLimit, long extraFlags,
            CollectionRequest.RequestType requestType, boolean reserved,
            boolean allowCellular) {
        this.expirationTime = expirationTime;
        this.rateLimit = rateLimit;
        this.extraFlags = extraFlags;
        this.requestType = requestType;
        this.reserved = reserved;
        this.allowCellular = allowCellular;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and reordering either side
     * garbles every later field. The type code is turned back into a type by
     * CollectionRequest.requestTypeForCode.
     */
    public Policy(Parcel in) {
        this.expirationTime = in.readLong();
        this.rateLimit = in.readLong();
        this.extraFlags = in.readLong();
        this.requestType = CollectionRequest
               .requestTypeForCode(in.readInt(), true);
        this.reserved = in.readByte() != 0;
        this.allowCellular = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.expirationTime);
        dest.writeLong(this.rateLimit);
        dest.writeLong(this.extraFlags);
        // A null requestType is written as the OPTIN code, so on the wire it is the same as OPTIN.
        dest.writeInt(this.requestType == null
                ? CollectionRequest.RequestType.OPTIN.getCode()
                : this.requestType.getCode());
        dest.writeByte((byte) (this.reserved ? 1 : 0));
        dest.writeByte((byte) (this.allowCellular ? 1 : 0));
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns false for null and otherwise checks each field. With checkReserved false, two
     * policies that differ only in reserved count as equal.
     */
    public boolean isEqual(Policy policy, boolean checkReserved) {

        if (policy == null) {
            return false;
        }

        if (this.expirationTime != policy.expirationTime) {
            return false;
        }

        if (this.rateLimit != policy.rateLimit) {
            return false;
        }

        if (this.extraFlags != policy.extraFlags) {
            return false;
        }

        if (this.requestType != policy.requestType) {
            return false;
        }
        if (checkReserved && this.reserved != policy.reserved) {
            return false;
        }

        if (this.allowCellular != policy.allowCellular) {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds a Policy from a Parcel. The manager stub uses it when an incoming policy marker is
     * nonzero.
     */
    static final Creator<Policy> CREATOR = new Creator<Policy>() {
        public Policy createFromParcel(Parcel in) {
            return new Policy(in);
        }

        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
}
