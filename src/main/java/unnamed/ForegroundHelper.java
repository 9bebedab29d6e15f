package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import tw.tormenex.signageprobe.MonitorService;

public abstract class ForegroundHelper {
    public static void startForegroundNotification(MonitorService service, Notification n) {
        // The notification id must be nonzero for startForeground. The type is specialUse, which
        // has no time limit, as the monitor runs for as long as the box does.
        service.startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
