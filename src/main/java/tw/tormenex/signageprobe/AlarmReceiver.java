/*
 * On any broadcast it receives, initializes ProbeHelper and then starts the monitor service,
 * without checking the intent's action.
 */
package tw.tormenex.signageprobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ProbeHelper;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ProbeHelper.init(context);
        MonitorService.startMonitor(context);
    }
}
