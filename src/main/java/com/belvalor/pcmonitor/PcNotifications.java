/*
 * Posts Android notifications about a monitored PC for startups, wake-ups, high load and high
 * temperature, each on its own channel, and records per-PC progress in the "pc-alerts" preferences
 * so repeated heartbeats do not post the same alert twice. accept reads a heartbeat either as a
 * versioned alert stream of sequenced entries or, without one, as a plain boot time. Every alert
 * is posted with ALERT_ID and a tag starting with the PC key and a colon, which is how forget and
 * clearOfflineStarts find and cancel them. The methods that update preferences are synchronized on
 * the class.
 */
package com.belvalor.pcmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcNotifications {
  static final String SERVICE = "pc-monitor-connection";
  /**
   * Every alert shares this id and is told apart by its tag, so posting the same tag again
   * replaces the earlier notification.
   */
  static final int ALERT_ID = 1;
  private static final String BOOT = "pc-starts";
  private static final String LOAD = "pc-load";
  private static final String HEAT = "pc-temperature";

  static boolean permitted(Context context) {
    // Below API 24 there is no areNotificationsEnabled, so notifications are assumed allowed.
    return Build.VERSION.SDK_INT < 24 || context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  static void channels(Context context) {
    // Channels exist only on API 26+. Creating a channel whose id already exists does not reset
    // the user's settings, so this runs before every post.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    String[][] values = {
      {SERVICE, "Фоновая связь с ПК"},
      {BOOT, "Запуск и пробуждение ПК"},
      {LOAD, "Высокая нагрузка"},
      {HEAT, "Высокая и критическая температура"}
    };
    for (String[] item : values) {
      // Only the temperature channel is high importance with the default sound. The others are low
      // importance, silent and without vibration.
      boolean thermal = HEAT.equals(item[0]);
      NotificationChannel channel = new NotificationChannel(
        item[0],
        item[1],
        thermal ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW
      );
      channel.setSound(thermal ? Settings.System.DEFAULT_NOTIFICATION_URI : null, thermal
        ? new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        : null);
      if (!thermal) channel.enableVibration(false);
      manager.createNotificationChannel(channel);
    }
  }

  static Notification.Builder builder(Context context, String channel) {
    Notification.Builder notification = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel) :
      new Notification.Builder(context);
    // Before API 26 there are no channels, so the temperature alert's sound and priority are set
    // on each notification.
    if (Build.VERSION.SDK_INT < 26 && HEAT.equals(channel)) {
      notification.setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setPriority(Notification.PRIORITY_HIGH);
    }
    // Tapping any alert brings MainActivity forward. FLAG_IMMUTABLE is required for pending
    // intents on API 31+.
    return notification.setSmallIcon(R.drawable.ic_monitor).setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  private static void post(Context context, String tag, String channel, String title, String text, long when) {
    Notification.Builder builder = builder(context, channel).setContentTitle(title).setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text)).setWhen(when).setShowWhen(true)
      .setOnlyAlertOnce(true).setAutoCancel(true);
    // This extra marks start alerts so clearOfflineStarts can recognise them on API levels without
    // channel ids.
    if (BOOT.equals(channel)) builder.getExtras().putBoolean("pc-start-event", true);
    // For load alerts, LoadAlertExpiry.prepare may change the builder. A false result drops the
    // alert without posting it.
    if (LOAD.equals(channel) && !LoadAlertExpiry.prepare(context, tag, builder)) return;
    context.getSystemService(NotificationManager.class).notify(tag, ALERT_ID, builder.build());
  }

  /**
   * Cancels start alerts whose PC key, the tag text before the first colon, is missing from
   * activeKeys. For example, the tag "abc:wake" gives the key "abc". Tags with no colon, or with a
   * colon at index 0, are left alone.
   */
  static void clearOfflineStarts(Context context, Set<String> activeKeys) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification item : manager.getActiveNotifications()) {
      String tag = item.getTag();
      if (tag == null || item.getId() != ALERT_ID) continue;
      boolean startAlert = item.getNotification().extras.getBoolean("pc-start-event")
        || (Build.VERSION.SDK_INT >= 26 && BOOT.equals(item.getNotification().getChannelId()));
      int separator = tag.indexOf(':');
      if (startAlert && separator > 0 && !activeKeys.contains(tag.substring(0, separator))) {
        manager.cancel(tag, ALERT_ID);
      }
    }
  }

  static void woke(Context context, String key, String name) {
    if (!permitted(context)) return;
    channels(context);
    // The fixed ":wake" suffix keeps only one wake notice per PC, replacing the previous one.
    post(
      context,
      key + ":wake",
      BOOT,
      name == null || name.isEmpty() ? "Компьютер" : name,
      "ПК проснулся и подтвердил связь.",
      System.currentTimeMillis()
    );
  }

  /**
   * Removes every per-key preference, including connection data, and cancels all notifications
   * whose tag begins with the key and a colon.
   */
  static synchronized void forget(Context context, String key) {
    ThermalNotifications.forget(context, key);
    SharedPreferences preferences = context.getSharedPreferences("pc-alerts", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    for (String prefix : new String[]{"stream", "seq", "load-stream", "load-seq", "boot", "revoked", "ip", "port", "name"}) {
      editor.remove(prefix + ":" + key);
    }
    editor.apply();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification item : manager.getActiveNotifications()) {
      if (item.getTag() != null && item.getTag().startsWith(key + ":")) manager.cancel(item.getTag(), item.getId());
    }
  }

  static synchronized void accept(Context context, String key, String name, JSONObject heartbeat) throws Exception {
    if (!permitted(context)) return;
    boolean customAlarmQueued = ThermalNotifications.accept(context, key, name, heartbeat);
    SharedPreferences preferences = context.getSharedPreferences("pc-alerts", Context.MODE_PRIVATE);
    JSONObject alerts = heartbeat.optJSONObject("monitor_alerts");
    long boot = heartbeat.optLong("boot_time", 0);
    // Without a version 1 alert stream, only a startup alert is possible, based on the boot time
    // in seconds.
    if (alerts == null || alerts.optInt("version") != 1) {
      if (boot <= 0 && heartbeat.has("ts") && heartbeat.has("uptime_seconds")) {
        // The boot time is derived from the heartbeat time minus the rounded uptime. For example,
        // ts 10000 with uptime 3599.6 gives 10000 - 3600 = 6400.
        boot = heartbeat.optLong("ts") - Math.round(heartbeat.optDouble("uptime_seconds", 0));
      }
      long known = preferences.getLong("boot:" + key, 0);
      // The 3-second tolerance absorbs rounding jitter between heartbeats. Boot is in seconds,
      // while the notification time is in milliseconds.
      if (boot > 0 && Math.abs(boot - known) > 3) {
        post(context, key + ":boot:" + boot, BOOT, name, "ПК запущен.", boot * 1000);
        preferences.edit().putLong("boot:" + key, boot).commit();
      }
      return;
    }

    String stream = alerts.getString("stream");
    long seq = alerts.getLong("seq");
    // seq is the stream's high-water mark. A new stream name resets the tracked seq to 0, so all
    // of its entries count as new.
    if (seq <= 0) return;
    String trackedStream = preferences.getString("stream:" + key, "");
    long trackedSeq = stream.equals(trackedStream) ? preferences.getLong("seq:" + key, 0) : 0;
    if (seq <= trackedSeq) return;
    JSONArray entries = alerts.getJSONArray("entries");
    JSONObject levels = alerts.getJSONObject("levels");
    boolean firstSeen = !stream.equals(trackedStream);
    Set<String> firstSeenThermals = new HashSet<>();
    Set<Long> notifiableIds = new HashSet<>();
    // On a stream's first sighting, entries are walked newest first. Only the newest entry per key
    // is kept, and only if it is not older than the stream's boot and, except for "boot", its
    // level (critical 2, else 1) still equals the current level in levels. This keeps an old
    // history from being replayed.
    if (firstSeen) {
      for (int index = entries.length() - 1; index >= 0; index--) {
        JSONObject entry = entries.getJSONObject(index);
        String history = entry.getString("key");
        int level = "critical".equals(entry.getString("kind")) ? 2 : 1;
        if (!firstSeenThermals.add(history) || entry.getLong("ts") < alerts.getLong("boot")
            || (!history.equals("boot") && levels.optInt(history) != level)) continue;
        notifiableIds.add(entry.getLong("id"));
      }
    }
    long lastBoot = preferences.getLong("boot:" + key, 0);
    String loadStreamKey = "load-stream:" + key;
    String loadSeqKey = "load-seq:" + key;
    // Posted load entries are recorded here and committed one by one. If an exception stops the
    // loop before the final commit, a redelivered heartbeat does not repost those load alerts.
    long loadSeq = stream.equals(preferences.getString(loadStreamKey, "")) ? preferences.getLong(loadSeqKey, 0) : 0;
    for (int pendingIndex = 0; pendingIndex < entries.length(); pendingIndex++) {
      JSONObject entry = entries.getJSONObject(pendingIndex);
      long id = entry.getLong("id");
      long ts = entry.getLong("ts");
      if (id <= trackedSeq || (firstSeen && !notifiableIds.contains(id))) continue;
      String kind = entry.getString("kind");
      String part = entry.optString("component", "").toUpperCase(Locale.ROOT);
      String channel;
      String text;
      if ("boot".equals(kind)) {
        // A boot entry within 3 seconds of the last known boot is treated as the same startup.
        if (Math.abs(ts - lastBoot) <= 3) continue;
        channel = BOOT;
        text = "ПК запущен.";
        lastBoot = ts;
      } else if ("load".equals(kind)) {
        if (id <= loadSeq) continue;
        channel = LOAD;
        if ("GPU".equals(part) && !entry.isNull("model") && !entry.optString("model").isEmpty()) {
          part += " (" + entry.optString("model") + ")";
        }
        text = "Высокая нагрузка " + part + " — " + Math.round(entry.optDouble("value")) + "%.";
      } else if ("temperature".equals(kind) || "critical".equals(kind)) {
        // When ThermalNotifications has queued its own alarm, critical entries are skipped here.
        if (customAlarmQueued && "critical".equals(kind)) continue;
        channel = HEAT;
        String model = entry.isNull("model") ? part : entry.getString("model");
        text = ("critical".equals(kind) ? "Критическая температура" : "Высокая температура") + " · " + model
          + " (" + entry.optString("sensor") + ") — " + entry.getDouble("value") + " °C.";
        // Headroom to Tjmax is shown when present, and the absolute limit only otherwise.
        if (!entry.isNull("headroom")) text += " Запас до Tjmax: " + entry.getDouble("headroom") + " °C.";
        else if (!entry.isNull("limit")) text += " Предел " + entry.getDouble("limit") + " °C.";
      } else continue;
      // Stream and id in the tag make each entry a separate notification. Entry times are
      // converted from seconds to milliseconds.
      post(context, key + ":" + stream + ":" + id, channel, name, text, ts * 1000);
      if (LOAD.equals(channel)) {
        loadSeq = id;
        preferences.edit().putString(loadStreamKey, stream).putLong(loadSeqKey, loadSeq).commit();
      }
    }
    long currentBoot = alerts.getLong("boot");
    // A startup alert is posted for the stream's boot if no matching boot entry was posted, again
    // allowing 3 seconds of tolerance.
    if (currentBoot > 0 && Math.abs(currentBoot - lastBoot) > 3) {
      lastBoot = currentBoot;
      post(context, key + ":boot:" + lastBoot, BOOT, name, "ПК запущен.", lastBoot * 1000);
    }
    // Once seq covers every entry, the separate load progress is no longer needed and is removed.
    preferences.edit().putString("stream:" + key, stream).putLong("seq:" + key, seq).putLong("boot:" + key, lastBoot)
      .remove(loadStreamKey).remove(loadSeqKey).commit();
  }
}
