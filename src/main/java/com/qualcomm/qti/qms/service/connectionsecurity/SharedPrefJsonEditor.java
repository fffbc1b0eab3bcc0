/*
 * Keeps each job's settings as one JSON object string, stored under the job ID key in a private
 * SharedPreferences file. Writes and removals read that string, parse it, change one field and
 * commit the whole object back, so each call rewrites every field of that job. Reads return one
 * field, or null when the entry or field is absent.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefJsonEditor {

    /**
     * These are field names inside a job's JSON object, not SharedPreferences keys; the job ID
     * string is the key.
     */
    public static final String PATH_KEY = "path";
    public static final String EXP_KEY = "expiration";
    public static final String UPDATE_KEY = "updatename";
    public static final String VERSION_KEY = "version";
    public static final String LAST_UPDATED_KEY = "lastUpdated";
    public static final String BACKUP_KEY = "backup";
    public static final String REVISION_KEY = "revision";

    public static boolean writeToSharedPrefs(String preferenceFile, Context context, String microJob,
                                             String key, String value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(preferenceFile,
                Context.MODE_PRIVATE);
        // A job with no stored entry gets an empty object, so its first write creates the record.
        String stringJson = sharedPrefs.getString(microJob, null);
        JSONObject updateJson = null;
        boolean success = false;

        try {
            if (stringJson != null) {
                updateJson = new JSONObject(stringJson);
            } else {
                updateJson = new JSONObject();
            }

            // put replaces any existing value under the key; a stored string that fails to parse
            // skips this and returns false without writing.
            updateJson.put(key, value);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(microJob, updateJson.toString(0));
            // commit writes synchronously and returns whether the write reached storage.
            success = editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return success;
    }

    public static boolean removeFromSharedPrefs(String preferenceFile, Context context, String microJob,
                                                String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(preferenceFile,
                Context.MODE_PRIVATE);
        String stringJson = sharedPrefs.getString(microJob, null);
        JSONObject updateJson = null;
        boolean success = false;

        try {
            if (stringJson != null) {
                updateJson = new JSONObject(stringJson);
                // Removing an absent field changes nothing, but the object is still committed, so
                // the result reflects only the commit.
                updateJson.remove(key);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(microJob, updateJson.toString(0));
                success = editor.commit();
            } else return false;

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return success;
    }

    public static String readFromSharedPrefs(String preferenceFile, Context context, String microJob,
                                             String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(preferenceFile,
                Context.MODE_PRIVATE);
        String stringJson = sharedPrefs.getString(microJob, null);
        JSONObject updateJson = null;
        String value = null;

        try {
            if (stringJson != null) {
                updateJson = new JSONObject(stringJson);

                // The null fallback makes a missing field return null rather than an empty string.
                value = updateJson.optString(key, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }
}
