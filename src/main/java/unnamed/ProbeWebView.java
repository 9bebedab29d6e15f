/*
 * Hosts a WebView test page and turns the feature report it returns into a result row. The
 * constructor configures and loads the page, and ProbeWebViewClient answers its requests through
 * resolveAsset. The page's result call arrives off the main thread and posts a MediaCheckTask,
 * which runs finish on the main handler. The finished flag lets finish run once and makes it a
 * no-op after destroy.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public final class ProbeWebView {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Activity activity;
    public final Runnable onFinished;
    public WebView webView;
    public boolean finished;

    public ProbeWebView(Activity activity, LinearLayout root, Runnable onFinished) {
        this.activity = activity;
        this.onFinished = onFinished;
        try {
            this.webView = new WebView(activity);
            root.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 230));
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            // This lets the page's autoplay test start video without a tap.
            this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            this.webView.getSettings().setAllowFileAccess(false);
            this.webView.getSettings().setAllowContentAccess(false);
            this.webView.setWebViewClient(new ProbeWebViewClient(this));
            this.webView.addJavascriptInterface(this, "Probe");
            this.webView.loadUrl("https://probe.invalid/webtest.html");
            // Posts ActivityRunnable mode 3 after 18 s; destroy removes it along with the other
            // pending callbacks.
            this.handler.postDelayed(new ActivityRunnable(this, 3), 18000L);
        } catch (Throwable th) {
            // Any Throwable here ends the check at once; with a null result the row is fail and
            // the error text becomes the report.
            finish(null, "WebView 無法建立／无法建立 " + th);
        }
    }

    public static WebResourceResponse resolveAsset(ProbeWebView probe, String url) {
        try {
            // Requests to any other host get an empty text body.
            if (!url.startsWith("https://probe.invalid/")) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            // The 22-character prefix is cut off and any query dropped, e.g. a request for
            // probe.json?x=1 gives probe.json.
            String file = url.substring(22).split("\\?")[0];
            if (!file.matches("webtest.html|probe.json|h264.mp4")) {
                // Unlisted names under the prefix return null, which leaves the load to the
                // WebView itself.
                return null;
            }
            return new WebResourceResponse(file.endsWith("mp4") ? "video/mp4" : file.endsWith("json") ? "application/json" : "text/html", "UTF-8", probe.activity.getAssets().open(file));
        } catch (Exception exception) {
            return null;
        }
    }

    public final void destroy() {
        this.finished = true;
        this.handler.removeCallbacksAndMessages(null);
        if (this.webView != null) {
            this.webView.removeJavascriptInterface("Probe");
            this.webView.stopLoading();
            this.webView.destroy();
        }
    }

    public final void finish(String result, String err) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        String status = "fail";
        String webViewStatus = "warn";
        String chrome = "未安裝／未安装（非必要）";
        int major = 0;
        try {
            String v = ProbeChecks.getWebViewVersion();
            // The major version is the first dot-separated part after the last space, e.g. a
            // version ending "120.0.6099" gives 120; on a parse error it stays 0 and the status
            // stays warn.
            major = Integer.parseInt(v.substring(v.lastIndexOf(' ') + 1).split("\\.")[0]);
        } catch (Exception ignored) {
        }
        if (major != 0) {
            // Below 60 fails, 80 and above passes, and 60 to 79 warns.
            webViewStatus = major < 60 ? "fail" : major >= 80 ? "pass" : "warn";
        }
        try {
            chrome = ProbeHelper.appContext.getPackageManager().getPackageInfo("com.android.chrome", 0).versionName;
        } catch (Exception ignored) {
        }
        String report = ProbeChecks.getWebViewVersion() + "\nChrome=" + chrome;
        if (result != null) {
            try {
                JSONObject js = new JSONObject(result);
                boolean script = js.optBoolean("grid") && js.optBoolean("flex") && js.optBoolean("asyncAwait");
                // A missing fps reads as NaN, and NaN < 25 is false, so an absent fps does not
                // block the soft check.
                boolean soft = js.optBoolean("optionalChaining") && js.optBoolean("fetch") && js.optBoolean("localStorage") && js.optBoolean("videoAutoplay") && js.optBoolean("animationRunning") && !(js.optDouble("fps") < 25.0);
                // Missing core features fail; missing optional ones cap the WebView verdict at warn
                String verdict = "warn";
                if (!script) {
                    verdict = "fail";
                } else if (soft || webViewStatus.equals("fail")) {
                    verdict = webViewStatus;
                }
                report = report + "\n" + js;
                status = verdict;
            } catch (Exception e) {
                // Unparseable JSON keeps the status at fail.
                report = report + "\nInvalid JS result";
            }
        } else {
            report = report + "\n" + err;
        }
        ProbeChecks.saveRow(4, status, report);
        this.onFinished.run();
    }

    @JavascriptInterface
    public void result(String result) {
        // Results over 12000 characters are dropped, so finish is not called from here.
        if (result.length() > 12000) {
            return;
        }
        this.handler.post(new MediaCheckTask(this, result, 1));
    }
}
