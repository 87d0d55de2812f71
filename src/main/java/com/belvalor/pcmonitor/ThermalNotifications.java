/*
 * Shows one high-priority notification per computer while CPU or GPU readings in incoming status
 * JSON are at or near their limit, and tracks each thermal episode's lifecycle in private
 * preferences. accept handles each status message: it drops stale or out-of-order data, derives an
 * episode key, and then posts, refreshes or cancels the notification. Notification actions carry
 * computer, episode and action in a data URI that fromIntent parses back. launchable and
 * acknowledged let callers check whether such an action still applies, and the Acknowledge
 * receiver records acknowledgements. Every method that touches the shared state is static
 * synchronized on the class.
 */
package com.belvalor.pcmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thermal-episode notifications per paired computer, with their acknowledgement state. */
final class ThermalNotifications {
    static final String CHANNEL = "pc-thermal-episode";
    /**
     * Both the intent action and the custom URI scheme must match before fromIntent accepts an
     * intent.
     */
    private static final String ACTION = "com.belvalor.pcmonitor.THERMAL_EPISODE";
    private static final String ACKNOWLEDGE = "acknowledge", OPEN = "open", TERMINATE = "terminate";
    /**
     * Maximum allowed distance, in either direction, between a message's own timestamp and the
     * device clock.
     */
    private static final long FRESH_MS = 35_000;
    /**
     * Also the window in which launchable still honours an open or terminate action, so both
     * expire together.
     */
    private static final long NOTIFICATION_MS = 75_000;
    /**
     * Newest observation time in milliseconds per "id:pc" scope, used to drop out-of-order
     * messages. It lives only in memory, so it starts empty after a process restart.
     */
    private static final Map<String, Double> latest = new HashMap<>();

    static void channel(Context context) {
        // Channels exist only from API 26; older versions get priority and sound on each builder
        // in accept.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel is created once, so its importance and sound are fixed by the first call.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Критический нагрев компьютера", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Предупреждения, когда температура компьютера достигла предела "
                + "или приблизилась к нему");
        channel.setSound(sound(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    private static Uri sound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/thermal_alert");
    }

    private static android.content.SharedPreferences state(Context context) {
        return context.getSharedPreferences("pc-thermal-episodes", Context.MODE_PRIVATE);
    }

    /**
     * Allows 1 to 160 letters, digits, dots, underscores or hyphens. Excluding ':' keeps the
     * ':'-joined preference keys and tags unambiguous, which forget relies on.
     */
    private static boolean identityPart(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]{1,160}");
    }

    /**
     * Two accepted forms: 32 lowercase hex characters, or the "sessionStart/sequence" form built
     * by episode, with up to 16 digits on each side.
     */
    private static boolean validEpisode(String value) {
        return value != null && value.matches(
                "(?:[a-f0-9]{32}|[0-9]{1,16}(?:\\.[0-9]{1,16})?/[0-9]{1,16})");
    }

    private static boolean valid(Target target) {
        return target != null && identityPart(target.id) && identityPart(target.pc)
                && validEpisode(target.episode);
    }

