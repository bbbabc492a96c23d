/*
 * Shows a new-message notification that opens MsgActivity, using the sound and vibration switches
 * stored in the "app" preferences. Every call first posts a refresh event on the EventBus, even
 * when the text is empty and no notification follows. Before posting, all of the app's earlier
 * notifications are cancelled, so only the latest is visible, although the id still increases with
 * each call.
 */
package com.seldarex.venus.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.home.sidebar.MsgActivity;

import de.greenrobot.event.EventBus;

public class NotificationHelper {
    private int notificationId = 0;
    private static NotificationHelper instance;

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Both switches default to on when they have never been stored.
     */
    private static boolean isSoundEnabled(Context context) {
        return getPrefs(context).getBoolean("notify_sound", true);
    }

    private static boolean isVibrateEnabled(Context context) {
        return getPrefs(context).getBoolean("notify_vibrate", true);
    }

    private static SharedPreferences getPrefs(Context context) {
        return PrefsHelper.getPrefs(context, "app");
    }

    public void showNotification(Context context, String title, String text, String number, ApiModels.UserBrief user) {
        if (context == null) {
            return;
        }
        Events.RefreshEvent event = new Events.RefreshEvent();
        event.type = 100;
        EventBus.getDefault().post(event);

        if (TextUtils.isEmpty(text)) {
            return;
        }


        Intent intent = new Intent(context, MsgActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes screens above an
        // existing MsgActivity instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Lights are always on; sound and vibration are ORed in as bits only when their switches
        // are enabled.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (isSoundEnabled(context)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (isVibrateEnabled(context)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(number)
                .setContentIntent(pendingIntent);


        NotificationManager service = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        service.cancelAll();
        service.notify(notificationId++, builder.build());
    }
}
