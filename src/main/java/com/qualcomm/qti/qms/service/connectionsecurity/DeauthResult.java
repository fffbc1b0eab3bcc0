/*
 * Holds the five values of a DeauthResult, set once by the constructor and read back through
 * getters. With no setters, an instance keeps its values after construction.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import androidx.annotation.Keep;

/**
 * DeauthResult
 */
@Keep
public class DeauthResult {

    private int mWiphy;
    private int mIfidx;
    private int mReason;
    private boolean mByAp;
    private int mConfidence;


    /**
     * constructor
     */
    @Keep
    public DeauthResult(int wiphyIndex, int interfaceIdx,
                            int reason, boolean byAp, int confidence) {
        // Calling super() here only runs Object's constructor, which Java would run implicitly
        // anyway. The fields are then filled in the order of the parameters.
        super();
        this.mWiphy = wiphyIndex;
        this.mIfidx = interfaceIdx;
        this.mReason = reason;
        this.mByAp = byAp;
        this.mConfidence = confidence;
    }

    public boolean getByAp() {
        return this.mByAp;
    }

    public int getConfidence() {
        return this.mConfidence;
    }

    public int getIfidx() {
        return this.mIfidx;
    }

    public int getReason() {
        return this.mReason;
    }

    public int getWiphy() {
        return this.mWiphy;
    }
}
