package unnamed;

import android.app.Notification;

import tw.tormenex.signageprobe.MonitorService;

public abstract class ForegroundHelper {
    public static void startForegroundNotification(MonitorService service, Notification n) {
        // The notification id must be nonzero for startForeground.
        service.startForeground(1, n, 2048);
    }
}
