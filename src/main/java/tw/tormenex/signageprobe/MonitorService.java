/*
 * Keeps a monitoring foreground service running and drives an alarm-based cycle that sends
 * heartbeats, polls a remote topic for signed commands and flushes the upload queue. startMonitor
 * sets the alarm before starting the service, and runHeartbeatAndPoll and onDestroy both set it
 * again, so the alarm chain continues whether or not the service is running. Due times and the
 * command cursor live in ProbeHelper.prefs, which all the static methods share. While the service
 * runs, onCreate also starts a 15-second repeating task on the shared scheduler, and onDestroy
 * cancels it.
 */
package tw.tormenex.signageprobe;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Command;
import unnamed.ForegroundHelper;
import unnamed.NotificationHelper;
import unnamed.ProbeChecks;
import unnamed.ProbeHelper;
import unnamed.ProbeTask;
import unnamed.SystemCompat;
import unnamed.UploadQueue;

public class MonitorService extends Service {
    /**
     * Static, so one scheduler thread is shared by every service instance; onDestroy cancels only
     * the future and never shuts the executor down, so a later onCreate can reuse it.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Stays null if onCreate returned early after failing to go foreground, which is why onDestroy
     * checks it.
     */
    public ScheduledFuture heartbeatFuture;

    public static void startMonitor(Context ctx) {
        // The alarm is set first, so it is in place even if starting the service below throws.
        scheduleHeartbeat();
        try {
            Intent si = new Intent(ctx, MonitorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.startForegroundCompat(ctx, si);
            else ctx.startService(si);
        } catch (Exception e) {
            // A failed start is recorded under service_error and ProbeTask(3) is queued on the
            // upload executor, instead of the exception reaching the caller.
            ProbeHelper.prefs.edit().putString("service_error", e.toString()).apply();
            UploadQueue.executor.execute(new ProbeTask(3));
        }
    }

    public static void scheduleHeartbeat() {
        Context ctx = ProbeHelper.appContext;
        // Without the application context no alarm can be built, so the call does nothing.
        if (ctx == null) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent hi = new Intent(ctx, AlarmReceiver.class);
        // Request code 1 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call, and
        // AlarmManager replaces an alarm set with an equal PendingIntent, so only one alarm stays
        // pending.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, hi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The delay is hb_minutes in ms, capped at two minutes: the default 5 gives 300000, capped
        // to 120000, while hb_minutes 1 gives 60000. The cap matches the 120-second command poll
        // interval.
        long at = SystemClock.elapsedRealtime() + Math.min(120_000L, (long) ProbeHelper.prefs.getInt("hb_minutes", 5) * 60_000L);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                SystemCompat.scheduleIdleAlarm(am, at, pi);
                ProbeHelper.prefs.edit().putString("alarm_status", "精確鬧鐘未授權，使用非精確鬧鐘").apply();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SystemCompat.scheduleExactIdleAlarm(am, at, pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            // Scheduling failures go to alarm_status instead of being thrown, so callers such as
            // onDestroy always run to the end.
            ProbeHelper.prefs.edit().putString("alarm_status", e.toString()).apply();
        }
    }

    /**
     * Heartbeat and poll have separate wall-clock due times, and their defaults of 0 make both due
     * on the first call. A call before either is due only flushes the queue and re-arms the alarm.
     */
    public static void runHeartbeatAndPoll() {
        long now = System.currentTimeMillis();
        if (now >= ProbeHelper.prefs.getLong("next_hb", 0)) {
            // The next due time is committed synchronously before the heartbeat is built, so a
            // second call in the same window does not send another one.
            ProbeHelper.prefs.edit().putLong("next_hb", now + (long) ProbeHelper.prefs.getInt("hb_minutes", 5) * 60_000L).commit();
            JSONObject hb = ProbeHelper.buildEnvelope("hb");
            // If metric collection throws, the heartbeat is still enqueued, just without metrics.
            try { hb.put("metrics", ProbeChecks.collectMetrics()); } catch (Exception ignored) {}
            UploadQueue.enqueue(hb);
        }
        if (now >= ProbeHelper.prefs.getLong("next_poll", 0)) {
            ProbeHelper.prefs.edit().putLong("next_poll", now + 120_000L).commit();
            try {
                String since = ProbeHelper.prefs.getString("cmd_cursor", "");
                if (since.isEmpty()) since = "all";
                String resp = UploadQueue.httpRequest(ProbeHelper.ntfy("/YOUR_CMD_TOPIC/json?poll=1&since=") + URLEncoder.encode(since, "UTF-8"), "GET", null);
                // The response holds one JSON object per line. A line that is not JSON throws to
                // the outer catch, which ends this poll, records poll_status and leaves the cursor
                // where it was.
                for (String line : resp.split("\n")) {
                    if (line.isEmpty()) continue;
                    JSONObject ev = new JSONObject(line);
                    if (!"message".equals(ev.optString("event"))) continue;
                    String id = ev.optString("id");
                    try {
                        JSONObject payload = new JSONObject(ev.optString("message"));
                        String dev = payload.optString("dev");
                        String myDev = ProbeHelper.prefs.getString("dev", "");
                        // A dev of * targets every device; any other value must equal this
                        // device's stored dev, or no ack is sent.
                        if (dev != null && (dev.equals("*") || dev.equals(myDev))) {
                            JSONObject ack = ProbeHelper.buildEnvelope("cmd_ack");
                            ack.put("id", id);
                            try {
                                // Only commands signed with this device's command key (monitor
                                // settings) are carried out: sig is the hex HMAC-SHA256 of dev, a
                                // newline and cmd.
                                String key = ProbeHelper.prefs.getString("cmd_key", "");
                                if (key.isEmpty()) throw new IllegalArgumentException("bad signature");
                                Mac mac = Mac.getInstance("HmacSHA256");
                                mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
                                StringBuilder sig = new StringBuilder();
                                // Each MAC byte becomes two lowercase hex digits (0x0a gives 0a),
                                // so the 32-byte MAC becomes 64 characters; a signature written in
                                // uppercase hex will not match.
                                for (byte b : mac.doFinal((dev + "\n" + payload.optString("cmd")).getBytes("UTF-8"))) sig.append(String.format(Locale.US, "%02x", b));
                                if (!MessageDigest.isEqual(sig.toString().getBytes("UTF-8"), payload.optString("sig").getBytes("UTF-8"))) throw new IllegalArgumentException("bad signature");
                                long ts = ev.optLong("time", 0);
                                // time is in seconds. A missing time defaults to 0 and is
                                // therefore always expired, and a message 90000 s old exceeds
                                // 86400 and is rejected.
                                if (System.currentTimeMillis() / 1000L - ts > 86400L) throw new IllegalArgumentException("expired >24h");
                                Command cmd = ProbeChecks.parseCommand(payload.optString("cmd"));
                                String status = ProbeHelper.handleCommand(cmd);
                                ack.put("cmd", cmd.name);
                                ack.put("status", status);
                            } catch (Exception e) {
                                // Any failure above, whether signature, age, parsing or handling,
                                // becomes a rejected ack carrying the exception message, so every
                                // message addressed to this device gets a reply.
                                ack.put("status", "rejected");
                                ack.put("reason", e.getMessage());
                            }
                            UploadQueue.enqueue(ack);
                        }
                    } catch (JSONException e) {
                        // 非 JSON 指令訊息，忽略
                    }
                    // The cursor moves past every message event with an id, whether it was
                    // handled, rejected, addressed elsewhere or not JSON, so the next poll does
                    // not fetch it again.
                    if (!id.isEmpty()) ProbeHelper.prefs.edit().putString("cmd_cursor", id).commit();
                }
            } catch (Exception e) { ProbeHelper.prefs.edit().putString("poll_status", e.getClass().getSimpleName()).apply(); }
        }
        // The queue is flushed on every call, even when nothing was due, and then the alarm is
        // re-armed to keep the cycle going.
        UploadQueue.flushQueue();
        scheduleHeartbeat();
    }

    @Override public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationHelper.createChannel();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        Intent ti = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, ti, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationHelper.newNotificationBuilder(this) : new Notification.Builder(this);
        Notification notification = b.setContentTitle("範例寺看板監測中")
                .setContentText("每 5 分鐘心跳 · 點擊開啟檢測")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setOngoing(true).setContentIntent(pi).build();
        try {
            // Android 14 (API 34) and later go through ForegroundHelper; older releases use
            // notification id 1.
            if (Build.VERSION.SDK_INT >= 34) ForegroundHelper.startForegroundNotification(this, notification);
            else startForeground(1, notification);
        } catch (Exception e) {
            // 無法轉前景：記錄錯誤並停止服務
            ProbeHelper.prefs.edit().putString("service_error", e.toString()).apply();
            stopSelf();
            // Returning here skips the crash upload and the repeating task.
            return;
        }
        UploadQueue.sendPendingCrash();
        // ProbeTask(2) runs at once and then every 15 s on the shared scheduler thread until
        // onDestroy cancels it.
        heartbeatFuture = scheduler.scheduleAtFixedRate(new ProbeTask(2), 0, 15, TimeUnit.SECONDS);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * read.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    // 前景服務逾時：收下前景通知並停止服務
    @Override public final void onTimeout(int startId) {
        stopForeground(true);
        stopSelf();
    }

    @Override public final void onTimeout(int startId, int fgsType) {
        stopForeground(true);
        stopSelf();
    }

    @Override public final void onDestroy() {
        // cancel(false) lets a run already in progress finish instead of interrupting it.
        if (heartbeatFuture != null) heartbeatFuture.cancel(false);
        scheduleHeartbeat(); // 服務結束時仍重新排定鬧鐘
        super.onDestroy();
    }

    @Override public final IBinder onBind(Intent intent) { return null; }
}
