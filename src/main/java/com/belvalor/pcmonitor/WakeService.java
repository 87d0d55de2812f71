/*
 * Runs as a foreground service that every 10 seconds walks the queued wake jobs stored by
 * PhoneWake. For each job it checks the device's stored record, expiry and block flag against the
 * server's live descriptor, then sends the wake. It stops itself once no job is still queued.
 * latest holds the newest start id, so a start arriving mid-tick keeps the service alive.
 */
package com.belvalor.pcmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Foreground-bounded queue worker. It exists only until all LAN wake jobs finish or expire. */
public final class WakeService extends Service {
    private static final String CHANNEL = "pc-wake";
    /**
     * One thread, and a fixed delay between ticks, so ticks never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written on the main thread in onStartCommand and read by the worker thread.
     */
    private volatile int latest;
    private boolean started;
    private Vault vault;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latest = startId;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Включение компьютера",
                NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL);
        } else builder = new Notification.Builder(this);
        // Called on every start command, so the service is in the foreground each time it is
        // started.
        startForeground(1941, builder.setSmallIcon(R.drawable.ic_monitor)
            .setContentTitle("Включение компьютера")
            .setContentText("Ожидаем ответа ПК в локальной сети · до 10 минут")
            .setOngoing(true).build());
        // Repeated starts only refresh latest and the notification; the schedule is created once.
        if (!started) {
            started = true;
            vault = new Vault(this);
            worker.scheduleWithFixedDelay(this::tick, 0, 10, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void tick() {
        int start = latest;
        boolean active = false;
        for (String key : PhoneWake.prefs(this).getAll().keySet()) {
            if (!key.startsWith("job:")) continue;
            String id = key.substring(4);
            try {
                if (!"queued".equals(PhoneWake.job(this, id).optString("state"))) continue;
                if (vault.blocked(id)) { PhoneWake.forget(this, id); continue; }
                JSONObject local = new JSONObject(vault.get("device:" + id));
                long expires = local.optLong("access_expires_at", 0);
                // The expiry is in seconds, and 0 means no expiry.
                if (expires > 0 && expires <= System.currentTimeMillis() / 1000) { PhoneWake.forget(this, id); continue; }
                JSONObject live = Http.json(new URL(MonitorLink.origin(this) + "/v1/device"),
                    null, "GET", local.getString("token"), null, null, 3000);
                MonitorLink.verifyDescriptor(id, local, live);
                // The block flag is checked again just before sending.
                if (!vault.blocked(id)) PhoneWake.send(this, id, live);
            } catch (PcIdentity.Mismatch mismatch) {
                vault.block(id); PhoneWake.forget(this, id);
            } catch (Http.Status status) {
                // 401, 403 and 409 drop the job; any other failure leaves it queued for the next
                // tick.
                if (status.code == 401 || status.code == 403 || status.code == 409) PhoneWake.forget(this, id);
            } catch (Exception ignored) {
            }
            // A job still queued keeps the service running; one that can no longer be read is
            // forgotten.
            try {
                if ("queued".equals(PhoneWake.job(this, id).optString("state"))) active = true;
            } catch (Exception e) { PhoneWake.forget(this, id); }
        }
        // stopSelfResult stops the service only if no newer start arrived after this tick began.
        if (!active) stopSelfResult(start);
    }

    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
