package com.qualcomm.qti.qms.credential.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the credentials blob of a process for license verification.
 */
public final class CredentialHelper {

    private CredentialHelper() { }

    /**
     * Returns the credentials of a process as CBOR: a map {"pid", "uid", "packages"}, where each
     * package is a map {"name", "certs"} and certs holds the SHA-256 of each signing certificate
     * as a byte string.
     *
     * @throws PackageManager.NameNotFoundException if uid has no packages or one is not found
     */
    public static byte[] getCredentials(Context context, int pid, int uid)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, CborException {
        PackageManager pm = context.getPackageManager();
        String[] packageNames = pm.getPackagesForUid(uid);
        if (packageNames == null || packageNames.length == 0) {
            throw new PackageManager.NameNotFoundException("No packages for uid " + uid);
        }

        Array packages = new Array();
        for (String packageName : packageNames) {
            Signature[] signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            Array certHashes = new Array();
            if (signatures != null) {
                for (Signature signature : signatures) {
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    certHashes.add(new ByteString(hash));
                }
            }
            Map entry = new Map();
            entry.put(new UnicodeString("name"), new UnicodeString(packageName));
            entry.put(new UnicodeString("certs"), certHashes);
            packages.add(entry);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new CborEncoder(baos).encode(new CborBuilder()
                .addMap()
                .put("pid", pid)
                .put("uid", uid)
                .put(new UnicodeString("packages"), packages)
                .end()
                .build());
        return baos.toByteArray();
    }
}
