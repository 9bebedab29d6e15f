/*
 * Runs thirteen device checks, keeps each result as a row in rows.json, validates whitelisted
 * remote commands and drives a burn-in timer whose state lives in shared preferences. runAllChecks
 * fills rows through runGuarded and saveRow, and a check that throws becomes a warn or pending row
 * carrying a manual hint. buildReport refuses to summarise until every row holds a final status.
 * Each tickBurnIn call counts process restarts, samples metrics at most once a minute into
 * burnin.jsonl and the upload queue, and ends the run once the stored end time passes.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.tormenex.signageprobe.ProbeApp;

import static unnamed.ProbeHelper.appContext;
import static unnamed.ProbeHelper.buildEnvelope;
import static unnamed.ProbeHelper.prefs;
import static unnamed.ProbeHelper.queueUi;
import static unnamed.ProbeHelper.readFile;
import static unnamed.ProbeHelper.timestamp;
import static unnamed.ProbeHelper.toJson;
import static unnamed.ProbeHelper.writeFile;

/**
 * 13 項 check、指令白名單、burn-in 狀態機與報告。
 */
public abstract class ProbeChecks {

    /** 13 項 check 的 title。 */
    public static final String[] checkTitles = {
            "系統資訊／系统信息", "開發者與 ADB／开发者与 ADB", "未知來源安裝／未知来源安装", "開機自啟／开机自启",
            "WebView／网页组件", "影片解碼／视频解码", "螢幕／屏幕", "觸控／触控", "聲音／声音",
            "網路／网络", "定時開關機／定时开关机", "全螢幕 kiosk／全屏模式", "長時間穩定／长时间稳定"
    };
    /**
     * Volatile so a change made on one thread is seen by buildReport on another; buildReport reads
     * it on every call.
     */
    public static volatile boolean strictCheck = true;

    /* ==================== 13 項 check ==================== */

    public static void runAllChecks() {
        Context context = appContext;
        // The first argument is the row index into checkTitles; if the probe throws, runGuarded
        // writes that row itself. Rows 6 and 11 are not written here, so saveRow's padding leaves
        // them as running placeholders until something else fills them.
        runGuarded(0, new InfoProbe(12));

        runGuarded(1, new SystemProbe(context, 9));

        runGuarded(2, new InfoProbe(15));

        runGuarded(3, new InfoProbe(16));

        String webVersion = getWebViewVersion() + "\nChrome ";
        // getPackageInfo throws when Chrome is absent, so that case adds a not-installed note
        // instead of a version.
        try { webVersion += appContext.getPackageManager().getPackageInfo("com.android.chrome", 0).versionName; } catch (Exception ignored) { webVersion += "未安裝／未安装（非必要）"; }
        // Status stays "running", which validateRows rejects, so this row blocks a report until it
        // is overwritten.
        saveRow(4, "running", webVersion + "\n等待內建頁面實測／等待内置页面实测");

        runGuarded(5, new InfoProbe(17));

        runGuarded(7, new SystemProbe(context, 10));
        runGuarded(8, new SystemProbe(context, 11));
        runGuarded(9, new SystemProbe(context, 12));
        runGuarded(10, new SystemProbe(context, 0));

        saveRow(12, "pending", "需人工：按開始 8 小時燒機，結束後查看影片、溫度、記憶體及重啟紀錄／开始8小时老化测试后检查播放、温度、内存及重启记录\n" + getBurnInStatus());
    }

    /* ==================== Boot/Autostart check ==================== */

    public static long getBootCount() {
        // From API 24 the system boot counter is used. Otherwise the boot wall-clock time in
        // 10-second units stands in, constant within one boot: now 1,000,050,000 ms with 50,000 ms
        // elapsed gives 1,000,000,000 / 10,000 = 100,000.
        if (android.os.Build.VERSION.SDK_INT >= 24) { try { return android.provider.Settings.Global.getInt(appContext.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT); } catch (Exception ignored) {} }
        return (System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()) / 10000L;
    }

