/*
 * Self-reposting tick chosen by mode: mode 0 refreshes the activity's results every 3 s, and any
 * other mode writes the current elapsed-realtime clock into ProbeApp.startElapsed every 1 s on the
 * given handler.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import tw.tormenex.signageprobe.MainActivity;
import tw.tormenex.signageprobe.ProbeApp;

public final class MonitorTick implements Runnable {
    public final int mode;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // Once the activity is marked dead, the task stops reposting itself.
                if (!activity.dead) {
                    activity.refreshResults();
                    activity.handler.postDelayed(this, 3000L);
                }
                return;
            default:
                ProbeApp.startElapsed = SystemClock.elapsedRealtime();
                ((Handler) target).postDelayed(this, 1000L);
                return;
        }
    }

    public MonitorTick(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final Object target;
}
