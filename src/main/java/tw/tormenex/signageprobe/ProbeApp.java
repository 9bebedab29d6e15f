/*
 * Sets up process-wide state at start: prefs through ProbeHelper, a one-time first_seen_epoch, the
 * launch time, a crash handler that receives the previous default handler, and a MonitorTick
 * posted to the main looper.
 */
package tw.tormenex.signageprobe;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import unnamed.MonitorTick;
import unnamed.CrashHandler;
import unnamed.ProbeChecks;
import unnamed.ProbeHelper;

public class ProbeApp extends Application {
    public static volatile boolean foreground = false;
    public static volatile long startElapsed = SystemClock.elapsedRealtime();
    public static long launchTime;

    @Override public final void onCreate() {
        super.onCreate();
        ProbeHelper.init(this);
        // Because of the contains check, first_seen_epoch is written once and kept across later
        // launches.
        if (!ProbeHelper.prefs.contains("first_seen_epoch")) {
            ProbeHelper.prefs.edit().putLong("first_seen_epoch", ProbeChecks.getBootCount()).commit();
        }
        launchTime = System.currentTimeMillis();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(prev));
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new MonitorTick(h, 1));
    }
}
