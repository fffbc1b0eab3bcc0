/*
 * Checks whether the app calling in over Binder holds a valid license certificate for a feature.
 * verifyCert passes callers signed like this app at once, and otherwise hands the caller's uid to
 * verifyUid. verifyUid tries each package sharing that uid through verifyPackage. verifyPackage
 * hashes each signing certificate with SHA-256, or uses an empty hash for system apps.
 * checkCertStatus sends that hash, the CA certificate and this process's credentials to the native
 * verifier, whose library the static initializer loads.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.qualcomm.qti.qms.credential.utils.CredentialHelper;
import com.qualcomm.qti.qms.service.connectionsecurity.core.ConnectionSecurityService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verifies feature license certificates of calling apps.
 */

public class APLicensing {

    /**
     * Feature ids that callers pass as featureId; verifyCert forwards the value unchanged to the
     * native verifier.
     */
    public static final int ARP_AUDITOR_FEATURE_ID = 604;
    public static final int WIFI_AUDITOR_FEATURE_ID = 601;
    public static final int DNS_AUDITOR_FEATURE_ID = 602;
    public static final int CERT_AUDITOR_FEATURE_ID = 603;
    public static final int CELLULAR_MONITOR_FEATURE_ID = 605;
    public static final int CELLULAR_SUMMARY_FEATURE_ID = 606;
    public static final int TELEMETRY_FEATURE_ID = 400;
    public static final int RTIC_FEATURE_ID = 620;

    /**
     * Each code mirrors an int the native verifier can return. checkCertStatus maps only some of
     * them back, so the rest reach callers as LICENSE_NOT_VERIFIED.
     */
    public enum APLicensingStatus {
        LICENSE_ERROR_NOMEM(10),
        LICENSE_ERROR_INVALID_PFM_EXTENSION(11),
        LICENSE_ERROR_CBOR_ENCODE_ERR(12),
        LICENSE_ERROR_CERT_PKHASH(13),
        LICENSE_ERROR_INVALID_CERT (14),
        LICENSE_ERROR_CERT_FEATUREID(15),
        LICENSE_ERROR_CERT_EXPIRED(16),
        LICENSE_ERROR_CERT_OEM(17),
        LICENSE_ERROR_CERT_HWVERSION(18),
        LICENSE_ERROR_CERT_LICENSEE_HASH(19),
        LICENSE_ERROR_PFMFILER_FAILED(20),
        LICENSE_ERROR_HASH_GENERATION(21),
        LICENSE_ERROR_CERT_NOT_TRUSTED(22),
        LICENSE_ERROR_CERT_GENERAL_ERR(23),
        LICENSE_ERROR_CBOR_DECODE_ERR(24),
        LICENSE_ERROR_CBOR_DECODE_DATATYPE_ERR(25),
        LICENSE_ERROR_PFMFILER_FILE_REMOVE_FAILED(26),
        LICENSE_ERROR_PFMCACHE_REMOVE_FAILED(27),
        LICENSE_ERROR_RPMB_ERR(28),
        LICENSE_ERROR_FILE_NOT_FOUND(29),
        LICENSE_ERROR_PFMFILER_GETFILECONTENTS_FAILED(30),
        LICENSE_ERROR_LICENSE_TOO_BIG(31),
        LICENSE_ERROR_PRIVILEGE_ERR(32),
        LICENSE_ERROR_LICENSE_STORE_FULL(33),
        LICENSE_ERROR_CERT_FIELD_TOO_BIG(34),
        LICENSE_ERROR_INVALID_CURRENT_TIME(35),
        LICENSE_ERROR_FID_LIST_TRUNCATED(36),
        LICENSE_ERROR_BLOB_ENCAP_FAILED(37),
        LICENSE_ERROR_BLOB_DECAP_FAILED(38),
        LICENSE_ERROR_CERT_DEVICEID(39),
        LICENSE_ERROR_SFS_ERR(40),
        LICENSE_ERROR_CERT_NOTYETVALID(41),
        LICENSE_ERROR_OPTS_NOT_SUPPORTED(42),
        LICENSE_ERROR_OVERFLOW(43),
        LICENSE_ERROR_CERT_RESERVE2(44),
        LICENSE_ERROR_CERT_PRODUCTID(45),
        LICENSE_ERROR_CERT_LEAF_IS_CA(46),
        LICENSE_VERIFIED(0),
        LICENSE_NOT_FOUND(1),
        LICENSE_NOT_VERIFIED(2),;

        private int code;

        private APLicensingStatus(int code) {
            this.code = code;
        }

        /**
         * Package-private accessor that checkCertStatus uses to compare the native int result
         * against each constant.
         */
        int getCode() {
            return code;
        }
    }

    private static native int nativeVerifyCert(int featureId,
                                               byte[] caCert,
                                               byte[] pcKeyHash,
                                               byte[] certBlob);

