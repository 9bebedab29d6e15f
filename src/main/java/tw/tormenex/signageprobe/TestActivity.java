/*
 * Full-screen test screen whose content is picked by the mode extra: a pattern display, a
 * multi-touch canvas, a stereo audio check, a web page, or a burn-in run through ProbeWebView.
 * Video playback replaces the previous player through releasePlayers, which bumps generation and
 * clears every view after child 0. The destroyed flag, set in onDestroy, stops burn-in and video
 * steps from starting once the activity is gone. ProbeApp.foreground is set on resume and cleared
 * on pause.
 */
package tw.tormenex.signageprobe;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityButtonListener;
import unnamed.ActivityRunnable;
import unnamed.AnimationTicker;
import unnamed.AudioCheckListener;
import unnamed.MultiTouchView;
import unnamed.PatternView;
import unnamed.PlaybackCompletionListener;
import unnamed.PlaybackTimeoutTask;
import unnamed.ProbeChecks;
import unnamed.ProbeHelper;
import unnamed.ProbeTask;
import unnamed.ProbeWebView;
import unnamed.UploadQueue;
import unnamed.UrlOverrideClient;
import unnamed.VideoErrorListener;

public class TestActivity extends Activity {
    /**
     * onDestroy clears this only while it still points to the same activity, so the teardown of an
     * older activity does not unregister a newer one.
     */
    public static TestActivity instance;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public WebView webView;
    public String mode;
    public LinearLayout container;
    public boolean destroyed;
    public ProbeWebView burnInPlayer;  // 燒機巡跑面板
    public VideoView videoView;
    public int generation;  // 防止前一影片的完成/逾時回呼干擾新影片

    public final void releasePlayers() {
        generation++;
        if (burnInPlayer != null) { burnInPlayer.destroy(); burnInPlayer = null; }
        if (videoView != null) { videoView.stopPlayback(); videoView = null; }
        while (container.getChildCount() > 1) container.removeViewAt(1);
    }

    public final void startBurnIn() {
        // Burn-in goes on only while the stored burn_end time is in the future; after that the
        // activity finishes itself, and once destroyed nothing happens.
        if (!destroyed && ProbeHelper.prefs.getLong("burn_end", 0) > System.currentTimeMillis()) {
            releasePlayers();
            burnInPlayer = new ProbeWebView(this, container, new ActivityRunnable(this, 0));
        } else if (!destroyed) finish();
    }

    public static void reportPlaybackError(String error) {
        // Only seq is taken from a freshly built burnin envelope; the other fields are set here,
        // so the record carries type burnin and state playback_error.
        UploadQueue.enqueue(ProbeHelper.toJson("v", 1, "dev", ProbeHelper.prefs.getString("dev", ""),
                "app", "0.1.1", "type", "burnin", "ts", ProbeHelper.timestamp(),
                "seq", ProbeHelper.buildEnvelope("burnin").optLong("seq"),
                "state", "playback_error", "error", error));
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mode = getIntent().getStringExtra("mode");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(MainActivity.IMMERSIVE_FLAGS);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);

        // Added first, so it is the child 0 that releasePlayers keeps.
        Button back = new Button(this);
        back.setText("返回總表／返回总表（遙控器 BACK 亦可）");
        back.setOnClickListener(new ActivityButtonListener(this, 0));
        container.addView(back);

