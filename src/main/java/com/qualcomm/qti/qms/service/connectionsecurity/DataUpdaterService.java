package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Data Updater Service Class.
 * It receives instances of DataUpdaterServiceClient and periodically checks for updates to the data being returned by them.
 * If there is an update, path of the data returned by client is sent back to the client via DataUpdaterServiceClient.callback.
 * Subsequent data checks are scheduled based on the following:
 * 1. Currently stored timestamp for the client if there is an older version of the data.
 * 2. Update Interval value returned by the DataUpdaterServiceClient.
 * {@hide}
 */
public class DataUpdaterService {
    private final String LOG_TAG = DataUpdaterService.class.getSimpleName();

    // Min and Max values for update interval in msecs
    private static final long MIN_INTERVAL = TimeUnit.HOURS.toMillis(1);
    /**
     * A client interval of zero or less falls back to MAX_INTERVAL (4 days), and a positive one
     * under MIN_INTERVAL is raised to one hour. Values above MAX_INTERVAL are kept as given.
     */
    private static final long MAX_INTERVAL = TimeUnit.DAYS.toMillis(4);

    // If download fails, re-attempt download after this interval.
    private static final long RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(10);

    private final int RESULT_OK = 0, RESULT_PENDING = 1, RESULT_NONE = -1;
    private Context context = null;
    private Handler handler = null;

    /**
     * UpdateCheckTask class.
     * It checks if there are any updates to the client specific data being
     * returned by DataUpdaterServiceClient.getDataPath().
     */
    private class UpdateCheckTask implements Runnable {
        /**
         * Preferences are kept per client in a file named PREFS_NAME + "_" + client name. Two
         * clients with the same name therefore share timestamp, path and fail interval.
         */
        private static final String PREFS_NAME = "update_check_service";
        private static final String KEY_TIMESTAMP = "update_timestamp";
        private static final String KEY_PATH = "update_path";
        private static final String KEY_FAIL_INTERVAL = "update_ival_on_fail";
        private static final String HEADER_IF_NONE_MATCH = "If-None-Match";

        /**
         * The whole body is buffered in memory. Once the buffer passes this size the download
         * counts as failed and the data file is left untouched.
         */
        private final int MAX_DOWNLOAD_SIZE = 20 * 1024 * 1024; // 20MB
        private final int CONNECT_TIMEOUT_MS = 15 * 1000;
        private final int READ_TIMEOUT_MS = 15 * 1000;
        private final int MAX_ATTEMPTS = 3;

        /**
         * The task holds the client only weakly between runs. The strong client field is refreshed
         * from clientRef at the start of each run.
         */
        private WeakReference<DataUpdaterServiceClient> clientRef = null;
        private DataUpdaterServiceClient client = null;
        private String prefsName = null;
        private String url = null;
        private String logTag = LOG_TAG;
        private boolean firstRun = false;

        UpdateCheckTask(WeakReference<DataUpdaterServiceClient> ref) {
            clientRef = ref;
        }

        /**
         * Returns null if the file can't be read or MD5 is unavailable. checkForUpdate then makes
         * no request at all.
         */
        private String computeChecksum(String filePath) {
            String result;
            File file = new File(filePath);
            try {
                result = md5Hex(file);
            } catch (Exception e) {
                result = null;
                Log.e(logTag, "Checksum Exception : " + errorMessage(e));
            }

            return result;
        }

