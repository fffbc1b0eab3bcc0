/*
 * Holds the audit result for one Wi-Fi access point: identity, ML verdict and confidence,
 * association and security flags, per-attack-vector results, IP backbone details and environment
 * context. It crosses Binder as a Parcelable. The two nested classes are immutable value holders,
 * and the outer object keeps one of each plus the attack map. writeToParcel flattens everything
 * into a fixed sequence of strings, ints, a float and one long, and the private Parcel
 * constructor, reached through CREATOR, reads that same sequence back, so the two must always
 * change together. hasThreat combines the ML verdict and the attack map into one answer.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;

import java.util.Map;

/**
 * Parcelable scan result passed through the auditor AIDL callback.
 */
public class IWifiScanResult2 implements Parcelable, WifiAuditorListener2.WifiScanResult {
    /**
     * Used by Parcel.createTypedArrayList in the callback stub to rebuild each list element from
     * the Parcel.
     */
    public static final Creator<IWifiScanResult2> CREATOR = new Creator<IWifiScanResult2>() {
        @Override
        public IWifiScanResult2 createFromParcel(Parcel in) {
            return new IWifiScanResult2(in);
        }

        @Override
        public IWifiScanResult2[] newArray(int size) {
            return new IWifiScanResult2[size];
        }
    };

    /**
     * Initialised here so the Parcel constructor has a map to fill, since readFromParcel only adds
     * entries to it. The public constructor replaces this map with the caller's.
     */
    private Map<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> mAttackAnalysis = new ArrayMap<>();


    /**
     * Immutable record of environment counts, a last-seen timestamp, a trust confidence and three
     * enum fields that are decoded from ints when the record is built.
     */
    public static class IEnvironmentContext implements WifiAuditorListener2.EnvironmentContext {

        private final int mAssociationsCount;

        private final long mLastSeenTimestamp;

        private final int mEdgesCount;

        private final int mHighOccurrencesCount;

        private final int mMissingHighOccurrencesCount;

        private final int mLowOccurrencesCount;

        private final int mNewOccurrencesCount;

        private final WifiAuditorListener2.WifiEnvContextAnalysis mEnvContextAnalysis;

        private final int mTrustConfidence;

        private final WifiAuditorListener2.WifiEnvContextScale mSsidScale;

        private final WifiAuditorListener2.WifiEnvContextSpread mSsidSpread;

        @Override
        public int getAssociationsCount() {
            return mAssociationsCount;
        }

        @Override
        public long getLastSeenTimestamp() {
            return mLastSeenTimestamp;
        }

        @Override
        public int getEdgesCount() {
            return mEdgesCount;
        }

        @Override
        public int getHighOccurrencesCount() {
            return mHighOccurrencesCount;
        }

        @Override
        public int getMissingHighOccurrencesCount() {
            return mMissingHighOccurrencesCount;
        }

        @Override
        public int getLowOccurrencesCount() {
            return mLowOccurrencesCount;
        }

        @Override
        public int getNewOccurrencesCount() {
            return mNewOccurrencesCount;
        }

        @Override
        public WifiAuditorListener2.WifiEnvContextAnalysis getEnvContextAnalysis() {
            return mEnvContextAnalysis;
        }

        @Override
        public int getTrustConfidence() {
            return mTrustConfidence;
        }

        @Override
        public WifiAuditorListener2.WifiEnvContextScale getSsidScale() {
            return mSsidScale;
        }

        @Override
        public WifiAuditorListener2.WifiEnvContextSpread getSsidSpread() {
            return mSsidSpread;
        }

        /**
         * readFromParcel passes its reads to this constructor by position, which fixes the
         * parameter order: six ints, then the long timestamp, then scale, spread, analysis and
         * trust. For example, the fourth int written by writeToParcel, getLowOccurrencesCount,
         * lands in lowOccurrencesCount. Each enum is decoded with fromValue, and writeToParcel
         * reverses this with getValue.
         */
        public IEnvironmentContext(int associationsCount, int edgesCount, int highOccurrencesCount, int lowOccurrencesCount, int missingHighOccurrencesCount, int newOccurrencesCount, long lastSeenTimestamp, int ssidScaleInt, int ssidSpreadInt, int envContextAnalysisInt, int trustedConfidenceValue) {
            mAssociationsCount = associationsCount;
            mEdgesCount = edgesCount;
            mHighOccurrencesCount = highOccurrencesCount;
            mLowOccurrencesCount = lowOccurrencesCount;
            mMissingHighOccurrencesCount = missingHighOccurrencesCount;
            mNewOccurrencesCount = newOccurrencesCount;
            mLastSeenTimestamp = lastSeenTimestamp;
            mSsidScale = WifiAuditorListener2.WifiEnvContextScale.fromValue(ssidScaleInt);
            mSsidSpread = WifiAuditorListener2.WifiEnvContextSpread.fromValue(ssidSpreadInt);
            mEnvContextAnalysis = WifiAuditorListener2.WifiEnvContextAnalysis.fromValue(envContextAnalysisInt);
            mTrustConfidence = trustedConfidenceValue;
        }

