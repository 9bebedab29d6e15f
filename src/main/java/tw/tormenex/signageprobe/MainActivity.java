/*
 * Hosts the compatibility test screen: it builds a scrolling result list with action buttons, runs
 * the automatic checks on one background thread and renders the rows that ProbeChecks stores.
 * startChecks resets the rows and queues a run, while the running, burnPending and reloadPending
 * flags defer requests that arrive during a run. handlePendingUi replays one request left in
 * preferences under pending_ui and pending_arg. ProbeHelper.init must come before any preference
 * access, and onCreate does it first. Reports combine the stored rows and the burn-in log and go
 * to Downloads, falling back to app storage when that fails or storage permission is refused.
 */
package tw.tormenex.signageprobe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ClickDispatcher;
import unnamed.MainTask;
import unnamed.MonitorTick;
import unnamed.ProbeChecks;
import unnamed.ProbeHelper;
import unnamed.ProbeTask;
import unnamed.ProbeWebView;
import unnamed.SystemCompat;
import unnamed.UploadQueue;

public class MainActivity extends Activity {
    /**
     * Last created or resumed activity; onDestroy clears it only if it still points to this one.
     */
    public static MainActivity instance;
    /** Sticky immersive full screen: the system bars stay hidden, and the layout takes their room. */
    public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * Main-thread handler that runs the polls task posted in onCreate; all its callbacks are
     * removed in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so check runs queued here execute one at a time; shutdownNow in onDestroy
     * interrupts it.
     */
    public final ExecutorService pool = Executors.newSingleThreadExecutor();
    public final MonitorTick polls = new MonitorTick(this, 0);
    public ScrollView sv;
    public LinearLayout menu;
    public LinearLayout bin;
    public LinearLayout res;
    public TextView summary;
    public TextView footer;
    public ProbeWebView webProbe;
    /**
     * True while an automatic check run is in progress; while set, new runs, burn-in and reload
     * requests are deferred through the pending flags.
     */
    public boolean running;
    public boolean burnPending;
    public boolean reloadPending;
    public boolean dead;
    public SurfaceView surface;

    /**
     * validateRows runs first, and any exception it throws reaches the caller; then each stored
     * row adds a block of title, status and value, followed by the raw burn-in log.
     */
    public static String report() {
        ProbeChecks.validateRows(ProbeChecks.strictCheck);
        StringBuilder b = new StringBuilder("示範商店廣告機適配報告\n").append(ProbeHelper.timestamp()).append(" ID=").append(ProbeHelper.prefs.getString("dev", "")).append(" App=0.1.1\n總結：").append(ProbeChecks.getSummary()).append("\n");
        JSONArray a = ProbeChecks.loadRows();
        for(int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            b.append("\n").append(o.optString("title")).append(" [").append(o.optString("status")).append("]\n").append(o.optString("value")).append("\n");
        }
        b.append("\nBurn-in samples\n").append(ProbeHelper.readFile("burnin.jsonl", ""));
        return b.toString();
    }

