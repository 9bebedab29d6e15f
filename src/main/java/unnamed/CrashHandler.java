package unnamed;

import android.util.Log;

/**
 * Stores an uncaught exception in crash.json and last_crash, then hands it on. UploadQueue
 * sends crash.json as a crash envelope at the next start.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            String ts = ProbeHelper.timestamp();
            ProbeHelper.writeFile("crash.json", ProbeHelper.toJson("ts", ts, "thread", t.getName(), "error", e.toString(), "stack", Log.getStackTraceString(e)).toString());
            ProbeHelper.prefs.edit().putString("last_crash", ts + " " + e).commit();
        } catch (Throwable ignored) {
        }
        if (previous != null) previous.uncaughtException(t, e);
    }
}
