/*
 * Keeps a persistent outbox in queue.json and delivers it to two targets, the ntfy topic and an
 * optional custom endpoint. enqueue splits an envelope into chunk entries that carry one flag per
 * target, and flushQueue posts pending entries from a snapshot. markSent sets a flag and rewrites
 * the file, dropping entries that both targets have received. Every read-modify-write of the file
 * holds lock, while network calls run outside it.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadQueue {

    /**
     * Guards queue.json so that enqueue, markSent and the snapshot reads never interleave their
     * reads and rewrites.
     */
    public static final Object lock = new Object();
    /**
     * It has one thread, so the ProbeTask runs queued here execute one at a time.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void enqueue(JSONObject envelope) {
        synchronized (lock) {
            try {
                JSONArray queue = loadQueue();
                List<JSONObject> memoryQueue = new ArrayList<>();
                int i = 0;
                while (i < queue.length()) {
                    memoryQueue.add(queue.getJSONObject(i));
                    i++;
                }
                // All chunks of one envelope share a header naming the device, type, timestamp and
                // sequence, plus one random UUID passed for the whole envelope; each chunk then
                // gets its own entry id.
                List<String> chunks = ProbeChecks.chunkPayload(envelope.toString(), ProbeHelper.toJson("v", 1, "dev", ProbeHelper.prefs.getString("dev", ""), "app", "0.1.1", "type", envelope.optString("type"), "ts", envelope.optString("ts"), "seq", envelope.optLong("seq")).toString(), UUID.randomUUID().toString());
                String custom = ProbeHelper.prefs.getString("endpoint", "");
                for (String s : chunks) {
                    // With no custom endpoint, customDone starts true, so only ntfy is tried for
                    // that entry.
                    memoryQueue.add(ProbeHelper.toJson("id", UUID.randomUUID().toString(), "body", s, "ntfy", false, "custom", custom, "customDone", custom.isEmpty()));
                }
                // Keep only the newest 500 entries
                while (memoryQueue.size() > 500) {
                    // The oldest entries go first; e.g. 498 stored plus 5 chunks is 503, so the
                    // first 3 are removed.
                    memoryQueue.remove(0);
                }
                ProbeHelper.writeFile("queue.json", new JSONArray(memoryQueue).toString());
            } catch (Exception exception) {
                ProbeHelper.prefs.edit().putString("send_status", "佇列錯誤 " + exception).apply();
            }
        }
        // This is scheduled outside the lock, and even when the write failed.
        executor.execute(new ProbeTask(5));
    }

    public static void flushQueue() {
        boolean limited;
        boolean success;
        JSONArray queue;
        try {
            synchronized (lock) {
                // Only the read is locked. Sending works on this snapshot, and markSent rereads
                // the file, so entries enqueued meanwhile survive.
                queue = loadQueue();
            }
            success = false;
            boolean networkDown = false;
            Set<String> failedHosts = new HashSet<>();
            limited = false;
            int attempts = 0;
            for (int i = 0; i < queue.length(); i++) {
                // At most 20 send attempts per pass
                if (attempts >= 20) {
                    // Both targets count toward the cap, so 20 attempts can cover as few as 10
                    // entries.
                    limited = true;
                    break;
                }
                JSONObject object = queue.getJSONObject(i);
                String id = object.getString("id");
                // After the first ntfy failure, networkDown skips ntfy for the rest of this pass.
                if (!object.optBoolean("ntfy") && !networkDown) {
                    attempts++;
                    try {
                        httpRequest(ProbeHelper.ntfy("/your-topic"), "POST", object.getString("body"));
                        markSent(id, "ntfy");
                        success = true;
                    } catch (Exception exception) {
                        ProbeHelper.prefs.edit().putString("send_status", "ntfy 離線／待重試：" + exception.getClass().getSimpleName()).apply();
                        networkDown = true;
                    }
                }
                String endpoint = object.optString("custom");
                // A failed endpoint is skipped for every later entry naming it in this pass.
                if (!object.optBoolean("customDone") && !failedHosts.contains(endpoint)) {
                    attempts++;
                    try {
                        httpRequest(endpoint, "POST", object.getString("body"));
                        markSent(id, "customDone");
                        success = true;
                    } catch (Exception exception) {
                        failedHosts.add(endpoint);
                        ProbeHelper.prefs.edit().putString("send_status", "自訂端點離線／待重試：" + exception.getClass().getSimpleName()).apply();
                    }
                }
            }
            if (queueSize() > 0) {
                ProbeHelper.prefs.edit().putString("send_status", "部分待送／部分待发送 " + queueSize() + " 則").apply();
            }
            // Another pass is queued only when the cap was hit and something went through; a pass
            // made only of failures schedules nothing.
            if (success && limited) {
                executor.execute(new ProbeTask(5));
            }
        } catch (Exception exception) {
            ProbeHelper.prefs.edit().putString("send_status", "佇列讀取失敗：" + exception).apply();
        }
    }

    public static int queueSize() {
        int length;
        synchronized (lock) {
            try {
                length = loadQueue().length();
            } catch (Exception exception) {
                // Any read or parse error reports 0, so 0 can also mean an unreadable file.
                return 0;
            }
        }
        return length;
    }

    public static JSONArray loadQueue() throws JSONException {
        // Passes "[]" as the fallback to readFile, and throws if the stored text is not a JSON
        // array.
        return new JSONArray(ProbeHelper.readFile("queue.json", "[]"));
    }

    public static void sendPendingCrash() {
        String crash = ProbeHelper.readFile("crash.json", "");
        if (!crash.isEmpty()) {
            try {
                JSONObject env = ProbeHelper.buildEnvelope("crash");
                // Crash text that is not valid JSON throws here, so the file is kept and retried
                // on the next call.
                env.put("crash", new JSONObject(crash));
                enqueue(env);
                // enqueue reports its own errors through send_status instead of throwing, so the
                // file is cleared once the envelope is built.
                ProbeHelper.writeFile("crash.json", "");
            } catch (Exception exception) {
            }
        }
    }

    public static String httpRequest(String url, String method, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The wake lock's 20 s limit covers the 5 s connect and 6 s read timeouts; it is released
        // in the finally block.
        PowerManager.WakeLock lock = ((PowerManager) ProbeHelper.appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "signageprobe:network");
        lock.acquire(20000L);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(6000);
        // Redirects are not followed, so a 3xx response falls into the non-2xx check and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // The ntfy topic URL gets plain text; any other target gets JSON.
                connection.setRequestProperty("Content-Type", url.equals(ProbeHelper.ntfy("/your-topic")) ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                while (true) {
                    int n = in.read(data);
                    if (n != -1) {
                        buffer.write(data, 0, n);
                        // Reading stops with an error once the body passes 1 MiB.
                        if (buffer.size() > 1048576) {
                            throw new IOException("response too large");
                        }
                    } else {
                        return buffer.toString("UTF-8");
                    }
                }
            }
        } finally {
            connection.disconnect();
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    public static void markSent(String id, String field) {
        synchronized (lock) {
            try {
                JSONArray queue = loadQueue();
                JSONArray kept = new JSONArray();
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject object = queue.getJSONObject(i);
                    // Entries are matched by id; an unknown id changes nothing but still rewrites
                    // the file.
                    if (id.equals(object.optString("id"))) {
                        object.put(field, true);
                    }
                    // Drop entries delivered to both targets
                    if (!object.optBoolean("ntfy") || !object.optBoolean("customDone")) {
                        kept.put(object);
                    }
                }
                ProbeHelper.writeFile("queue.json", kept.toString());
                // Stamps last_send and a success status on every rewrite, even when no id matched.
                ProbeHelper.prefs.edit().putString("last_send", ProbeHelper.timestamp()).putString("send_status", "成功").apply();
            } catch (Exception exception) {
                ProbeHelper.prefs.edit().putString("send_status", "佇列寫入失敗 " + exception).apply();
            }
        }
    }
}
