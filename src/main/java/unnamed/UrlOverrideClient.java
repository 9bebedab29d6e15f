/*
 * Lets the WebView load a URL only if it passes the same open_url parsing as the settings dialog.
 * A parse failure returns true, which blocks the navigation. The request overload forwards the URL
 * string.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            ProbeChecks.parseCommand("open_url " + url);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        return shouldOverrideUrlLoading(view, req.getUrl().toString());
    }
}