    /**
     * Credentials come from this process's own pid and uid, not the caller's. Any exception while
     * fetching them returns LICENSE_NOT_VERIFIED without calling native code. Example: rc 16 maps
     * to LICENSE_ERROR_CERT_EXPIRED, while rc 13 (CERT_PKHASH) has no branch and yields
     * LICENSE_NOT_VERIFIED.
     */
    private static APLicensingStatus checkCertStatus(Context context, int featureId,
                                                     byte[] caCert, byte[] pcKeyHash) {
        APLicensingStatus ret = APLicensingStatus.LICENSE_NOT_VERIFIED;
        byte[] credentialExtras = null;
        try {
            credentialExtras = CredentialHelper
                    .getCredentials(context, android.os.Process.myPid(), android.os.Process.myUid());
        } catch (Exception e) {
            return ret;
        }
        int rc = nativeVerifyCert(featureId, caCert, pcKeyHash, credentialExtras);
        if(rc == APLicensingStatus.LICENSE_VERIFIED.getCode()) {
            ret = APLicensingStatus.LICENSE_VERIFIED;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_INVALID_CERT.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_INVALID_CERT;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_FEATUREID.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_FEATUREID;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_EXPIRED.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_EXPIRED;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_OEM.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_OEM;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_HWVERSION.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_HWVERSION;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_LICENSEE_HASH.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_LICENSEE_HASH;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_NOT_TRUSTED.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_NOT_TRUSTED;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_CERT_GENERAL_ERR.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_CERT_GENERAL_ERR;
        } else if(rc == APLicensingStatus.LICENSE_ERROR_LICENSE_TOO_BIG.getCode()) {
            ret = APLicensingStatus.LICENSE_ERROR_LICENSE_TOO_BIG;
        }
        return ret;
    }

    /**
     * Returns null when the package is not installed, and verifyPackage treats that as not
     * verified.
     */
    private static Signature[] getSignatures(PackageManager pm, String packageName) {
        Signature[] signatures = null;
        try {
            signatures = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signatures;
    }

    /**
     * A null or empty caCert, or an unknown package, returns LICENSE_NOT_VERIFIED before any
     * native call.
     */
    private static APLicensingStatus verifyPackage(Context context, byte[] caCert,
                                                   String packageName, int featureId) {
        APLicensingStatus ret = APLicensingStatus.LICENSE_NOT_VERIFIED;
        byte[] pcKeyHash = null;
        Signature[] signatures;
        int i;
        PackageManager pm = context.getPackageManager();
        if (caCert == null || caCert.length == 0) {
            return ret;
        }
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ret;
        }
        if(ai == null) {
            return ret;
        }

        // Non-system apps are tied to their signing keys: every signature is hashed and checked
        // until one verifies.
        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            signatures = getSignatures(pm, packageName);
            // A zero-length array skips the loop and also leaves LICENSE_NOT_VERIFIED.
            if ( signatures == null)
            {
                return ret;
            }

            for (i = 0; i < signatures.length; i++) {
                MessageDigest digest = null;
                APLicensingStatus result;
                try {
                    // A fresh digest is taken on each pass, so no state carries over between
                    // signatures.
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return ret;
                }
                pcKeyHash = digest.digest(signatures[i].toByteArray());
                result = checkCertStatus(context, featureId, caCert, pcKeyHash);
                if (result == APLicensingStatus.LICENSE_VERIFIED) {
                    ret = result;
                    break;
                } else if (i == 0) {
                    ret = result;
                }
            }
        } else {
            // System apps are checked with an empty key hash instead of a signature digest.
            pcKeyHash = new byte[0];
            ret = checkCertStatus(context, featureId, caCert, pcKeyHash);
        }
        return ret;
    }

    /**
     * Several packages can share one uid. No packages yields LICENSE_NOT_FOUND, and the first
     * verified package stops the search. Otherwise the last package's result wins: p1 giving
     * CERT_EXPIRED and then p2 giving CERT_NOT_TRUSTED returns CERT_NOT_TRUSTED.
     */
    private static APLicensingStatus verifyUid(Context context, byte[] caCert,
                                               int uid, int featureId) {
        PackageManager pm = context.getPackageManager();

        String[] packagesForUid = pm.getPackagesForUid(uid);
        if ((null == packagesForUid) || (packagesForUid.length == 0)) {
            return APLicensingStatus.LICENSE_NOT_FOUND;
        }
        APLicensingStatus ret = APLicensingStatus.LICENSE_NOT_VERIFIED;
        for(String packageName : packagesForUid) {
            ret = verifyPackage(context, caCert, packageName, featureId);
            if(ret == APLicensingStatus.LICENSE_VERIFIED) {
                break;
            }
        }

        return ret;
    }

    /**
     * Outside a Binder transaction, getCallingUid returns this process's own uid, so the signature
     * check below matches and the call returns LICENSE_VERIFIED.
     */
    public static APLicensingStatus verifyCert(Context context, byte[] caCert, int featureId) {
        int myUid = android.os.Process.myUid();
        int callerUid = Binder.getCallingUid();
        PackageManager pm = context.getPackageManager();
        //callers signed with our own key are trusted
        if( pm.checkSignatures(myUid, callerUid) == PackageManager.SIGNATURE_MATCH ) {
            return APLicensingStatus.LICENSE_VERIFIED;
        }
        return verifyUid(context, caCert, callerUid, featureId);
    }

    static {
        // Loads the native libraries when the class initializes, so nativeVerifyCert is bound
        // before its first use.
        ConnectionSecurityService.loadLibraries();
    }
}
