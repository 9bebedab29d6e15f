/*
 * Handles boot broadcasts by recording each boot once, queueing a boot event for upload and
 * appending it to a local log. It then starts the monitor service and brings up the main screen.
 */
package tw.tormenex.signageprobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.json.JSONObject;

import unnamed.ProbeChecks;
import unnamed.ProbeHelper;
import unnamed.UploadQueue;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Accepts normal, locked (direct-boot) and two quick-boot power-on actions; any other
        // action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action) || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
            ProbeHelper.init(context);
            long id = ProbeChecks.getBootCount();
            // Comparing the stored boot id with the current one counts a boot once, even when
            // several of these actions arrive for it; the Long.MIN_VALUE default makes the first
            // boot count.
            if (ProbeHelper.prefs.getLong("boot_epoch", Long.MIN_VALUE) != id) {
                int n = ProbeHelper.prefs.getInt("boot", 0) + 1;
                long elapsed = SystemClock.elapsedRealtime();
                String now = ProbeHelper.timestamp();
                ProbeHelper.prefs.edit().putLong("boot_epoch", id).putInt("boot", n).putLong("boot_elapsed", elapsed).putString("boot_time", now).commit();
                JSONObject e = ProbeHelper.buildEnvelope("boot");
                try {
                    // Uptime in seconds, e.g. 45300 ms gives 45.3.
                    e.put("boot", n).put("autostart_s", elapsed / 1000.0).put("action", action);
                } catch (Exception ignored) {
                }
                UploadQueue.enqueue(e);
                String old = ProbeHelper.readFile("boots.jsonl", "");
                // Past 64000 chars, drops everything up to the first newline at or after index
                // length-60000, keeping about the last 60000 chars as whole lines; if none is
                // found, indexOf gives -1 and all is kept.
                if (old.length() > 64000) {
                    old = old.substring(old.indexOf('\n', old.length() - 60000) + 1);
                }
                ProbeHelper.writeFile("boots.jsonl", old + e + "\n");
            }
            MonitorService.startMonitor(context);
            try {
                // NEW_TASK is needed to start an activity from a receiver; a refused start is
                // stored under boot_ui_error.
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (Exception e) {
                ProbeHelper.prefs.edit().putString("boot_ui_error", e.toString()).apply();
            }
        }
    }
}
