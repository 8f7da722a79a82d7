/*
 * Exposes methods to page JavaScript through @JavascriptInterface and holds the file helpers those
 * methods share. Blob downloads arrive as base64 data URLs. A CSV blob is read as a manifest whose
 * first http(s) link is fetched by ManifestDownloadTask on a new thread; any other blob is decoded
 * straight into the public Downloads folder. Saved files are opened through a FileProvider
 * chooser, and showDownloadNotification posts a tap-to-open notification when opening fails. The
 * other bridge methods start camera or recorder activities, clear login state, reload the page,
 * store preferences or recolour the status bar, handing UI work to the main thread because bridge
 * calls arrive on a WebView background thread.
 */
package app.webview;

import util.TokenStore;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.onesignal.OneSignal;
import com.ixrovio.tomcom.R;
import com.ixrovio.tomcom.tomcomApplication;
import com.ixrovio.tomcom.views.CustomCameraActivity;
import com.ixrovio.tomcom.views.MainActivity;
import com.ixrovio.tomcom.views.VoiceRecorderActivity;
import com.ixrovio.tomcom.webview.WebViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pages.ReloadTask;

import downloads.ManifestDownloadTask;

import statusbar.StatusBarTask;

public final class JsBridge {
    /**
     * On API 26 and later this channel is created on first use. Older versions pass the same id to
     * NotificationCompat, where channels do not exist.
     */
    private static final String DOWNLOADS_CHANNEL_ID = "LrrtechFileDownloads";

    public final Context context;
    public final WebViewUtil webViewUtil;

    public JsBridge(WebViewUtil webViewUtil, Context context) {
        this.webViewUtil = webViewUtil;
        this.context = context;
    }

