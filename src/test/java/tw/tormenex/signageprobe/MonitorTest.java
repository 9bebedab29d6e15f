package tw.tormenex.signageprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.CrashHandler;
import unnamed.ProbeHelper;
import unnamed.UploadQueue;

/** The monitor service, remote commands, boot and crash capture. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    Host host;
    Application app;

    @Before
    public void start() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    void await(String type) throws Exception {
        for (int i = 0; i < 200 && host.sent(type).isEmpty(); i++) Thread.sleep(50);
    }

    @Test
    public void serviceRunsForegroundSendsHeartbeatsAndKeepsItsAlarm() throws Exception {
        ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class).create();
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, c.get().getForegroundServiceType());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager().getServiceInfo(new ComponentName(app, MonitorService.class), 0).getForegroundServiceType());
        await("hb");
        Host.drain();
        JSONObject hb = host.sent("hb").get(0);
        assertTrue(hb.getJSONObject("metrics").has("uptime_s"));
        assertEquals("text/plain; charset=utf-8", host.posts.get(0)[1]);
        c.destroy();
        MonitorService.runHeartbeatAndPoll();
        Host.drain();
        assertEquals(1, host.sent("hb").size());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        Host.idle(0);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** A command signed with the key "box-key", as the operator sends it. */
    static String command(String id, long time, String dev, String cmd) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("box-key".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal((dev + "\n" + cmd).getBytes("UTF-8"))) sig.append(String.format("%02x", b));
        String message = new JSONObject().put("dev", dev).put("cmd", cmd).put("sig", sig).toString();
        return new JSONObject().put("id", id).put("time", time).put("event", "message").put("message", message) + "\n";
    }

    @Test
    public void commandsArePolledCarriedOutAndAcked() throws Exception {
        MainActivity main = Host.launch();
        Host.finishChecks(main);
        shadowOf(main).clearNextStartedActivities();
        long now = System.currentTimeMillis() / 1000;
        String dev = ProbeHelper.prefs.getString("dev", "");
        ProbeHelper.prefs.edit().putString("cmd_key", "box-key").commit();
        String unsigned = new JSONObject().put("dev", "*").put("cmd", "burnin_stop").toString();
        host.answers.put("/YOUR_CMD_TOPIC/json", command("c1", now, "*", "ping")
                + command("c2", now, dev, "reboot")
                + command("c3", now - 90_000, "*", "ping")
                + command("c4", now, "another-box", "ping")
                + command("c5", now, dev, "set_hb 7")
                + command("c6", now, "*", "burnin_start 2")
                + command("c7", now, "*", "open_url https://example.com/page")
                + new JSONObject().put("id", "c8").put("time", now).put("event", "message").put("message", unsigned) + "\n");
        MonitorService.runHeartbeatAndPoll();
        Host.drain();
        Map<String, JSONObject> acks = new HashMap<>();
        for (JSONObject a : host.sent("cmd_ack")) acks.put(a.getString("id"), a);
        assertEquals("pong", acks.get("c1").getString("status"));
        assertEquals("not whitelisted", acks.get("c2").getString("reason"));
        assertEquals("expired >24h", acks.get("c3").getString("reason"));
        assertFalse(acks.containsKey("c4"));
        assertEquals("ok", acks.get("c5").getString("status"));
        assertEquals(7, ProbeHelper.prefs.getInt("hb_minutes", 5));
        assertTrue(ProbeHelper.prefs.getLong("burn_end", 0) > System.currentTimeMillis() + 7_100_000L);
        assertEquals("bad signature", acks.get("c8").getString("reason"));
        assertEquals("c8", ProbeHelper.prefs.getString("cmd_cursor", ""));

        Host.idle(0);
        Intent url = shadowOf(main).getNextStartedActivity();
        assertEquals("url", url.getStringExtra("mode"));
        TestActivity t = Robolectric.buildActivity(TestActivity.class, url).setup().get();
        assertEquals("https://example.com/page", shadowOf(t.webView).getLastLoadedUrl());
    }

    @Test
    public void bootIsCountedOncePerBootAndStartsMonitorAndScreen() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(0);
        assertEquals(1, ProbeHelper.prefs.getInt("boot", 0));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(0);
        assertEquals(2, ProbeHelper.prefs.getInt("boot", 0));
        assertEquals(2, ProbeHelper.readFile("boots.jsonl", "").split("\n").length);
        Host.drain();
        assertEquals(2, host.sent("boot").size());
        assertEquals(2, host.sent("boot").get(1).getInt("boot"));
    }

    @Test
    public void crashIsStoredAndSentAtTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(h instanceof CrashHandler);
        h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(new JSONObject(ProbeHelper.readFile("crash.json", "")).getString("error").contains("boom"));
        assertTrue(ProbeHelper.prefs.getString("last_crash", "").contains("boom"));
        Robolectric.buildActivity(MainActivity.class).create();
        Host.drain();
        assertEquals("", ProbeHelper.readFile("crash.json", "x"));
        assertTrue(host.sent("crash").get(0).getJSONObject("crash").getString("error").contains("boom"));
        assertEquals(0, UploadQueue.queueSize());
    }
}
