/*
 * Robolectric tests that build MainActivity once per test, take its WebView, the WebViewClient,
 * the WebChromeClient, the download listener and the JavaScript interface named "Android", and
 * call those callbacks directly as the page or the system would. Each test then checks what came
 * out: intents started, shared preferences, toasts, notifications, and files under the emulated
 * public Downloads folder. setUpStorage must run before the activity is built. Because nextStarted
 * removes intents from Robolectric's queue as it reads them, assertions within a test depend on
 * the order of the calls.
 */
package com.ixrovio.tomcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webview.JsBridge;
import app.webview.PageClient;

import com.ixrovio.tomcom.views.CustomCameraActivity;
import com.ixrovio.tomcom.views.MainActivity;
import com.ixrovio.tomcom.views.VoiceRecorderActivity;
import com.sun.net.httpserver.HttpServer;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * These fields are filled afresh by start before every test, so no state passes from one test
     * to the next.
     */
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private PageClient pages;
    private JsBridge bridge;

    /**
     * Lays out storage as on a device, where the app's external files and the public Downloads lie
     * under external storage. FileProvider keeps its roots in a static cache, but each Robolectric
     * test has new folders.
     */
    static void setUpStorage() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The cache is a static map, so it is read with a null receiver. Clearing it makes
        // FileProvider rebuild its roots from this test's folders, so content URIs resolve to
        // files that exist.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void start() throws ReflectiveOperationException {
        // Storage is laid out before the activity is created, so anything the activity does during
        // setup already sees this test's folders.
        setUpStorage();
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.webViewUtil.webView;
        shadowWebView = shadowOf(webView);
        // The cast throws ClassCastException if the activity installs a client of another type,
        // which makes a setup change fail loudly.
        pages = (PageClient) shadowWebView.getWebViewClient();
        // "Android" is also the name the blob download script calls, as the downloads test checks.
        bridge = (JsBridge) shadowWebView.getJavascriptInterface("Android");
        // Maps the pdf extension so that lookups by extension in the link and download tests can
        // yield application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    private String savedToken() {
        // Returns null when no token has ever been stored.
        return activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("token", null);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so repeated calls walk the started activities
        // in order and give null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets an app outside answer the intent. */
    private void addHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // A package other than the app's own, so the package manager reports an outside app that
        // answers the intent.
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String dataUrl(String type, String content) {
        // NO_WRAP keeps the base64 on one line. For example, "note" as text/plain becomes
        // "data:text/plain;base64,bm90ZQ==".
        return "data:" + type + ";base64," + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void startOpensTheSiteWithTheBridgeAndLoadingImage() {
        assertEquals(activity.getString(R.string.start_url), shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        // While a page loads, the WebView is hidden and the loading image shown; finishing the
        // load swaps them back.
        pages.onPageStarted(webView, "https://example.com/a", null);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.webViewUtil.loadingImage.getVisibility());
        pages.onPageFinished(webView, "https://example.com/a");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.webViewUtil.loadingImage.getVisibility());

        // With history to go back to, back goes back once in the WebView instead of finishing the
        // activity.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tokenIsSavedOnPageFinishUnlessNull() {
        pages.onPageFinished(webView, "https://example.com/");
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("localStorage.getItem('token')"));
        ValueCallback<String> callback = shadowWebView.getLastEvaluatedJavascriptCallback();
        // The callback receives the script's JSON-encoded result. The literal "null" means no item
        // and is not saved, while a string is stored with its quotes, so "\"7:abc\"" is saved
        // exactly as given.
        callback.onReceiveValue("null");
        assertNull(savedToken());
        callback.onReceiveValue("\"7:abc\"");
        assertEquals("\"7:abc\"", savedToken());
    }

    @Test
    public void linksOpenTheirApps() {
        // Returning true keeps the WebView from loading the link, and the dialer gets the same
        // tel: data.
        assertTrue(pages.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // A handler for SENDTO mailto: is registered first, since mail opens only when an app can
        // take it. The address is passed as a one-element EXTRA_EMAIL array.
        addHandler(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        assertTrue(pages.shouldOverrideUrlLoading(webView, "mailto:a@b.org"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"a@b.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The upper-case ".PDF" still yields application/pdf, so the extension match ignores case.
        assertTrue(pages.shouldOverrideUrlLoading(webView, "https://x.org/Doc.PDF"));
        assertEquals("application/pdf", nextStarted().getType());

        // The "googleforms-" prefix is removed and the rest opened as the data URI.
        assertTrue(pages.shouldOverrideUrlLoading(webView, "googleforms-https://forms.x.org/f"));
        assertEquals("https://forms.x.org/f", nextStarted().getDataString());

        // The image link is overridden yet starts nothing, and the plain page loads in the
        // WebView; the null below proves neither started an activity.
        assertTrue(pages.shouldOverrideUrlLoading(webView, "https://x.org/a.png"));
        assertFalse(pages.shouldOverrideUrlLoading(webView, "https://x.org/page"));
        assertNull(nextStarted());

        // Play Store links are caught when the page starts loading rather than in
        // shouldOverrideUrlLoading.
        pages.onPageStarted(webView, "https://play.google.com/store/apps/details?id=x", null);
        assertEquals("https://play.google.com/store/apps/details?id=x", nextStarted().getDataString());
    }

    @Test
    public void pdfWithoutViewerOpensTheBrowserViewer() {
        // With activity checks on, starting an intent that nothing resolves throws. Only the
        // viewer URL has a handler here, so passing shows the code falls back to the viewer with
        // the PDF link URL-encoded.
        shadowOf(activity.getApplication()).checkActivities(true);
        String viewer = "https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fx.org%2Fdoc.pdf";
        addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(viewer)));
        assertTrue(pages.shouldOverrideUrlLoading(webView, "https://x.org/doc.pdf"));
        assertEquals(viewer, nextStarted().getDataString());
    }

    /** Asks for the camera as a page from origin would; returns what was granted, or null when denied. */
    private String cameraGrantedTo(String origin) {
        // Starts at "denied" so that a request left neither granted nor denied stays distinct from
        // the null that deny writes.
        String[] granted = {"denied"};
        shadowWebView.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { granted[0] = null; }
        });
        return granted[0];
    }

    @Test
    public void webPermissionsAreGrantedToTheSiteAlone() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        boolean[] allowed = new boolean[1];
        // The geolocation callback is allowed only for the example.com origin; the camera request
        // below follows the same rule.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://x.org/", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);

        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, cameraGrantedTo("https://example.com/"));
        assertNull(cameraGrantedTo("https://x.org/"));
    }

    /** Asks the chooser for a file as the page would; returns the Intent that it started. */
    private Intent choose(Uri[][] answer, boolean capture, String... acceptTypes) {
        // The callback stores the chosen URIs in answer[0]. createIntent returns null, so the code
        // under test must build its own intent from the accept types and capture flag.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, value -> answer[0] = value,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return acceptTypes; }
                    @Override public boolean isCaptureEnabled() { return capture; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
        return nextStarted();
    }

    @Test
    public void fileChooserPicksByTypeAndHandsBackTheUri() {
        Uri[][] answer = new Uri[1][];
        Uri file = Uri.parse("content://x/1");
        // Audio goes to VoiceRecorderActivity. An OK result hands its data Uri back as a
        // one-element array and clears filePathCallback, so a finished choice cannot be answered
        // twice.
        Intent recorder = choose(answer, false, "audio/*");
        assertEquals(VoiceRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answer[0]);
        assertNull(activity.filePathCallback);

        // Capture with images only sets isVideoRestricted to true; a cancelled result answers
        // null. Accepting video too sets it to false.
        Intent photo = choose(answer, true, "image/*");
        assertEquals(CustomCameraActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getBooleanExtra("isVideoRestricted", false));
        shadowOf(activity).receiveResult(photo, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        assertFalse(choose(answer, true, "image/*", "video/*").getBooleanExtra("isVideoRestricted", true));

        // Without capture, images alone use a typed picker, images with video use
        // ACTION_PICK_IMAGES with no type, and other types such as text/csv use
        // ACTION_OPEN_DOCUMENT.
        assertEquals("image/*", choose(answer, false, "image/*").getType());
        Intent media = choose(answer, false, "image/*", "video/*");
        assertEquals(android.provider.MediaStore.ACTION_PICK_IMAGES, media.getAction());
        assertNull(media.getType());
        Intent document = choose(answer, false, "text/csv");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        shadowOf(activity).receiveResult(document, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answer[0]);
    }

    @Test
    public void downloadsAreQueuedOrReadFromTheBlob() {
        DownloadListener downloads = shadowWebView.getDownloadListener();
        // An https download is queued once with DownloadManager, and the toast names the file
        // taken from the Content-Disposition header.
        downloads.onDownloadStart("https://x.org/files/report.pdf", "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

        // A blob URL is instead read inside the page: the script fetches it with XHR and passes
        // the base64 data back through the bridge.
        downloads.onDownloadStart("blob:https://x.org/1", "Agent/1", null, "text/csv", 10);
        String script = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(script.contains("xhr.open('GET', 'blob:https://x.org/1', true)"));
        assertTrue(script.contains("Android.handleBlobDownloadInternal(base64data"));
    }

    @Test
    public void blobIsSavedToDownloadsAndOpenedThroughTheProvider() throws Exception {
        // With no app to open it, the file is announced by a notification.
        bridge.handleBlobDownloadInternal(dataUrl("text/plain", "note"), "text/plain", "note.txt", null);
        // The first posted notification is the one from this download.
        Notification done = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("note.txt", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TEXT));

        // Registering a chooser handler lets the chooser start. The PDF is then written with its
        // decoded bytes to the public Downloads folder, and the wrapped view intent carries a
        // content URI that the resolver can read through FileProvider.
        addHandler(new Intent(Intent.ACTION_CHOOSER));
        bridge.handleBlobDownloadInternal(dataUrl("application/pdf", "%PDF-1"), "application/pdf", "report.pdf", null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertEquals("%PDF-1", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", view.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Input that is not a data URL is rejected. The toast is posted to the main looper, hence
        // the idle, and no file is left behind.
        bridge.handleBlobDownloadInternal("not data", "application/pdf", "bad.pdf", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error: Invalid file data from blob.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(saved.getParentFile(), "bad.pdf").exists());
    }

    @Test
    public void csvManifestIsFetchedFromItsLinkAndOpened() throws Exception {
        // Port 0 lets the system pick a free port; the loopback server answers with the five bytes
        // "hello".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/sheet.txt", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/sheet.txt";
            addHandler(new Intent(Intent.ACTION_CHOOSER));
            // The manifest has a name,link header and one row whose link points to the local
            // server; the fetched file ends up as sheet.txt in Downloads.
            bridge.handleBlobDownloadInternal(dataUrl("text/csv", "name,link\nsheet," + link + "\n"), "text/csv", "m.csv", null);
            Intent chooser = null;
            // The fetch finishes off the main thread, so this polls up to 200 times at 50 ms
            // (about ten seconds), running main-looper tasks before each check. If it times out,
            // chooser stays null and getAction below fails.
            for (int i = 0; i < 200 && chooser == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                chooser = nextStarted();
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sheet.txt");
            assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        } finally {
            // The server is stopped in finally so that it closes even when an assertion fails.
            server.stop(0);
        }

        // A link column holding "none" is not usable, so the manifest error toast is shown
        // instead.
        bridge.handleBlobDownloadInternal(dataUrl("text/csv", "name,link\nsheet,none\n"), "text/csv", "m.csv", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not find download link in the manifest file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutClearsTokenAndSession() {
        // After logout the token reads as an empty string, not null; pendingData is cleared,
        // history is wiped and the start URL is loaded again.
        util.TokenStore.saveToken(activity, "t");
        ((tomcomApplication) activity.getApplication()).pendingData = "data";
        bridge.performLogout();
        assertEquals("", savedToken());
        assertNull(((tomcomApplication) activity.getApplication()).pendingData);
        assertTrue(shadowWebView.wasClearHistoryCalled());
        assertEquals(activity.getString(R.string.start_url), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void bridgeCallsReachTheActivity() {
        Uri[][] answer = new Uri[1][];
        // Set directly because openCamera does not pass through the file chooser that would
        // normally set it.
        activity.filePathCallback = value -> answer[0] = value;
        // The camera is started for result with request code 103, video allowed, and its result is
        // routed to filePathCallback.
        bridge.openCamera(false);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, camera.requestCode);
        assertFalse(camera.intent.getBooleanExtra("isVideoRestricted", true));
        Uri file = Uri.parse("content://x/2");
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answer[0]);
        // The voice recorder uses request code 104.
        bridge.openVoiceRecorder();
        assertEquals(104, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        bridge.reload_page("https://x.org");
        assertEquals(1, shadowWebView.getReloadInvocations());
        // "#112233" becomes the opaque colour 0xFF112233; the second argument does not affect the
        // colour checked here.
        bridge.set_status_bar_color("#112233", "home");
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
        bridge.setSharedPreference("k", "v");
        assertEquals("v", activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("k", null));
        // The toast is posted to the main looper, so it appears only after idle.
        bridge.showToast("hi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }
}
