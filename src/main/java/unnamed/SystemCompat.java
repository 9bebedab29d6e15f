/*
 * Thin static wrappers for permission checks, permission requests and idle alarms.
 */
package unnamed;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;

import tw.tormenex.signageprobe.MainActivity;

public abstract class SystemCompat {
    public static int checkStoragePermission(MainActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermissions(MainActivity activity, String[] perms) {
        // Request codes 42 and 50 separate the storage request from the notification request in
        // the result callback.
        activity.requestPermissions(perms, 42);
    }

    public static int checkNotificationPermission(MainActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestNotificationPermissions(MainActivity activity, String[] perms) {
        activity.requestPermissions(perms, 50);
    }

    /**
     * Both alarms use the elapsed-realtime clock and wake the device, so when counts from boot.
     * The first may be deferred by the system, while the second is exact, even in idle.
     */
    public static void scheduleIdleAlarm(AlarmManager alarms, long when, PendingIntent pi) {
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
    }

    public static void scheduleExactIdleAlarm(AlarmManager alarms, long when, PendingIntent pi) {
        alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
    }
}
