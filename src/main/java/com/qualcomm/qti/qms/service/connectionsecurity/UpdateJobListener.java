package com.qualcomm.qti.qms.service.connectionsecurity;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Controller that schedules tasks on the JobScheduler.
 * Jobs that implement this class can request client to be added to listener list. The listener list
 * is used for communication between UpdateJobService and the Job clients. This class
 * then waits to be notified from the UpdateJobService. UpdateJobService will notify UpdateJobListener
 * of any updates and expirations. Calls the client's respective callback if newer updates are detected.
 */

public class UpdateJobListener {
    /**
     * Intent extra holding the job id. An absent extra reads as 0, which the receiver ignores.
     */
    public static final String UPDATE_JOB_LISTENER_MESSAGE = "message";
    public static final String UPDATE_JOB_LISTENER_NOTIFY = "notify";
    private static final String LOG_TAG = "UpdateJobListener";

    /**
     * Both directories are relative to filesDir. The backup directory sits inside the update
     * directory.
     */
    public static String UPDATE_DIR = "update/";
    public static String BACKUP_DIR = UPDATE_DIR + "backup/";

    /**
     * Seven days, 604,800,000 ms, added to the current time when an expiration is missing or has
     * passed.
     */
    private static final long EXPIRATION_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * Registering the same job id again replaces the earlier client.
     */
    private HashMap<Integer, UpdateJobClient> clients = new HashMap<>();
    private Context context = null;
    private JobScheduler scheduler = null;
    private NotifyReceiver receiver = null;

    /**
     * Copies the current update file to the job's backup directory.
     * @param id  ID of update job.
     * @param currentPath path to current update file.
     */
    private void copyToBackup(JobServiceID id, String currentPath) {
        // Needs register() to have set context first.
        if(currentPath == null || currentPath.isEmpty()){
            return;
        }

        File currentFile = new File(currentPath);
        String newFilename = currentPath;

        // Only the last path segment is kept, so ".../update/ca.pem" is backed up as
        // update/backup/ca.pem.
        if(currentPath.contains("/")){
            newFilename = currentPath.substring(currentPath.lastIndexOf("/")+1);
        }

        String backupPath = context.getFilesDir().toString() + "/" + BACKUP_DIR + newFilename;
        File backupFile = new File(backupPath);

        // An existing backup is never overwritten, so the first copy taken is the one kept.
        if (currentFile.exists() && !backupFile.exists()) {
            try (FileInputStream currentFileStream = new FileInputStream(currentFile);
                 FileOutputStream backupStream = new FileOutputStream(backupFile)) {
                FileChannel src = currentFileStream.getChannel();
                FileChannel dst = backupStream.getChannel();
                dst.transferFrom(src, 0, src.size());

                // The backup name is recorded only after the copy finishes. After an exception
                // getBackupPath still returns null and a later registration tries again.
                SharedPrefJsonEditor.writeToSharedPrefs(UpdateJobService.PREFERENCES_FILE, context, Integer.toString(
                        id.getValue()), SharedPrefJsonEditor.BACKUP_KEY, newFilename);

            } catch (FileNotFoundException e) {
                e.printStackTrace();;
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy would block every later attempt, since existing backups are kept.
                backupFile.delete();
            }
        }
    }