        /**
         * Lowercase hex, two characters per byte, so a 16-byte MD5 gives 32 characters. A byte
         * such as 0x0a is padded to "0a".
         */
        private String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            try (InputStream inputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, read);
                }
                byte[] md5Bytes = messageDigest.digest();
                StringBuilder output = new StringBuilder();
                int ch;
                for(int i=0; i < md5Bytes.length; i++) {
                    ch = (md5Bytes[i] & 0xFF);
                    if(Integer.toHexString(ch).length() == 1) output.append(Integer.toHexString(0));
                    output.append(Integer.toHexString(ch));
                }
                return output.toString();
            }
        }

        /**
         * Returns true for 200 with the file rewritten, or for 304. Any other status, an
         * exception, an oversized body or a throwing clean-up returns false. dataChanged decides
         * whether the client callback runs after new data is written.
         */
        private boolean downloadFile(String urlPath, String fileChecksum, String destPath, boolean dataChanged) {
            final int INPUT_BUF_SIZE = 4 * 1024;
            ByteArrayOutputStream output = null;
            BufferedInputStream inputStream = null;
            URL url;
            HttpURLConnection urlConnection = null;
            boolean success = false;
            int statusCode;

            try {
                url = new URL(urlPath);
                String protocol = url.getProtocol();
                urlConnection = (HttpURLConnection)url.openConnection();

                // Set up the request.
                if (protocol.equals("https")) {
                    // Null key and trust managers make SSLContext.init use the installed defaults.
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
                    httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                }

                // Redirects are not followed, so a 3xx reply counts as a failed attempt.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("GET");
                // The current file's MD5 is the validator. A 304 reply means nothing is downloaded
                // or written.
                urlConnection.setRequestProperty(HEADER_IF_NONE_MATCH, fileChecksum);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                urlConnection.setReadTimeout(READ_TIMEOUT_MS);
                urlConnection.connect();

                statusCode = urlConnection.getResponseCode();
                Log.i(logTag, "Response Code : " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    inputStream =  new BufferedInputStream(urlConnection.getInputStream());
                    output = new ByteArrayOutputStream();

                    int bytesRead;
                    byte[] dataBuffer = new byte[INPUT_BUF_SIZE];
                    boolean isValidSize = true;

                    /* Read from the input stream until no more data is available,
                     * writing the data to the backing byte array for later use */
                    while ((bytesRead = inputStream.read(dataBuffer)) != -1 && isValidSize) {
                        output.write(dataBuffer, 0, bytesRead);
                        if (output.size() > MAX_DOWNLOAD_SIZE) {
                            Log.e(logTag, "Download exceeded maximum allowed size!");
                            isValidSize = false;
                        }
                    }

                    /* If the data was updated, rename the current old file to .bk,
                    * create a new file in place of the original file and write out the updated data.
                    * If successful, remove the backup file.
                    */
                    if (isValidSize) {
                        // The old file is moved aside before the new one is created in its place.
                        // The .bk copy is deleted only after the new data has been written.
                        File bkFile = new File(destPath + ".bk");
                        File originalFile = new File(destPath);
                        originalFile.renameTo(bkFile);
                        originalFile.createNewFile();
                        // With ownerOnly set to false, the new file becomes readable by every
                        // user, not only the owner.
                        originalFile.setReadable(true, false);
                        try (FileOutputStream fileOut = new FileOutputStream(originalFile)) {
                            fileOut.write(output.toByteArray());
                        } catch (IOException e) {
                            // The old file is put back in place of the partly written one.
                            bkFile.renameTo(originalFile);
                            throw e;
                        }
                        bkFile.delete();
                        if (dataChanged) {
                            invokeCallback();
                        }
                        success = true;
                    }else {
                        success = false;
                    }
                } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // Expected response if there is no new file
                    success = true;
                }
            } catch (Exception e) {
                Log.e(logTag, "Download Error: " + errorMessage(e));
            } finally {
                // Nested finally blocks make disconnect, input close and output close each run
                // even if an earlier one throws. The streams are closed only when a connection was
                // opened.
                try {
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } finally {
                                    if (output != null) {
                                        output.close();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed clean-up counts as a failed download
                    success = false;
                }
            }
            return success;
        }

        private String errorMessage(Exception e) {
            return (e != null) ? e.getMessage() : "";
        }

        private SharedPreferences getPrefs() {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        private String getUpdatePath() {
            return getPrefs().getString(KEY_PATH, "");
        }

        private long getUpdateInterval() {
            long interval = client.getUpdateInterval();
            // Zero is mapped first, then the minimum is applied. Examples: 0 gives 4 days, 30
            // minutes gives 1 hour, 10 days stays 10 days.
            if (interval <= 0) interval = MAX_INTERVAL;
            if (interval < MIN_INTERVAL) interval = MIN_INTERVAL;
            return interval;
        }

        private long getFailInterval() {
            // Defaults to 0, but every first run stores RETRY_INTERVAL before any scheduled run
            // reads this value.
            return getPrefs().getLong(KEY_FAIL_INTERVAL, 0);
        }

        private long getTimestamp() { return getPrefs().getLong(KEY_TIMESTAMP, 0); }

        /**
         * The callback flag is passed on as dataChanged. Up to MAX_ATTEMPTS downloads run back to
         * back with no delay. The timestamp is saved on any success, including 304.
         */
        private boolean checkForUpdate(boolean callback) {
            /* Send the checksum of the current file so the server only returns changed data. */
            boolean success = false;
            if (!TextUtils.isEmpty(url)) {
                // The path comes from prefs, so it stays empty until savePathFromClient stores
                // one. An empty path yields a null checksum and no download.
                final String DATA_PATH = getUpdatePath();
                String checksum = computeChecksum(DATA_PATH);
                if (checksum != null && !checksum.isEmpty()) {
                    // Attempt to fetch updates till success or max retry reached
                    int attempts = 0;
                    do {
                        success = downloadFile(url, checksum, DATA_PATH, callback);
                        ++attempts;
                    } while (!success && attempts < MAX_ATTEMPTS);
                }

                // If the check succeeded, save the timestamp
                if (success)
                    savePreferenceLong(KEY_TIMESTAMP, System.currentTimeMillis());
            }

            return success;
        }

        private void savePathFromClient(DataUpdaterServiceClient client) {
            // Get the file path from the client and save it to prefs
            String path = client.getDataPath(context);
            // An empty path from the client leaves the previously stored path in place.
            if (!TextUtils.isEmpty(path)) {
                savePreferenceString(KEY_PATH, path);
            }
        }

        private void invokeCallback() {
            String dataPath = getUpdatePath();
            // A non-zero result is only logged and does not change scheduling.
            int result = client.callback(dataPath); // Callback to client
            if (result != 0) {
                Log.e(logTag, "Client Callback failed! result = " + result + ", path = " + dataPath);
            }
        }

        private void saveFailInterval(long failInterval) {
            savePreferenceLong(KEY_FAIL_INTERVAL, failInterval);
        }

        private void savePreferenceLong(String key, long value) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(key, value);
            ed.apply();
        }

        private void savePreferenceString(String key, String value) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(key, value);
            ed.apply();
        }

        void markFirstRun() { firstRun = true; }

        /**
         * Main entry point of this class
         */
        @Override
        public void run() {
            // Get client through weak ref; if null, the client must have been GC'ed.
            client = clientRef.get();
            if (client == null) {
                Log.e(logTag, "Found invalid client. Stopping updates for it...");
                return;
            }

            // These must be set before any preference access, because getPrefs reads prefsName.
            logTag = LOG_TAG + "-" + client.getName();
            url = client.getUrl();
            prefsName = PREFS_NAME + "_" +  client.getName();

            /* Next iteration is scheduled for either:
             * 1. = Timestamp + Interval
             * 2. = Interval
             */
            long interval = getUpdateInterval();
            File fd = new File(getUpdatePath());
            long timeStamp = getTimestamp();
            long prevExpiry = timeStamp + interval;
            long currentTime = System.currentTimeMillis();
            long nextInterval = interval;
            // Example: with a 24h interval and a last success 20h ago, prevExpiry is 4h ahead, so
            // nextInterval is 4h. A zero timestamp or a passed expiry uses the full interval. A
            // timestamp in the future is capped at the interval.
            if (timeStamp > 0 && prevExpiry > currentTime) {
                long remOffset = prevExpiry - currentTime;
                nextInterval = (remOffset > interval) ? interval : remOffset;
            }

            // On a first run, data is fetched only if the file is missing or expired.
            // checkForUpdate gets false because the callback below always runs once with whatever
            // path is stored.
            if (firstRun) {
                if (!fd.exists()) {
                    Log.i(logTag, "First run, file doesn't exist. Reading from assets...");
                    savePathFromClient(client);
                    if (!checkForUpdate(false))
                        nextInterval = RETRY_INTERVAL;
                } else if (prevExpiry <= currentTime) {
                    // Data expired, trigger network update
                    if (!checkForUpdate(false))
                        nextInterval = RETRY_INTERVAL;
                }
                // Invoke callback with available data to run client loader functionality
                invokeCallback();
                firstRun = false;
                // Resets the backoff so the first scheduled failure waits 20 minutes.
                saveFailInterval(RETRY_INTERVAL);
            } else {
                // Do a scheduled update; on failure back off by doubling the fail interval
                boolean status = checkForUpdate(true);
                if (!status) {
                    // Doubling starts from RETRY_INTERVAL after any success. With a 24h interval,
                    // failures wait 20, 40, 80, 160, 320, 640 and 1280 minutes, then 1440 is the
                    // cap.
                    long failInterval = getFailInterval() * 2;
                    nextInterval = failInterval > interval ? interval : failInterval;
                    saveFailInterval(nextInterval);
                } else {
                    saveFailInterval(RETRY_INTERVAL);
                }
            }

            Log.i(logTag, "Next update check in " +
                    TimeUnit.MILLISECONDS.toMinutes(nextInterval) + " minutes");

            // Schedule the next iteration. shutdown may clear the field on another thread, so it
            // is read once.
            Handler handler = DataUpdaterService.this.handler;
            if (handler == null) return;
            // The key matches the one used by start and stop. arg1 = 1 makes the next run a
            // scheduled run rather than a first run.
            int cookie = clientRef.hashCode();
            Message msg = Message.obtain(handler, cookie, 1, RESULT_NONE, clientRef);
            handler.sendMessageDelayed(msg, nextInterval);
        }
    }

    /**
     * DataUpdaterService constructor
     */
    public DataUpdaterService(Context context) {
        // With a null context the field stays null, and start rejects every client.
        if (context != null)
            this.context = context;
    }

    /**
     * Call this API to stop the DataUpdaterService
     */
    public void shutdown() {
        // quitSafely drops messages that are delayed into the future. Clearing handler ends every
        // client's chain, and a later start builds a new thread.
        if (handler != null && handler.getLooper() != null) {
            handler.getLooper().quitSafely();
        }
        handler = null;
    }

    /**
     * This API creates a HandlerThread if one doesn't exist.
     * Receives DataUpdaterServiceClient instances and uses a Handler object to
     * act as a ticker to initiate file checks at appropriate time intervals.
     * Calls to start() with an instance of client that has already been started results in the
     * client being stopped and restarted immediately.
     * @param client instance of DataUpdaterServiceClient
     */
    public void start(DataUpdaterServiceClient client) {
        if (context == null || client == null) {
            Log.e(LOG_TAG, "UpdateCheckService::start() failed for context = " + context +
                    ", client = " + client);
            return;
        }

        if (handler == null) {
            final int DEFAULT_THREAD_PRIORITY = 10;
            HandlerThread thread = new HandlerThread(this.getClass().getSimpleName(),
                    DEFAULT_THREAD_PRIORITY);
            thread.start();

            Looper looper = thread.getLooper();
            // If no looper is available, handler stays null and start logs the failure.
            if (looper != null) {
                // Create a handler using the handler thread looper
                handler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {
                        WeakReference<DataUpdaterServiceClient> clientRef =
                                (WeakReference<DataUpdaterServiceClient>)msg.obj;
                        UpdateCheckTask updateTask = new UpdateCheckTask(clientRef);
                        // arg1 is 0 for a new client's first message, and 1 for restarts and
                        // scheduled runs.
                        if (msg.arg1 == 0) updateTask.markFirstRun();
                        // The task is posted as a Runnable, so hasMessages and removeMessages with
                        // the client key do not see it.
                        this.post(updateTask);
                    }
                };
            }
        }

        if (handler != null) {
            // Message code is based on clientRef so each client has its own messages
            WeakReference<DataUpdaterServiceClient> clientRef = client.getWeakSelf();
            // getWeakSelf always returns the same reference object, so this key stays stable for a
            // client.
            int clientKey = clientRef.hashCode();
            int rerun = 0;
            // A pending message for this client is removed, and the restart is then treated as a
            // non-first run.
            if (handler.hasMessages(clientKey)) {
                stop(client); // Call stop
                rerun = 1;
            }
            Message msg = Message.obtain(handler, clientKey, rerun, RESULT_NONE, clientRef);
            handler.sendMessage(msg);
        } else {
            Log.e(LOG_TAG, "UpdateCheckService::start() failed, handler = " + handler);
        }
    }

    /**
     * Stop the client execution chain and remove the client from handlers posted messages
     * @param client instance of the client to stop
     */
    public void stop(DataUpdaterServiceClient client) {
        // Only pending messages are removed. A task already posted or running still schedules its
        // next check.
        if (handler == null || client == null) return;

        WeakReference<DataUpdaterServiceClient> clientRef = client.getWeakSelf();
        int clientKey = clientRef.hashCode();
        if (handler.hasMessages(clientKey))
            handler.removeMessages(clientKey);
    }
}
