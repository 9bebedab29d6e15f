/*
 * Collects settings, storage, network and hardware readings, with each instance tied to one kind
 * code and one untyped target. read() returns one value per kind and can throw
 * SettingNotFoundException when a global setting is absent. run() produces a saved row through
 * ProbeChecks.saveRow. Report kinds compose other SystemProbe and InfoProbe readers, so a row's
 * text is the Report's rendering of those readings plus extra lines.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class SystemProbe implements ValueProvider, SettingReader {
    /**
     * read() has cases for 1 through 8 and sends every other code, meant for STORAGE_PATH, to the
     * File branch. run() has cases for 0, 9, 10 and 11 and sends every other code to the network
     * check.
     */
    static final int POWER_SCHEDULE = 0, AUTO_TIME = 1, MEMORY = 2, STORAGE = 3, EXTERNAL_STORAGE = 4, DEV = 5, ADB = 6,
            INSTALL_PERMISSIONS = 7, NETWORK = 8, ADB_REPORT = 9, TOUCHSCREEN = 10, AUDIO = 11, STORAGE_PATH = 13;
    /**
     * target is a Context for every kind except STORAGE_PATH, whose target is a File. A mismatched
     * pair fails with ClassCastException at the cast.
     */
    public final int kind; public final Object target;
    public SystemProbe(Object target, int kind) {this.kind = kind; this.target = target;}

    @Override public String read() throws Settings.SettingNotFoundException {
        switch (kind) {
            // Formats as total=<bytes> free=<bytes>. getFreeSpace counts all unallocated bytes,
            // including any the app may not be allowed to use.
            default: { File file = (File) target; return "total=" + file.getTotalSpace() + " free=" + file.getFreeSpace(); }
            case MEMORY: { Context context = (Context) target; ActivityManager.MemoryInfo out = new ActivityManager.MemoryInfo();
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(out); return out.totalMem + "/" + out.availMem; }
            // Measures the volume that holds the app's files directory. getAvailableBytes counts
            // only bytes usable by apps, unlike the File branch.
            case STORAGE: { Context context = (Context) target; StatFs stats = new StatFs(context.getFilesDir().getPath());
                return stats.getTotalBytes() + "/" + stats.getAvailableBytes(); }
            case EXTERNAL_STORAGE: { Context context = (Context) target; StringBuilder out = new StringBuilder();
                // getExternalFilesDirs can hold null entries for volumes that are not mounted, and
                // those are skipped. Each remaining path becomes its own one-reading Report and is
                // followed by "; ". If no volume is usable, a fixed label is returned.
                for (File path : context.getExternalFilesDirs(null)) {
                    if (path != null) {
                        Report row = new Report();
                        row.addReading(path.toString(), new SystemProbe(path, STORAGE_PATH));
                        out.append(row).append("; ");
                    }
                }
                return out.length() == 0 ? "無外部儲存／无外部存储" : out.toString();
            }
            // These three global settings use getInt without a default, so a missing key throws
            // SettingNotFoundException out of read() instead of giving a value.
            case AUTO_TIME: return String.valueOf(Settings.Global.getInt(((Context) target).getContentResolver(), Settings.Global.AUTO_TIME));
            case DEV: return String.valueOf(Settings.Global.getInt(((Context) target).getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
            case ADB: return String.valueOf(Settings.Global.getInt(((Context) target).getContentResolver(), Settings.Global.ADB_ENABLED));
            case INSTALL_PERMISSIONS: { Context context = (Context) target;
                // This action exists from API 26, and InfoProbe only builds this kind there. The
                // result is the package/class of the screen that would open, or a fixed label when
                // nothing resolves.
                Intent installIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                ResolveInfo info = context.getPackageManager().resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return info == null ? "未找到，請在設定搜尋／未找到，请在设置搜索" : info.activityInfo.packageName + "/" + info.activityInfo.name;
            }
            case NETWORK: { Context context = (Context) target; StringBuilder out = new StringBuilder();
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Every known network is listed, not only the default. getLinkProperties gives
                // null for a network that went away in between, and such entries are dropped. Each
                // entry reads interface: [DNS servers]; .
                for (Network network : connectivity.getAllNetworks()) {
                    LinkProperties props = connectivity.getLinkProperties(network);
                    if (props != null) {
                        out.append(props.getInterfaceName()).append(": ").append(props.getDnsServers()).append("; ");
                    }
                }
                return out.length() == 0 ? "無可用網路／无可用网络" : out.toString();
            }
        }
    }

    /**
     * The Context cast comes before the switch, so every run() kind needs a Context target.
     */
    @Override public void run() { Context context = (Context) target;
        switch (kind) {
            case ADB_REPORT: boolean listening = false;
                // Checks whether adbd accepts connections on the local TCP port
                try (Socket socket = new Socket()) {
                    // A 700 ms timeout bounds the wait. Only a completed connection sets
                    // listening, and any failure or timeout leaves it false. Try-with-resources
                    // closes the socket at once.
                    socket.connect(new InetSocketAddress("127.0.0.1", 5555), 700);
                    listening = true;
                } catch (Exception ignored) {
                }
                // listening is reassigned, so the lambda below cannot capture it; the effectively
                // final copy adb holds the same result.
                boolean adb = listening; Report report = new Report();
                report.addReading("development_settings_enabled", new SystemProbe(context, SystemProbe.DEV));
                report.addReading("adb_enabled", new SystemProbe(context, SystemProbe.ADB));
                report.addReading("service.adb.tcp.port", new InfoProbe(InfoProbe.ADB_SERVICE_PROP));
                report.addReading("persist.adb.tcp.port", new InfoProbe(InfoProbe.ADB_PERSIST_PROP));
                report.addReading("127.0.0.1:5555 listening", () -> String.valueOf(adb));
                // pass needs no failed reading, text containing adb_enabled=1 and an open port.
                // For example, adb enabled with the port closed gives warn.
                String status = report.failed || !report.sb.toString().contains("adb_enabled=1") || !adb ? "warn" : "pass";
                // First IPv4 address of an active non-loopback interface, shown for "adb connect"
                String hostAddress = "<本機IP>";
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    // The label lets the inner loop leave both loops at the first match. Any
                    // exception during enumeration keeps the placeholder in the connect hint.
                    search:
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                            continue;
                        }
                        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                                hostAddress = address.getHostAddress();
                                break search;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                ProbeChecks.saveRow(1, status, report + "\n從電腦連：adb connect " + hostAddress + ":5555");
                return;
            default: Report network = new Report();
                network.addReading("connection", new InfoProbe(InfoProbe.CONNECTION));
                network.addReading("IP", new InfoProbe(InfoProbe.ADDRESSES));
                network.addReading("DNS", new SystemProbe(context, SystemProbe.NETWORK));
                // The report text is copied into a new builder, so timing lines follow the
                // readings without changing the Report.
                StringBuilder builder = new StringBuilder(network.sb.toString());
                int good = 0;
                // Each endpoint gets one GET through UploadQueue.httpRequest, and the third URL
                // comes from ProbeHelper.ntfy. Timing uses elapsedRealtime, so wall-clock changes
                // do not skew it.
                for (String endpoint : new String[] {"http://connectivitycheck.platform.hicloud.com/generate_204",
                        "http://www.qualcomm.cn/generate_204", ProbeHelper.ntfy("/v1/health")}) {
                    long start = SystemClock.elapsedRealtime();
                    try {
                        UploadQueue.httpRequest(endpoint, "GET", null);
                        builder.append("\n").append(endpoint).append(" OK ").append(SystemClock.elapsedRealtime() - start).append("ms");
                        good++;
                    } catch (Exception error) {
                        builder.append("\n").append(endpoint).append(" ").append(error).append(" ").append(SystemClock.elapsedRealtime() - start).append("ms");
                    }
                }
                // pass only when all three requests succeeded and no reading failed. For example,
                // 2 of 3 successes gives warn.
                String result = good == 3 ? network.failed ? "warn" : "pass" : "warn";
                ProbeChecks.saveRow(9, result, builder.toString());
                return;
            case POWER_SCHEDULE:
                StringBuilder schedule = new StringBuilder("ro.board.platform=").append(ProbeChecks.getSystemProperty("ro.board.platform"))
                        .append(" ro.product.board=").append(ProbeChecks.getSystemProperty("ro.product.board"))
                        .append(" ro.hardware=").append(ProbeChecks.getSystemProperty("ro.hardware"));
                // Keeps system packages whose lowercased name contains one of the listed
                // substrings, each followed by its declared receivers; receivers is null when a
                // package declares none. From API 30 this list is limited by package visibility.
                for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_RECEIVERS)) {
                    if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            && info.packageName.toLowerCase(Locale.US).matches(".*(power|timer|schedule|onoff|rk|xbh|hisi|mstar|amlogic).*")) {
                        schedule.append("\n").append(info.packageName);
                        if (info.receivers != null) {
                            for (ActivityInfo receiver : info.receivers) {
                                schedule.append(" receiver=").append(receiver.name);
                            }
                        }
                    }
                }
                // A line is added only when at least one receiver resolves for the action, giving
                // the count, for example matches=2.
                for (String broadcast : new String[] {"android.intent.action.REQUEST_SHUTDOWN", "android.intent.action.ACTION_SHUTDOWN",
                        "com.android.settings.action.REQUEST_SCHEDULE_POWER_ON_OFF", "android.intent.action.SET_POWER_ON_OFF"}) {
                    List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(new Intent(broadcast), 0);
                    if (!receivers.isEmpty()) {
                        schedule.append("\nBroadcast ").append(broadcast).append(" matches=").append(receivers.size());
                    }
                }
                // Each key is looked up in both System and Global settings. getString returns null
                // for a missing key, so only keys that are present get printed, and a key found in
                // both tables gives two lines.
                for (String key : new String[] {"power_on_time", "power_off_time", "schedule_power_on", "schedule_power_off",
                        "auto_power_on", "auto_power_off"}) {
                    String value = Settings.System.getString(context.getContentResolver(), key);
                    if (value != null) {
                        schedule.append("\nSettings.System ").append(key).append("=").append(value);
                    }
                    value = Settings.Global.getString(context.getContentResolver(), key);
                    if (value != null) {
                        schedule.append("\nSettings.Global ").append(key).append("=").append(value);
                    }
                }
                // This row is always pending because it needs manual confirmation. schedule is
                // appended to before it is turned into a string.
                ProbeChecks.saveRow(10, "pending",
                        "\u9700\u4eba\u5de5\uff1a\u8acb\u8ce3\u5bb6\u63d0\u4f9b\u5b9a\u6642\u958b\u95dc\u6a5f\u8a2d\u5b9a\u4f4d\u7f6e\uff0fAPI\uff0c\u8a2d\u5b9a\u6642\u9593\u4e26\u9a57\u8b49\u65b7\u96fb\u5f8c\u6062\u5fa9\uff0f\u8bf7\u5356\u5bb6\u63d0\u4f9b\u5b9a\u65f6\u5f00\u5173\u673a\u8bbe\u7f6e\u5e76\u5b9e\u6d4b\n"
                        + schedule.append("\n\u8acb\u8ce3\u5bb6\u8aaa\u660e\u5b9a\u6642\u958b\u95dc\u6a5f\u7684\u8a2d\u5b9a\u4f4d\u7f6e\uff0fAPI\uff08\u8bf7\u544a\u77e5\u5b9a\u65f6\u5f00\u5173\u673a\u7684\u8bbe\u7f6e\u65b9\u5f0f\u6216\u63a5\u53e3\uff09\nAndroid 11+ \u5957\u4ef6\u53ef\u898b\u6027\u53ef\u80fd\u9650\u5236\u76e4\u9ede"));
                return;
            case TOUCHSCREEN: {
                boolean touchscreen = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
                // A device without the touchscreen feature gets warn. A device with it stays
                // pending for manual confirmation, with row 7's hint appended.
                ProbeChecks.saveRow(7, !touchscreen ? "warn" : "pending", "touchscreen=" + touchscreen + "\n" + ProbeChecks.getManualHint(7));
                return;
            }
            case AUDIO: {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Records current and maximum music-stream volume as a pair such as 7/15, followed
                // by row 8's manual hint.
                ProbeChecks.saveRow(8, "pending", "媒體音量／媒体音量=" + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                        + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "\n" + ProbeChecks.getManualHint(8));
                return;
            }
        }
    }
}
