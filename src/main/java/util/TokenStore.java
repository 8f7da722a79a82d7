/*
 * Writes the page's token into the private app_prefs file; apply saves asynchronously and returns
 * at once.
 */
package util;

import android.content.Context;

public final class TokenStore {
    private TokenStore() {
    }

    /** Keeps the page's token in app_prefs; "" clears it. */
    public static void saveToken(Context context, String token) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }
}
