/*
 * Configures one WebView for the activity that owns it. JavaScript and DOM storage are turned on,
 * and the page, chrome, download and bridge handlers all receive this object, through which they
 * share the view, the loading image, the link-handling flags and the loading state.
 */
package com.ixrovio.tomcom.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import app.webview.ChromeClient;
import app.webview.DownloadHandler;
import app.webview.FileChooserListener;
import app.webview.JsBridge;
import app.webview.PageClient;

import com.ixrovio.tomcom.views.MainActivity;

/** Holds the WebView and its state, and wires the page, chrome, download and bridge handlers to it. */
public final class WebViewUtil {
    public final Context context;
    public final WebView webView;
    public final ImageView loadingImage;
    public final FileChooserListener fileChooserListener;
    public final Activity pageListener;
    /**
     * Link-handling switches, all on by default, for the handlers that receive this object to
     * read.
     */
    public boolean handleTelLinks = true;
    public boolean handleMailtoLinks = true;
    public boolean handlePdfLinks = true;
    /** While true, a page that starts loading keeps the WebView shown instead of the loading image. */
    public boolean keepContentVisible;
    public boolean loading;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebViewUtil(MainActivity activity, WebView webView, ImageView loadingImage) {
        this.context = activity;
        this.webView = webView;
        this.loadingImage = loadingImage;
        // The same activity serves as context, file chooser listener and page listener, so these
        // fields all point to one object.
        this.fileChooserListener = activity;
        this.pageListener = activity;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        // The page reaches the bridge as the global object Android.
        webView.addJavascriptInterface(new JsBridge(this, activity), "Android");
    }

    public Context getContext() {
        return context;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
