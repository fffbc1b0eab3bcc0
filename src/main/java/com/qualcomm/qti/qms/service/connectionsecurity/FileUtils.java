package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the per-job files and the JSON values kept in SharedPreferences, keyed by the
 * JobServiceID value as a string, for example "1001".
 */
public class FileUtils {

    private static final String LOG_TAG = "FileUtils";

/**
 * Gets path to where restore file for update job service.
 * @param context      Activity Context
 * @param id           ID of update job service to retrieve file path for.
 */
public static String getBackupPath(Context context, JobServiceID id) {
    // Returns "" when context is null, when no backup name is stored for the job, or when the
    // named file is missing under filesDir/update/backup/. An empty result makes doFileRollover
    // return false.
    String pathToFile = "";

    if(context == null) {
        return pathToFile;
    }

    String jobID = Integer.toString(id.getValue());
    // Jsons for each update job id stored in sharedPrefs under different keys
    String update = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE,
            context, jobID, SharedPrefJsonEditor.BACKUP_KEY);
    if(update != null) {
        File fpath = new File(context.getFilesDir(), UpdateJobListener.BACKUP_DIR + update);
        if(fpath.exists())
            pathToFile = fpath.getAbsolutePath();
    }

    return pathToFile;
}

    /**
     * currFilePath is the full path of the current file, as the callers build it with
     * getFilePath. The stored backup is moved onto that path.
     */
    public synchronized static boolean doBackupFileRollover(Context context, JobServiceID id, String currFilePath){
        return doFileRollover(context, id, currFilePath,
                FileUtils.getBackupPath(context, id));
    }

    /**
     * Both rollover methods are static synchronized, so they run one at a time. When either file
     * is absent it returns true and changes nothing; false means an empty path, a null context or
     * a failed rename.
     */
    public synchronized static boolean doFileRollover(Context context, JobServiceID id, String currFilePath, String newFilePath){
        if(context == null){
            return false;
        }

        if(currFilePath.isEmpty() || newFilePath.isEmpty()){
            return false;
        }

        String jobId = Integer.toString(id.getValue());
        File currFile = new File(currFilePath);
        File newFile = new File(newFilePath);

        if(currFile.exists() && newFile.exists()){
            // Preferences change only after the rename succeeds, so a failed move leaves PATH_KEY
            // and UPDATE_KEY as they were.
            if(newFile.renameTo(currFile)){
                SharedPrefJsonEditor.writeToSharedPrefs(UpdateJobService.PREFERENCES_FILE, context, jobId,
                        SharedPrefJsonEditor.PATH_KEY, currFile.getPath());
                SharedPrefJsonEditor.removeFromSharedPrefs(UpdateJobService.PREFERENCES_FILE, context, jobId,
                        SharedPrefJsonEditor.UPDATE_KEY);
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Converts integer resource to integer.
     * @param resourceName        Resource name of integer.
     * @param context             Activity Context.
     * @return                    -1 if the resource cannot be read.
     *
     */

    public static int getResourceInt(String resourceName, Context context){
        // Resource lookup is by name in the app's own package; getIdentifier returns 0 when
        // nothing matches.
        try {
            String packageName = context.getApplicationInfo().packageName;
            int resId = context.getResources().getIdentifier(resourceName, "integer", packageName);

            if (resId == 0) {
                throw new IllegalArgumentException("No Integer resource found with name " + resourceName);
            } else {
                return context.getResources().getInteger(resId);
            }
        } catch (Resources.NotFoundException | IllegalArgumentException e) {
           Log.e(LOG_TAG,e.getMessage());
        }

        return -1;
    }


    /**
     * Returns 0 when context is null or no version is stored. A stored non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    public static int getSavedVersion(Context context, JobServiceID id) {
        int version = 0;

        if(context == null) {
            return version;
        }

        String jobID = Integer.toString(id.getValue());
        String temp = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE, context,
                jobID, SharedPrefJsonEditor.VERSION_KEY);
        if(!TextUtils.isEmpty(temp)){
            version = Integer.parseInt(temp);
        }

        return version;
    }

    /**
     * Copies the asset into filesDir under the same name, replacing any existing file, and returns
     * its absolute path. Any failure returns "".
     */
    public static String readFromAssets(String fileName, Context context) {
        AssetManager assets = context.getAssets();
        File f = new File(context.getFilesDir(), fileName);
        // Both streams are closed when the copy ends, whether or not it succeeded.
        try (InputStream is = assets.open(fileName);
             OutputStream out = new FileOutputStream(f)) {
            byte buf[] = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            return f.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
    }

    /**
     * An unknown name gives identifier 0, so openRawResource throws and the method returns "".
     * Otherwise the resource is copied to filesDir under resourceName.
     */
    public static String readFromRawResource(String resourceName, Context context) {
        File f = new File(context.getFilesDir(), resourceName);
        // FileOutputStream to write to file. Both streams are closed when the copy ends, whether
        // or not it succeeded.
        try (InputStream is = context.getResources()
                    .openRawResource(context.getResources()
                    .getIdentifier(resourceName, "raw", context.getPackageName())
                    );
             OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            return f.getAbsolutePath();
        } catch(Exception e){
            Log.e(LOG_TAG,e.getMessage());
        }

        return "";
    }

    /**
     * The version is stored as a decimal string, which getSavedVersion parses back.
     */
    public static void saveVersion(Context context, JobServiceID id, int version) {
        if(context == null) {
            return;
        }

        String jobId = Integer.toString(id.getValue());
        SharedPrefJsonEditor.writeToSharedPrefs(UpdateJobService.PREFERENCES_FILE, context, jobId,
                SharedPrefJsonEditor.VERSION_KEY, Integer.toString(version));
    }

    /**
     * Joins directory and filename without checking that either exists.
     */
    public static String getFilePath(String filename, File directory){
        try {
            File f = new File(directory, filename);
            return f.getAbsolutePath();
        }
        catch ( Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }

        return "";
    }
}
