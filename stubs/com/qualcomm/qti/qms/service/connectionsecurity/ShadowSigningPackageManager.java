/*
 * Stand-in for the device's PackageManager signature check by uid. Robolectric answers every
 * checkSignatures(uid, uid) with a match; Android compares the signatures of the packages of the
 * two uids, and so does this.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected int checkSignatures(int uid1, int uid2) {
        String[] first = getPackagesForUid(uid1);
        String[] second = getPackagesForUid(uid2);
        if (first == null || first.length == 0 || second == null || second.length == 0) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        // packages that share a uid share its signature
        return checkSignatures(first[0], second[0]);
    }
}
