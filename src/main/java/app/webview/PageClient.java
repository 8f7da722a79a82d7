/*
 * Runs the WebView's page lifecycle and link routing. onPageStarted marks the page as loading and,
 * unless keepContentVisible is set, swaps the WebView for the loading image. onPageFinished
 * reverses this, clears keepContentVisible, and reads the id and token from the page's
 * localStorage into TokenCallback. shouldOverrideUrlLoading hands tel:, mailto:, .pdf and
 * googleforms links to other apps, swallows direct image links, and lets everything else load in
 * place. Main-frame load and HTTP errors are only logged.
 */
package app.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixrovio.tomcom.tomcomApplication;
import com.ixrovio.tomcom.webview.WebViewUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class PageClient extends WebViewClient {
    public final WebViewUtil webViewUtil;

    public PageClient(WebViewUtil webViewUtil) {
        this.webViewUtil = webViewUtil;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webViewUtil.setLoading(false);
        webViewUtil.webView.setVisibility(View.VISIBLE);
        if (webViewUtil.loadingImage != null) {
            webViewUtil.loadingImage.setVisibility(View.GONE);
        }
        webViewUtil.webView.bringToFront();
        // keepContentVisible covers a single load: it is reset after each finish, so the next
        // start hides the page again unless the flag is set anew.
        webViewUtil.keepContentVisible = false;

        tomcomApplication appInstance = (tomcomApplication) webViewUtil.context.getApplicationContext();
        if (appInstance.pendingData != null) {
            appInstance.pendingData = null;
        }

        // The result reaches TokenCallback JSON-encoded, with quotes included, for example
        // "42:abc".
        String script = "JSON.parse(window.localStorage.getItem('list'))['id']+':'+window.localStorage.getItem('token')";
        try {
            webViewUtil.webView.evaluateJavascript(script, new TokenCallback(this, appInstance));
        } catch (Exception e) {
            Log.e("WebViewUtil", "Exception in JS evaluation onPageFinished for token", e);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webViewUtil.setLoading(true);
        // Play Store pages are also handed to an external app through ACTION_VIEW.
        if (url != null && "play.google.com".equals(Uri.parse(url).getHost())) {
            try {
                webViewUtil.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.e("WebViewUtil", "Error opening play store link", e);
            }
        }
        if (!webViewUtil.keepContentVisible) {
            webViewUtil.webView.setVisibility(View.GONE);
            if (webViewUtil.loadingImage != null) {
                webViewUtil.loadingImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures are logged. The API 23 check comes before calling the
        // WebResourceError getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || request == null || !request.isForMainFrame() || error == null) return;
        String log = "WebViewClient ERR: URL: " + request.getUrl() + " Code: " + error.getErrorCode() + " Desc: " + error.getDescription();
        Log.e("WebViewUtil", log);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request == null || !request.isForMainFrame() || errorResponse == null) return;
        String log = "WebViewClient HTTP ERR: URL: " + request.getUrl() + " Code: " + errorResponse.getStatusCode();
        Log.e("WebViewUtil", log);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request variant delegates to the string variant, so both API levels share one
        // routing path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself.
        if (url == null) return false;

        if (url.startsWith("tel:") && webViewUtil.handleTelLinks) {
            try {
                webViewUtil.context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            } catch (Exception e) { return false; }
        }
        // The link is parsed into recipient, subject and body, and the intent targets plain
        // mailto: so only email apps respond. When no email app exists, true is still returned and
        // nothing opens.
        if (url.startsWith("mailto:") && webViewUtil.handleMailtoLinks) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                MailTo mailTo = MailTo.parse(url);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                if (emailIntent.resolveActivity(webViewUtil.context.getPackageManager()) != null) {
                    webViewUtil.context.startActivity(emailIntent);
                }
                return true;
            } catch (Exception e) { return false; }
        }
        // Matching is on the end of the URL, so a link such as file.pdf?x=1 does not match and
        // loads in the WebView.
        if (url.toLowerCase().endsWith(".pdf") && webViewUtil.handlePdfLinks) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webViewUtil.context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(webViewUtil.context, "No app to view PDF. Opening in browser.", Toast.LENGTH_LONG).show();
                try {
                    // The fallback opens the PDF in an online viewer, with the URL percent-encoded
                    // as a query parameter.
                    String pdfViewerUrl = "https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name());
                    webViewUtil.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pdfViewerUrl)));
                } catch (Exception ex) {
                    Log.e("WebViewUtil", "Could not open PDF in browser either", ex);
                }
            }
            return true;
        }
        if (url.startsWith("googleforms")) {
            try {
                String urlWithActualScheme = url.split("-", 2)[1];
                webViewUtil.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithActualScheme)));
                return true;
            } catch (Exception e) { return false; }
        }
        // Direct image links are consumed: returning true keeps the WebView on the current page
        // and opens nothing.
        if (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".jpeg") || url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".gif")) {
            return true;
        }
        return false;
    }
}