    /**
     * @param id            JobID of update job.
     * @param durationMills period of time to schedule update job.
     */
    private JobInfo buildJobInfo(JobServiceID id, long durationMills) {
        // Returns null without a context, and scheduleJob skips a null JobInfo.
        if(context == null) {
            return null;
        }

        // The job id equals the JobServiceID value, so scheduling the same id again replaces the
        // pending job. Retries start at 30 s and grow exponentially.
        return new JobInfo.Builder(id.getValue(),
                new ComponentName(context, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(durationMills)
                .setBackoffCriteria(30*1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
    }

    /**
     * Resolves through this.context. A missing name or any other failure returns "".
     */
    private String getStringResource(String resourceName, Context context) {
        try {
            String packageName = this.context.getApplicationInfo().packageName;
            int resId = this.context.getResources().getIdentifier(resourceName, "string", packageName);

            if (resId == 0) {
                throw new IllegalArgumentException("No String resource found with name " + resourceName);
            } else {
                return this.context.getResources().getString(resId);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
    }

    private void scheduleJob(JobInfo info) {
        if(info == null || scheduler == null) {
            return;
        }

        Log.d(LOG_TAG, "Scheduling job " + Integer.toString(info.getId()) + " in " + Long.toString(info.getMinLatencyMillis()) + "ms");
        scheduler.schedule(info);
    }

    /**
     * @param id client id.
     */

    private void scheduleExpiration(JobServiceID id) {
        // Check if client's update has exceeded expiration, if not schedule expiration notification
        String expiration = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE, context,
                Integer.toString(id.getValue()), SharedPrefJsonEditor.EXP_KEY);

        // EXP_KEY holds epoch milliseconds.
        if(expiration != null && !expiration.isEmpty()) {
            try {
                long expirationVal = Long.parseLong(expiration);
                // A future expiration becomes a delay: one 10,000 ms ahead schedules the job about
                // 10,000 ms out. Missing, past or unparsable values fall through to a zero delay.
                if(expirationVal > System.currentTimeMillis()) {
                    // Expiration has not been reached, add to scheduler
                    scheduleJob(buildJobInfo(id, expirationVal - System.currentTimeMillis()));
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Set expiration to instant
        scheduleJob(buildJobInfo(id, 0));
    }

    /**
     * Directly retrieves path to backup update file.
     * @param id          ID of job service.
     */

    public String getBackupPath(JobServiceID id) {

        // Gives the path recorded in preferences without checking that the file exists. Null means
        // no backup has been recorded.
        context.getSharedPreferences(UpdateJobService.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String jobName = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE,
                context, Integer.toString(id.getValue()), SharedPrefJsonEditor.BACKUP_KEY);
        if(jobName != null){
            return context.getFilesDir() + "/" + BACKUP_DIR + jobName;
        }

        return null;
    }

    /**
     * Registers context to be passed to listener on creation.
     * Clients can implement callbacks.
     * @param context     App Context.
     */

    public void register(Context context) {
        Log.i(LOG_TAG, "registerListener");
        // Must run before registerClient, which does nothing while context is null.
        this.context = context;

        if(context != null){
            scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Set up receiver for notification from UpdateJobService
            receiver = new NotifyReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process with the
            // "notify" action.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter(UPDATE_JOB_LISTENER_NOTIFY));

            // mkdirs creates both update/ and update/backup/, which copyToBackup needs before it
            // writes.
            File updateDir = new File(this.context.getFilesDir(), BACKUP_DIR);
            if (!updateDir.exists()) {
                updateDir.mkdirs();
            }
        }
    }

    /*
       Adds the client, stores its current file path, backs the file up if no backup
       exists yet and schedules the client's expiration job.
     */

    public void registerClient(UpdateJobClient client, String currFilePath) {
        if(context == null) {
            return;
        }

        JobServiceID id = client.getJobID();
        // PATH_KEY is overwritten on every registration, but the backup is taken only while none
        // is recorded.
        clients.put(id.getValue(), client);
        SharedPrefJsonEditor.writeToSharedPrefs(UpdateJobService.PREFERENCES_FILE, context, Integer.toString(id.getValue()),
                SharedPrefJsonEditor.PATH_KEY, currFilePath);

        if(getBackupPath(client.getJobID()) == null) {
            copyToBackup(client.getJobID(), currFilePath);
        }

        // If job scheduler is available schedule based on most recent expiration.
        if(scheduler != null) {
            scheduleExpiration(client.getJobID());
        }
    }

    /**
     * Used to stop scheduling jobs and unregister context receiver.
     */

    public void unregister() {
        Log.i(LOG_TAG, "unregisterListener");
        // Turn off all jobs
        if(scheduler != null) {
            // Cancels only jobs of registered clients. The client map and context are kept.
            for(Integer id : clients.keySet()){
                scheduler.cancel(id.intValue());
            }
        }

        // Unregister
        if(context != null && receiver != null){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Received message from UpdateJobService to update client if path changes. Retrieves path
     * from SharedPreferences.
     */
    private class NotifyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is the job id of the notifying job.
            int id = intent.getIntExtra(UPDATE_JOB_LISTENER_MESSAGE, 0);
            Log.i(LOG_TAG, "onReceive message = " + Integer.toString(id));
            if(id != 0) {
                String strId = Integer.toString(id);
                // There was an event, check to see if there is a newer update for any job in the list
                UpdateJobClient client = clients.get(id);
                // Delivery needs a registered client, an UPDATE_KEY name whose file exists under
                // update/, and a modification time later than LAST_UPDATED_KEY. An unparsable
                // LAST_UPDATED_KEY counts as none.
                if(clients.containsKey(id)) {
                    String newPath = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE,
                            context, strId, SharedPrefJsonEditor.UPDATE_KEY);
                    if (newPath != null) {
                        String lastUpdate = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE,
                                context, strId, SharedPrefJsonEditor.LAST_UPDATED_KEY);
                        File updatedFile = new File(context.getFilesDir().toString(), UPDATE_DIR + newPath);
                        boolean update = false;

                        if (updatedFile.exists()) {
                            update = true;
                            // Update is old, do not update
                            if (lastUpdate != null && !lastUpdate.isEmpty()) {
                                try {
                                    Long lastUpdateVal = Long.parseLong(lastUpdate);
                                    if (updatedFile.lastModified() <= lastUpdateVal) {
                                        update = false;
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (update) {
                                Log.d(LOG_TAG, "Calling " + strId + "'s callback");
                                // The timestamp is written only after the callback returns, so if
                                // the callback throws, the same file is offered again next time.
                                // The callback's return value is ignored.
                                clients.get(id).callback(updatedFile.getPath(), context);
                                // Store last updated, (or now since got update)
                                SharedPrefJsonEditor.writeToSharedPrefs(UpdateJobService.PREFERENCES_FILE,
                                        context, strId, SharedPrefJsonEditor.LAST_UPDATED_KEY, Long.toString(System.currentTimeMillis()));
                            }
                        }
                    }
                }

                // Check if update has not expired
                String expiration = SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE, context,
                        strId, SharedPrefJsonEditor.EXP_KEY);
                // A non-numeric stored expiration makes parseLong throw out of onReceive. This
                // refresh and the rescheduling below run for any nonzero id, registered or not,
                // and getEnum requires the id to be a JobServiceID value.
                if(expiration == null || Long.parseLong(expiration) <= System.currentTimeMillis()){
                    Long nextExp = System.currentTimeMillis() + EXPIRATION_MILLIS;
                    SharedPrefJsonEditor.writeToSharedPrefs(UpdateJobService.PREFERENCES_FILE,
                            context, strId, SharedPrefJsonEditor.EXP_KEY, Long.toString(nextExp));
                }

                // Schedule expiration for client
                scheduleExpiration(JobServiceID.getEnum(id));
            }
        }
    }
}