    /**
     * Adds a full-width button whose click goes through a ClickDispatcher wrapping the given task.
     */
    public final void addButton(LinearLayout p, String s, Runnable r) {
        Button x = new Button(this);
        x.setText(s);
        x.setTextSize(18);
        x.setAllCaps(false);
        x.setOnClickListener(new ClickDispatcher(r, 0));
        p.addView(x, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Records real screen size, density, refresh rate and orientation in row 6 as pass. Row 11 is
     * pass only when both FLAG_KEEP_SCREEN_ON and the sticky immersive bit are set, otherwise
     * warn.
     */
    public final void showDisplayInfo() {
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(m);
        String info = (m.widthPixels + "×" + m.heightPixels + " px density=" + m.density + " dpi=" + m.densityDpi + " refresh=" + getWindowManager().getDefaultDisplay().getRefreshRate() + "Hz orientation=" + getResources().getConfiguration().orientation);
        ProbeChecks.saveRow(6, "pass", info);
        boolean keep = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        int vis = getWindow().getDecorView().getSystemUiVisibility();
        boolean immersive = (vis & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Whether lock task is permitted is only reported here and does not affect the row's
        // status.
        String visual = "immersive flags=" + vis + " KEEP_SCREEN_ON=" + keep + " lockTaskPermitted=" + dpm.isLockTaskPermitted(getPackageName()) + "；畫面效果請人工確認／画面效果请人工确认";
        ProbeChecks.saveRow(11, keep && immersive ? "pass" : "warn", visual);
    }

    /**
     * Rebuilds the whole view tree and replaces the content view, so every earlier view, including
     * the old result list, is dropped.
     */
    public final void ui() {
        sv = new ScrollView(this);
        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(16,16,16,16);
        menu.setBackgroundColor(Color.WHITE);
        sv.addView(menu);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height gives the scroll area all the space the footer leaves.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        footer = label("", 14);
        footer.setBackgroundColor(Color.BLACK);
        footer.setTextColor(Color.WHITE);
        // Capped at four lines with an ellipsis, so long error strings cannot push the list off
        // screen.
        footer.setMaxLines(4);
        footer.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        ImageView paw = new ImageView(this);
        paw.setImageResource(R.drawable.paw_mark);
        menu.addView(paw, new LinearLayout.LayoutParams(80,80));
        TextView title = label("示範商店｜廣告機適配測試", 30);
        title.setBackgroundColor(Color.rgb(255,106,0));
        menu.addView(title);
        summary = label("總結：檢測中／检测中", 28);
        menu.addView(summary);
        // bin is emptied by startChecks at each new run; res holds the rendered rows.
        bin = new LinearLayout(this);
        bin.setOrientation(LinearLayout.VERTICAL);
        menu.addView(bin);
        res = new LinearLayout(this);
        res.setOrientation(LinearLayout.VERTICAL);
        menu.addView(res);
        addButton(menu,"設為桌面啟動器測試／设为桌面启动器测试", new MainTask(this, 11));
        addButton(menu,"螢幕純色測試／屏幕纯色测试", new MainTask(this, 14));
        addButton(menu,"觸控測試／触控测试", new MainTask(this, 0));
        addButton(menu,"左／右聲道測試／左右声道测试", new MainTask(this, 1));
        addButton(menu,"螢幕固定測試／屏幕固定测试", new MainTask(this, 2));
        addButton(menu,"結束螢幕固定／结束屏幕固定", new MainTask(this, 3));
        addButton(menu,"開始 8 小時燒機／开始8小时老化测试", new MainTask(this, 4));
        addButton(menu,"停止燒機／停止老化测试", new ProbeTask(1));
        addButton(menu,"重新檢測／重新检测", new MainTask(this, 5));
        addButton(menu,"儲存報告／保存报告", new MainTask(this, 6));
        addButton(menu,"立即回報／立即上报", new MainTask(this, 12));
        addButton(menu,"監測設定／监测设置", new MainTask(this, 13));
        // Fills res at once from the stored rows.
        refreshResults();
    }

    public final void open(String mode, String url) {
        startActivity(new Intent(this, TestActivity.class).putExtra("mode", mode).putExtra("url", url));
    }

    /**
     * Consumes one deferred UI request from preferences. It returns true for any non-empty action,
     * including one that matches no case, so onCreate then skips its own startChecks.
     */
    public final boolean handlePendingUi() {
        String action = ProbeHelper.prefs.getString("pending_ui", "");
        if(action.isEmpty()) {
            return false;
        }
        String url = ProbeHelper.prefs.getString("pending_arg", "");
        // The keys are removed with commit before dispatch, so a later onCreate or onNewIntent
        // does not handle the same request again.
        ProbeHelper.prefs.edit().remove("pending_ui").remove("pending_arg").commit();
        switch(action) {
            case "burnin":
                if(running) {
                    burnPending = true;
                } else {
                    open("burnin", "");
                }
                break;
            case "open_url":
                open("url", url);
                break;
            case "reload":
                if(sv != null) {
                    sv.smoothScrollTo(0, 0);
                }
                // During a run, reload is only flagged; otherwise the UI is rebuilt and a new run
                // started.
                if(running) {
                    reloadPending = true;
                } else {
                    ui();
                    startChecks();
                }
                break;
            case "report":
                // If a run is active, startChecks only sets reloadPending.
                startChecks();
                break;
        }
        return true;
    }

    /**
     * Redraws the result list from the stored rows; a null res means ui() has not run yet.
     */
    public final void refreshResults() {
        if(res == null) {
            return;
        }
        // Outside a run, row 12 (burn-in) is re-derived: pass when the status text contains
        // "completed", otherwise pending.
        if(!running) {
            String st = "需人工：按開始 8 小時燒機，結束後查看影片、溫度、記憶體及重啟紀錄／开始8小时老化测试后检查播放、温度、内存及重启记录\n" + ProbeChecks.getBurnInStatus();
            ProbeChecks.saveRow(12, st.contains("completed") ? "pass" : "pending", st);
        }
        summary.setText("總結：" + ProbeChecks.getSummary() + (running ? " · 檢測中／检测中" : ""));
        res.removeAllViews();
        JSONArray a = ProbeChecks.loadRows();
        for(int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            String st = o.optString("status");
            // Any status other than pass, warn or fail, including running, shows as awaiting
            // manual confirmation.
            st = st.equals("pass") ? "✅ 通過／通过" : st.equals("warn") ? "⚠️ 注意" : st.equals("fail") ? "❌ 失敗／失败" : "⏳ 待人工確認／待人工确认";
            TextView title = label((i + 1) + ". " + o.optString("title") + " · " + st, 22);
            // Alternating backgrounds tell adjacent rows apart.
            title.setBackgroundColor(i % 2 == 0 ? 0xffeeeeee : 0xffffeee0);
            res.addView(title);
            TextView value = label(o.optString("value"), 17);
            value.setTextIsSelectable(true);
            res.addView(value);
        }
        if(footer != null) {
            // Shows version, device id, last send time and status, queue size, and the stored
            // service, alarm and UI errors.
            footer.setText("App 0.1.1 · ID " + ProbeHelper.prefs.getString("dev","") + "\n上次回報 " + ProbeHelper.prefs.getString("last_send", "尚無") + " · " + ProbeHelper.prefs.getString("send_status", "等待") + " · 待送 " + UploadQueue.queueSize() + " 則\n" + ProbeHelper.prefs.getString("service_error", "") + " " + ProbeHelper.prefs.getString("alarm_status", "") + " " + ProbeHelper.prefs.getString("ui_error", ""));
        }
    }

    /**
     * Saves only when no run is active and the strict validateRows succeeds; a failed validation
     * starts a new run and tells the user to wait.
     */
    public final void save() {
        if(!running) {
            try {
                ProbeChecks.validateRows(ProbeChecks.strictCheck);
            } catch(IllegalStateException e) {
                if(!running) {
                    startChecks();
                }
                guide("自動檢測完成後才能儲存報告／自动检测完成后才能保存报告");
                return;
            }
        } else {
            guide("自動檢測完成後才能儲存報告／自动检测完成后才能保存报告");
            return;
        }
        // On API 23 to 28, writing to public Downloads needs the runtime storage permission;
        // without it, this requests the permission and returns, and onRequestPermissionsResult
        // picks up from there.
        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28 && SystemCompat.checkStoragePermission(this) != PackageManager.PERMISSION_GRANTED) {
            SystemCompat.requestStoragePermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return;
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        String name = "demoshop_signage_report_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
        String s = report();
        try {
            // API 29 and up insert into MediaStore Downloads; a null Uri becomes an IOException so
            // the fallback below handles it.
            if(Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if(u == null) {
                    throw new IOException("MediaStore insert failed");
                }
                try(OutputStream o = getContentResolver().openOutputStream(u)) {
                    o.write(s.getBytes("UTF-8"));
                }
                guide("/sdcard/Download/" + name + "\n" + u);
                return;
            }
            // Older APIs write straight to the public Downloads directory, creating it if needed.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
            f.getParentFile().mkdirs();
            try(FileOutputStream o = new FileOutputStream(f)) {
                o.write(s.getBytes("UTF-8"));
            }
            guide(f.toString());
        } catch(Exception export) {
            try {
                File d = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if(d == null) {
                    d = getFilesDir();
                }
                d.mkdirs();
                File f = new File(d, name);
                try(FileOutputStream o = new FileOutputStream(f)) {
                    o.write(s.getBytes("UTF-8"));
                }
                guide("公用目錄失敗，已存／公共目录失败，已存：" + f);
            } catch(Exception e) {
                guide("儲存失敗／保存失败：" + e);
            }
        }
    }

    /**
     * If a run is active, only reloadPending is set; otherwise each new run gets a fresh UUID
     * stored under run.
     */
    public final void startChecks() {
        if(running) {
            reloadPending = true;
        } else {
            running = true;
            ProbeHelper.prefs.edit().putString("run", UUID.randomUUID().toString()).apply();
            // Strict mode, clearing codecs and resetting all 13 rows (0 to 12) happen under the
            // ProbeChecks class lock, so code synchronized on that lock sees them as one step.
            synchronized(ProbeChecks.class) {
                ProbeChecks.strictCheck = true;
                ProbeHelper.prefs.edit().remove("codecs").apply();
                for(int i = 0; i < 13; i++) {
                    String h = ProbeChecks.getManualHint(i);
                    // Rows with a manual hint start as pending showing that hint; the rest start
                    // as running with a placeholder.
                    String st = h.isEmpty() ? "running" : "pending";
                    if(h.isEmpty()) {
                        h = "檢測中／检测中";
                    }
                    ProbeChecks.saveRow(i, st, h);
                }
            }
            // The previous web probe is destroyed and bin cleared before the run task is queued on
            // the single worker thread.
            if(webProbe != null) {
                webProbe.destroy();
            }
            bin.removeAllViews();
            pool.execute(new MainTask(this, 7));
        }
    }

    public final TextView label(String s, int size) {
        TextView x = new TextView(this);
        x.setText(s);
        x.setTextSize(size);
        x.setTextColor(Color.BLACK);
        x.setPadding(12, 10, 12, 10);
        return x;
    }

    public final void guide(String s) {
        // Shows a message with one dismiss button that has no listener.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton("確定／确定", null).show();
    }

    @Override
    public final void onConfigurationChanged(Configuration c) {
        // After a configuration change such as rotation, re-measures the display, re-applies the
        // immersive flags and redraws.
        super.onConfigurationChanged(c);
        showDisplayInfo();
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        refreshResults();
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        instance = this;
        // Must precede ui(), since ui ends in refreshResults, which reads preferences.
        ProbeHelper.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // hide system bars in sticky immersive fullscreen mode
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        ui();
        // From API 33, notifications need a runtime permission; it is requested, but startup does
        // not wait for the answer.
        if(Build.VERSION.SDK_INT >= 33 && SystemCompat.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
            SystemCompat.requestNotificationPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        }
        MonitorService.startMonitor(this);
        UploadQueue.sendPendingCrash();
        // Starts the periodic polls task on the main thread.
        handler.post(polls);
        // A burn_end time still in the future marks a burn-in as pending.
        burnPending = ProbeHelper.prefs.getLong("burn_end", 0L) > System.currentTimeMillis();
        // A stored UI request takes priority; otherwise a fresh check run starts.
        if(!handlePendingUi()) {
            startChecks();
        }
    }

    @Override
    public final void onDestroy() {
        // Marks the activity destroyed before its callbacks, web probe and worker are torn down.
        dead = true;
        // A newer instance may already have replaced the static reference, so it is cleared only
        // if it still points here.
        if(instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        if(webProbe != null) {
            webProbe.destroy();
        }
        pool.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handlePendingUi();
    }

    @Override
    public final void onPause() {
        // Clears the app-wide foreground flag that onResume sets.
        ProbeApp.foreground = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Only request code 42 is handled; for it, the same run and validation guard as in save
        // applies again.
        if(code != 42) {
            return;
        }
        if(!running) {
            try {
                ProbeChecks.validateRows(ProbeChecks.strictCheck);
            } catch(IllegalStateException e) {
                if(!running) {
                    startChecks();
                }
                guide("自動檢測完成後才能儲存報告／自动检测完成后才能保存报告");
                return;
            }
        } else {
            guide("自動檢測完成後才能儲存報告／自动检测完成后才能保存报告");
            return;
        }
        // If granted, save is retried; if denied, the report goes to the app-specific Downloads or
        // internal files directory, named with epoch milliseconds.
        if(g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) {
            save();
            return;
        }
        try {
            String n = "demoshop_signage_report_" + System.currentTimeMillis() + ".txt";
            File d = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if(d == null) {
                d = getFilesDir();
            }
            d.mkdirs();
            File f = new File(d, n);
            try(FileOutputStream o = new FileOutputStream(f)) {
                o.write(report().getBytes("UTF-8"));
            }
            guide("未授權，已存／未授权，已存：" + f);
        } catch(Exception e) {
            guide(e.toString());
        }
    }

    @Override
    public final void onResume() {
        // On each resume, re-registers as instance, marks the app foreground and re-applies the
        // immersive flags; checkBootAutoStart runs only once the result list exists.
        super.onResume();
        instance = this;
        ProbeApp.foreground = true;
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        if(res != null) {
            ProbeChecks.checkBootAutoStart();
        }
    }
}
