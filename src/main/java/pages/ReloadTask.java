/*
 * Runnable holding an action number and the main activity; running it with action 1 reloads the
 * current page, and any other number does nothing.
 */
package pages;

import com.ixrovio.tomcom.views.MainActivity;

/** The bridge's page action on the UI thread; action 1 reloads the page. */
public final class ReloadTask implements Runnable {
    public final MainActivity activity;
    public final int action;

    public ReloadTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 1) {
            activity.webViewUtil.webView.reload();
        }
    }
}
