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
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start (README), not a test: Robolectric, the app's host here, creates ProbeApp; this starts
 * MainActivity from the launcher intent, creates the MonitorService that the app asks for, keeps
 * the main looper and its clock going with the wall clock for -Dseconds, and prints the screen
 * whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Moves Robolectric's clock on with the wall clock from the app's launch, as a device's runs. */
    static void keepUp() {
        for (long last = ProbeApp.launchTime; ; ) {
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread clock = new Thread(Start::keepUp);
        clock.setDaemon(true);
        clock.start();
        Host.launch();
        // -Dcmd.key stands in for the command key that a user enters in the monitor settings.
        unnamed.ProbeHelper.prefs.edit().putString("cmd_key", System.getProperty("cmd.key", "")).commit();
        boolean monitor = false;
        String shown = "";
        for (long end = ProbeApp.launchTime + Long.getLong("seconds", 60) * 1000; System.currentTimeMillis() < end; ) {
            Intent service = shadowOf(app).getNextStartedService();
            if (!monitor && service != null && service.getComponent().getClassName().equals(MonitorService.class.getName())) {
                Robolectric.buildService(MonitorService.class, service).create();
                monitor = true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity main = MainActivity.instance;
            if (main == null) continue;
            StringBuilder screen = new StringBuilder(main.summary.getText()).append('\n');
            for (int i = 0; i < main.res.getChildCount(); i++) {
                screen.append(((TextView) main.res.getChildAt(i)).getText()).append('\n');
            }
            screen.append(main.footer.getText());
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("==== " + (System.currentTimeMillis() - ProbeApp.launchTime) / 1000.0 + " s\n" + shown);
            }
        }
    }
}
