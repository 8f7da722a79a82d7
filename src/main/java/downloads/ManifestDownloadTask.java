/*
 * Streams a URL into a file on a worker thread and hands the finished file to the bridge's
 * openFile on the main thread; every other action number makes run return at once.
 */
package downloads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.webview.JsBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs on its own thread; action 1 downloads the file that a CSV manifest links to, then opens it
 * on the main thread. A failed download leaves no partial file and shows a toast.
 */
public final class ManifestDownloadTask implements Runnable {
    public final JsBridge bridge;
    public final File downloadsDir;
    public final String url;
    public final File outputFile;
    public final String mimeType;
    public final int action;

    public ManifestDownloadTask(JsBridge bridge, File downloadsDir, String url, File outputFile, String mimeType, int action) {
        this.bridge = bridge;
        this.downloadsDir = downloadsDir;
        this.url = url;
        this.outputFile = outputFile;
        this.mimeType = mimeType;
        this.action = action;
    }

    @Override
    public void run() {
        if (action != 1) return;
        // Creates the folder with any missing parents; if that fails, opening the output stream
        // raises the IOException handled below.
        downloadsDir.mkdirs();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Try-with-resources closes both streams before the file is handed on, even when
            // copying fails.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks, writing only the bytes each read returned.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            // Posting moves openFile onto the main thread, since run itself executes elsewhere.
            new Handler(Looper.getMainLooper()).post(() -> bridge.openFile(outputFile, mimeType));
        } catch (IOException e) {
            Log.e("WebViewUtil", "Manifest download failed: " + url, e);
            outputFile.delete();
            bridge.showToast("Download failed: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
