/*
 * Receives WebView download requests and sends them one of two ways. blob: URLs exist only inside
 * the page, so a script is injected that reads the blob back as a base64 data URL. That script
 * passes the data, MIME type, file name and Content-Disposition to the page's Android bridge
 * method handleBlobDownloadInternal. Every other URL is queued with the system DownloadManager
 * into the public Downloads folder, carrying the WebView's cookies and user agent so the server
 * sees the same session.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ixrovio.tomcom.webview.WebViewUtil;

public final class DownloadHandler implements DownloadListener {
    public final WebViewUtil webViewUtil;

    public DownloadHandler(WebViewUtil webViewUtil) {
        this.webViewUtil = webViewUtil;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // A null value becomes the bare text null, which lands inside the surrounding quotes. For
        // example, a null mimeType produces blobData.type || 'null'.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not escaped again. For example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // A blob: URL belongs to the page's own JavaScript context, so only script running in the
        // page can read its bytes.
        if (url != null && url.startsWith("blob:")) {
                // The script fetches the blob with XHR and turns it into a data URL with
                // FileReader. It falls back to the listener's mimeType when the blob has no type,
                // and failures show a toast only when the Android bridge object exists.
                String js = "var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + escapeJs(url) + "', true);" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "  if (this.status == 200) {" +
                        "    var blobData = this.response;" +
                        "    var reader = new FileReader();" +
                        "    reader.readAsDataURL(blobData);" +
                        "    reader.onloadend = function() {" +
                        "      var base64data = reader.result;" +
                        "      var actualMimeType = blobData.type || '" + escapeJs(mimeType) + "';" +
                        "      var fileNameFromBlob = blobData.name || '';" +
                        "      Android.handleBlobDownloadInternal(base64data, actualMimeType, fileNameFromBlob, '" + escapeJs(contentDisposition) + "');" +
                        "    }" +
                        "  } else { if(typeof Android !== 'undefined' && Android.showToast) { Android.showToast('Blob download failed: status ' + this.status); } }" +
                        "};" +
                        "xhr.onerror = function() { if(typeof Android !== 'undefined' && Android.showToast) { Android.showToast('Blob download XHR error.'); } };" +
                        "xhr.send();";
            // The null callback means the script's return value is ignored; the result arrives
            // later through the bridge call.
            webViewUtil.webView.evaluateJavascript(js, null);
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // DownloadManager makes its own connection, so the WebView's cookies are forwarded to
            // carry the page's session.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            // The name is derived from Content-Disposition or from the URL's last path segment,
            // with mimeType used to settle the extension.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            request.setTitle(fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            try {
                // This call throws IllegalStateException when the external Downloads directory
                // cannot be used; the catch below turns that into a log entry and a toast.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager) webViewUtil.context.getSystemService(Context.DOWNLOAD_SERVICE);
                // getSystemService may return null, in which case nothing is queued and only a
                // toast is shown.
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                    Toast.makeText(webViewUtil.context, "Downloading: " + fileName, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(webViewUtil.context, "Download manager is unavailable.", Toast.LENGTH_SHORT).show();
                }
            } catch (IllegalStateException e) {
                Log.e("WebViewUtil", "Cannot write to external storage: " + e.getMessage());
                Toast.makeText(webViewUtil.context, "Storage not available for download.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