    /**
     * Decides pass, fail or pending for row 3 by comparing the boot counter stored in preferences
     * with the current one.
     */
    public static void checkBootAutoStart() {
        String home = "無／无";
        // Resolves which activity answers the HOME intent; on any error or no match the "none"
        // text remains.
        try { android.content.pm.ResolveInfo info = appContext.getPackageManager().resolveActivity(new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME), android.content.pm.PackageManager.MATCH_DEFAULT_ONLY); if (info != null && info.activityInfo != null) home = info.activityInfo.packageName + "/" + info.activityInfo.name; } catch (Exception ignored) {}
        long elapsed = prefs.getLong("boot_elapsed", -1);
        // A pass needs a recorded boot_elapsed and a boot_epoch equal to this boot's counter.
        boolean receiver = elapsed >= 0 && prefs.getLong("boot_epoch", 0) == getBootCount();
        // first_seen_epoch defaults to the current counter, so with the key absent this is false
        // and the row stays pending; it is true only when the probe was first seen in an earlier
        // boot and this boot has no matching record.
        boolean installedWithoutReboot = !receiver && prefs.getLong("first_seen_epoch", getBootCount()) != getBootCount();
        String status = receiver ? "pass" : installedWithoutReboot ? "fail" : "pending";
        // elapsed is in milliseconds, so 12,500 is shown as 12.5 seconds.
        String receiverText = receiver ? "上次開機：收到廣播 ✅；開機後 " + (elapsed / 1000.0) + " 秒收到廣播" : installedWithoutReboot ? "本次開機：未收到廣播 ❌；請檢查自啟權限／请检查自启权限" : "需人工：重新開機一次，確認首頁自啟與開機廣播／重启后确认首页自启和广播";
        saveRow(3, status, receiverText + "\nboot=" + prefs.getInt("boot", 0) + " time=" + prefs.getString("boot_time", "尚無") + "\n預設 HOME=" + home);
    }

    /* ==================== validation + report ==================== */

    public static void validateRows(boolean strict) {
        JSONArray array = loadRows();
        java.util.ArrayList<String> statuses = new java.util.ArrayList<String>();
        java.util.ArrayList<String> values = new java.util.ArrayList<String>();
        for (int i = 0; i < array.length(); i += 1) { statuses.add(array.optJSONObject(i).optString("status")); values.add(array.optJSONObject(i).optString("value")); }
        // Fewer or more than 13 rows, including an empty or unreadable rows.json, counts as
        // unfinished.
        if (statuses.size() != 13 || values.size() != 13) throw new IllegalStateException("自動檢測尚未完成／自动检测尚未完成");
        for (int i = 0; i < 13; i += 1) { String status = statuses.get(i); String value = values.get(i);
            // Each row needs one of the four final statuses and a non-blank value without the
            // placeholder markers; the first bad row's index goes into the exception message.
            if (!Arrays.asList("pass", "warn", "fail", "pending").contains(status) || value == null || value.trim().isEmpty() || value.contains("檢測中") || value.contains("检测中") || value.contains("等待檢測") || value.contains("等待检测"))
                throw new IllegalStateException("項目尚未完成／项目尚未完成: " + i); }
    }


    /* ==================== instrumentation ==================== */

    public static Command parseCommand(String payload) { if (payload == null || payload.length() > 2048 || payload.indexOf('\n') >= 0 || payload.indexOf('\r') >= 0) throw new IllegalArgumentException("invalid command");
        // Splits on the first whitespace run only: "burnin_start   8" gives name "burnin_start"
        // and arg "8"; an empty payload gives an empty name and falls to the default case.
        payload = payload.trim(); String[] parts = payload.split("\\s+", 2); String name = parts[0], arg = parts.length > 1 ? parts[1] : "";
        switch (name) {
            case "ping": case "report": case "reload": case "burnin_stop":
                if (!arg.isEmpty()) throw new IllegalArgumentException("unexpected argument"); break;
            // Any parse failure or an out-of-range value is rethrown as one
            // IllegalArgumentException: "8" passes, while "0", "200" and "NaN" are rejected.
            case "burnin_start": try { double h = Double.parseDouble(arg); if (Double.isNaN(h) || Double.isInfinite(h) || h <= 0 || h > 168) throw new Exception(); } catch (Exception e) { throw new IllegalArgumentException("hours >0 and <=168"); } break;
            // One or two digits within 1–60: "05" passes as 5, while "0", "61" and "100" fail.
            case "set_hb": if (!arg.matches("[0-9]{1,2}") || Integer.parseInt(arg) < 1 || Integer.parseInt(arg) > 60) throw new IllegalArgumentException("minutes 1-60"); break;
            // Accepts only absolute http or https URIs with a host and no user-info part; a file
            // scheme, a relative path or embedded credentials are rejected.
            case "open_url": try { java.net.URI uri = new java.net.URI(arg); if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null || uri.getRawUserInfo() != null) throw new Exception(); } catch (Exception e) { throw new IllegalArgumentException("only absolute http(s) URLs"); } break;
            default: throw new IllegalArgumentException("not whitelisted");
        }
        return new Command(name, arg);
    }

    /**
     * A failed put leaves the envelope without state or metrics, but it is still queued.
     */
    public static void saveBurninState(String state) {
        JSONObject envelope = buildEnvelope("burnin");
        try { envelope.put("state", state); envelope.put("metrics", collectMetrics()); } catch (Exception ignored) {}
        UploadQueue.enqueue(envelope);
    }

    /**
     * Data of at most 3,500 UTF-8 bytes comes back unchanged and unwrapped. Longer data is cut by
     * code point into pieces whose escaped JSON size is at most 1,800 bytes, and each piece is
     * wrapped into its own envelope.
     */
    public static java.util.List<String> chunkPayload(String data, String envelopePrefix, String rid) { final int max = 3_500;
        if (data.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= max) return java.util.Collections.singletonList(data);
        java.util.ArrayList<String> pieces = new java.util.ArrayList<>(); StringBuilder current = new StringBuilder(); int bytes = 0;
        // Size is the escaped form minus its two quotes: a quote mark counts 2 bytes, a control
        // character 6, a CJK character 3. Stepping by code point keeps surrogate pairs in one
        // piece.
        for (int i = 0; i < data.length();) { int c = data.codePointAt(i); String piece = new String(Character.toChars(c)); int size = quoteJson(piece).getBytes(java.nio.charset.StandardCharsets.UTF_8).length - 2;
            // 4,000 ASCII bytes split into 1,800, 1,800 and 400 bytes, so parts is 3.
            if (bytes + size > 1800) { pieces.add(current.toString()); current.setLength(0); bytes = 0; }
            current.append(piece); bytes += size; i += Character.charCount(c); }
        if (current.length() > 0) pieces.add(current.toString());
        // envelopePrefix must be a JSON object text; its last character is dropped and rid, part,
        // parts and data are appended before a new closing brace. If the metadata pushes any
        // envelope past 3,500 bytes, the whole call throws.
        java.util.ArrayList<String> result = new java.util.ArrayList<>(); for (int i = 0; i < pieces.size(); i += 1) { String envelope = envelopePrefix.substring(0, envelopePrefix.length() - 1) + ",\"rid\":" + quoteJson(rid) + ",\"part\":" + (i + 1) + ",\"parts\":" + pieces.size() + ",\"data\":" + quoteJson(pieces.get(i)) + "}"; if (envelope.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > max) throw new IllegalArgumentException("metadata too large"); result.add(envelope); }
        return result; }

    public static JSONObject collectMetrics() { android.os.PowerManager power = (android.os.PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // Seconds since boot, including deep sleep.
        Long uptimeSeconds = android.os.SystemClock.elapsedRealtime() / 1000;
        Integer boot = prefs.getInt("boot", 0);
        Long processStartTime = ProbeApp.launchTime;
        Boolean foregroundState = ProbeApp.foreground;
        Boolean interactive = power.isInteractive();

        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        ((android.app.ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        Long availableRam = memory.availMem;
        // Free bytes on the partition that holds the app's files directory.
        Long freeStorage = appContext.getFilesDir().getFreeSpace();
        java.util.ArrayList<String> tempList = new java.util.ArrayList<>();
        java.io.File[] thermalZones = new java.io.File("/sys/class/thermal").listFiles();
        if (thermalZones != null) { for (java.io.File zone : thermalZones) { if (zone.getName().startsWith("thermal_zone")) { try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(new java.io.File(zone, "temp")))) { tempList.add(zone.getName() + "=" + reader.readLine()); } catch (Exception ignored) {} } } }
        // ArrayList.toString gives a bracketed, comma-separated list of zone=value entries.
        String temp = tempList.isEmpty() ? "讀不到／读不到" : String.valueOf(tempList);
        android.net.NetworkInfo network = ((android.net.ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network is reported as offline.
        String networkType = network == null ? "離線" : network.getTypeName();

        // main_stall_ms is elapsed realtime minus ProbeApp.startElapsed, clamped at zero.
        return toJson("uptime_s", uptimeSeconds, "boot", boot, "process_start_ms", processStartTime, "foreground", foregroundState, "screen_on", interactive, "ram_free", availableRam, "storage_free", freeStorage, "temperature", temp, "network", networkType, "ip", getNetworkAddresses(), "webview", getWebViewVersion(), "burnin", getBurnInStatus(), "last_crash", prefs.getString("last_crash", ""), "main_stall_ms", Math.max(0L, android.os.SystemClock.elapsedRealtime() - ProbeApp.startElapsed)); }

    /**
     * Status comes from getManualHint: index 7 throwing gives pending with the touch hint and the
     * error text, while index 9 throwing gives warn.
     */
    public static void runGuarded(int index, ValueProvider provider) {
        try {
            provider.run();
        } catch (Exception error) {
            String hint = getManualHint(index);
            String message = (hint.isEmpty() ? "" : hint + "\n") + "讀不到／读不到（" + error + "）";
            // The codec check's failure text is also kept under "codecs" in preferences.
            if (index == 5) prefs.edit().putString("codecs", message).apply();
            saveRow(index, hint.isEmpty() ? "warn" : "pending", message);
        }
    }


    /**
     * Output is "name:addr addr ; " per interface; an exception is appended to the text instead of
     * thrown.
     */
    public static String getNetworkAddresses() { StringBuilder sb = new StringBuilder();
        try { java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) { java.net.NetworkInterface nic = interfaces.nextElement(); sb.append(nic.getName()).append(":"); java.util.Enumeration<java.net.InetAddress> addrs = nic.getInetAddresses(); while (addrs.hasMoreElements()) sb.append(addrs.nextElement().getHostAddress()).append(" "); sb.append("; "); }
        } catch (Exception e) { sb.append(e); } return sb.toString(); }

    /**
     * A non-empty hint marks a check that needs a person; runGuarded turns it into a pending
     * status.
     */
    public static String getManualHint(int index) {
        return switch (index) {
            case 3 -> "需人工：重新開機一次，確認首頁自啟與開機廣播／重启后确认首页自启和广播";
            case 7 -> "需人工：按觸控測試，以多指畫線檢查軌跡及同時點數／多指画线检查轨迹及同时点数";
            case 8 -> "需人工：按左／右聲道測試，聆聽喇叭後按正常或無聲／听左右声道后确认正常或无声";
            case 10 -> "需人工：請賣家提供定時開關機設定位置／API，設定時間並驗證斷電後恢復／请卖家提供定时开关机设置并实测";
            case 12 -> "需人工：按開始 8 小時燒機，結束後查看影片、溫度、記憶體及重啟紀錄／开始8小时老化测试后检查播放、温度、内存及重启记录";
            default -> "";
        };
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties; any reflection
     * failure returns the unreadable text.
     */
    public static String getSystemProperty(String name) { try { Class<?> c = Class.forName("android.os.SystemProperties"); return String.valueOf(c.getMethod("get", String.class).invoke(null, name)); } catch (Exception e) { return "無法讀取／无法读取"; } }

    public static String quoteJson(String value) { StringBuilder r = new StringBuilder("\"");
        for (char c : value.toCharArray()) if (c == '"') r.append("\\\""); else if (c == '\\') r.append("\\\\"); else if (c == '\n') r.append("\\n"); else if (c == '\r') r.append("\\r"); else if (c == '\t') r.append("\\t"); else if (c < 32) r.append(String.format(java.util.Locale.US,"\\u%04x", (int)c)); else r.append(c);
        return r.append('"').toString(); }

    /**
     * Shares the class lock with saveRow, so no row can change while the report is built.
     * validateRows throws before any envelope is made.
     */
    public static synchronized JSONObject buildReport() {
        validateRows(strictCheck);
        JSONObject report = buildEnvelope("report");
        try { report.put("summary", getSummary()); report.put("rows", loadRows()); report.put("boot", prefs.getInt("boot", 0)); report.put("run", prefs.getString("run", "")); } catch (Exception ignored) {}
        return report;
    }

    public static synchronized void saveRow(int index, String status, String value) {
        // Pads the file to 13 placeholder rows before overwriting one index. An index outside 0–12
        // or a corrupt file ends up as an IllegalStateException, and the file is not rewritten.
        try { JSONArray rows = new JSONArray(readFile("rows.json", "[]")); while (rows.length() < 13) rows.put(toJson("title", checkTitles[rows.length()], "status", "running", "value", "檢測中／检测中")); rows.put(index, toJson("title", checkTitles[index], "status", status, "value", value)); writeFile("rows.json", rows.toString()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * A corrupt file reads as an empty array.
     */
    public static JSONArray loadRows() { try { return new JSONArray(readFile("rows.json", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /* ==================== burn-in / long-duration mitigation ==================== */

    public static void startBurnIn(double hours) {
        // 8 hours gives an end time 28,800,000 ms ahead. Setting burn_sample to 0 makes the first
        // tick sample at once, and commit writes synchronously before the start event is queued.
        prefs.edit()
                .putLong("burn_end", System.currentTimeMillis() + (long) (hours * 3_600_000L))
                .putInt("burn_restarts", 0)
                .putLong("burn_process", ProbeApp.launchTime)
                .putLong("burn_sample", 0)
                .putString("burn_status", "running")
                .commit();
        saveBurninState("start");
    }

    public static String getBurnInStatus() {
        long end = prefs.getLong("burn_end", 0);
        // Remaining minutes are truncated: 90,500 ms left shows as 1 minute.
        if (end > System.currentTimeMillis()) return "燒機中／老化测试中，剩餘 " + ((end - System.currentTimeMillis()) / 60_000) + " 分鐘；restarts=" + prefs.getInt("burn_restarts", 0);
        return prefs.getString("burn_status", "尚未開始／尚未开始");
    }

    /**
     * Setting burn_end to 0 makes later ticks return immediately.
     */
    public static void stopBurnIn(String reason) { prefs.edit().putLong("burn_end", 0).putString("burn_status", "已停止／已停止 " + reason + " " + timestamp()).commit(); saveBurninState("stop:" + reason); }

    public static String getSummary() { JSONArray rows = loadRows(); boolean unfinished = false;
        // Any fail returns at once; any status other than pass marks the summary as conditional.
        for (int i = 0; i < rows.length(); i += 1) { String status = rows.optJSONObject(i).optString("status"); if (status.equals("fail")) return "不建議"; if (!status.equals("pass")) unfinished = true; }
        // Fewer than 13 rows, including none, also gives the conditional verdict.
        return rows.length() >= 13 && !unfinished ? "可用" : "有條件可用"; }

    public static void tickBurnIn() { long end = prefs.getLong("burn_end", 0); if (end == 0) return;
        if (end <= System.currentTimeMillis()) { stopBurnIn("completed"); return; }
        // A launchTime different from the stored one means the process started again since the
        // last check; the counter rises by one and the UI is told.
        if (prefs.getLong("burn_process", 0) != ProbeApp.launchTime) { prefs.edit().putLong("burn_process", ProbeApp.launchTime).putInt("burn_restarts", prefs.getInt("burn_restarts", 0) + 1).commit(); saveBurninState("process_restarted"); queueUi("burnin", ""); }
        // Samples are spaced at least 60 seconds apart, measured from burn_sample.
        if (System.currentTimeMillis() - prefs.getLong("burn_sample", 0) < 60_000) return;
        prefs.edit().putLong("burn_sample", System.currentTimeMillis()).commit();
        JSONObject sample = buildEnvelope("burnin");
        try { sample.put("state", "sample"); sample.put("metrics", collectMetrics()); } catch (Exception ignored) {}
        // Once the log holds more than 600 lines, the oldest line is dropped before the new one is
        // appended, so it stays near 601 lines.
        String old = readFile("burnin.jsonl", ""); if (old.split("\n").length > 600) old = old.substring(old.indexOf('\n') + 1); writeFile("burnin.jsonl", old + sample + "\n"); UploadQueue.enqueue(sample);
        long stalled = android.os.SystemClock.elapsedRealtime() - ProbeApp.startElapsed;
        // This check runs after each sample, so it overwrites burn_status and queues a watchdog
        // event every minute while the gap stays over 30 seconds.
        if (stalled > 30_000) { prefs.edit().putString("burn_status", "main thread stalled " + stalled + "ms").commit(); saveBurninState("watchdog_stall"); }
    }

    public static String getWebViewVersion() {
        try {
            // From API 26 the active WebView package is asked for directly; otherwise the two
            // known package names are tried in order.
            android.content.pm.PackageInfo info = android.os.Build.VERSION.SDK_INT >= 26 ? WebView.getCurrentWebViewPackage() : null;
            if (info == null) for (String packageName : new String[]{"com.google.android.webview", "com.android.webview"}) { try { info = appContext.getPackageManager().getPackageInfo(packageName, 0); break; } catch (Exception ignored) {} }
            return info == null ? "未知" : info.packageName + " " + info.versionName;
        } catch (Throwable t) { return "不可用 " + t.getClass().getSimpleName(); }
    }

}