        if ("screen".equals(mode)) {
            // The back button is removed too, so the pattern view fills the screen.
            container.removeAllViews();
            Toast.makeText(this, "點按換圖、長按返回／点击换图、长按返回", Toast.LENGTH_LONG).show();
            PatternView pv = new PatternView(this);
            container.addView(pv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            AnimationTicker tick = new AnimationTicker(this, pv);
            // The ticker first runs 10 s after the screen opens.
            handler.postDelayed(tick, 10000);
        } else if ("touch".equals(mode)) {
            MultiTouchView touchView = new MultiTouchView(this);
            // The paint and path map are set here, with anti-aliasing and bitmap filtering, before
            // the view is added.
            touchView.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            touchView.paths = new HashMap<>();
            touchView.setBackgroundColor(Color.WHITE);
            container.addView(touchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else if ("audio".equals(mode)) {
            TextView tv = new TextView(this);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(24);
            tv.setText("將依序播放左聲道 440 Hz、右聲道 880 Hz／将依次播放左声道、右声道");
            container.addView(tv);
            Button start = new Button(this);
            start.setText("播放／播放");
            start.setOnClickListener(new ActivityButtonListener(this, 1));
            container.addView(start);
            // Two confirmation buttons share AudioCheckListener: true reports both channels
            // working, false reports no sound.
            for (final boolean ok : new boolean[] {true, false}) {
                Button b = new Button(this);
                b.setText(ok ? "人工確認：左右聲道正常／人工确认：左右声道正常"
                        : "人工確認：沒有聲音／人工确认：没有声音");
                b.setOnClickListener(new AudioCheckListener(this, ok));
                container.addView(b);
            }
            // ProbeTask(4) starts on this activity's executor as soon as the screen opens, whether
            // or not play is pressed.
            executor.execute(new ProbeTask(4));
        } else if ("url".equals(mode)) {
            String u = getIntent().getStringExtra("url");
            try {
                // parseCommand serves as a check here: if it throws for this URL, the catch
                // finishes the activity before anything loads.
                ProbeChecks.parseCommand("open_url " + u);
                webView = new WebView(this);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                webView.getSettings().setAllowFileAccess(false);  // 不開放 file:// 存取
                webView.getSettings().setAllowContentAccess(false);
                webView.setWebViewClient(new UrlOverrideClient());
                container.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                webView.loadUrl(u);
            } catch (Exception e) { finish(); }
        } else if ("burnin".equals(mode)) {
            startBurnIn();
        }
    }

    public final void playVideo(final int index) {
        if (destroyed) return;
        releasePlayers();
        // Index 0 selects h264.mp4; any other index selects h265.mp4.
        String file = index == 0 ? "h264.mp4" : "h265.mp4";
        try {
            File local = new File(getCacheDir(), file);
            // Each asset is copied to the cache directory once; an existing cache file is reused
            // as it is and played through a file Uri.
            if (!local.exists()) {
                try (InputStream in = getAssets().open(file); FileOutputStream out = new FileOutputStream(local)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
            }
            videoView = new VideoView(this);
            container.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            videoView.setOnCompletionListener(new PlaybackCompletionListener(this, index));
            videoView.setOnErrorListener(new VideoErrorListener(this, file, index));
            videoView.setVideoURI(Uri.fromFile(local));
            videoView.start();
            // The timeout task captures generation as it stands after releasePlayers above, and
            // fires 15 s after start.
            handler.postDelayed(new PlaybackTimeoutTask(this, generation, file, index), 15000);
        } catch (Exception e) {
            // A failure to copy or start the video is reported, and ActivityRunnable(this, 2) is
            // posted to run 1 s later.
            reportPlaybackError(e.toString()); handler.postDelayed(new ActivityRunnable(this, 2), 1000);
        }
    }

    @Override public final void onResume() { super.onResume(); ProbeApp.foreground = true; }
    @Override public final void onPause() { ProbeApp.foreground = false; super.onPause(); }

    @Override public final void onDestroy() {
        destroyed = true;
        if (instance == this) instance = null;
        // Dropping every pending handler callback discards queued ticks and playback timeouts
        // before the players are released.
        handler.removeCallbacksAndMessages(null);
        releasePlayers();
        // webView is created only in url mode and is not touched by releasePlayers, so it is
        // stopped and destroyed here.
        if (webView != null) { webView.stopLoading(); webView.destroy(); }
        // shutdownNow interrupts the audio ProbeTask if it is still running.
        executor.shutdownNow();
        super.onDestroy();
    }
}
