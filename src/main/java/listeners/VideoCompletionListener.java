/*
 * Completion listener that rewinds the confirm screen's preview and resets its button icon to
 * play, keeping it in step with VideoButtonClickListener's play/pause toggle.
 */
package listeners;

import android.media.MediaPlayer;

import com.ixrovio.tomcom.R;
import com.ixrovio.tomcom.views.ConfirmVideoActivity;

/** A video that has played to its end goes back to its start, ready to play again. */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ConfirmVideoActivity activity;

    public VideoCompletionListener(ConfirmVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        activity.videoPreview.seekTo(0);
        activity.playPauseButton.setImageResource(R.drawable.ic_play);
    }
}