    /**
     * Needs a well-formed target, a computer not blocked in the vault and not marked revoked, and
     * a stored device record whose pc equals target.pc and whose access has not expired.
     */
    private static boolean authorized(Context context, Target target) {
        if (!valid(target)) return false;
        try {
            Vault vault = new Vault(context);
            // Revocation is read from the separate "pc-alerts" preferences, keyed by "revoked:"
            // plus the id.
            if (vault.blocked(target.id) || PcMonitorPoll.REVOKED.equals(context
                    .getSharedPreferences("pc-alerts", Context.MODE_PRIVATE)
                    .getAll().get("revoked:" + target.id))) return false;
            JSONObject device = new JSONObject(vault.get("device:" + target.id));
            // Expiry is in seconds; zero or absent means no expiry, so the comparison divides the
            // millisecond clock by 1000.
            long expires = device.optLong("access_expires_at", 0);
            return target.pc.equals(device.optString("pc"))
                    && (expires <= 0 || expires > System.currentTimeMillis() / 1000);
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Reverses intent(): the path must have exactly four segments id/pc/episode/action. An episode
     * containing '/' survives as one segment because Uri encodes it in appendPath and decodes it
     * in getPathSegments.
     */
    static Target fromIntent(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        if (data == null || !"tordato-thermal".equals(data.getScheme())
                || !context.getPackageName().equals(data.getAuthority())) return null;
        java.util.List<String> parts = data.getPathSegments();
        if (parts.size() != 4) return null;
        Target target = new Target(parts.get(0), parts.get(1), parts.get(2), parts.get(3));
        return valid(target) ? target : null;
    }

    /**
     * All PendingIntents use request code 0; they stay distinct because their data URIs differ in
     * episode and action.
     */
    private static PendingIntent intent(Context context, Target target, String action) {
        boolean acknowledge = ACKNOWLEDGE.equals(action);
        Intent intent = new Intent(context, acknowledge ? Acknowledge.class : MainActivity.class)
                .setAction(ACTION)
                .setData(new Uri.Builder().scheme("tordato-thermal")
                        .authority(context.getPackageName()).appendPath(target.id)
                        .appendPath(target.pc).appendPath(target.episode).appendPath(action)
                        .build());
        // Acknowledgement goes to a broadcast receiver so it completes without opening the app.
        if (acknowledge) return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // Reuses an existing MainActivity instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized boolean acknowledged(Context context, Target target) {
        return authorized(context, target) && hasAcknowledgement(state(context), target);
    }

    /**
     * True only for an open or terminate action on the episode still recorded as active, activated
     * within the last 75 seconds, and not yet acknowledged. A clock set backwards gives a negative
     * age and is rejected.
     */
    static synchronized boolean launchable(Context context, Target target) {
        if (target == null || !(OPEN.equals(target.action) || TERMINATE.equals(target.action))
                || !authorized(context, target)) return false;
        android.content.SharedPreferences preferences = state(context);
        long activeAt = preferences.getLong(target.activeAtKey(), 0);
        long age = System.currentTimeMillis() - activeAt;
        return age >= 0 && age < NOTIFICATION_MS
                && target.episode.equals(preferences.getString(target.activeKey(), ""))
                && !hasAcknowledgement(preferences, target);
    }

    /**
     * Records the acknowledgement of this episode, keeping the eight most recent per computer.
     * Returns false when the record could not be saved.
     */
    static synchronized boolean acknowledge(Context context, Target target) {
        if (!authorized(context, target)) return false;
        android.content.SharedPreferences preferences = state(context);
        String joined = preferences.getString(target.ackKey(), "");
        java.util.List<String> keys = joined.isEmpty() ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(joined.split(",")));
        // Removing before adding moves a repeated episode to the end instead of storing it twice.
        // The list holds at most 8 entries, so one removal of the oldest suffices.
        keys.remove(target.episode);
        keys.add(target.episode);
        if (keys.size() > 8) keys.remove(0);
        // commit is synchronous, so the false result reports a failed write before the
        // notification is cancelled.
        if (!preferences.edit().putString(target.ackKey(), android.text.TextUtils.join(",", keys))
                .commit()) return false;
        context.getSystemService(NotificationManager.class).cancel(target.tag(), 1);
        return true;
    }

    private static boolean hasAcknowledgement(android.content.SharedPreferences preferences,
            Target target) {
        // A stored empty string splits to [""], which never matches because valid episodes are
        // non-empty.
        return Arrays.asList(preferences.getString(target.ackKey(), "").split(","))
                .contains(target.episode);
    }

    /**
     * Removes every stored key whose part after the first ':' starts with "id:", that is the
     * active, active-time, seen and ack entries for all of that computer's pcs, and drops its
     * in-memory scopes.
     */
    static synchronized void forget(Context context, String id) {
        android.content.SharedPreferences preferences = state(context);
        android.content.SharedPreferences.Editor edit = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            int at = key.indexOf(':');
            if (at >= 0 && key.startsWith(id + ":", at + 1)) edit.remove(key);
        }
        for (String key : new ArrayList<>(latest.keySet())) {
            if (key.startsWith(id + ":")) latest.remove(key);
        }
        edit.apply();
    }

