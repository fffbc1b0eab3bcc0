package com.qualcomm.qti.qms.service.connectionsecurity.telemetry;

import android.util.Log;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Class to help convert Objects and Collections to CBOR structures.
 *
 */

public class CborUtils {

    // A tag for CBORUtils class.
    private static final String TAG = "CBORUtils";
    /**
     * Each string becomes a CBOR byte string, not a text string, using the platform default
     * charset from getBytes(). An empty list gives an empty array.
     */
    public static Array convertToCborArray(List<String> entries) {

        Array array = new Array();
        for (String entry: entries) {
            array.add(new ByteString(entry.getBytes()));
        }
        return array;
    }

    /**
     * Convert a CBOR Map into a byte array
     *
     * @param cborMap A CBOR map to convert.
     *
     * @return A {@code byte[]} representing the input map object.
     */
    public static byte[] mapToByteArray(Map cborMap) {

        // Returns null when encoding fails, so callers must check for null before using the bytes.
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new CborEncoder(baos).encode(cborMap);
            return baos.toByteArray();
        } catch (CborException e) {

            Log.e(TAG, e.toString());
        }

        return null;
    }
}
