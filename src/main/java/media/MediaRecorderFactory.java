/*
 * Builds a MediaRecorder with the context-taking constructor, which exists only from API 31.
 */
package media;

import android.content.Context;
import android.media.MediaRecorder;

import androidx.annotation.RequiresApi;

@RequiresApi(31)
public final class MediaRecorderFactory {
    private MediaRecorderFactory() {
    }

    public static MediaRecorder create(Context context) {
        return new MediaRecorder(context);
    }
}
