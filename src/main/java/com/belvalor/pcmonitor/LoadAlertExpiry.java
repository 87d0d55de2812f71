/*
 * Gives the notification with id PcNotifications.ALERT_ID and a given tag a 20-minute lifetime on the elapsedRealtime
 * clock. The deadline is stored in the notification's extras, so re-posting keeps the original
 * deadline. prepare() runs before each post and cancels an expired notification. API 26+ relies on
 * setTimeoutAfter; older versions set an exact alarm whose broadcast reaches onReceive.
 */
package com.belvalor.pcmonitor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.TimeUnit;

public final class LoadAlertExpiry extends BroadcastReceiver {
  private static final String DEADLINE = "com.belvalor.pcmonitor.loadDeadlineElapsed";
  private static final long LIFETIME_MS = TimeUnit.MINUTES.toMillis(20);

  /**
   * Returns 0 when no matching notification is showing or it has no deadline extra.
   */
  private static long activeDeadline(NotificationManager notifications, String key) {
    for (StatusBarNotification status : notifications.getActiveNotifications())
      if (status.getId() == PcNotifications.ALERT_ID && key.equals(status.getTag()))
        return status.getNotification().extras.getLong(DEADLINE);
    return 0;
  }

  static boolean prepare(Context context, String key, Notification.Builder builder) {
    NotificationManager notifications =
        context.getSystemService(NotificationManager.class);
    long now = SystemClock.elapsedRealtime();
    long deadline = activeDeadline(notifications, key);
    // A first post at elapsed 1,000,000 ms gets deadline 2,200,000; a re-post five minutes later
    // reuses it, leaving 900,000 ms.
    if (deadline == 0) deadline = now + LIFETIME_MS;
    if (deadline <= now) {
      notifications.cancel(key, PcNotifications.ALERT_ID);
      return false;
    }
    builder.getExtras().putLong(DEADLINE, deadline);
    if (Build.VERSION.SDK_INT >= 26) {
      builder.setTimeoutAfter(deadline - now);
    } else {
      Intent intent =
          new Intent(context, LoadAlertExpiry.class).setAction(key);
      PendingIntent pending =
          PendingIntent.getBroadcast(
              context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      context
          .getSystemService(AlarmManager.class)
          .setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, pending);
    }
    return true;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String key = intent.getAction();
    if (key == null) return;
    // The check and the cancel run under the PcNotifications class monitor, as one step with
    // respect to other code that locks that class.
    synchronized (PcNotifications.class) {
      NotificationManager notifications = context.getSystemService(NotificationManager.class);
      long deadline = activeDeadline(notifications, key);
      // Nothing is cancelled if the notification is already gone (deadline 0) or is not yet
      // expired.
      if (deadline > 0 && deadline <= SystemClock.elapsedRealtime())
        notifications.cancel(key, PcNotifications.ALERT_ID);
    }
  }
}
