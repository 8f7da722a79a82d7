package app.webview;

import util.TokenStore;

import android.util.Log;
import android.webkit.ValueCallback;

import com.ixrovio.tomcom.tomcomApplication;

/**
 * Receives the JSON-encoded result of the onPageFinished script and stores it through TokenStore
 * when the page returned a value. evaluateJavascript delivers a string wrapped in quotes, for
 * example "42:abc".
 */
public final class TokenCallback implements ValueCallback<String> {

    public final tomcomApplication app;
    public final PageClient client;

    public TokenCallback(PageClient client, tomcomApplication app) {
        this.client = client;
        this.app = app;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Both a JavaScript null and the quoted string "null" are rejected. The full value, quotes
        // included, is what gets saved.
        if (value != null && !value.equals("null") && !value.equalsIgnoreCase("\"null\"")) {
            TokenStore.saveToken(client.webViewUtil.context.getApplicationContext(), value);
            // The script returns "id:token"
            if (value.contains(":") && value.length() > 2) {
                try {
                    // Only the first colon splits, so a token that contains colons stays whole.
                    // For example, "42:a:b" gives "42 and a:b", and the quote stripping below then
                    // leaves 42 and a:b.
                    String[] parts = value.split(":", 2);
                    String userId = parts[0];
                    String token = parts[1];
                    if (userId.startsWith("\"") && userId.length() > 1) {
                        userId = userId.substring(1);
                    }
                    if (token.endsWith("\"") && token.length() > 0) {
                        token = token.substring(0, token.length() - 1);
                    }
                } catch (Exception e) {
                    Log.e("WebViewUtil", "Error parsing token from JS onPageFinished", e);
                }
            }
        }
    }
}
