/*
 * Prepared listener for the confirm screen's preview: it seeks one millisecond in without starting
 * playback and sets the button's icon to play.
 */
package listeners;

import android.media.MediaPlayer;

import com.ixrovio.tomcom.R;
import com.ixrovio.tomcom.views.ConfirmVideoActivity;

/** Shows the prepared video's first frame, with the button ready to play. */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ConfirmVideoActivity activity;

    public VideoPreparedListener(ConfirmVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        activity.videoPreview.seekTo(1);
        activity.playPauseButton.setImageResource(R.drawable.ic_play);
    }
}
