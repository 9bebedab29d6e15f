package tw.tormenex.signageprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.UploadQueue;

/**
 * Test helper: a server on 127.0.0.1 that ntfy.base points at (it records every POST and answers
 * GETs from answers), and the host's steps that the tests share.
 */
public final class Host implements AutoCloseable {
    public final HttpServer server;
    /** path, Content-Type, body of each POST. */
    public final List<String[]> posts = new CopyOnWriteArrayList<>();
    /** GET answers by path; a POST to a path listed here gets that HTTP status instead of 200. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();

    public Host() throws Exception {
        MainActivity.instance = null;
        TestActivity.instance = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] out = answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            int code = 200;
            if (ex.getRequestMethod().equals("POST")) {
                try (InputStream in = ex.getRequestBody()) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    in.transferTo(b);
                    posts.add(new String[] {path, ex.getRequestHeaders().getFirst("Content-Type"), b.toString(StandardCharsets.UTF_8)});
                }
                code = answers.containsKey(path) ? Integer.parseInt(answers.get(path)) : 200;
                out = new byte[0];
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
        System.setProperty("ntfy.base", url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The envelopes (or their chunks) of that type that reached ntfy's your-topic. */
    public List<JSONObject> sent(String type) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (String[] p : posts) {
            JSONObject o = new JSONObject(p[2]);
            if (p[0].equals("/your-topic") && o.optString("type").equals(type)) r.add(o);
        }
        return r;
    }

    /** Lets a check run that is still going finish, so it writes nothing into the next test. */
    @Override
    public void close() throws Exception {
        if (MainActivity.instance != null) {
            MainActivity.instance.pool.shutdown();
            MainActivity.instance.pool.awaitTermination(60, TimeUnit.SECONDS);
        }
        drain();
        server.stop(0);
    }

    /** Waits until the upload executor has run everything queued so far. */
    public static void drain() throws Exception {
        UploadQueue.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /** Starts MainActivity from the launcher intent that the manifest declares. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the check run go on, a simulated second at a time, until it has finished. */
    public static void finishChecks(MainActivity a) throws Exception {
        for (int i = 0; i < 200 && a.running; i++) {
            idle(1000);
            Thread.sleep(30);
        }
        if (a.running) throw new AssertionError("check run did not finish");
        drain();
    }

    public static Button button(Activity a, String prefix) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) return (Button) v;
        }
        throw new AssertionError("no button " + prefix);
    }

    public static List<View> views(View root) {
        List<View> r = new ArrayList<>();
        r.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) r.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return r;
    }
}
