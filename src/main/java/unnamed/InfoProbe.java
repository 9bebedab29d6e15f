/*
 * Reads device facts as short strings and turns them into saved check rows. Each instance carries
 * one kind code. read() returns a single value for that code, while run() fills a Report with
 * fresh InfoProbe and SystemProbe readers, picks a status and passes the text to
 * ProbeChecks.saveRow under a fixed row index. Kinds that need a Context take
 * ProbeHelper.appContext, which must be set before they run.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * read() serves the single-value kinds and run() serves the report kinds. No target is held; the
 * Context comes from ProbeHelper.
 */
public final class InfoProbe implements SettingReader, ValueProvider {
    /**
     * read() has its own cases for 0 to 11 and for 13, and sends 14 and any other code to the
     * address lookup. run() handles 12, 15 and 16 by name and sends every other code to the codec
     * scan.
     */
    static final int BRAND = 0, UPTIME = 1, TIMEZONE = 2, MODEL = 3, RELEASE = 4, SDK = 5,
            FINGERPRINT = 6, ABIS = 7, CPU_CORES = 8, ADB_SERVICE_PROP = 9,
            ADB_PERSIST_PROP = 10, OWN_INSTALLED = 11, DEVICE_REPORT = 12, CONNECTION = 13, ADDRESSES = 14,
            INSTALL_REPORT = 15, BOOT_CHECK = 16;
    public final int kind;
    public InfoProbe(int kind) {this.kind = kind;}

