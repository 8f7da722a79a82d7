/*
 * Drives the video confirm screen: button 0 toggles playback in place, and the other buttons are
 * shifted down by one onto answer's choices to finish the screen.
 */
package listeners;

import android.view.View;

import com.ixrovio.tomcom.R;
import com.ixrovio.tomcom.views.ConfirmVideoActivity;
import com.ixrovio.tomcom.views.CustomCameraActivity;

/** The video confirm screen's buttons: 0 play/pause, 1 retake, 2 close, 3 confirm. */
public final class VideoButtonClickListener implements View.OnClickListener {
    public final ConfirmVideoActivity activity;
    public final int button;

    public VideoButtonClickListener(ConfirmVideoActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(activity.buttonPopAnimation);
        if (button == 0) {
            // The icon shows what the next press does.
            if (activity.videoPreview.isPlaying()) {
                activity.videoPreview.pause();
                activity.playPauseButton.setImageResource(R.drawable.ic_play);
            } else {
                activity.videoPreview.start();
                activity.playPauseButton.setImageResource(R.drawable.ic_pause);
            }
            return;
        }
        if (button == 3) {
            // Recorded before answer finishes the screen, so closing keeps the confirmed video.
            activity.confirmed = true;
        }
        // Shifts onto answer's numbering: 1 retake becomes 0, 2 close becomes 1, and 3 confirm
        // becomes 2.
        CustomCameraActivity.answer(activity, button - 1, activity.videoUri);
    }
}
