/*
 * Exercises the probe's rules under Robolectric: the command whitelist, the 13 result rows and
 * their summary, report chunking, the upload queue, burn-in ticks, the WebView verdict, the local
 * probe origin and the decode check. Each test asserts on what ProbeChecks, ProbeHelper and
 * UploadQueue persist in rows, prefs and files. A fresh Host is made before each test and closed
 * after it. Its recorded posts let the upload test count deliveries per path and check each
 * content type. Row 4 holds the WebView verdict and row 5 the decode verdict, read by index from
 * loadRows().
 */
package tw.tormenex.signageprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import unnamed.Command;
import unnamed.MediaCheckTask;
import unnamed.ProbeChecks;
import unnamed.ProbeHelper;
import unnamed.ProbeWebView;
import unnamed.ProbeWebViewClient;
import unnamed.SurfaceWaiter;
import unnamed.UploadQueue;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Per-test Host; each entry in posts is a path followed by the content type that was sent, and
     * answers maps a path to the status it should reply with.
     */
    Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * Only IllegalArgumentException counts as a refusal; a normal return fails the test with the
     * payload as its message, and any other exception errors it.
     */
    static void refused(String payload) {
        try {
            ProbeChecks.parseCommand(payload);
            fail(payload);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void commandsAreAcceptedOnlyInTheirWhitelistedForms() {
        // Surrounding spaces are trimmed, and the argument is kept as the raw text "0.5", so
        // fractional hours are accepted.
        Command c = ProbeChecks.parseCommand(" burnin_start 0.5 ");
        assertEquals("burnin_start", c.name);
        assertEquals("0.5", c.arg);
        // These mark the accepted bounds: burn-in hours up to 168, heartbeat 1 to 60, and an
        // upper-case HTTPS scheme.
        for (String ok : new String[] {"ping", "report", "reload", "burnin_stop", "burnin_start 168", "set_hb 1", "set_hb 60",
                "open_url HTTPS://example.com/a?b=1"}) {
            ProbeChecks.parseCommand(ok);
        }
        // The refusals cover null, an extra token, an embedded LF or CR, an unknown name, a
        // missing or out-of-range number, NaN and Infinity, a unit suffix, a non-http scheme, a
        // relative URL, userinfo, an empty host and a 2050-character URL.
        for (String bad : new String[] {null, "ping now", "report\nping", "ping\r", "reboot", "", "burnin_start", "burnin_start 0",
                "burnin_start 168.5", "burnin_start NaN", "burnin_start Infinity", "burnin_start two", "set_hb 0", "set_hb 61",
                "set_hb 100", "set_hb 5m", "open_url ftp://example.com", "open_url /relative", "open_url https://user@example.com/",
                "open_url http://", "open_url " + "a".repeat(2050)}) {
            refused(bad);
        }
    }

    /**
     * Writes every index from 0 to 12 with one status and a distinct, non-blank value.
     */
    static void fill(String status) {
        for (int i = 0; i < 13; i++) ProbeChecks.saveRow(i, status, "v" + i);
    }

    /**
     * Passes when validateRows throws IllegalStateException; this test always calls it with strict
     * false.
     */
    static void invalid(boolean strict) {
        try {
            ProbeChecks.validateRows(strict);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void rowsAreValidatedAndSummarised() {
        // Saving one row creates the whole 13-row table, and unsaved rows read back as "running",
        // so the first validation fails.
        ProbeChecks.saveRow(3, "pass", "x");
        assertEquals(13, ProbeChecks.loadRows().length());
        assertEquals("running", ProbeChecks.loadRows().optJSONObject(0).optString("status"));
        invalid(false);
        fill("pass");
        ProbeChecks.validateRows(false);
        assertEquals("可用", ProbeChecks.getSummary());
        // Non-strict validation accepts a pending row, and that row lowers the summary from full
        // to conditional.
        ProbeChecks.saveRow(7, "pending", "x");
        ProbeChecks.validateRows(false);
        assertEquals("有條件可用", ProbeChecks.getSummary());
        // One fail outweighs the pending row.
        ProbeChecks.saveRow(2, "fail", "x");
        assertEquals("不建議", ProbeChecks.getSummary());
        // A warn row fails validation when its value is the placeholder text, when the row is back
        // to running, or when the value is blank.
        ProbeChecks.saveRow(5, "warn", "等待檢測");
        invalid(false);
        ProbeChecks.saveRow(5, "running", "x");
        invalid(false);
        ProbeChecks.saveRow(5, "warn", " ");
        invalid(false);
        try {
            // Index 13 is past the table, so it throws instead of growing the table.
            ProbeChecks.saveRow(13, "pass", "x");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void payloadsAreChunkedUnderTheLimit() throws Exception {
        // Type metadata that each part repeats alongside rid, part and parts.
        String prefix = "{\"v\":1,\"type\":\"report\"}";
        // A payload that fits is returned as is, with no wrapping.
        assertEquals(List.of("{\"a\":1}"), ProbeChecks.chunkPayload("{\"a\":1}", prefix, "r"));
        StringBuilder data = new StringBuilder();
        // Each of the 900 pieces holds a CJK character, a quote, a newline and a surrogate-pair
        // emoji, so both JSON escaping and multi-byte UTF-8 push the encoded size well past the
        // character count.
        for (int i = 0; i < 900; i++) data.append("檢\"\n😀").append(i);
        List<String> parts = ProbeChecks.chunkPayload(data.toString(), prefix, "r1");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // Every part stays at or under 3500 UTF-8 bytes, and numbers its part from 1.
            assertTrue(parts.get(i).getBytes(StandardCharsets.UTF_8).length <= 3500);
            JSONObject o = new JSONObject(parts.get(i));
            assertEquals("report", o.getString("type"));
            assertEquals("r1", o.getString("rid"));
            assertEquals(i + 1, o.getInt("part"));
            assertEquals(parts.size(), o.getInt("parts"));
            joined.append(o.getString("data"));
        }
        assertTrue(parts.size() > 3);
        // Concatenating the data fields in order must give back the exact input, so no character
        // or escape is split or lost.
        assertEquals(data.toString(), joined.toString());
        try {
            // Metadata padded with 1800 characters leaves too little room for data, so chunking
            // refuses with that message rather than emitting parts.
            ProbeChecks.chunkPayload(data.toString(), "{\"pad\":\"" + "x".repeat(1800) + "\"}", "r2");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("metadata too large", expected.getMessage());
        }
    }

    /** Holds the upload executor until the returned latch is released. */
    static CountDownLatch hold() {
        // Queues one task that waits on the latch, so upload work submitted after it cannot run
        // until the test counts down.
        CountDownLatch latch = new CountDownLatch(1);
        UploadQueue.executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    /**
     * Overwrites queue.json with n entries, e0 upward; ntfyDone sets whether the first target is
     * already delivered, while the custom target is empty and marked done.
     */
    static void queue(int n, boolean ntfyDone) {
        JSONArray q = new JSONArray();
        for (int i = 0; i < n; i++) {
            q.put(ProbeHelper.toJson("id", "e" + i, "body", "{\"n\":" + i + "}", "ntfy", ntfyDone, "custom", "", "customDone", true));
        }
        ProbeHelper.writeFile("queue.json", q.toString());
    }

    int posts(String path) {
        int n = 0;
        for (String[] p : host.posts) if (p[0].equals(path)) n++;
        return n;
    }

    @Test
    public void uploadQueueDeliversToBothTargetsAndKeepsItsLimits() throws Exception {
        // Points the custom endpoint at /hook, so one heartbeat should reach both /your-topic and
        // /hook.
        ProbeHelper.prefs.edit().putString("endpoint", host.url("/hook")).commit();
        UploadQueue.enqueue(ProbeHelper.buildEnvelope("hb"));
        Host.drain();
        assertEquals(1, posts("/your-topic"));
        assertEquals(1, posts("/hook"));
        // /hook receives JSON and /your-topic receives plain text.
        for (String[] p : host.posts) assertEquals(p[0].equals("/hook") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", p[1]);
        // Entries delivered to both targets leave the queue.
        assertEquals(0, UploadQueue.queueSize());

        // /down replies 500, so the custom target fails.
        host.answers.put("/down", "500");
        ProbeHelper.prefs.edit().putString("endpoint", host.url("/down")).commit();
        // With the executor held, this flushQueue call does the sending on the test thread.
        CountDownLatch latch = hold();
        for (int i = 0; i < 3; i++) UploadQueue.enqueue(ProbeHelper.buildEnvelope("hb"));
        UploadQueue.flushQueue();
        // Three entries lead to only one POST at the failing endpoint.
        assertEquals(1, posts("/down"));
        // 4 = the first heartbeat plus these 3, which still reach the first target.
        assertEquals(4, posts("/your-topic"));
        // All three stay queued because their custom delivery is not done.
        assertEquals(3, UploadQueue.queueSize());
        latch.countDown();
        Host.drain();

        latch = hold();
        // Replaces the queue with 25 entries that are still unsent to the first target.
        queue(25, false);
        UploadQueue.flushQueue();
        // One flush sends at most 20: 4 + 20 = 24.
        assertEquals(4 + 20, posts("/your-topic"));
        latch.countDown();
        Host.drain();
        // Releasing the executor sends the remaining 5, giving 4 + 25 = 29.
        assertEquals(4 + 25, posts("/your-topic"));

        latch = hold();
        // Fills the queue to 500 entries that are already delivered to the first target; the
        // custom endpoint is cleared next.
        queue(500, true);
        ProbeHelper.prefs.edit().putString("endpoint", "").commit();
        UploadQueue.enqueue(ProbeHelper.buildEnvelope("hb"));
        // Enqueuing a 501st entry keeps the length at 500 and drops e0, so the oldest entry is
        // evicted.
        JSONArray q = UploadQueue.loadQueue();
        assertEquals(500, q.length());
        assertEquals("e1", q.getJSONObject(0).getString("id"));
        // Port 1 on localhost is expected to refuse connections, so the queued entries cannot all
        // be sent and send_status reports entries still pending.
        System.setProperty("ntfy.base", "http://127.0.0.1:1");
        latch.countDown();
        Host.drain();
        assertTrue(ProbeHelper.prefs.getString("send_status", "").startsWith("部分待送"));
    }

    @Test
    public void burnInTicksExpireCountRestartsAndThrottleSamples() {
        // A one-hour burn-in; the second of two back-to-back ticks adds no line, which shows
        // samples are throttled.
        ProbeChecks.startBurnIn(1);
        ProbeChecks.tickBurnIn();
        ProbeChecks.tickBurnIn();
        assertEquals(1, ProbeHelper.readFile("burnin.jsonl", "").split("\n").length);
        // A changed burn_process with the last sample 61 s old makes the next tick count a
        // restart, set pending_ui to burnin and write a second line.
        ProbeHelper.prefs.edit().putLong("burn_process", 1).putLong("burn_sample", System.currentTimeMillis() - 61_000).commit();
        ProbeChecks.tickBurnIn();
        assertEquals(1, ProbeHelper.prefs.getInt("burn_restarts", 0));
        assertEquals("burnin", ProbeHelper.prefs.getString("pending_ui", ""));
        assertEquals(2, ProbeHelper.readFile("burnin.jsonl", "").split("\n").length);
        assertTrue(ProbeChecks.getBurnInStatus().endsWith("restarts=1"));
        // An end time already past makes the tick clear burn_end to 0 and report completed,
        // without writing another sample.
        ProbeHelper.prefs.edit().putLong("burn_end", System.currentTimeMillis() - 1).commit();
        ProbeChecks.tickBurnIn();
        assertEquals(0, ProbeHelper.prefs.getLong("burn_end", -1));
        assertTrue(ProbeChecks.getBurnInStatus().contains("completed"));
        assertEquals(2, ProbeHelper.readFile("burnin.jsonl", "").split("\n").length);
    }

    /**
     * Left unclosed on purpose: callers append "}" or a later key such as "fps":12 to change one
     * field.
     */
    static final String ALL = "{\"grid\":true,\"flex\":true,\"asyncAwait\":true,\"optionalChaining\":true,\"fetch\":true,"
            + "\"localStorage\":true,\"videoAutoplay\":true,\"animationRunning\":true,\"fps\":60";

    /**
     * Returns row 4's status after feeding result. When result is null it idles 18000 ms so the
     * probe gives up waiting. The later full-pass finish must not raise the callback count past
     * one, and it does not change the verdict.
     */
    static String verdict(String webView, String result) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = webView;
        ShadowWebView.setCurrentWebViewPackage(p);
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        int[] finished = {0};
        ProbeWebView probe = new ProbeWebView(t, t.container, () -> finished[0]++);
        if (result != null) probe.result(result);
        Host.idle(result == null ? 18000 : 0);
        probe.finish(ALL + "}", null);
        assertEquals(1, finished[0]);
        return ProbeChecks.loadRows().optJSONObject(4).optString("status");
    }

    @Test
    public void webViewResultsGiveTheirVerdicts() {
        // A full pass on version 120 gives pass; low fps or missing fetch gives warn, and missing
        // grid gives fail.
        assertEquals("pass", verdict("120.0.6099.230", ALL + "}"));
        assertEquals("warn", verdict("120.0", ALL + ",\"fps\":12}"));
        assertEquals("warn", verdict("120.0", ALL + ",\"fetch\":false}"));
        assertEquals("fail", verdict("120.0", ALL + ",\"grid\":false}"));
        // By major version, 70 warns, 55 fails, and an unparsable version warns.
        assertEquals("warn", verdict("70.0", ALL + "}"));
        assertEquals("fail", verdict("55.0", ALL + "}"));
        assertEquals("warn", verdict("beta", ALL + "}"));
        assertEquals("fail", verdict("120.0", "not json"));
        assertTrue(ProbeChecks.loadRows().optJSONObject(4).optString("value").endsWith("Invalid JS result"));
        // With no result within the wait, row 4 fails and its value mentions 18.
        assertEquals("fail", verdict("120.0", null));
        assertTrue(ProbeChecks.loadRows().optJSONObject(4).optString("value").contains("18"));
    }

    /**
     * Sends a GET with an optional Range header through shouldInterceptRequest, passing a null
     * view.
     */
    static WebResourceResponse get(ProbeWebViewClient client, String url, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        return client.shouldInterceptRequest(null, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    @Test
    public void probeOriginServesItsFilesAndByteRanges() throws Exception {
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        ProbeWebViewClient client = new ProbeWebViewClient(new ProbeWebView(t, t.container, () -> { }));
        String video = "https://probe.invalid/h264.mp4";
        // A whole-file request gives 200 and a Content-Length that gives the size the range cases
        // are checked against.
        WebResourceResponse whole = get(client, video, null);
        assertEquals(200, whole.getStatusCode());
        int size = Integer.parseInt(whole.getResponseHeaders().get("Content-Length"));
        // bytes=100-199 gives 206 with exactly 100 bytes, since both ends count.
        WebResourceResponse part = get(client, video, "bytes=100-199");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-199/" + size, part.getResponseHeaders().get("Content-Range"));
        assertEquals(100, part.getData().readAllBytes().length);
        // An end past the file is clamped to size - 1, and a start equal to size gives 416.
        assertEquals("bytes 100-" + (size - 1) + "/" + size, get(client, video, "bytes=100-99999999").getResponseHeaders().get("Content-Range"));
        assertEquals(416, get(client, video, "bytes=" + size + "-").getStatusCode());
        // The query string does not change the MIME type chosen for probe.json.
        assertEquals("application/json", get(client, "https://probe.invalid/probe.json?x=1", null).getMimeType());
        assertTrue(new String(get(client, "https://probe.invalid/webtest.html", null).getData().readAllBytes(), StandardCharsets.UTF_8).contains("Probe.result"));
        // h265.mp4 gets null, so the WebView loads it itself, while other hosts get an empty body.
        assertNull(get(client, "https://probe.invalid/h265.mp4", null));
        assertEquals(0, get(client, "https://example.com/x.js", null).getData().readAllBytes().length);
        // Navigation stays in the WebView only within the probe origin; other URLs are overridden.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://probe.invalid/webtest.html"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://example.com/"));
    }

    /**
     * Keys the fake track by the asset's start offset, matching the "asset@offset" transform, and
     * gives it 5000 sample bytes.
     */
    static void track(MainActivity main, String file, String mime) throws Exception {
        try (AssetFileDescriptor d = main.getAssets().openFd(file)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset@" + d.getStartOffset()), MediaFormat.createVideoFormat(mime, 320, 240), new byte[5000]);
        }
    }

    @Test
    public void decodedClipsGiveRow5ItsVerdict() throws Exception {
        MainActivity main = Host.launch();
        Host.finishChecks(main);
        // Before any decoder or track is registered, row 5 fails.
        assertEquals("fail", ProbeChecks.loadRows().optJSONObject(5).optString("status"));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // An AVC decoder that copies input to output in 1000-byte buffers, so the 5000 sample
        // bytes come out as frames=5.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1000, 1000, (in, out) -> out.put(in)));
        SurfaceWaiter waiter = new SurfaceWaiter();
        // Marks the surface ready, so the task has a surface to decode into.
        waiter.surface = new Surface(new SurfaceTexture(0));
        waiter.surfaceReady = true;
        track(main, "h264.mp4", "video/avc");
        new MediaCheckTask(main, waiter, 0).run();
        JSONObject row = ProbeChecks.loadRows().optJSONObject(5);
        assertEquals("warn", row.optString("status"));
        // With only the AVC track, row 5 warns, and its value records the h264 frames and still
        // mentions h265.mp4.
        assertTrue(row.optString("value").contains("h264.mp4 video/avc null frames=5"));
        assertTrue(row.optString("value").contains("h265.mp4"));
        track(main, "h265.mp4", "video/hevc");
        // Rerun once an HEVC track exists for h265.mp4; row 5 then passes.
        new MediaCheckTask(main, waiter, 0).run();
        assertEquals("pass", ProbeChecks.loadRows().optJSONObject(5).optString("status"));
    }
}
