package unnamed;

import android.app.Notification;

import tw.tormenex.signageprobe.MonitorService;

public abstract class ForegroundHelper {
    public static void startForegroundNotification(MonitorService service, Notification n) {
        // The notification id must be nonzero for startForeground. The type is specialUse
        // (0x40000000), which has no time limit, as the monitor runs for as long as the box does.
        service.startForeground(1, n, 0x40000000);
    }
}
