/*
 * Runs queued file transfers from TransferQueue on one background thread while keeping a
 * low-priority ongoing progress notification. start() and the periodic Recovery job both either
 * wake the Runner held in the static active field or create a new Runner, so normally only one
 * Runner drives the queue. Each loop pass reads the pending rows, clears retry delays when forced,
 * picks one due row and hands it to TransferWorker.step under the shared IO lock. When nothing is
 * pending, a main-thread re-check stops the Runner, cancels the recovery job and runs a done
 * callback that either ends the service or finishes the job.
 */
package com.belvalor.pcmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class FileTransferService extends Service {
  private static final String CHANNEL = "pc-file-transfers";
  /**
   * NOTICE is the one notification id shared by the foreground placeholder and every progress
   * update; RECOVERY is the JobScheduler id used to find, schedule and cancel the recovery job.
   */
  private static final int NOTICE = 1970, RECOVERY = 1971;
  /**
   * A static lock, so a Runner still finishing a step and a Runner that replaced it never call
   * TransferWorker.step at the same time.
   */
  private static final Object IO = new Object();
  /**
   * Written by the service, the job and Runner.stop, and read from the worker thread and the main
   * thread; volatile makes each write visible to all of them.
   */
  private static volatile Runner active;
  private Runner own;

  /**
   * Schedules the recovery job first, so that if the system refuses to start the service (the
   * exception is swallowed), the periodic job can still pick up the queue later. An alive Runner
   * is only signaled with retryNow, which clears pending retry delays, rather than being started
   * again.
   */
  static void start(Context c) {
    schedule(c);
    Runner running = active;
    if (running != null && running.alive) {
      running.signal(true);
      return;
    }
    try {
      Intent i = new Intent(c, FileTransferService.class);
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
      else c.startService(i);
    } catch (IllegalStateException | SecurityException ignored) {
    }
  }

  static void schedule(Context c) {
    JobScheduler s = c.getSystemService(JobScheduler.class);
    // An already pending job returns early, so repeated calls do not reset its 15-minute period.
    for (JobInfo job : s.getAllPendingJobs()) if (job.getId() == RECOVERY) return;
    s.schedule(
        new JobInfo.Builder(RECOVERY, new ComponentName(c, Recovery.class))
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60_000L)
            .build());
  }

  /**
   * Returns the notification for transfer t, with n pending transfers. A null t yields an
   * indeterminate placeholder, used before the queue has been read.
   */
  private static Notification notice(Context c, JSONObject t, int n) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch =
          new NotificationChannel(
              CHANNEL, "Передача файлов", NotificationManager.IMPORTANCE_LOW);
      ch.setSound(null, null);
      ch.enableVibration(false);
      c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
    Notification.Builder b =
        PcNotifications.builder(c, CHANNEL)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(Notification.PRIORITY_LOW);
    if (t == null)
      return b.setContentTitle("Передача файлов")
          .setContentText("Открываем очередь")
          .setProgress(0, 0, true)
          .build();
    // Negative values are clamped to 0 so the percentage can never go below zero.
    long off = Math.max(0, t.optLong("offset")), size = Math.max(0, t.optLong("size"));
    String title = "to_pc".equals(t.optString("direction")) ? "Отправка на компьютер"
        : "Получение файла";
    String state = t.optString("state");
    if (state.equals("waiting")) title = "Передача · ожидание связи";
    if (state.equals("verifying")) title = "Проверка SHA-256";
    if (state.equals("preparing")) title = "Подготовка файла";
    // For example, offset 30 MB of size 120 MB gives 25; a size of 0 gives 0 and an indeterminate
    // bar.
    int pct = size > 0 ? (int) Math.min(100, off * 100 / size) : 0;
    b.setContentTitle(title)
        .setContentText(t.optString("name"))
        .setSubText(n > 1 ? "В очереди: " + n : pct + " %")
        .setProgress(100, pct, size == 0 || state.equals("preparing") || state.equals("verifying"));
    return b.build();
  }

  @Override
  public int onStartCommand(Intent i, int f, int s) {
    // Posted on every start command, even when an existing Runner is only signaled, because a
    // service started with startForegroundService must call startForeground promptly.
    startForeground(NOTICE, notice(this, null, 0));
    if (own != null && own.alive) {
      own.signal(true);
      return START_STICKY;
    }
    Runner previous = active;
    // A Runner started by the Recovery job may still be active; it is stopped before this
    // service's Runner replaces it.
    if (previous != null) previous.stop();
    // The Runner posts this callback to the main thread once the queue is empty.
    own = new Runner(this, () -> {
      stopForeground(true);
      stopSelf();
    });
    active = own;
    own.start();
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public void onDestroy() {
    if (own != null) own.stop();
    super.onDestroy();
  }

  /**
   * Owns one worker thread. signaled and force are guarded by the Runner's monitor, and index and
   * count are written only on the worker thread.
   */
  private static final class Runner implements TransferWorker.Owner, Runnable {
    final Context app;
    final Handler main = new Handler(Looper.getMainLooper());
    final TransferQueue q;
    final Runnable done;
    final Thread thread;
    final BroadcastReceiver link;
    volatile boolean alive = true;
    /**
     * force starts true, so the first pass clears every retryAt delay.
     */
    boolean signaled, force = true;
    int index, count;
    long last;

    Runner(Context c, Runnable done) {
      // The application context keeps the receiver registration and the notifications independent
      // of the service or job instance.
      app = c.getApplicationContext();
      this.done = done;
      q = TransferQueue.get(app);
      link =
          new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { signal(true); }
          };
      thread = new Thread(this, "aureolin-file-transfer");
    }
    void start() {
      app.registerReceiver(link, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      thread.start();
    }
    /**
     * Sets signaled so that the next rest() returns at once, even if the signal arrives before the
     * wait begins. retryNow can only set force, never clear it.
     */
    synchronized void signal(boolean retryNow) {
      force |= retryNow;
      signaled = true;
      notifyAll();
    }
    /**
     * Does nothing if already stopped. It clears active only while active still points here, so a
     * newer Runner is not dropped. Both signal and interrupt wake the thread. It never runs done.
     */
    synchronized void stop() {
      if (!alive) return;
      alive = false;
      if (active == this) active = null;
      app.unregisterReceiver(link);
      signal(false);
      thread.interrupt();
    }
    /**
     * TransferWorker can call this to abandon work once the Runner is stopped or when the call
     * comes from another thread.
     */
    @Override public boolean active() { return alive && Thread.currentThread() == thread; }
    @Override public void progress(JSONObject t) {
      // Updates are throttled to one every 800 ms; last starts at 0, so the first update shows
      // immediately.
      if (alive && SystemClock.elapsedRealtime() - last >= 800) {
        last = SystemClock.elapsedRealtime();
        app.getSystemService(NotificationManager.class).notify(NOTICE, notice(app, t, count));
      }
    }
    /**
     * Reads and clears force in one locked step; a signal that arrives after this sets force for
     * the next pass.
     */
    private synchronized boolean takeForce() {
      boolean done = force;
      force = false;
      return done;
    }
    private synchronized void rest(long delay) throws InterruptedException {
      // The 100 ms floor keeps a zero or negative delay from becoming wait(0), which would block
      // until notified.
      if (!signaled && alive) wait(Math.max(100, delay));
      signaled = false;
    }
    @Override public void run() {
      TransferWorker worker = new TransferWorker(app, this);
      while (alive)
        try {
          List<JSONObject> ready = new ArrayList<>();
          for (JSONObject t : q.rows(null)) if (TransferQueue.pending(t)) ready.add(t);
          count = ready.size();
          if (count == 0) {
            // Re-check on the main thread before shutting down, so a freshly queued transfer is not lost.
            main.post(() -> {
              if (!alive || active != this) return;
              try {
                for (JSONObject t : q.rows(null))
                  if (TransferQueue.pending(t)) {
                    signal(true);
                    return;
                  }
              } catch (Exception e) {
                signal(false);
                return;
              }
              stop();
              app.getSystemService(JobScheduler.class).cancel(RECOVERY);
              done.run();
            });
            // Waits up to 1.5 s for the main-thread check. Either it signals new work, or it stops
            // the Runner so that alive ends the loop.
            rest(1500);
            continue;
          }
          // A forced pass makes every pending row due now and persists each cleared row with its
          // generation.
          if (takeForce())
            for (JSONObject t : ready)
              if (t.optLong("retryAt") != 0) {
                t.put("retryAt", 0);
                q.save(t, t.getLong("generation"));
              }
          // Round-robin over pending transfers, picking the first one whose retry time has passed.
          JSONObject next = null;
          // A delay starting at 60 s means a waiting loop re-reads the queue at least once a
          // minute.
          long now = System.currentTimeMillis(), delay = 60_000;
          for (int n = 0; n < count; n++) {
            JSONObject t = ready.get((index + n) % count);
            long wait = t.optLong("retryAt") - now;
            if (wait <= 0) {
              next = t;
              // With count 3 and index 1, rows 1, 2 and 0 are checked in that order; if row 2 is
              // due, index becomes (1+1+1)%3 = 0, so the next pass starts at row 0.
              index = (index + n + 1) % count;
              break;
            }
            delay = Math.min(delay, wait);
          }
          if (next == null) {
            // No row is due: show the first row and sleep until the soonest retryAt or a signal.
            progress(ready.get(0));
            rest(delay);
            continue;
          }
          progress(next);
          synchronized (IO) {
            // alive and q.current(next) are checked again inside the lock, because the Runner may
            // have been stopped or the row replaced while waiting for it.
            if (alive && q.current(next)) worker.step(next);
          }
        } catch (InterruptedException ignored) {
          return;
        } catch (Exception ignored) {
          try {
            rest(3000);
          } catch (InterruptedException again) {
            return;
          }
        }
    }
  }

  /**
   * Periodic fallback. If a Runner is alive it is only signaled, and returning false ends this job
   * at once. Otherwise the job runs its own Runner without a foreground service, and returning
   * true keeps the job open until done calls jobFinished.
   */
  public static final class Recovery extends JobService {
    private Runner own;
    @Override public boolean onStartJob(JobParameters p) {
      Runner running = active;
      if (running != null && running.alive) {
        running.signal(true);
        return false;
      }
      own = new Runner(this, () -> {
        // No foreground service owns this notification here, so done removes it itself.
        getSystemService(NotificationManager.class).cancel(NOTICE);
        jobFinished(p, false);
      });
      active = own;
      own.start();
      return true;
    }
    @Override public boolean onStopJob(JobParameters p) {
      if (own != null) {
        own.stop();
        own = null;
      }
      // The notification is kept while another Runner, for example the service's, is still active.
      // Returning true asks for the job to be rescheduled.
      if (active == null) getSystemService(NotificationManager.class).cancel(NOTICE);
      return true;
    }
    @Override public void onDestroy() {
      if (own != null) own.stop();
      super.onDestroy();
    }
  }
}
