/*
 * Restricts the test WebView to the probe host and serves its files. Navigation to other URLs is
 * cancelled, the H.264 clip is read whole from assets and answered with HTTP range support, and
 * every other request goes to ProbeWebView.resolveAsset.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;

public final class ProbeWebViewClient extends WebViewClient {
    public final ProbeWebView probe;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("https://probe.invalid/")) {
            // False lets the WebView load probe-host pages itself; true cancels any other
            // navigation.
            return false;
        }
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request.getUrl().toString().equals("https://probe.invalid/h264.mp4")) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // The whole asset is buffered so that any byte range can be sliced from memory.
                try (InputStream in = this.probe.activity.getAssets().open("h264.mp4")) {
                    byte[] buf = new byte[8192];
                    while (true) {
                        int n = in.read(buf);
                        if (n == -1) {
                            break;
                        }
                        bo.write(buf, 0, n);
                    }
                }
                byte[] data = bo.toByteArray();
                int from = 0;
                int to = data.length - 1;
                // Serve byte ranges so the video element can seek
                String range = request.getRequestHeaders().get("Range");
                if (range != null && range.matches("bytes=[0-9]+-[0-9]*")) {
                    // A limit of -1 keeps the trailing empty part, so p[1] exists for an open
                    // range such as "bytes=100-".
                    String[] p = range.substring(6).split("-", -1);
                    from = Integer.parseInt(p[0]);
                    if (!p[1].isEmpty()) {
                        // The end is clamped to the last byte; e.g. with 1000 bytes,
                        // "bytes=900-1200" gives from 900, to 999, length 100, Content-Range
                        // "bytes 900-999/1000" and status 206.
                        to = Math.min(to, Integer.parseInt(p[1]));
                    }
                }
                int status = 200;
                // A start at or past the end, such as bytes=1000- on 1000 bytes, gives 416 with an
                // empty body.
                if (from < 0 || from > to) {
                    return new WebResourceResponse("video/mp4", null, 416, "Range Not Satisfiable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");
                int length = (to - from) + 1;
                headers.put("Content-Length", String.valueOf(length));
                if (range != null) {
                    headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    status = 206;
                }
                return new WebResourceResponse("video/mp4", null, status, range == null ? "OK" : "Partial Content", headers, new ByteArrayInputStream(data, from, length));
            } catch (Exception exception) {
                // Read errors, or a range number too large for int, return null.
                return null;
            }
        } else {
            return ProbeWebView.resolveAsset(this.probe, request.getUrl().toString());
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return ProbeWebView.resolveAsset(this.probe, url);
    }

    public ProbeWebViewClient(ProbeWebView probe) {
        this.probe = probe;
    }
}