    /**
     * Uses the explicit episode key when present, otherwise builds
     * "sessionStart/episodeNumber" from the session start time and episode sequence.
     */
    private static String episode(JSONObject data, JSONObject overlay) {
        String explicit = overlay.optString("episode_key", "");
        // An explicit key is taken only in its 32-hex form; a slash form must be rebuilt from the
        // numbers below.
        if (validEpisode(explicit) && explicit.indexOf('/') < 0) return explicit;
        Object started = data.opt("agent_session_started_at");
        Object episode = overlay.opt("episode");
        if (!(started instanceof Number) || !(episode instanceof Number)) return "";
        Number boot = (Number) started;
        Number sequence = (Number) episode;
        // Rejects a fractional sequence such as 2.5, where longValue 2 differs from doubleValue
        // 2.5, and a non-positive or non-finite start.
        if (sequence.longValue() != sequence.doubleValue() || !finite(boot.doubleValue())
                || boot.doubleValue() <= 0 || sequence.longValue() < 0) return "";
        // Gives a stable text for the start: 1234.50 becomes "1234.5", so with sequence 3 the key
        // is "1234.5/3". Over 16 digits per side fails validEpisode and yields "".
        String representation = BigDecimal.valueOf(boot.doubleValue())
                .stripTrailingZeros().toPlainString();
        String value = representation + "/" + sequence.longValue();
        return validEpisode(value) ? value : "";
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** Shows or clears the thermal notification for one computer. */
    static synchronized boolean accept(Context context, String id, String registeredName,
            JSONObject data) {
        String pc = data.optString("pc_id", "");
        if (!identityPart(id) || !identityPart(pc)) return false;
        // "epoch" is preferred and "ts" is the fallback, both in seconds; with neither present the
        // NaN fails the check below.
        double observedAtMs = data.optDouble("epoch", data.optDouble("ts", Double.NaN)) * 1000;
        long now = System.currentTimeMillis();
        // With now at 100000 ms, an observation at 140000 ms is 40000 ms away and is ignored, as
        // is one at 60000 ms.
        if (!finite(observedAtMs) || Math.abs(now - observedAtMs) > FRESH_MS) return false;
        JSONObject overlay = data.optJSONObject("overlay_activity");
        Target candidate = new Target(id, pc,
                overlay == null ? "" : episode(data, overlay), OPEN);
        Double newest = latest.get(candidate.scope());
        // An equal timestamp still passes, so a repeated message is processed again.
        if (newest != null && observedAtMs < newest) return false;
        latest.put(candidate.scope(), observedAtMs);
        android.content.SharedPreferences preferences = state(context);

        ArrayList<String> parts = new ArrayList<>();
        boolean anyCritical = false;
        // An empty episode or disabled control leaves parts empty, which clears any shown
        // notification below.
        if (valid(candidate) && data.optBoolean("control_enabled")) {
            JSONArray rows = overlay.optJSONArray("rows");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                boolean explicitCriticality = overlay.optBoolean("critical")
                        && row != null && row.optInt("level") == 2;
                // A row counts when flagged imminent, or when the overlay is critical and the
                // row's level is 2.
                if (row == null || (!row.optBoolean("imminent") && !explicitCriticality)) continue;
                String key = row.optString("key");
                if (!"cpu".equals(key) && !"gpu".equals(key)) continue;
                double temperature = row.optDouble("temp", Double.NaN);
                if (!finite(temperature)) continue;
                double headroom = row.optDouble("headroom_c", Double.NaN);
                // A finite headroom decides criticality (0 or less), otherwise level 2 does; when
                // no counted row is critical the title says the limit is within 1 °C.
                anyCritical |= finite(headroom) ? headroom <= 0 : row.optInt("level") == 2;
                // An explicit JSON null model falls back to the default label instead of becoming
                // the text "null".
                String label = row.isNull("model") ? ""
                        : row.optString("model", "");
                if (label.isEmpty()) label = "cpu".equals(key) ? "ЦП" : "ГП";
                // Temperatures are rounded to whole degrees, so 95.6 shows as 96.
                parts.add(label + " " + Math.round(temperature) + " °C");
            }
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String active = preferences.getString(candidate.activeKey(), "");
        // Nothing to report: the active episode's notification is cancelled and its active entries
        // cleared, while seen and ack stay.
        if (parts.isEmpty()) {
            if (!active.isEmpty()) {
                manager.cancel(new Target(id, pc, active, OPEN).tag(), 1);
                preferences.edit().remove(candidate.activeKey())
                        .remove(candidate.activeAtKey()).apply();
            }
            return false;
        }
        // A new episode replaces the old one; the old notification's tag includes its episode, so
        // it must be cancelled explicitly.
        if (!active.isEmpty() && !candidate.episode.equals(active)) {
            manager.cancel(new Target(id, pc, active, OPEN).tag(), 1);
            preferences.edit().remove(candidate.activeKey())
                    .remove(candidate.activeAtKey()).apply();
        }
        // An acknowledged episode stays silent for its whole duration, but still counts as
        // handled.
        if (hasAcknowledgement(preferences, candidate)) return true;
        // Same episode as last posted: if the user dismissed it or it timed out it is not
        // reposted; otherwise it is reposted with fresh text, and setOnlyAlertOnce keeps it from
        // sounding again.
        if (candidate.episode.equals(preferences.getString(candidate.seenKey(), ""))) {
            boolean visible = false;
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (notification.getId() == 1 && candidate.tag().equals(notification.getTag())) {
                    visible = true;
                }
            }
            if (!visible) return true;
            // The episode is still shown: refresh its active time.
            preferences.edit().putLong(candidate.activeAtKey(), now).apply();
        } else if (!preferences.edit().putString(candidate.activeKey(), candidate.episode)
                .putString(candidate.seenKey(), candidate.episode)
                .putLong(candidate.activeAtKey(), now).commit()) {
            return false; // The new episode could not be saved.
        }
        // Makes sure the channel exists before the first post.
        channel(context);
        String detail = android.text.TextUtils.join(" · ", parts);
        String alertKind = anyCritical ? "критическая температура"
                : "до критической температуры ≤ 1 °C";
        Notification.Builder builder = PcNotifications.builder(context, CHANNEL)
                .setCategory(Notification.CATEGORY_ERROR)
                .setContentTitle(registeredName + " · " + alertKind)
                .setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setOnlyAlertOnce(true)
                .setContentIntent(intent(context, candidate, OPEN));
        // The 75-second timeout removes the notification when updates stop arriving; launchable
        // uses the same window.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setTimeoutAfter(NOTIFICATION_MS);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH).setSound(sound(context));
        }
        // The terminate action is offered only when the process entry has a positive pid, a
        // numeric start string and a name, and allows termination.
        JSONObject process = overlay.optJSONObject("process");
        if (process != null && process.optBoolean("can_terminate") && process.optInt("pid") > 0
                && process.opt("start") instanceof String
                && process.optString("start", "").matches("[0-9]{1,20}")
                && !process.optString("name", "").isEmpty()) {
            builder.addAction(new Notification.Action.Builder(null, "Ликвидировать",
                    intent(context, candidate, TERMINATE)).build());
        }
        Notification.Action.Builder acknowledge = new Notification.Action.Builder(null, "Всё ок",
                intent(context, candidate, ACKNOWLEDGE));
        builder.addAction(acknowledge.build());
        // The tag is unique per computer and episode, and notification id 1 is used throughout
        // this class.
        manager.notify(candidate.tag(), 1, builder.build());
        return true;
    }

    /**
     * Identifies one episode of one computer plus the requested action, and builds the preference
     * keys and notification tag from it. The keys depend only on id and pc, so one computer holds
     * at most one active episode at a time.
     */
    static final class Target {
        final String id, pc, episode, action;
        Target(String id, String pc, String episode, String action) {
            this.id = id; this.pc = pc; this.episode = episode; this.action = action;
        }
        private String scope() { return id + ":" + pc; }
        private String tag() { return id + ":thermal:" + pc + ":" + episode; }
        private String activeKey() { return "active:" + scope(); }
        private String activeAtKey() { return "active-time:" + scope(); }
        private String seenKey() { return "seen:" + scope(); }
        private String ackKey() { return "ack:" + scope(); }
    }

    public static final class Acknowledge extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Only the acknowledge action is handled here; open and terminate intents that arrive
            // at this receiver are ignored.
            Target target = fromIntent(context, intent);
            if (target != null && ACKNOWLEDGE.equals(target.action))
                ThermalNotifications.acknowledge(context, target);
        }
    }
}
