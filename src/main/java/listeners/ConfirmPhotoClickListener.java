/*
 * Plays the pop animation, flags a confirmation, then lets CustomCameraActivity.answer finish the
 * screen; the button numbers equal answer's choices, so no mapping is needed.
 */
package listeners;

import android.view.View;

import com.ixrovio.tomcom.views.ConfirmPhotoActivity;
import com.ixrovio.tomcom.views.CustomCameraActivity;

/** The photo confirm screen's buttons: 0 retake, 1 close, 2 confirm. */
public final class ConfirmPhotoClickListener implements View.OnClickListener {
    public final ConfirmPhotoActivity activity;
    public final int button;

    public ConfirmPhotoClickListener(ConfirmPhotoActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(activity.buttonPopAnimation);
        if (button == 2) {
            // Set before answer so that, on closing, the screen knows its image is kept.
            activity.confirmed = true;
        }
        CustomCameraActivity.answer(activity, button, activity.imageUri);
    }
}