    /**
     * UPTIME is whole seconds since boot, deep sleep included, truncated by integer division:
     * 3725400 ms gives 3725. ABIS comes out as a bracketed, comma-separated list in the platform's
     * preference order.
     */
    @Override public String read() {
        switch (kind) {
            case BRAND: return Build.MANUFACTURER;
            case MODEL: return Build.MODEL;
            case RELEASE: return Build.VERSION.RELEASE;
            case SDK: return String.valueOf(Build.VERSION.SDK_INT);
            case FINGERPRINT: return Build.FINGERPRINT;
            case ABIS: return Arrays.toString(Build.SUPPORTED_ABIS);
            case CPU_CORES: return String.valueOf(Runtime.getRuntime().availableProcessors());
            case UPTIME: return String.valueOf(SystemClock.elapsedRealtime() / 1000);
            case TIMEZONE: return TimeZone.getDefault().getID();
            // Both adb TCP port properties come through ProbeChecks.getSystemProperty. The adb
            // report in SystemProbe shows them beside a live connection test on port 5555.
            case ADB_SERVICE_PROP: return ProbeChecks.getSystemProperty("service.adb.tcp.port");
            case ADB_PERSIST_PROP: return ProbeChecks.getSystemProperty("persist.adb.tcp.port");
            case OWN_INSTALLED: return "true";
            default: return ProbeChecks.getNetworkAddresses();
            // getActiveNetworkInfo returns null when no default network is connected, and that
            // maps to a fixed label. Otherwise the type name, such as WIFI, is returned.
            case CONNECTION: NetworkInfo information = ((ConnectivityManager) ProbeHelper.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return information == null ? "離線" : information.getTypeName();
        }
    }

    @Override public void run() {
        switch (kind) {
            case DEVICE_REPORT: Context context = ProbeHelper.appContext; Report device = new Report();
                device.addReading("廠牌／厂牌", new InfoProbe(BRAND));
                device.addReading("型號／型号", new InfoProbe(MODEL));
                device.addReading("Android", new InfoProbe(RELEASE));
                device.addReading("API", new InfoProbe(SDK));
                device.addReading("fingerprint", new InfoProbe(FINGERPRINT));
                device.addReading("ABI", new InfoProbe(ABIS));
                device.addReading("CPU cores", new InfoProbe(CPU_CORES));
                device.addReading("RAM total/free bytes", new SystemProbe(context, SystemProbe.MEMORY));
                device.addReading("Storage total/free bytes", new SystemProbe(context, SystemProbe.STORAGE));
                device.addReading("External", new SystemProbe(context, SystemProbe.EXTERNAL_STORAGE));
                device.addReading("Uptime seconds", new InfoProbe(UPTIME));
                device.addReading("timezone", new InfoProbe(TIMEZONE));
                device.addReading("auto_time", new SystemProbe(context, SystemProbe.AUTO_TIME));
                // pass needs both API level exactly 28 and a clear failed flag. A device on API 29
                // with every reading present still gets warn.
                String result = Build.VERSION.SDK_INT == 28 && !device.failed ? "pass" : "warn";
                ProbeChecks.saveRow(0, result, device.sb.toString());
                return;
            case INSTALL_REPORT: { Context appContext = ProbeHelper.appContext;
                Report own = new Report();
                own.addReading("本 App 已安裝／本应用已安装", new InfoProbe(InfoProbe.OWN_INSTALLED));
                // From API 26 the unknown-sources grant is per installing app, so only the
                // settings screen for it is looked up and the row stays pending for a manual
                // check.
                if (Build.VERSION.SDK_INT >= 26) {
                    own.addReading("未知來源設定入口／未知来源设置入口", new SystemProbe(appContext, SystemProbe.INSTALL_PERMISSIONS));
                    ProbeChecks.saveRow(2, "pending", own
                            + "\n\u5f85\u4eba\u5de5\u78ba\u8a8d\uff0f\u5f85\u4eba\u5de5\u786e\u8ba4\uff1aAndroid 8+ \u4f9d\u5b89\u88dd\u4f86\u6e90 App \u500b\u5225\u6388\u6b0a\uff0c\u672c App \u5df2\u5b89\u88dd\u4e0d\u4ee3\u8868\u6a94\u6848\u7ba1\u7406\u5668\u5df2\u7372\u6388\u6b0a\u3002\n\u9700\u4eba\u5de5\uff1a\u8a2d\u5b9a \u2192 \u61c9\u7528\u7a0b\u5f0f \u2192 \u7279\u6b8a\u61c9\u7528\u7a0b\u5f0f\u5b58\u53d6\u6b0a \u2192 \u5b89\u88dd\u672a\u77e5\u61c9\u7528\u7a0b\u5f0f\uff0c\u9078\u5be6\u969b\u7528\u4f86\u958b APK \u7684\u6a94\u6848\u7ba1\u7406\u5668\u6216\u700f\u89bd\u5668\uff0c\u67e5\u770b\u300e\u5141\u8a31\u4f86\u81ea\u9019\u500b\u4f86\u6e90\u300f\uff1b\u627e\u4e0d\u5230\u8acb\u5728\u8a2d\u5b9a\u641c\u5c0b\u300e\u672a\u77e5\u4f86\u6e90\u300f\u3002\n\u8bbe\u7f6e \u2192 \u5e94\u7528 \u2192 \u7279\u6b8a\u5e94\u7528\u6743\u9650 \u2192 \u5b89\u88c5\u672a\u77e5\u5e94\u7528\uff0c\u9009\u62e9\u5b89\u88c5 APK \u7684\u6587\u4ef6\u7ba1\u7406\u5668\u6216\u6d4f\u89c8\u5668\uff0c\u67e5\u770b\u300e\u5141\u8bb8\u6765\u81ea\u6b64\u6765\u6e90\u300f\u3002");
                } else {
                    // One-element array used as an out parameter: UnknownSourcesSetting writes the
                    // setting into it when read. The -1 start value stays if read never runs or if
                    // getInt throws for a missing setting, and that leaves the row pending.
                    int[] unknownSources = {-1};
                    own.addReading("install_non_market_apps", new UnknownSourcesSetting(unknownSources, appContext));
                    // pass only when the stored value is exactly 1; 0 or -1 give pending.
                    ProbeChecks.saveRow(2, unknownSources[0] == 1 ? "pass" : "pending",
                            own + "\n\u9700\u4eba\u5de5\uff1a\u8a2d\u5b9a \u2192 \u5b89\u5168\u6027 \u2192 \u672a\u77e5\u4f86\u6e90\uff0c\u78ba\u8a8d\u5141\u8a31\u5b89\u88dd\uff0f\u8bbe\u7f6e \u2192 \u5b89\u5168 \u2192 \u672a\u77e5\u6765\u6e90\uff0c\u786e\u8ba4\u5141\u8bb8\u5b89\u88c5");
                }
                return;
            }
            case BOOT_CHECK:
                ProbeChecks.checkBootAutoStart(); return;
            default: StringBuilder codecs = new StringBuilder();
                // Target MIME types are AVC, HEVC, VP9 and AV1. Encoders are skipped, and so is
                // any other type a decoder lists.
                List<String> wanted = Arrays.asList("video/avc", "video/hevc", "video/x-vnd.on2.vp9", "video/av01");
                for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    if (codec.isEncoder()) {
                        continue;
                    }
                    for (String type : codec.getSupportedTypes()) {
                        if (!wanted.contains(type)) {
                            continue;
                        }
                        // isHardwareAccelerated exists from API 29. Before that, names with the
                        // platform's software prefixes OMX.google. and c2.android. count as
                        // software and all others as hardware.
                        boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? codec.isHardwareAccelerated()
                                : !codec.getName().startsWith("OMX.google.") && !codec.getName().startsWith("c2.android.");
                        // A successful type adds a line such as video/avc <codec name> [HW]
                        // max=4096x2304 4K=true. Width and height maxima are separate bounds that
                        // need not hold together, so 3840x2160 is tested on its own. If the
                        // capability calls throw, one unavailable line is written and the scan
                        // moves on.
                        try {
                            MediaCodecInfo.VideoCapabilities caps = codec.getCapabilitiesForType(type).getVideoCapabilities();
                            codecs.append(type).append(" ").append(codec.getName()).append(hardware ? " [HW]" : " [SW]")
                                    .append(" max=").append(caps.getSupportedWidths().getUpper()).append("x")
                                    .append(caps.getSupportedHeights().getUpper()).append(" 4K=")
                                    .append(caps.isSizeSupported(3840, 2160)).append("\n");
                        } catch (Exception error) {
                            codecs.append(codec.getName()).append(" capabilities unavailable\n");
                        }
                    }
                }
                // apply() updates the codecs preference in memory at once and writes it to disk
                // asynchronously. When no decoder matches, an empty string is stored.
                ProbeHelper.prefs.edit().putString("codecs", codecs.toString()).apply();
                ProbeChecks.saveRow(5, "running", codecs + "等待實播／等待实播");
        }
    }
}
