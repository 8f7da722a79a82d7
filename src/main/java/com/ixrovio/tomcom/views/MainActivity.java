/*
 * Loads the start address into a WebView through WebViewUtil and completes the page's pending file
 * chooser callback from whichever source answered: the camera and voice recorder screens, the
 * photo picker, the document opener, or the request codes 103 and 104. Every path funnels into
 * deliverResult, which answers the callback at most once and then forgets it.
 */
package com.ixrovio.tomcom.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.webview.FileChooserListener;

import com.ixrovio.tomcom.R;
import com.ixrovio.tomcom.webview.WebViewUtil;

/** The start: the site in a WebView, and the file chooser's answers handed back to the page. */
public final class MainActivity extends AppCompatActivity implements FileChooserListener {
    /**
     * Set from outside when the page opens a file chooser; null means no chooser is waiting, so
     * late or repeated results are dropped.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebViewUtil webViewUtil;

    /**
     * These are registered as field initialisers, which puts them in place before the activity
     * starts, as registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> voiceRecorderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> deliverResult(resultUri(result.getResultCode(), result.getData())));
    public final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> deliverResult(resultUri(result.getResultCode(), result.getData())));
    /**
     * The picker contracts already yield a Uri, or null when nothing was picked.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> mediaPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), this::deliverResult);
    public final ActivityResultLauncher<String[]> documentLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), this::deliverResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webViewUtil = new WebViewUtil(this, findViewById(R.id.webview), findViewById(R.id.loading_image));
        webViewUtil.webView.loadUrl(getString(R.string.start_url));
    }

    // The bridge's openCamera (103) and openVoiceRecorder (104) answer here.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 || requestCode == 104) {
            deliverResult(resultUri(resultCode, data));
        }
    }

    private static Uri resultUri(int resultCode, Intent data) {
        // A cancelled result, or one without an Intent, becomes null, which deliverResult reports
        // as no file.
        return resultCode == RESULT_OK && data != null ? data.getData() : null;
    }

    /** Hands the chosen file, or null when none was chosen, to the page's file chooser once. */
    private void deliverResult(Uri uri) {
        if (filePathCallback != null) {
            // The page's chooser expects an array; null rather than an empty array tells it that
            // nothing was chosen.
            filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (webViewUtil.webView.canGoBack()) {
            webViewUtil.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
