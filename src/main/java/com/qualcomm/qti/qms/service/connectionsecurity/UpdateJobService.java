package com.qualcomm.qti.qms.service.connectionsecurity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.qti.qms.service.connectionsecurity.cloud.ServerLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJobService extends JobService {

    private final static String TAG = "UpdateJobService";
    private final HashMap<Integer, UpdateTask> runningJobs = new HashMap<>();
    public static String PREFERENCES_FILE = "update_prefs";

    //Wrapper to get string resource. Used for provisioned items; null when it is missing
    private String getStringResource(String name){
        int resId = 0;
        String str = null;
        try {
            resId = getResources().getIdentifier(name, "string", getApplicationInfo().packageName);
            if (resId != 0) {
                str = getResources().getString(resId);
            } else {
                throw new IllegalArgumentException("No String resource found with name " + name);
            }
        } catch (Resources.NotFoundException | IllegalArgumentException e){
            Log.e(TAG, e.getMessage());
        }
        return str;
    }

    //Wrapper to get integer resource. Used for provisioned items
    private int getIntegerResource(String name){
        int resId = 0;
        int value = -1;
        try {
            resId = getResources().getIdentifier(name, "integer", getApplicationInfo().packageName);
            if (resId != 0) {
                value = getResources().getInteger(resId);
            } else {
                throw new IllegalArgumentException("No Integer resource found with name " + name);
            }
        } catch (Resources.NotFoundException | IllegalArgumentException e){
            Log.e(TAG, e.getMessage());
        }
        return value;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob " + params.getJobId());
        //Create asynctask for requested job.
        //Store updatetask and jobId in hashmap so can lookup when wanting to kill
        UpdateTask updateTask = new UpdateTask();
        runningJobs.put(params.getJobId(), updateTask);
        updateTask.execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob " + params.getJobId());
        //Look up job in hash map and kill it
        boolean needsRescheduling = false;
        UpdateTask updateTask = runningJobs.get(params.getJobId());
        Log.i(TAG, "onStopJob updateTask = " + updateTask);
        if (updateTask != null) {
            updateTask.cancel(false);
            needsRescheduling = true;
            runningJobs.remove(params.getJobId());
        }
        Log.i(TAG, "onStopJob needsRescheduling = " + needsRescheduling);
        return needsRescheduling;
    }

    private class UpdateTask extends AsyncTask<JobParameters, Void, JobParameters> {

        private boolean needsReschedule = true;
        private boolean notifyUser = false;

        private class UpdateInfo {
            boolean success;
            String fileUrl;
            double version;
            int fileSize;
        }

        private class JobConfig {
            public final String serverParam;
            public final int majorVersion;
            public final String urlName;


            //Takes a job ID and provides the applicable resource names so the right files
            //can be downloaded
            public JobConfig(JobServiceID jobID) {
                String resourcePrefix = null;
                switch (jobID) {
                    case CERT_AUDITOR_CA_BUNDLE_JOB_ID:
                        resourcePrefix = "cert_auditor_ca_bundle";
                        break;
                    case DNS_AUDITOR_SEARCH_DOMAINS_JOB_ID:
                        resourcePrefix = "dns_auditor_search_domains";
                        break;
                    case DNS_AUDITOR_RESOLVERS_LIST_JOB_ID:
                        resourcePrefix = "dns_auditor_resolvers_list";
                        break;
                    case QCS_WIFI_MODEL_JOB_ID:
                        resourcePrefix = "qcs_wifi_model";
                        break;
                    case QCS_WIFI_PROFILE_TABLE_JOB_ID:
                        resourcePrefix = "qcs_wifi_profile_table";
                        break;
                    case CELLULAR_ALGORITHM_JOB_ID:
                        resourcePrefix = "cellular_algorithm";
                        break;
                }

                if (resourcePrefix != null){
                    majorVersion = getIntegerResource(resourcePrefix + "_major_version");
                    serverParam = getStringResource(resourcePrefix + "_server_param");
                    urlName = getStringResource(resourcePrefix + "_urlname");
                } else {
                    majorVersion = -1;
                    serverParam = null;
                    urlName = null;
                }

            }
        }

        //Compute MD5 of a downloaded file and return hash string. Returns null if no file exists to
        //retrieve from or a hash can't be computed
        private String computeMd5(String filePath){
            if (filePath == null)
                return null;

            File file = new File(filePath);
            if (!file.exists())
                return null;

            try (FileInputStream inputStream = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");

                byte[] bytes = new byte[4096];
                int byteCount;
                while ((byteCount = inputStream.read(bytes)) != -1)
                {
                    digest.update(bytes, 0, byteCount);
                }

                byte[] hashBytes = digest.digest();
                StringBuilder sb = new StringBuilder();
                for (int i=0;i<hashBytes.length;i++) {
                    int byteValue = (hashBytes[i] & 0xFF);

                    if (Integer.toHexString(byteValue).length() == 1) {
                        sb.append(Integer.toHexString(0));
                    }

                    sb.append(Integer.toHexString(byteValue));
                }

                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }


        //Checks server to see if there is an applicable update available for the job defined by
        //jobId
        private UpdateInfo buildUpdateInfo(JobServiceID job){
            JobConfig config = new JobConfig(job);
            UpdateInfo updateInfo = new UpdateInfo();
            /*Get provisioning data, check that values are defined, if not then return null
             */
            String serverAddr = getStringResource("server_url");
            String apiKey = getStringResource("config_api_key");

            if (serverAddr == null) {
                Log.e(TAG, "Server URL not provisioned");
                return null;
            }
            if (apiKey == null) {
                Log.e(TAG, "Config API Key not provisioned");
                return null;
            }

            /* Check if ID given was actually valid one from enum in JobServiceID. If not
            then return null
             */
            if (config.serverParam == null) {
                Log.e(TAG, "Unknown job ID: " + Integer.toString(job.getValue()));
                return  null;
            }

            /*Build complete URL that includes feature, version to download, aim it at config
            server and use job enum to get the part of server response we're getting
             */
            String version = Integer.toString(config.majorVersion) + ".0";
            String requestUrl = serverAddr + config.serverParam + "%7c" + version;
            ServerLink.Response updateResp = sendRequest(requestUrl, apiKey, null, false);

            //Null response means no request was sent
            if (updateResp == null)
                return null;

            //On a 403 don't reschedule job or notify user
            else if (updateResp.getReturnCode() == 403){
                needsReschedule = false;
                return null;
            }

            //On a 400 don't reschedule but send notification
            else if (updateResp.getReturnCode() == 400){
                needsReschedule = false;
                notifyUser = true;
                return null;
            }

            //All other errors are rescheduled without notifying user
            else if (updateResp.getReturnCode() != 200) {
                return null;
            }
            //Successful response
            else {
                //Check that there was something useful packaged in response
                if(updateResp.getResponseBody().isEmpty()){
                    Log.e(TAG, "Config item " + config.serverParam + ", version " + version + " not found");
                    needsReschedule = false;
                    notifyUser = true;
                    return null;
                }
                else {
                    //Get the URL to download file from and put it in and UpdateInfo object
                    try {
                        JSONObject json = new JSONObject(updateResp.getResponseBody());
                        String url = json.getJSONObject(config.serverParam).getJSONObject(version).getString(config.urlName);
                        updateInfo.fileUrl = url;
                        updateInfo.success = true;
                        Log.d(TAG, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
            return updateInfo;
        }

        //Takes the returned info from buildUpdateInfo() and uses to it download new file. Returns
        //true for success, false for failed
        private boolean downloadUpdate(UpdateInfo info, JobServiceID job) {
            //We need the MD5 of the existing file to compare against the one from the server on a fresh download
            String filePath = SharedPrefJsonEditor.readFromSharedPrefs(PREFERENCES_FILE,
                    getApplicationContext(), Integer.toString(job.getValue()), "path");
            String existingHash = computeMd5(filePath);
            Map<String, List<String>> responseHeaders;
            ServerLink.Response updateResp;
            String apiKey = getStringResource("file_api_key");
            if (apiKey == null) {
                Log.e(TAG, "File API Key not provisioned");
                return false;
            }
            //Model and cellular algorithm files are written out as raw bytes
            boolean compressed = (job == JobServiceID.QCS_WIFI_MODEL_JOB_ID||
                    job == JobServiceID.CELLULAR_ALGORITHM_JOB_ID);

            updateResp = sendRequest(info.fileUrl, apiKey, existingHash, compressed);

            if (updateResp == null)
                return false;

            //Getting here means that we have a valid response and now need to write out
            //dump response to new file
            else if (updateResp.getReturnCode() == 200) {
                responseHeaders = updateResp.getResponseHeaders();

                //Open connection to write to file. Extract file name from URL
                try {
                    String filename = info.fileUrl;
                    if (filename.isEmpty()) {
                        Log.e(TAG, "Empty file URL provided");
                        return false;
                    }
                    if (filename.contains("/"))
                        filename = filename.substring(filename.lastIndexOf("/")+1);

                    File file = new File(getFilesDir(), UpdateJobListener.UPDATE_DIR + filename);

                    /*
                    If the file already exists and matches the existing file's MD5, move it
                    to the backup dir before writing the new one
                    */

                    if (file.exists()) {
                        String currentHash = computeMd5(file.getPath());
                        if (currentHash.equals(existingHash)) {
                            //Backup existing file
                            file.renameTo(new File(getFilesDir(), UpdateJobListener.BACKUP_DIR + filename));

                            //Create new file
                            file.createNewFile();
                        }
                    }

                    if (compressed) {
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            outputStream.write(updateResp.getResponseBodyBytes());
                        }
                    }
                    else {
                        try (FileWriter w = new FileWriter(file, false)) {
                            w.write(updateResp.getResponseBody());
                        }
                    }

                    //Compute MD5 of newly written file and compare to one in header
                    String respMD5 = computeMd5(file.getPath());

                    if (!respMD5.equals(responseHeaders.get("etag").get(0))) {
                        //Didn't match! Log and return
                        Log.e(TAG, "MD5 of downloaded file didn't match, retrying shortly...");
                        Log.e(TAG, "Calculated: " + respMD5 + ", Received: " + responseHeaders.get("etag").get(0));
                        file.delete();
                        return false;
                    }

                    //Success! Now commit changes to applicable shared_prefs fields
                    if (!storeUpdateMetadata(job, filename, responseHeaders)) {
                        Log.e(TAG, "Failed to commit new file data to shared preferences");
                        file.delete();
                        return false;
                    }
                    notifyUser = true;
                    needsReschedule = false;

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            //Any response code other than 304 is a failure
            else if (updateResp.getReturnCode() != 304)
                return false;

            //A 304 means the server's file matches the existing file, so nothing is written
            needsReschedule = false;
            notifyUser = true;

            return true;
        }

        //Marks the job as not needing to be rescheduled and reports failure
        private boolean abortUpdate(JobServiceID jobID){
            needsReschedule = false;
            return false;
        }

        //Generate request headers for update request
        private Map<String, String> buildRequestHeaders(String apiKey){
            Map<String, String> headers = new HashMap<>();
            headers.put("x-api-key", apiKey);

            headers.put("Content-Type", "application/octet-stream");

            return headers;
        }

        //Sends request to server and returns response. Returns null if url is empty
        private ServerLink.Response sendRequest(String url, String apiKey, String matchHash, boolean compressed){
            if (url.isEmpty())
                return null;

            //Build request
            Map<String, String> headers = buildRequestHeaders(apiKey);

            //If there is a hash to match against then add the field
            if (matchHash != null)
                headers.put("If-None-Match", matchHash);

            ServerLink.Request updateRequest = new ServerLink.Request(url, "GET", headers,
                    "".getBytes(), compressed);

            ServerLink.Response updateResp = ServerLink.sendSync(updateRequest);

            //Print out response code if it isn't what we're expecting
            if (updateResp.getReturnCode() != 200){
                Log.e(TAG, "Return code: " + Integer.toString(updateResp.getReturnCode()));
            }

            return updateResp;
        }

        //Send message to be handled by receivers
        private void sendNotification(int jobId) {
            Intent intent = new Intent("notify");
            intent.putExtra("message", jobId);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        //Handles pushing metadata on newly downloaded files so it can be found next pass. Returns
        //true for successful write, false for no write
        private boolean storeUpdateMetadata(JobServiceID job, String fileName,
                                            Map<String, List<String>> responseHeaders
                                            ){
            /*
            Update expiration, file name and revision fields, stopping at the first failed write
             */
            boolean result = false;
            String jobIdStr = Integer.toString(job.getValue());

            SimpleDateFormat formatter =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

            try {
                Date expiration = formatter.parse(responseHeaders.get("Expires").get(0));
                if (SharedPrefJsonEditor.writeToSharedPrefs(PREFERENCES_FILE,
                        getApplicationContext(), jobIdStr, "expiration", Long.toString(expiration.getTime()))
                        && SharedPrefJsonEditor.writeToSharedPrefs(PREFERENCES_FILE,
                        getApplicationContext(), jobIdStr, "updatename", fileName)
                        && SharedPrefJsonEditor.writeToSharedPrefs(PREFERENCES_FILE,
                        getApplicationContext(), jobIdStr, "revision",
                        responseHeaders.get("revision").get(0)))
                    result = true;
            } catch (ParseException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {
            Log.i(TAG, "doInBackground " + params[0].getJobId());
            JobParameters jobParameters = params[0];
            int jobId = jobParameters.getJobId();

            UpdateInfo updateInfo = buildUpdateInfo(JobServiceID.getEnum(jobId));
            if (updateInfo != null && updateInfo.success)
                downloadUpdate(updateInfo, JobServiceID.getEnum(jobId));

            return jobParameters;
        }

        @Override
        protected void onCancelled(JobParameters params) {
            if (params != null) {
                Log.i(TAG, "onCancelled " + params.getJobId());
                runningJobs.remove(params.getJobId());
            }
        }

        @Override
        protected void onPostExecute(JobParameters params) {
            Log.i(TAG, "onPostExecute " + params.getJobId());
            int jobID = params.getJobId();
            runningJobs.remove(jobID);

            if (notifyUser)
                sendNotification(jobID);
            Log.i(TAG, "onPostExecute needsReschedule = " + needsReschedule);
            jobFinished(params, needsReschedule);
        }
    }
}
