/*
 * Runnable that paints the window's status bar, acting only when its action is 19.
 */
package statusbar;

import android.graphics.Color;

import com.ixrovio.tomcom.views.MainActivity;

/** The bridge's status bar action on the UI thread; action 19 sets the colour the page gives. */
public final class StatusBarTask implements Runnable {
    public final MainActivity activity;
    public final String color;
    public final String tab;
    public final int action;

    public StatusBarTask(MainActivity activity, String color, String tab, int action) {
        this.activity = activity;
        this.color = color;
        this.tab = tab;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 19) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for text it cannot parse.
            activity.getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }
}
