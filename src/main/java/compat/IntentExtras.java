/*
 * API 33 typed reads of the two Uri extras the camera passes to its confirm screens; callers must
 * check the SDK level first.
 */
package compat;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.RequiresApi;

/** The typed extra reads of API 33. */
@RequiresApi(33)
public final class IntentExtras {
    private IntentExtras() {
    }

    public static Uri getImageUri(Intent intent) {
        return intent.getParcelableExtra("image_uri", Uri.class);
    }

    public static Uri getVideoUri(Intent intent) {
        return intent.getParcelableExtra("video_uri", Uri.class);
    }
}
