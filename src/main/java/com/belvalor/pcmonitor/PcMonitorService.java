/*
 * Keeps a notification card of live samples from paired PCs, polled every 20 seconds, owned by
 * either the foreground service or a Reconnect job. The static fields hold the shared state:
 * latest is what the card shows, foreground and recovery mark the current owner, and starting
 * covers a requested but not yet delivered service start. A job polls first, and promotes itself
 * to the foreground service once a PC answers with a recent sample. When no paired PC has a fresh
 * sample, the owner removes the card and either schedules a delayed reconnect or cancels every
 * job.
 */
package com.belvalor.pcmonitor;

import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PcMonitorService extends Service {
  /**
   * Serves as both the card's notification id and the foreground id, so startForeground and notify
   * update one notification.
   */
  private static final int CARD = 1942;
  /**
   * The FAST and PERIODIC job ids must differ so pending() can tell the two jobs apart.
   */
  private static final int FAST = 1943;
  private static final int PERIODIC = 1944;
  /**
   * Measured from the end of one delivery to the start of the next scan, not as a fixed rate.
   */
  private static final long INTERVAL = 20_000;
  /**
   * Minimum latency of a non-instant fast job, and the starting point of its linear backoff.
   */
  private static final long RECONNECT_DELAY = 60_000;

  /**
   * Measured on elapsedRealtime, so wall-clock changes do not affect freshness.
   */
  private static final long SAMPLE_LIFETIME = 90_000;

  /**
   * The service instance that owns the card; null when no service is monitoring.
   */
  private static PcMonitorService foreground;
  /**
   * The running Reconnect job that polls while no service exists.
   */
  private static Reconnect recovery;
  /**
   * True from a start request until onStartCommand runs, or until the request throws, so no second
   * start is issued.
   */
  private static boolean starting;
  private static Handler deadlines;
  /**
   * Always replaced and never mutated, so callers can hold an older map safely.
   */
  private static Map<String, PcLiveCard.Sample> latest = Collections.emptyMap();
  /**
   * The single pending prune, so at most one deadline is outstanding.
   */
  private static Runnable expiry;

  private Loop loop;

  // Time left before a sample expires; zero once it is older than
  // SAMPLE_LIFETIME or stamped in the future.
  private static long remaining(PcLiveCard.Sample sample, long now) {
    // Example: received at 1000 and now 31000 gives an age of 30000 and 60000 left.
    long age = now - sample.receivedElapsed;

    return age < 0 || age >= SAMPLE_LIFETIME ? 0 : SAMPLE_LIFETIME - age;
  }

  // Keeps only samples from paired PCs that have not expired yet.
  private static Map<String, PcLiveCard.Sample> fresh(Map<String, PcLiveCard.Sample> polled, Set<String> paired, long now) {
    // Builds a new map, so the input is untouched; the result may be empty.
    Map<String, PcLiveCard.Sample> kept = new HashMap<>();
    for (Map.Entry<String, PcLiveCard.Sample> entry : polled.entrySet()) {
      if (paired.contains(entry.getKey()) && remaining(entry.getValue(), now) > 0) {
        kept.put(entry.getKey(), entry.getValue());
      }
    }
    return kept;
  }

  private static void cancelDeadline() {
    // expiry is only non-null after watchCard has created deadlines, so this cannot reach a null
    // handler.
    if (expiry != null) deadlines.removeCallbacks(expiry);
    expiry = null;
  }

  // Aims a prune at the nearest expiry among the shown samples and their
  // CPU temperatures; every card update cancels and re-aims it.
  private static void watchCard(Context context) {
    cancelDeadline();
    if (latest.isEmpty()) return;

    long now = SystemClock.elapsedRealtime();
    // SAMPLE_LIFETIME is the upper bound. An expired sample yields 0, which posts the prune with
    // no delay.
    long next = SAMPLE_LIFETIME;
    for (PcLiveCard.Sample value : latest.values()) {
      next = Math.min(next, remaining(value, now));
      // The CPU reading has its own expiry. Example: 40000 left on the sample and CPU expiring in
      // 15000 gives next = 15000.
      if (!Double.isNaN(value.cpuTemperature(now))) {
        next = Math.min(next, value.cpuExpiresElapsed - now);
      }
    }
    Context app = context.getApplicationContext();
    if (deadlines == null) deadlines = new Handler(Looper.getMainLooper());
    // Captures only the application context, so the runnable does not keep a service or job alive.
    expiry = () -> pruneDisplayed(app);
    deadlines.postDelayed(expiry, next);
  }

  private static void updateCard(Context context, Map<String, PcLiveCard.Sample> samples) {
    latest = samples;
    context.getSystemService(NotificationManager.class).notify(CARD, PcLiveCard.build(context, samples));
    watchCard(context);
  }

  private static void pruneDisplayed(Context context) {
    Set<String> paired = new Vault(context).pairedDevices();
    Map<String, PcLiveCard.Sample> alive = fresh(latest, paired, SystemClock.elapsedRealtime());

    // fresh only removes entries, so equal sizes mean nothing dropped. The card is still rebuilt
    // so an expired CPU temperature disappears and the deadline is re-aimed.
    if (alive.size() == latest.size() && !alive.isEmpty()) {
      updateCard(context, alive);
      return;
    }
    // Some PCs dropped out: release their offline alerts before the card
    // is updated or torn down.
    PcNotifications.clearOfflineStarts(context, alive.keySet());

    if (!alive.isEmpty()) {
      updateCard(context, alive);
      return;
    }
    boolean reconnect = PcNotifications.permitted(context) && !paired.isEmpty();
    // Teardown goes to the service first, then the job, and with no owner only the card is
    // removed.
    if (foreground != null) {
      foreground.finishMonitoring(reconnect);
    } else if (recovery != null) {
      recovery.offline(reconnect);
    } else {
      clearCard(context);
    }
  }

  private static void clearCard(Context context) {
    cancelDeadline();
    latest = Collections.emptyMap();
    context.getSystemService(NotificationManager.class).cancel(CARD);
  }

  private static boolean pending(JobScheduler scheduler, int id) {
    // Scans all of this app's pending jobs for a matching id.
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      if (job.getId() == id) return true;
    }
    return false;
  }

  // Keeps a persisted periodic job and a one-shot fast job pending. An
  // instant schedule replaces the fast job with one that runs right away;
  // otherwise it waits the reconnect delay.
  private static void schedule(Context context, boolean instant) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    ComponentName job = new ComponentName(context, Reconnect.class);
    if (!pending(scheduler, PERIODIC)) {
      // Every 15 minutes and persisted, so polling resumes even if nothing else triggers it.
      scheduler.schedule(new JobInfo.Builder(PERIODIC, job)
        .setPersisted(true)
        .setPeriodic(900_000L)
        .build());
    }
    // A pending fast job is left alone unless instant; scheduling the same id replaces the
    // existing job.
    if (instant || !pending(scheduler, FAST)) {
      JobInfo.Builder builder = new JobInfo.Builder(FAST, job).setBackoffCriteria(RECONNECT_DELAY, JobInfo.BACKOFF_POLICY_LINEAR);
      if (instant) {
        builder.setOverrideDeadline(0);
      } else {
        builder.setMinimumLatency(RECONNECT_DELAY);
      }
      scheduler.schedule(builder.build());
    }
  }

  /**
   * Does nothing without permission, with no paired PC, or while a service runs or is starting. A
   * running job is asked to promote; otherwise an instant fast job starts polling.
   */
  static void startIfNeeded(Context context) {
    if (!PcNotifications.permitted(context) || new Vault(context).pairedDevices().isEmpty()) {
      return;
    }
    if (foreground != null || starting) {
      return;
    }
    if (recovery != null) {
      recovery.promote();
      return;
    }
    schedule(context, true);
  }

  // Drops an unpaired PC from the card right away on the main thread, and
  // cancels the reconnect jobs once no PC is paired.
  static void pairingRemoved(Context context, String serial) {
    Context app = context.getApplicationContext();
    // Posting to the main looper keeps this in order with the other reads and writes of the static
    // state.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (latest.containsKey(serial)) pruneDisplayed(app);
      if (new Vault(app).pairedDevices().isEmpty()) cancelJobs(app);
    });
  }

  private static void cancelJobs(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    scheduler.cancel(FAST);
    scheduler.cancel(PERIODIC);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The start request has arrived, so the guard is cleared on every path.
    starting = false;
    // A repeated start of the running service is ignored.
    if (foreground == this) return START_NOT_STICKY;
    Set<String> paired = new Vault(this).pairedDevices();
    boolean permitted = PcNotifications.permitted(this);

    // Carry over only fresh samples from paired PCs, and none at all
    // without notification permission.
    latest = permitted ? fresh(latest, paired, SystemClock.elapsedRealtime()) : Collections.emptyMap();
    PcNotifications.channels(this);

    try {
      // After startForegroundService this must run promptly; a refusal lands in the catch below.
      startForeground(CARD, PcLiveCard.build(this, latest));
    } catch (IllegalStateException | SecurityException e) {
      // Foreground start refused: stop, and leave a retry to the scheduler
      // unless a recovery job is already running.
      stopSelf(startId);
      if (recovery == null) schedule(this, false);
      return START_NOT_STICKY;
    }
    foreground = this;
    // Ownership passes to the service first, then the job's loop is closed and the job ends
    // without reschedule; the card stays up.
    if (recovery != null) recovery.finish(false);

    // Nothing fresh was carried over, for example when the samples aged out before the start
    // arrived.
    if (latest.isEmpty()) {
      finishMonitoring(permitted && !paired.isEmpty());
      return START_NOT_STICKY;
    }
    watchCard(this);
    loop = new Loop(this, (samples, reconnect) -> {
      if (samples.isEmpty()) finishMonitoring(reconnect);
      else updateCard(this, samples);
    });
    // The first poll runs immediately, and later polls follow every INTERVAL.
    loop.tick();
    return START_NOT_STICKY;
  }

  /**
   * The loop is closed first so no delivery re-enters. foreground is cleared before clearCard so a
   * later prune does not route back here.
   */
  private void finishMonitoring(boolean reconnect) {
    if (loop != null) {
      loop.close();
      loop = null;
    }
    foreground = null;
    stopForeground(true);
    clearCard(this);
    if (reconnect) schedule(this, false);
    else cancelJobs(this);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // loop is already null if finishMonitoring ran.
    if (loop != null) loop.close();
    // Destroyed while still the monitoring service: clear the card and
    // schedule a reconnect if PCs are still paired.
    if (foreground == this) {
      foreground = null;
      clearCard(this);
      if (PcNotifications.permitted(this) && !new Vault(this).pairedDevices().isEmpty()) {
        schedule(this, false);
      }
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // Polls while no foreground service runs and tries to promote to the
  // service once a PC answers.
  public static final class Reconnect extends JobService {
    private Loop loop;
    private JobParameters current;
    private boolean attempted;

    @Override
    public boolean onStartJob(JobParameters params) {
      // Only one monitor owner at a time.
      if (foreground != null || recovery != null) return false;
      // Claims ownership; attempted resets on every run, so each run promotes at most once by
      // itself.
      recovery = this;
      attempted = false;
      current = params;
      PcNotifications.channels(this);
      loop = new Loop(this, (samples, reconnect) -> {
        if (samples.isEmpty()) {
          offline(reconnect);
          return;
        }
        updateCard(this, samples);
        // Later promotions come only through startIfNeeded.
        if (!attempted) {
          attempted = true;
          promote();
        }
      });
      loop.tick();
      // Work continues on the Loop until finish calls jobFinished.
      return true;
    }

    void promote() {
      if (starting || foreground != null || latest.isEmpty()) return;
      // Start the service only if some sample still has at least 50s left.
      long now = SystemClock.elapsedRealtime();
      boolean warm = false;
      for (PcLiveCard.Sample value : latest.values()) {
        // Requires a sample received within the last 40 seconds. Example: received 30000 ago
        // leaves 60000, so the service starts.
        if (remaining(value, now) >= 50_000) {
          warm = true;
          break;
        }
      }
      if (!warm) return;
      Intent intent = new Intent(this, PcMonitorService.class);
      // Set before the call because onStartCommand clears it later; reset on failure so a start
      // can be tried again.
      starting = true;
      try {
        // From O onward the service must call startForeground after this, which onStartCommand
        // does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
      } catch (IllegalStateException | SecurityException e) {
        starting = false;
      }
    }

    void finish(boolean reschedule) {
      // Read before release clears current.
      JobParameters params = current;
      release();
      if (params != null) jobFinished(params, reschedule);
    }

    void offline(boolean reconnect) {
      JobParameters params = current;
      // Only the FAST job retries through its backoff: FAST with reconnect gives
      // jobFinished(true). The periodic job instead calls schedule, which makes sure a fast job is
      // pending.
      boolean reschedule = reconnect && params != null && params.getJobId() == FAST;
      clearCard(this);
      finish(reschedule);
      if (!reconnect) cancelJobs(this);
      else if (!reschedule) schedule(this, false);
    }

    private void release() {
      if (loop != null) {
        loop.close();
        loop = null;
      }
      current = null;
      // Only clears the shared slot if this instance still holds it.
      if (recovery == this) recovery = null;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
      // A stop for a job this instance is not running changes nothing.
      boolean owned = current != null && current.getJobId() == params.getJobId();
      if (owned) {
        release();
        // Below O, clear the card here when no service took over.
        if (foreground == null && !starting && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
          clearCard(this);
      }
      // Asks for a reschedule only if this job owned the work and no service has taken over.
      return owned && foreground == null;
    }

    @Override
    public void onDestroy() {
      // Releases the loop and ownership without calling jobFinished.
      release();
      super.onDestroy();
    }
  }

  private interface Listener {
    /**
     * Runs on the main thread with samples already limited to paired, unexpired PCs; reconnect
     * comes from poll.eligible.
     */
    void scanned(Map<String, PcLiveCard.Sample> polled, boolean reconnect);
  }

  // Polls on a worker thread every INTERVAL and reports to the listener on
  // the main thread.
  private static final class Loop {
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final PcMonitorPoll poll = new PcMonitorPoll();
    final Context app;
    final Listener listener;
    /**
     * Written and read only on the main thread: in tick, close and the posted delivery.
     */
    boolean closed;

    Loop(Context context, Listener listener) {
      this.app = context.getApplicationContext();
      this.listener = listener;
    }

    void tick() {
      if (closed) return;
      // The single worker thread runs one blocking scan at a time.
      worker.execute(() -> {
        Map<String, PcLiveCard.Sample> polled = poll.scan(app);
        // Read on the worker right after scan, before switching to the main thread.
        boolean reconnect = poll.eligible;
        handler.post(() -> {
          // close may have run during the scan, in which case the result is dropped.
          if (closed) return;
          // Drop PCs unpaired since the poll and release offline alerts for
          // the ones still shown.
          Map<String, PcLiveCard.Sample> paired = fresh(polled, new Vault(app).pairedDevices(), SystemClock.elapsedRealtime());
          PcNotifications.clearOfflineStarts(app, paired.keySet());
          listener.scanned(paired, reconnect);
          // The listener may have closed this loop, for example through finishMonitoring, so the
          // next tick is re-armed only while open.
          if (!closed) handler.postDelayed(this::tick, INTERVAL);
        });
      });
    }

    void close() {
      closed = true;
      // Removes any pending tick or delivery; shutdownNow interrupts a scan in progress.
      handler.removeCallbacksAndMessages(null);
      worker.shutdownNow();
    }
  }

  public static final class AfterBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // After boot or an app update nothing is monitoring, so startIfNeeded decides whether to
      // begin.
      if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
        startIfNeeded(context);
      }
    }
  }
}
