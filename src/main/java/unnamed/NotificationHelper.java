/*
 * Builds notifications and their channel on the shared channel id "monitor" at low importance, and
 * starts a service in foreground mode.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import tw.tormenex.signageprobe.MonitorService;

public abstract class NotificationHelper {

    public static Notification.Builder newNotificationBuilder(MonitorService context) {
        // The id must match the one in createChannel for the notification to show.
        return new Notification.Builder(context, "monitor");
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("monitor", "範例宮看板監測", NotificationManager.IMPORTANCE_LOW);
    }

    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
