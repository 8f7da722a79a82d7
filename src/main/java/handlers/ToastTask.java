/*
 * Runnable the bridge queues to show a short toast with its stored message through the bridge's
 * context; any action other than 10 makes it do nothing.
 */
package handlers;

import android.widget.Toast;

import app.webview.JsBridge;

/** The bridge's message on the main thread; action 10 shows it as a toast. */
public final class ToastTask implements Runnable {
    public final JsBridge bridge;
    public final int action;
    public final String message;

    public ToastTask(JsBridge bridge, int action, String message) {
        this.bridge = bridge;
        this.action = action;
        this.message = message;
    }

    @Override
    public void run() {
        if (action == 10) {
            Toast.makeText(bridge.context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