    public final void showDownloadNotification(File file, String mimeType) {
        if (context == null || file == null || !file.exists()) return;

        // Truncating the millisecond clock to int gives a mostly distinct id, so successive
        // downloads do not replace each other's notification.
        int notificationId = (int) System.currentTimeMillis();
        Intent openIntent = new Intent(Intent.ACTION_VIEW);

        // The authority is the package name plus ".provider". It must match a declared
        // FileProvider, or getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        String finalMimeType = mimeType;
        if (finalMimeType == null || finalMimeType.isEmpty()) {
            finalMimeType = null;
            String path = file.getAbsolutePath();
            if (path != null) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase());
                if (extension != null) {
                    finalMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
        }
        openIntent.setDataAndType(fileUri, finalMimeType != null ? finalMimeType : "*/*");
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        // A random request code keeps each PendingIntent separate. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Notification notification;
        // From API 26 a notification must name an existing channel, so the channel is created once
        // when absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(DOWNLOADS_CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(DOWNLOADS_CHANNEL_ID, "File downloads", NotificationManager.IMPORTANCE_DEFAULT));
            }
            notification = new Notification.Builder(context, DOWNLOADS_CHANNEL_ID)
                    .setContentTitle(file.getName())
                    .setContentText("Download complete")
                    .setContentIntent(pendingOpenIntent)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setAutoCancel(true)
                    .build();
        } else {
            // Before API 26 there are no channels; priority HIGH and DEFAULT_ALL set how prominent
            // the notification is.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DOWNLOADS_CHANNEL_ID);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_background);
            notificationBuilder.setContentIntent(pendingOpenIntent);
            notificationBuilder.setContentTitle(file.getName());
            notificationBuilder.setContentText("Download complete");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification = notificationBuilder.build();
        }
        notificationManager.notify(notificationId, notification);
        Toast.makeText(context, "File Downloaded: " + file.getName(), Toast.LENGTH_LONG).show();
    }

    public final void openFile(File file, String mimeType) {
        // Precondition: file is non-null, because exists() is called on it without a null check.
        if (context == null || !file.exists()) {
            showToast("Error: File not found for opening.");
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Read access to the content Uri is granted to whichever app the user picks.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(intent, "Open with");
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            // When no app handles the type, or starting one fails, the file stays saved and a
            // notification is posted so it can be opened later.
            if (chooser.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(chooser);
            } else {
                Toast.makeText(context, "No app to open " + (mimeType != null ? mimeType : "file") + ".", Toast.LENGTH_LONG).show();
                showDownloadNotification(file, mimeType);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Could not open file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            showDownloadNotification(file, mimeType);
        }
    }

    @JavascriptInterface
    public void handleBlobDownloadInternal(String base64Data, String mimeType, String fileName, String contentDisposition) {
        // The input must be a data URL such as data:image/png;base64,<payload>; anything else is
        // rejected with a toast.
        if (base64Data == null || !base64Data.startsWith("data:")) {
            showToast("Error: Invalid file data from blob.");
            return;
        }

        // A missing or generic type is replaced using the data URL prefix. For example, type ""
        // with data:application/pdf;base64,... becomes application/pdf; an unlisted prefix leaves
        // application/octet-stream.
        if (mimeType == null || mimeType.isEmpty() || "application/octet-stream".equalsIgnoreCase(mimeType)) {
            if (base64Data.startsWith("data:text/csv")) {
                mimeType = "text/csv";
            } else if (base64Data.startsWith("data:image/jpeg")) {
                mimeType = "image/jpeg";
            } else if (base64Data.startsWith("data:image/png")) {
                mimeType = "image/png";
            } else if (base64Data.startsWith("data:application/pdf")) {
                mimeType = "application/pdf";
            } else {
                mimeType = "application/octet-stream";
            }
        }

        // A CSV blob is a manifest that holds the real download link
        if ("text/csv".equalsIgnoreCase(mimeType) || (fileName != null && fileName.toLowerCase().endsWith(".csv"))) {
            String csvContent = "";
            try {
                // The payload is everything after the first comma. With no comma, indexOf gives -1
                // and the whole string is decoded.
                String base64Content = base64Data.substring(base64Data.indexOf(",") + 1);
                byte[] decodedBytes = Base64.decode(base64Content, Base64.DEFAULT);
                csvContent = new String(decodedBytes, StandardCharsets.UTF_8);
                String urlRegex = "(https?://[^,\\s\"]+)";
                Pattern pattern = Pattern.compile(urlRegex);
                Matcher matcher = pattern.matcher(csvContent);

                String realDownloadUrl = null;
                if (matcher.find()) {
                    // U+FEFF byte-order marks are stripped from the matched link.
                    realDownloadUrl = matcher.group(1).replaceAll("[\ufeff]", "").trim();
                }

                if (realDownloadUrl == null || realDownloadUrl.isEmpty()) {
                    Log.e("WebViewUtil", "Could not find a valid URL in the CSV manifest.");
                    showToast("Could not find download link in the manifest file.");
                    Log.d("WebViewUtil", "CSV Content: " + csvContent);
                    return;
                }

                // The saved name comes from the real link, not from the blob's own file name. The
                // MIME type is then guessed from the link's extension, defaulting to
                // application/octet-stream.
                String finalFileName = URLUtil.guessFileName(realDownloadUrl, contentDisposition, null);
                String finalMimeType = "application/octet-stream";
                String realExtension = MimeTypeMap.getFileExtensionFromUrl(realDownloadUrl.toLowerCase());
                if (realExtension != null) {
                    String guessedMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(realExtension);
                    if (guessedMime != null) finalMimeType = guessedMime;
                }

                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File finalOutputFile = new File(downloadsDir, finalFileName);

                // If a file with the same name already exists, it is opened directly and no
                // download is started.
                if (finalOutputFile.exists()) {
                    openFile(finalOutputFile, finalMimeType);
                    return;
                }

                // The fetch runs on a new thread, not on the bridge thread.
                new Thread(new ManifestDownloadTask(this, downloadsDir, realDownloadUrl, finalOutputFile, finalMimeType, 1)).start();

            } catch (Exception e) {
                Log.e("WebViewUtil", "Failed to process CSV manifest blob.", e);
                // csvContent stays empty when the failure happened before decoding finished, so
                // only decoded text is logged.
                if (!csvContent.isEmpty()) {
                    Log.d("WebViewUtil", "Problematic CSV Content: " + csvContent);
                }
                showToast("Error processing download file: " + e.getMessage());
            }
        } else {
            // The extension comes from the MIME type first. Failing that, it comes from the given
            // file name when Android knows that extension; otherwise it is "bin".
            String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (fileExtension == null) {
                fileExtension = "bin";
                if (fileName != null && !fileName.isEmpty() && fileName.contains(".")) {
                    String nameExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                    if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(nameExtension) != null) {
                        fileExtension = nameExtension;
                    }
                }
            }

            // getName keeps only the last path segment, so a name with slashes such as a/b.pdf is
            // reduced to b.pdf.
            String finalFileName = fileName != null ? new File(fileName).getName() : null;
            // A missing name, or one without a dot, is replaced by a random UUID plus the
            // extension.
            if (finalFileName == null || finalFileName.isEmpty() || !finalFileName.contains(".")) {
                finalFileName = UUID.randomUUID().toString() + "." + fileExtension;
            }

            // For example, image/png with the name photo.jpeg gives extension png, and the name
            // becomes photo.png. The name .jpeg becomes ".png", which starts with a dot and so
            // gets a UUID prefix.
            if (!finalFileName.toLowerCase().endsWith("." + fileExtension.toLowerCase())) {
                String nameWithoutExtension = finalFileName.substring(0, Math.max(0, finalFileName.lastIndexOf('.')));
                finalFileName = nameWithoutExtension + "." + fileExtension;
                if (finalFileName.startsWith(".")) {
                    finalFileName = UUID.randomUUID().toString() + finalFileName;
                }
            }

            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File targetFile = new File(downloadsDir, finalFileName);
            String pureBase64 = base64Data.substring(base64Data.indexOf(",") + 1);

            // Try-with-resources closes the stream before the catch runs. A decode or write
            // failure leads to a toast and a notification attempt.
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                fos.write(Base64.decode(pureBase64, Base64.DEFAULT));
                openFile(targetFile, mimeType);
            } catch (Exception e) {
                Log.e("WebViewUtil", "Error saving/opening direct blob.", e);
                showToast("Could not save or open file.");
                // showDownloadNotification returns at once if the target file was never created.
                showDownloadNotification(targetFile, mimeType);
            }
        }
    }

    @JavascriptInterface
    public void openCamera(boolean isVideoRestricted) {
        // Only an Activity can start another activity for a result; from any other context this
        // call does nothing.
        if (context instanceof Activity) {
            Intent intent = new Intent(context, CustomCameraActivity.class);
            intent.putExtra("isVideoRestricted", isVideoRestricted);
            ((Activity) context).startActivityForResult(intent, 103);
        }
    }

    @JavascriptInterface
    public void openVoiceRecorder() {
        if (context instanceof Activity) {
            Intent intent = new Intent(context, VoiceRecorderActivity.class);
            ((Activity) context).startActivityForResult(intent, 104);
        }
    }

    @JavascriptInterface
    public void performLogout() {
        // Logout clears the push service's external user id, empties the stored token, drops
        // pending app data, and then runs LogoutTask on the UI thread.
        OneSignal.removeExternalUserId();

        TokenStore.saveToken(context.getApplicationContext(), "");
        tomcomApplication appInstance = (tomcomApplication) context.getApplicationContext();
        appInstance.pendingData = null;
        // The UI step is skipped when there is no WebView or the context is not MainActivity, but
        // the token and pending data are cleared either way.
        if (webViewUtil.webView != null && context instanceof MainActivity) {
            ((MainActivity) context).runOnUiThread(new tasks.LogoutTask(11, this));
        }
    }

    @JavascriptInterface
    public void reload_page(String url) {
        // pageListener is cast to MainActivity; the reload is posted to its UI thread because
        // WebView methods must run there.
        if (webViewUtil.pageListener != null) {
            MainActivity mainActivity = (MainActivity) webViewUtil.pageListener;
            mainActivity.runOnUiThread(new ReloadTask(mainActivity, 1));
        }
    }

    @JavascriptInterface
    public void setSharedPreference(String key, String value) {
        if (context != null) {
            // Values go into the app_prefs file. apply writes to disk asynchronously, but later
            // reads in the same process see the new value straight away.
            SharedPreferences.Editor editor = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    @JavascriptInterface
    public void set_status_bar_color(String color, String tab) {
        if (webViewUtil.pageListener != null) {
            MainActivity mainActivity = (MainActivity) webViewUtil.pageListener;
            // The status bar change is posted to the UI thread because window changes must happen
            // there.
            mainActivity.runOnUiThread(new StatusBarTask(mainActivity, color, tab, 19));
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        // Toast needs a Looper thread, so posting to the main looper lets any thread, including
        // the bridge thread, call this.
        new Handler(Looper.getMainLooper()).post(new handlers.ToastTask(this, 10, message));
    }
}
