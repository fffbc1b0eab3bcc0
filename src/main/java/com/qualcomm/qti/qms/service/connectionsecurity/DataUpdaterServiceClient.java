package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Data Updater Service Client Class.
 * This abstract class needs to be implemented by the client requiring functionality as implemented
 * in DataUpdaterService.
 * Ref: DataUpdaterService.
 * {@hide}
 */
public abstract class DataUpdaterServiceClient {
    private static final String LOG_TAG = "DataUpdaterClient";
    private final String name;
    private final String url;

    // Used to obtain a weak reference of the object
    private final WeakReference<DataUpdaterServiceClient> weakSelf;

    /**
     * Constructor for DataUpdaterServiceClient
     * @param name Name associated with this client instance
     * @param url URL from where data is received
     */
    public DataUpdaterServiceClient(String name, String url) {
        this.name = name;
        this.url = url;
        weakSelf = new WeakReference<>(this);
    }

    /**
     * Returns the absolute path of a file in the app's files directory
     * @param filename Name of the file for which the path is requested
     * @param context Caller's context
     * @return string = path of the file where the data is stored
     */
    public static String getFilePath(String filename, Context context) {
        try {
            // Returns "" instead of throwing. The service ignores an empty path, so a previously
            // stored path is kept.
            return new File(context.getFilesDir(), filename).getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
    }

    /**
     * Reads data from assets
     * @param assetName Name of the asset which needs to be read
     * @param context Caller's context
     * @return string = path of the file which was created from the asset
     */
    public static String readFromAssets(String assetName, Context context) {
        File outFile = new File(context.getFilesDir(), assetName);
        // Both streams are closed when the copy ends, whether or not it succeeded.
        try (InputStream inStream = context.getAssets().open(assetName);
             OutputStream outStream = new FileOutputStream(outFile)) {
            // Copies the asset into the files directory under the same name, overwriting any
            // existing file. Any failure, including a missing asset, returns "".
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
    }

    /**
     * Reads data from raw resource
     * @param resName Name of the raw resource which needs to be read
     * @param context Caller's context
     * @return string = path of the file which was created from the raw resource
     */
    public static String readFromRawResource(String resName, Context context) {
        File outFile = new File(context.getFilesDir(), resName);
        // An unknown name makes getIdentifier return 0. openRawResource then throws, and "" is
        // returned. Both streams are closed when the copy ends.
        try (InputStream inStream = context.getResources().openRawResource(
                    context.getResources().getIdentifier(resName, "raw", context.getPackageName()));
             OutputStream outStream = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
    }

    /**
     * Returns a weak reference of the calling object
     * @return weak reference of 'this'
     */
    WeakReference<DataUpdaterServiceClient> getWeakSelf() { return weakSelf; }

    /**
     * Returns the name of the client
     * @return string = name of the object
     */
    public String getName() { return name; }

    /**
     * Returns the URL
     * @return string = URL
     */
    public String getUrl() { return url; }

    /**
     * Client must assign the path, where DataUpdaterService can store the new data being read
     * @param context Caller's context
     * @return string = absolute path of the file to be saved with new data
     */
    protected abstract String getDataPath(Context context);

    /**
     * Gets the update interval for the data being managed
     * @return long value for update interval
     */
    protected long getUpdateInterval() { return 0; }

    /**
     * Once the DataUpdaterService file download is complete, the client gets callback for the same
     * @param outPath absolute path of the file
     * @return int - On success 0; else non-zero return code
     */
    public int callback(String outPath) {
        // Any non-zero value is only logged by the service. Returning 0 or less from
        // getUpdateInterval gives a 4-day interval.
        return 0;
    }
}
