/*
 * Stand-in for TrustZone as the device's TZ access service reaches it: the client environment
 * (IClientEnv) that is a Mink socket's opener, and the trusted applications that it opens by uid:
 * 120 the QWES services (IQWESTAServices), whose licence point createServiceById refuses and
 * hands out no object (the trusted report service, TrustedReportTa, stays behind it), and 275
 * the Connection Security TA (ConnectionSecurityTa). It keeps what they share: the policy values
 * set through IConnectionSecurity, and the device's cell as the modem reports it.
 */
package com.qualcomm.qti.mink;

import android.content.Context;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.qms.api.mink.IMinkObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrustZone implements IClientEnv {
    static final int QWES_SERVICES = 120;
    static final int CONNECTION_SECURITY = 275;

    private final Context context;
    /** Policy values, Integer or String, by "subOpcode/asid", in the order first set. */
    private final Map<String, Object> policies = new LinkedHashMap<>();

    public TrustZone(Context context) {
        this.context = context;
    }

    @Override
    public IMinkObject open(int uid) throws IMinkObject.InvokeException {
        switch (uid) {
            case QWES_SERVICES:
                // the licence refuses every service: createServiceById leaves the holder empty
                return new IQWESTAServices.MinkObject((data, id, iobj) -> { });
            case CONNECTION_SECURITY:
                return new IConnectionSecurity.MinkObject(new ConnectionSecurityTa(this, null));
            default:
                throw new IMinkObject.InvokeException(IMinkObject.ERROR_INVALID);
        }
    }

    synchronized void setPolicy(char subOpcode, byte asid, Object value) {
        policies.put((int) subOpcode + "/" + asid, value);
    }

    synchronized Object policy(char subOpcode, byte asid) {
        return policies.get((int) subOpcode + "/" + asid);
    }

    synchronized String policies() {
        return policies.toString();
    }

    /** The LTE cell that the device is registered on, as the modem reports it. */
    String servingCell() {
        List<CellInfo> cells = context.getSystemService(TelephonyManager.class).getAllCellInfo();
        for (CellInfo cell : cells == null ? List.<CellInfo>of() : cells) {
            if (cell.isRegistered() && cell instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                return "mcc=" + id.getMccString() + " mnc=" + id.getMncString() + " tac=" + id.getTac()
                        + " ci=" + id.getCi();
            }
        }
        return "none";
    }
}
