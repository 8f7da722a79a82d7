package com.ixrovio.tomcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import app.webview.JsBridge;

import com.ixrovio.tomcom.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    @Test
    public void startOpensTheSiteWithTheBridge() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.webViewUtil.webView;
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(activity.getString(R.string.start_url), shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof JsBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }
}
