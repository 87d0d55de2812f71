package com.belvalor.pcmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/**
 * The status bar's part: tells what the app posts, updates and cancels, and taps a notification
 * or one of its actions as the system does. Used by the start and by the tests that tap.
 */
final class StatusBar {
    private final Context context;
    private final NotificationManager manager;
    /** What was shown at the last look, by "tag|id". */
    private Map<String, StatusBarNotification> shown = new HashMap<>();

    StatusBar(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
    }

    /** Each notification posted, updated or cancelled since the last call, as one JSON line. */
    List<JSONObject> changes() throws Exception {
        List<JSONObject> changes = new ArrayList<>();
        Map<String, StatusBarNotification> now = new HashMap<>();
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            String key = item.getTag() + "|" + item.getId();
            now.put(key, item);
            StatusBarNotification before = shown.remove(key);
            if (before == null || before.getNotification() != item.getNotification()) changes.add(describe(item));
        }
        for (StatusBarNotification gone : shown.values()) {
            changes.add(new JSONObject().put("notification", gone.getId()).put("tag", tag(gone)).put("cancelled", true));
        }
        shown = now;
        return changes;
    }

    private JSONObject describe(StatusBarNotification item) throws Exception {
        Notification notification = item.getNotification();
        JSONArray actions = new JSONArray();
        if (notification.actions != null) for (Notification.Action action : notification.actions) actions.put(String.valueOf(action.title));
        JSONObject line = new JSONObject().put("notification", item.getId()).put("tag", tag(item))
            .put("channel", notification.getChannelId())
            .put("title", text(notification, Notification.EXTRA_TITLE)).put("text", text(notification, Notification.EXTRA_TEXT))
            .put("actions", actions);
        RemoteViews custom = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
        if (custom != null) {
            List<String> texts = new ArrayList<>();
            collect(custom.apply(context, new FrameLayout(context)), texts);
            line.put("views", new JSONArray(texts));
        }
        return line;
    }

    private static Object tag(StatusBarNotification item) {
        return item.getTag() == null ? JSONObject.NULL : item.getTag();
    }

    private static Object text(Notification notification, String extra) {
        CharSequence text = notification.extras.getCharSequence(extra);
        return text == null ? JSONObject.NULL : text.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The active notification with that id and tag (any tag when tag is null), or null. */
    StatusBarNotification find(int id, String tag) {
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            if (item.getId() == id && (tag == null || tag.equals(item.getTag()))) return item;
        }
        return null;
    }

    /**
     * Taps the notification (action null) or its action of that title, as the system does: the
     * intent is sent (MainActivity, which is singleTask, gets an activity intent as a new intent),
     * and a tapped notification that cancels itself on tap is cancelled. Returns false where the
     * notification has no such action or no content intent.
     */
    boolean tap(StatusBarNotification item, String action, ActivityController<MainActivity> main) throws Exception {
        Notification notification = item.getNotification();
        PendingIntent pending = action == null ? notification.contentIntent : null;
        if (action != null && notification.actions != null) {
            for (Notification.Action candidate : notification.actions) {
                if (action.contentEquals(candidate.title)) pending = candidate.actionIntent;
            }
        }
        if (pending == null) return false;
        Intent intent = shadowOf(pending).getSavedIntent();
        if (shadowOf(pending).isActivity() && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            main.newIntent(intent);
        } else {
            pending.send();
        }
        if (action == null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(item.getTag(), item.getId());
        return true;
    }
}
