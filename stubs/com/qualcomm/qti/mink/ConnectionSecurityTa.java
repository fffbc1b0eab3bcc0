/*
 * Stand-in for the Connection Security trusted application in TrustZone (uid 275), written on the
 * project's IConnectionSecurity interface and served through its MinkObject adapter. connect is a
 * licence point and refuses: it grants no feature and answers the caller's listener with
 * LICENSE_FEATURE_NOT_AVAILABLE_ERROR, so a session opened through TrustZone has no granted
 * listener and refuses every request with that error. A granted session (one whose listener the
 * licence accepted) sets and generates the policy values kept in TrustZone and answers each
 * request through ICellularSDKListener with the request's nonce.
 */
package com.qualcomm.qti.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.PolicyMgmtReturnStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.CellularSecurityValues.PolicyMgmtSubOpCode;

import java.nio.charset.StandardCharsets;

public class ConnectionSecurityTa implements IConnectionSecurity {
    private final TrustZone trustZone;
    private final ICellularSDKListener listener;
    /** The last value generated: sub-opcode, asid, value. */
    private int[] generated;

    public ConnectionSecurityTa(TrustZone trustZone, IMinkObject grantedListener) {
        this.trustZone = trustZone;
        this.listener = grantedListener == null ? null : new ICellularSDKListener.Proxy(grantedListener);
    }

    @Override
    public void connect(int hLoC, byte[] loCCookie, IMinkObject queryIfc, int[][] v0ConnectionKey,
                        int lenConnectionKey) throws IMinkObject.InvokeException {
        v0ConnectionKey[0] = new int[0];
        new ICellularSDKListener.Proxy(queryIfc).onError(hLoC, IConnectionSecurity_LICENSE_FEATURE_NOT_AVAILABLE_ERROR);
    }

    @Override
    public void ssgccsSetPolicyMgmtInt(int nonce, char subOpcode, byte asid, int value)
            throws IMinkObject.InvokeException {
        granted();
        if (kind(subOpcode, "INT_")) {
            trustZone.setPolicy(subOpcode, asid, value);
        }
        answer(nonce, kind(subOpcode, "INT_"), PolicyMgmtReturnStatus.PM_ERROR_INVALID_SUB_OP_CODE);
    }

    @Override
    public void ssgccsSetPolicyMgmtStr(int nonce, char subOpcode, byte asid, byte[] value)
            throws IMinkObject.InvokeException {
        granted();
        if (kind(subOpcode, "STR_")) {
            trustZone.setPolicy(subOpcode, asid, new String(value, StandardCharsets.UTF_8));
        }
        answer(nonce, kind(subOpcode, "STR_"), PolicyMgmtReturnStatus.PM_ERROR_INVALID_SUB_OP_CODE);
    }

    @Override
    public void generatePolicyMgmtInt(int nonce, char subOpcode, byte asid) throws IMinkObject.InvokeException {
        granted();
        Object value = trustZone.policy(subOpcode, asid);
        if (value instanceof Integer) {
            generated = new int[] {subOpcode, asid, (Integer) value};
        }
        answer(nonce, value instanceof Integer, PolicyMgmtReturnStatus.PM_ERROR_KEYWORD_NOT_FOUND);
    }

    @Override
    public void ssgccsGetPolicyMgmtInt(char[] locCookieType, byte[] locCookieTypeLen, int[] actualCount,
                                       int[] locCookie) throws IMinkObject.InvokeException {
        granted();
        actualCount[0] = generated == null ? 0 : 1;
        if (generated != null) {
            locCookieType[0] = (char) generated[0];
            locCookieTypeLen[0] = (byte) generated[1];
            locCookie[0] = generated[2];
        }
    }

    /** Not called by the SDK's jobs. */
    @Override
    public void ssgccsGetPolicyMgmtStr(char[] expectedType, byte[] locCookieTypeLen, byte[][] locCookie,
                                       int lengthIn, int[] lengthOut) throws IMinkObject.InvokeException {
        throw new IMinkObject.InvokeException(IMinkObject.ERROR_INVALID);
    }

    /** Not called by the SDK's jobs. */
    @Override
    public void generatePolicyMgmtStr(int nonce, char subOpcode, byte asid) throws IMinkObject.InvokeException {
        throw new IMinkObject.InvokeException(IMinkObject.ERROR_INVALID);
    }

    private ICellularSDKListener granted() throws IMinkObject.InvokeException {
        if (listener == null) {
            throw new IMinkObject.InvokeException(IConnectionSecurity_LICENSE_FEATURE_NOT_AVAILABLE_ERROR);
        }
        return listener;
    }

    private void answer(int nonce, boolean done, PolicyMgmtReturnStatus error) throws IMinkObject.InvokeException {
        if (done) {
            granted().onSuccess(nonce);
        } else {
            granted().onError(nonce, (int) error.getVal());
        }
    }

    /** Whether subOpcode names a policy property of this kind (its name's prefix). */
    private static boolean kind(char subOpcode, String prefix) {
        for (PolicyMgmtSubOpCode code : PolicyMgmtSubOpCode.values()) {
            if (code.getVal() == subOpcode) {
                return code.name().startsWith(prefix);
            }
        }
        return false;
    }
}
