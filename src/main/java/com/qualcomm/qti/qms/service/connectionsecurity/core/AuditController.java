/*
 * Schedules repeated timed scans on registered AuditProvider clients with a backoff that runs
 * short, then medium, then long intervals. It starts again from the short interval whenever a
 * different network connects or connectivity is lost. A single instance is created by setInstance
 * and reached through getInstance. Its Handler ticks every 30 seconds: each tick first runs a scan
 * whose due time has passed, then arms the due time the current phase needs. Due times are
 * elapsedRealtime values spread by up to 25 percent either way, -1 means not armed, and at most
 * one scan runs per tick.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.qualcomm.qti.qms.service.connectionsecurity.AuditProvider;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

public class AuditController {
    private static final String TAG = "AuditController";

    /**
     * Tick period; due times are only compared at ticks, so a scan can start up to 30 seconds
     * after it falls due.
     */
    private static final long PERIODIC_CHECK_MS = 30000;

    /**
     * Phases advance SHORT to MEDIUM after the single short scan, MEDIUM to LONG after the first
     * medium scan, and LONG to FINAL at the first long scan; in LONG medium scans repeat until the
     * long timer fires, and in FINAL only long scans repeat.
     */
    private static final int PHASE_SHORT = 0;
    private static final int PHASE_MEDIUM = 1;
    private static final int PHASE_LONG = 2;
    private static final int PHASE_FINAL = 3;

    private static final String SHORT_INTERVAL_KEY =
            "scan_interval_short_minutes";
    private static final String MEDIUM_INTERVAL_KEY =
            "scan_interval_medium_minutes";
    private static final String LONG_INTERVAL_KEY =
            "scan_interval_long_minutes";
    private long shortIntervalMs;
    private long mediumIntervalMs;
    private long longIntervalMs;

    /**
     * Sentinel for an unarmed due time; elapsedRealtime is never negative, so it cannot clash with
     * a real due time.
     */
    private long unsetTime = -1;
    private boolean paused;

    private static AuditController instance = null;
    private int phase = PHASE_SHORT;
    /**
     * Stays -1 until notifyConnectedNetworkChange sees a connected network; this value is what
     * every doTimedScan receives.
     */
    private int networkType = -1;
    private int networkId = -1;
    private long shortScanDue = -1;
    private long mediumScanDue = -1;
    private long longScanDue = -1;
    private ArrayList<AuditProvider> providers = new ArrayList<>();

    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so
     * setInstance must be called on a Looper thread, and every tick runs there.
     */
    private Handler handler = new Handler();
    private Runnable periodicCheck = new Runnable() {
        public void run() {
            // The tick reposts itself even while paused, so the loop never stops.
            if (!paused) {
                runDueScans();
                armTimers();
            }
            handler.postDelayed(periodicCheck, PERIODIC_CHECK_MS);
        }
    };

    private AuditController (Context c) {
        // Resources hold minutes, converted here to milliseconds; getResourceInt throws when a
        // resource is missing, which makes construction fail. The first tick comes 30 seconds
        // later, and that is when the first short timer is armed.
        shortIntervalMs = getResourceInt(SHORT_INTERVAL_KEY, c) * 60 * 1000;
        mediumIntervalMs = getResourceInt(MEDIUM_INTERVAL_KEY, c) * 60 * 1000;
        longIntervalMs = getResourceInt(LONG_INTERVAL_KEY, c) * 60 * 1000;
        handler.postDelayed(periodicCheck, PERIODIC_CHECK_MS);
    }

    private long randomizeInterval(long interval) {
        // Example: 10 minutes = 600000 ms gives fuzz 150000 and a result in [450000, 750000),
        // because nextLong excludes the upper bound. nextLong needs low < high, which fails for
        // intervals under 4 ms where the fuzz truncates to 0, such as a zero-minute resource.
        long fuzz = (long) (interval*0.25);
        long low = interval - fuzz;
        long high = interval + fuzz;
        return ThreadLocalRandom.current().nextLong(low, high);
    }

    private void scanProviders() {
        for (AuditProvider client : providers) {
            client.doTimedScan(networkType);
        }
    }

    public static AuditController getInstance() {
        return instance;
    }

    public static int getResourceInt(final String identifier,
                                     final Context context) {
        // Looks the name up among integer resources of the app's own package; an id of 0 means no
        // such resource.
        final int resourceId = context.getResources()
                .getIdentifier(identifier, "integer",
                        context.getApplicationInfo().packageName);

        if (resourceId == 0) {
            throw new IllegalArgumentException("No Integer resource found " +
                    "with name " + identifier);
        } else {
            return context.getResources().getInteger(resourceId);
        }
    }

    /**
     * Timers become unarmed, so the next tick arms a fresh short-interval timer from that moment.
     */
    private void resetSchedule() {
        paused = false;
        phase = PHASE_SHORT;
        shortScanDue = unsetTime;
        mediumScanDue = unsetTime;
        longScanDue = unsetTime;
    }

    /**
     * Only unset timers are armed, so later ticks never push back a due time that is already
     * armed.
     */
    private void armTimers() {
        long time = SystemClock.elapsedRealtime();
        switch (phase) {
            case PHASE_SHORT:
                if (shortScanDue == unsetTime) {
                    shortScanDue = time + randomizeInterval(shortIntervalMs);
                }
                break;
            case PHASE_MEDIUM:
                if (mediumScanDue == unsetTime) {
                    mediumScanDue = time + randomizeInterval(mediumIntervalMs);
                }
                break;
            case PHASE_LONG:
                if (longScanDue == unsetTime) {
                    longScanDue = time + randomizeInterval(longIntervalMs);
                }
                // In LONG the medium timer is rearmed after each medium scan, so medium scans keep
                // repeating while the long one is pending.
                if (mediumScanDue == unsetTime) {
                    mediumScanDue = time + randomizeInterval(mediumIntervalMs);
                }
                break;
            case PHASE_FINAL:
                if (longScanDue == unsetTime) {
                    longScanDue = time + randomizeInterval(longIntervalMs);
                }
                break;
        }
    }

    private void runDueScans() {
        long time = SystemClock.elapsedRealtime();
        // Checks run in the order long, medium, short, each returning early. When long and medium
        // are both due in LONG, only the long scan runs and moves to FINAL; the medium due time
        // stays armed, but FINAL neither checks nor rearms it.
        if (phase >= PHASE_LONG) {
            if (longScanDue != unsetTime && longScanDue-time <= 0) {
                phase = PHASE_FINAL;
                longScanDue = unsetTime;
                scanProviders();
                return;
            }
        }
        if (phase == PHASE_MEDIUM || phase == PHASE_LONG) {
            if (mediumScanDue != unsetTime && mediumScanDue-time <= 0) {
                phase = PHASE_LONG;
                mediumScanDue = unsetTime;
                scanProviders();
                return;
            }
        }
        if (phase == PHASE_SHORT) {
            if (shortScanDue != unsetTime && shortScanDue-time <= 0) {
                phase = PHASE_MEDIUM;
                shortScanDue = unsetTime;
                scanProviders();
            }
        }
    }

    /**
     * Only the first call creates the instance; contexts passed later are ignored.
     */
    public static void setInstance(Context c) {
        if (instance == null) {
            instance = new AuditController(c);
        }
    }

    public void addClient(AuditProvider client) {
        providers.add(client);
    }

    /**
     * Returns to the short phase but keeps networkId and networkType.
     */
    public void networkConnectivityLost() {
        resetSchedule();
    }

    public void notifyConnectedNetworkChange(ConnectivityManager cmgr,
                                             Network network, NetworkInfo info) {
        if (info == null || network == null) {
            return;
        }

        // Network.toString gives the numeric network id.
        int id = Integer.parseInt(network.toString());
        // Only a connected network with a new id resets the schedule; reconnecting to the same id
        // after networkConnectivityLost keeps the schedule that the loss already reset.
        if (info.isConnected() && networkId != id) {
            Log.i (TAG, "Reset on connected network change - "
                    + info.getType());
            networkType = info.getType();
            networkId = id;
            resetSchedule();
        }
    }
}
