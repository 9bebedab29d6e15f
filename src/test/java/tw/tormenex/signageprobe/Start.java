package tw.tormenex.signageprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README), not a test: Robolectric, the app's host here, creates ProbeApp; this starts
 * MainActivity from the launcher intent, creates the MonitorService that the app asks for, keeps
 * the main looper and its clock going with the wall clock for -Dseconds, and prints the screen
 * whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Moves the main looper's clock on by the wall-clock time since last, as a device's runs. */
    static long keepUp(long last) {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        return now;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long clock = keepUp(ProbeApp.launchTime);
        Host.launch();
        // -Dcmd.key stands in for the command key that a user enters in the monitor settings.
        unnamed.ProbeHelper.prefs.edit().putString("cmd_key", System.getProperty("cmd.key", "")).commit();
        boolean monitor = false;
        String shown = "";
        for (long end = clock + Long.getLong("seconds", 60) * 1000; clock < end; ) {
            Intent service = shadowOf(app).getNextStartedService();
            if (!monitor && service != null && service.getComponent().getClassName().equals(MonitorService.class.getName())) {
                Robolectric.buildService(MonitorService.class, service).create();
                monitor = true;
            }
            Thread.sleep(100);
            clock = keepUp(clock);
            MainActivity main = MainActivity.instance;
            if (main == null) continue;
            StringBuilder screen = new StringBuilder(main.summary.getText()).append('\n');
            for (int i = 0; i < main.res.getChildCount(); i++) {
                screen.append(((TextView) main.res.getChildAt(i)).getText()).append('\n');
            }
            screen.append(main.footer.getText());
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("==== " + (clock - ProbeApp.launchTime) / 1000.0 + " s\n" + shown);
            }
        }
    }
}