        @Override
        public String toString() {
            return "Environment Context info:" +
                    "Associations Count= " + mAssociationsCount + " " +
                    "Edges Count= " + mEdgesCount + " " +
                    "High Occurrences Count= " + mHighOccurrencesCount + " " +
                    "Low Occurrences Count= " + mLowOccurrencesCount + " " +
                    "Missing High Occurrences Count= " + mMissingHighOccurrencesCount + " " +
                    "New Occurrences Count= " + mNewOccurrencesCount + " " +
                    "Last Seen Timestamp= " + mLastSeenTimestamp + " " +
                    "SSID Scale= " + mSsidScale + " " +
                    "SSID Spread = " + mSsidSpread + " " +
                    "Environment Context Analysis= " + mEnvContextAnalysis + " " +
                    "Trust Confidence= " + mTrustConfidence;
        }
    }

    private IEnvironmentContext mEnvContext;

    /**
     * Immutable record of IP-layer details with an analysis verdict and a confidence. DNS, gateway
     * and DHCP server are plain ints, carried through the Parcel unchanged.
     */
    public static class WifiIpBackboneInfo implements WifiAuditorListener2.MismatchedIpBackboneInfo {

        private final WifiAuditorListener2.WifiIpBackboneAnalysis mIpBackboneInfoAnalysis;

        private final String mSearchDomains;

        private final int mPrimaryDns;

        private final int mSecondaryDns;

        private final int mGateway;

        private final int mDhcpServer;

        private final int mLeaseDuration;

        private final int mConfidence;

        public WifiIpBackboneInfo(WifiAuditorListener2.WifiIpBackboneAnalysis ipBackboneInfoAnalysis, String searchDomains, int primaryDns, int secondaryDns, int gateway, int dhcpServer, int leaseDuration, int confidence) {
            mIpBackboneInfoAnalysis = ipBackboneInfoAnalysis;
            mSearchDomains = searchDomains;
            mPrimaryDns = primaryDns;
            mSecondaryDns = secondaryDns;
            mGateway = gateway;
            mDhcpServer = dhcpServer;
            mLeaseDuration = leaseDuration;
            mConfidence = confidence;
        }

        @Override
        public WifiAuditorListener2.WifiIpBackboneAnalysis getIpBackboneInfoAnalysis() {
            return mIpBackboneInfoAnalysis;
        }

        @Override
        public String getSearchDomains() {
            return mSearchDomains;
        }

        @Override
        public int getPrimaryDns() {
            return mPrimaryDns;
        }

        @Override
        public int getSecondaryDns() {
            return mSecondaryDns;
        }

        @Override
        public int getGateway() {
            return mGateway;
        }

        @Override
        public int getDhcpServer() {
            return mDhcpServer;
        }

        @Override
        public int getLeaseDuration() {
            return mLeaseDuration;
        }

        @Override
        public int getConfidence() {
            return mConfidence;
        }


        /**
         * Prints the analysis as its numeric getValue code, whereas the environment context prints
         * its enums by name.
         */
        @Override
        public String toString() {
            return "Mismatch IP Backbone info: " +
                    "Status= " + mIpBackboneInfoAnalysis.getValue() + " " +
                    "Search Domains= " + mSearchDomains + " " +
                    "PrimaryDns= " + mPrimaryDns + " " +
                    "SecondaryDns= " + mSecondaryDns + " " +
                    "Gateway= " + mGateway + " " +
                    "DhcpServer= " + mDhcpServer + " " +
                    "LeaseDuration= " + mLeaseDuration + " " +
                    "Confidence= " + mConfidence;

        }
    }

