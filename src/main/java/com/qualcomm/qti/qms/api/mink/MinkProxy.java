package com.qualcomm.qti.qms.api.mink;

/**
 * MinkProxy wraps an IMinkObject and exposes it as an IMinkInterface
 */
public class MinkProxy implements IMinkObject.IMinkInterface {
    /**
     * The proxy holds no count of its own. retain() and release() are forwarded unchanged.
     */
    protected IMinkObject minkObject;

    protected MinkProxy(IMinkObject obj) {
        minkObject = obj;
    }
    @Override
    public IMinkObject asIMinkObject() {
        return minkObject;
    }
    @Override
    public void release() {
        minkObject.release();
    }
    @Override
    public void retain() {
        minkObject.retain();
    }
}
