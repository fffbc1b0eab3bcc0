/*
 * Tests the update job against a local config server. Each test builds a Host, which creates and
 * binds the service, then publishes, damages or withholds files on a ConfigServer and runs one
 * scheduled job to its end through Host.runJob. Afterwards it checks the files under the app's
 * files directory, the revision and expiry kept in the job's shared preferences, the job's
 * reschedule flag and the local broadcasts the job sent. Only one server is open at a time: serve
 * replaces it and tearDown closes it before the service is stopped. The tests split answers that
 * end the job for good from failures that ask to be retried.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.qti.qms.service.connectionsecurity.cloud.ConfigServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobServiceTest {
    private static final int MODEL = JobServiceID.QCS_WIFI_MODEL_JOB_ID.getValue();
    private static final int ALGORITHM = JobServiceID.CELLULAR_ALGORITHM_JOB_ID.getValue();
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000. It is given to every ConfigServer, and
     * the first test expects the next model check about this far ahead.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * JUnit builds a new instance for each test, so each test gets a freshly created and bound
     * service.
     */
    private final Host host = new Host();
    private final List<Integer> notified = new ArrayList<>();
    /**
     * The open config server, or null while the test has none; the "server is down" case relies on
     * that.
     */
    private ConfigServer server;

    /**
     * Any earlier server is closed first, because every server is built on the same server_url.
     * Only the config key varies between calls; the file API key always comes from the app's
     * resources.
     */
    private ConfigServer serve(String configKey) throws Exception {
        if (server != null) {
            server.close();
        }
        server = new ConfigServer(host.app.getString(R.string.server_url), configKey,
                host.app.getString(R.string.file_api_key), DAY);
        return server;
    }

    /**
     * The server is closed before the service is unbound and destroyed.
     */
    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
        host.stop();
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    /**
     * Values are stored under the job id as a string. The tests read null when a key was never
     * written.
     */
    private String pref(int jobId, String key) {
        return SharedPrefJsonEditor.readFromSharedPrefs(UpdateJobService.PREFERENCES_FILE,
                host.app, Integer.toString(jobId), key);
    }

    /**
     * Returns null once the job is no longer scheduled, so the callers below would fail on a
     * NullPointerException rather than on an assertion.
     */
    private JobInfo pending(int jobId) {
        return ((JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(jobId);
    }

    /**
     * Must be called before any job runs, or earlier broadcasts are lost. Each broadcast adds its
     * message extra, a job id, with 0 when the extra is missing. Host clears the
     * LocalBroadcastManager singleton, so receivers from earlier tests are not kept.
     */
    private void countNotifications() {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notified.add(intent.getIntExtra(UpdateJobListener.UPDATE_JOB_LISTENER_MESSAGE, 0));
            }
        }, new IntentFilter(UpdateJobListener.UPDATE_JOB_LISTENER_NOTIFY));
    }

    /**
     * Reads the private wifiAuditor field of the binder, then that object's modelLoaded flag, by
     * reflection.
     */
    private boolean modelLoaded() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(host.binder, "wifiAuditor"),
                "modelLoaded");
    }

    @Test
    @Config(qualifiers = "fr-rFR") // the server's dates are in English whatever the device's language
    public void newModelIsDownloadedStoredAndLoaded() throws Exception {
        byte[] model = "wifi auditor model, version 1.1\n".getBytes();
        serve(host.app.getString(R.string.config_api_key))
                .publish("qcs_wifi_model", "1.0", "url", "model", model);
        // Both jobs are already scheduled when the service is created, and the model job is due at
        // once.
        assertEquals(0, pending(MODEL).getMinLatencyMillis());
        assertNotNull(pending(ALGORITHM));

        UpdateJobService job = host.runJob(MODEL);

        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertArrayEquals(model, Files.readAllBytes(file("model").toPath()));
        assertFalse(file("update/model").exists());
        assertTrue(modelLoaded());
        assertEquals("1", pref(MODEL, SharedPrefJsonEditor.REVISION_KEY));
        // the next check is due when the file expires
        assertNotNull(pref(MODEL, SharedPrefJsonEditor.EXP_KEY));
        long latency = pending(MODEL).getMinLatencyMillis();
        // The window allows up to two seconds between publishing and rescheduling. For example, if
        // 1.5 s pass, the latency is 86,398,500 ms.
        assertTrue(latency > DAY - 2000 && latency <= DAY);
    }

    @Test
    public void algorithmThatFailsToLoadRollsBackToTheBackup() throws Exception {
        // The algorithm file as it stands before the job, which is the state the job must return
        // to.
        byte[] bundled = Files.readAllBytes(file("ssgccs_algorithm.bin").toPath());
        serve(host.app.getString(R.string.config_api_key))
                .publish("cellular_algorithm", "1.0", "url", "algorithm.bin", new byte[0]);

        // An empty algorithm still ends the job without retry, and its revision is recorded even
        // though the file is rolled back.
        assertFalse(shadowOf(host.runJob(ALGORITHM)).getIsRescheduleNeeded());

        assertEquals("1", pref(ALGORITHM, SharedPrefJsonEditor.REVISION_KEY));
        assertArrayEquals(bundled, Files.readAllBytes(file("ssgccs_algorithm.bin").toPath()));
    }

    @Test
    public void answersThatEndTheJobWithoutRetry() throws Exception {
        countNotifications();
        byte[] current = Files.readAllBytes(file("model").toPath());

        // 403 with no body, so no error stream: the refusal is read all the same
        URI serverUrl = URI.create(host.app.getString(R.string.server_url));
        // No ConfigServer is open yet, so this bare server can take the same host and port. A
        // length of -1 makes HttpServer send the headers with no body.
        HttpServer bare = HttpServer.create(new InetSocketAddress(serverUrl.getHost(), serverUrl.getPort()), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        bare.start();
        try {
            assertFalse(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());
        } finally {
            // Stopped in finally, so the port is free for serve below even when the assertion
            // fails.
            bare.stop(0);
        }

        // 403: the config key is refused
        serve("revoked-key").publish("qcs_wifi_model", "1.0", "url", "model", current);
        assertFalse(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());
        // Neither refusal sent a notification.
        assertEquals(List.of(), notified);

        // 400: nothing is published under the item
        ConfigServer server = serve(host.app.getString(R.string.config_api_key));
        assertFalse(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());
        // From the first answer given to the accepted key on, each run notifies once with the
        // model's job id.
        assertEquals(List.of(MODEL), notified);

        // an empty config: the item has no file of this major version
        server.publish("qcs_wifi_model", "2.0", "url", "model", "model 2.0".getBytes());
        assertFalse(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());
        assertEquals(List.of(MODEL, MODEL), notified);

        // 304: the published file is the current one, so nothing is written
        server.publish("qcs_wifi_model", "1.0", "url", "model", current);
        assertFalse(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());
        assertEquals(List.of(MODEL, MODEL, MODEL), notified);
        // The staging copy is absent, the revision was never written, and the model keeps its
        // earlier bytes.
        assertFalse(file("update/model").exists());
        assertNull(pref(MODEL, SharedPrefJsonEditor.REVISION_KEY));
        assertArrayEquals(current, Files.readAllBytes(file("model").toPath()));
    }

    @Test
    public void failuresRetryWithoutNotifying() throws Exception {
        countNotifications();
        // The model as it stood before any run; the failed download must leave it as it is.
        byte[] current = Files.readAllBytes(file("model").toPath());
        // the config server is down
        assertTrue(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());

        // the downloaded file does not match its etag
        ConfigServer server = serve(host.app.getString(R.string.config_api_key));
        server.publish("qcs_wifi_model", "1.0", "url", "model", "model 1.1".getBytes());
        // The server keeps the etag of what was published but serves other bytes.
        server.damage("model", "model 1.!".getBytes());

        assertTrue(shadowOf(host.runJob(MODEL)).getIsRescheduleNeeded());

        // A failed download leaves no staged file, revision or notification, yet the job still
        // asks to be retried.
        assertFalse(file("update/model").exists());
        assertNull(pref(MODEL, SharedPrefJsonEditor.REVISION_KEY));
        assertArrayEquals(current, Files.readAllBytes(file("model").toPath()));
        assertEquals(List.of(), notified);
    }
}