    private WifiIpBackboneInfo mIpBackboneInfo;

    private String mSsid;

    private String mBssid;

    private WifiAuditorListener2.WifiMLScanAnalysis mMlAnalysis;

    private float mMlConfidence;

    private boolean mWasAssociated;

    private boolean mIsSecure;



    @Override
    public Map<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> getAttackAnalysis() {
        return mAttackAnalysis;
    }

    @Override
    public String getBSSID() {
        return mBssid;
    }

    @Override
    public WifiAuditorListener2.EnvironmentContext getEnvContext() {
        return mEnvContext;
    }

    @Override
    public WifiAuditorListener2.MismatchedIpBackboneInfo getIpBackboneInfo() {
        return mIpBackboneInfo;
    }

    @Override
    public WifiAuditorListener2.WifiMLScanAnalysis getMLAnalysis() {
        return mMlAnalysis;
    }

    @Override
    public float getMLConfidence() {
        return mMlConfidence;
    }

    @Override
    public String getSSID() {
        return mSsid;
    }

    /**
     * Always false, so every result of this class counts as evaluated.
     */
    @Override
    public boolean hasNotEvaluated() {
        return false;
    }

    /**
     * A result is a threat when the ML verdict is UNTRUSTED or any attack vector maps to THREAT.
     * For example, a verdict other than UNTRUSTED with one THREAT among three entries gives true,
     * and an empty map with such a verdict gives false. Comparing with == works because enum
     * constants are singletons.
     */
    @Override
    public boolean hasThreat() {
        if (mMlAnalysis == WifiAuditorListener2.WifiMLScanAnalysis.UNTRUSTED) {
            return true;
        }

        for (Map.Entry it: mAttackAnalysis.entrySet()) {
            if (it.getValue() == WifiAuditorListener2.AttackVectorResult.THREAT) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSecureNetwork() {
        return mIsSecure;
    }

    @Override
    public String toString() {
        return  "Scan Result : " + "SSID = " + getSSID() + " " + "and BSSID = " + getBSSID() + " " + "MLConfidence=" + getMLConfidence() + " " + "MLAnalysis=" + getMLAnalysis()
                + " " + "AttackAnalysis=" + getAttackAnalysis().toString() + " " + "isSecure=" + isSecureNetwork() + " " + "wasAssociated=" + wasAssociated() + " " +
                "hasThreat=" + hasThreat() + " " + "hasNotEvaluated=" + hasNotEvaluated() + " " + mIpBackboneInfo.toString() +
                " " + mEnvContext.toString();
    }

    @Override
    public boolean wasAssociated() {
        return mWasAssociated;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stores the given map and nested objects by reference without copying them, so later changes
     * to the map show through getAttackAnalysis.
     */
    public IWifiScanResult2(String ssid, String bssid, int mlAnalysis, float mlConfidence, boolean wasAssociated,
                            boolean isSecure,
                            Map<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> attackAnalysis,
                            WifiIpBackboneInfo ipBackboneInfo,
                            IEnvironmentContext envContext) {
        mSsid = ssid;
        mBssid = bssid;
        // mlAnalysis is used as a position in the enum's declaration order. It must lie in
        // 0..values().length-1, or an ArrayIndexOutOfBoundsException is thrown.
        mMlAnalysis = WifiAuditorListener2.WifiMLScanAnalysis.values()[mlAnalysis];
        mMlConfidence = mlConfidence;
        mWasAssociated = wasAssociated;
        mIsSecure = isSecure;
        mAttackAnalysis = attackAnalysis;
        this.mIpBackboneInfo = ipBackboneInfo;
        mEnvContext = envContext;

    }

    /**
     * Reached only through CREATOR. The field initializer for mAttackAnalysis has already run, so
     * readFromParcel can add entries to it.
     */
    private IWifiScanResult2(Parcel data) {
        readFromParcel(data);
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, the ML value, the float
     * confidence, two flags as ints (nonzero means true), the attack map, eight backbone values
     * and eleven environment values.
     */
    private void readFromParcel(Parcel data) {
        mSsid = data.readString();
        mBssid = data.readString();
        mMlAnalysis = WifiAuditorListener2.WifiMLScanAnalysis.fromValue(data.readInt());
        mMlConfidence = data.readFloat();
        mWasAssociated = (data.readInt() != 0);
        mIsSecure = (data.readInt() != 0);

        // Attack results travel as ordinals, so they are looked up by index in this array. Vectors
        // travel as getValue codes and go back through fromValue.
        WifiAuditorListener2.AttackVectorResult[] attackResults = WifiAuditorListener2.AttackVectorResult.values();
        int sz = data.readInt();
        // The loop ends after sz pairs, or as soon as fewer than two ints (8 bytes) remain. A
        // count larger than the remaining data therefore ends the loop instead of reading past the
        // available bytes.
        for (int i = 0; i < sz && data.dataAvail() >= 2 * Integer.BYTES; i++) {
            int attackVectorInt = data.readInt();
            int attackResult = data.readInt();

            // An out-of-range result drops only that entry. Both ints are already consumed, so the
            // next pair stays aligned. For example, with three result constants, a pair (v, 5) is
            // skipped and a following (w, 1) still maps w to the second constant. If a vector
            // appears twice, put keeps the later pair.
            if (attackResult < 0 || attackResult >= attackResults.length) {
                continue;
            }
            mAttackAnalysis.put(WifiAuditorListener2.WifiAttackVector.fromValue(attackVectorInt), attackResults[attackResult]);
        }
        // Java evaluates arguments left to right, so these reads happen in argument order:
        // analysis code, search domains, then primary DNS, secondary DNS, gateway, DHCP server,
        // lease duration and confidence.
        this.mIpBackboneInfo = new WifiIpBackboneInfo(WifiAuditorListener2.WifiIpBackboneAnalysis.fromValue(data.readInt()), data.readString(), data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt(), data.readInt());

        // The same left-to-right rule applies here. The seventh read is readLong for the
        // timestamp, matching writeLong in writeToParcel; reading it as an int would shift every
        // later value.
        mEnvContext = new IEnvironmentContext(data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readLong(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt());
    }

    /**
     * The Parcel carries no field tags, so any change in order or type here must be mirrored in
     * readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSsid);
        dest.writeString(mBssid);
        dest.writeInt(mMlAnalysis.getValue());
        dest.writeFloat(mMlConfidence);
        dest.writeInt(mWasAssociated ? 1 : 0);
        dest.writeInt(mIsSecure ? 1 : 0);
        // The size goes first so the reader knows how many key/value int pairs follow. Keys are
        // written as getValue codes and results as ordinals, so reordering the result enum's
        // constants changes what a peer decodes.
        dest.writeInt(mAttackAnalysis.size());
        for (Map.Entry<WifiAuditorListener2.WifiAttackVector, WifiAuditorListener2.AttackVectorResult> it : mAttackAnalysis.entrySet()) {
            dest.writeInt(it.getKey().getValue());
            dest.writeInt(it.getValue().ordinal());
        }

        // Nested records are written field by field rather than as Parcelables. Their order must
        // match the WifiIpBackboneInfo and IEnvironmentContext constructor calls in
        // readFromParcel.
        dest.writeInt(mIpBackboneInfo.getIpBackboneInfoAnalysis().getValue());
        dest.writeString(mIpBackboneInfo.getSearchDomains());
        dest.writeInt(mIpBackboneInfo.getPrimaryDns());
        dest.writeInt(mIpBackboneInfo.getSecondaryDns());
        dest.writeInt(mIpBackboneInfo.getGateway());
        dest.writeInt(mIpBackboneInfo.getDhcpServer());
        dest.writeInt(mIpBackboneInfo.getLeaseDuration());
        dest.writeInt(mIpBackboneInfo.getConfidence());

        dest.writeInt(mEnvContext.getAssociationsCount());
        dest.writeInt(mEnvContext.getEdgesCount());
        dest.writeInt(mEnvContext.getHighOccurrencesCount());
        dest.writeInt(mEnvContext.getLowOccurrencesCount());
        dest.writeInt(mEnvContext.getMissingHighOccurrencesCount());
        dest.writeInt(mEnvContext.getNewOccurrencesCount());
        dest.writeLong(mEnvContext.getLastSeenTimestamp());
        dest.writeInt(mEnvContext.getSsidScale().getValue());
        dest.writeInt(mEnvContext.getSsidSpread().getValue());
        dest.writeInt(mEnvContext.getEnvContextAnalysis().getValue());
        dest.writeInt(mEnvContext.getTrustConfidence());
    }
}
