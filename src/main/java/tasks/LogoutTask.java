/*
 * Runs on the UI thread with action 11 only, acting on the bridge's WebView and context; other
 * actions are ignored.
 */
package tasks;

import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import app.webview.JsBridge;

import com.ixrovio.tomcom.R;

/** The bridge's logout on the UI thread; action 11 clears the web session and opens the start address. */
public final class LogoutTask implements Runnable {
    public final int action;
    public final JsBridge bridge;

    public LogoutTask(int action, JsBridge bridge) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        if (action == 11) {
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
            WebView webView = bridge.webViewUtil.webView;
            // History is cleared before the load, so back cannot return to pages from the ended
            // session.
            webView.clearHistory();
            webView.loadUrl(bridge.context.getString(R.string.start_url));
        }
    }
}
