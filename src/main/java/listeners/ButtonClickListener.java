/*
 * One listener class serves all four recorder buttons, told apart by the number given at
 * construction. Each press calls back into the recorder activity to start or stop, to finish with
 * the file's Uri, to reset, or to cancel.
 */
package listeners;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ixrovio.tomcom.views.VoiceRecorderActivity;

import java.io.File;

/** The voice recorder's buttons: 0 record/stop, 1 confirm, 2 retake, 3 close. */
public final class ButtonClickListener implements View.OnClickListener {
    public final VoiceRecorderActivity activity;
    public final int button;

    public ButtonClickListener(VoiceRecorderActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        switch (button) {
            // The recorder's IDLE_STATE constant labels the record/stop case.
            case VoiceRecorderActivity.IDLE_STATE:
                if (activity.isRecording()) {
                    activity.stopRecording();
                } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // onRequestPermissionsResult starts the recording once it is granted.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 201);
                } else {
                    // Vibrates before the recording starts, as feedback for the press.
                    activity.vibrate();
                    activity.startRecording();
                }
                break;
            case 1:
                // Marks the file as kept, so the recorder does not discard it when it closes.
                activity.setKeepFile(true);
                // Uses the same FileProvider authority as the camera, so the caller receives a
                // content Uri rather than a file path.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(activity.getOutputPath()));
                activity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
                activity.finish();
                break;
            case 2:
                activity.resetUi();
                break;
            // Button 3, and any unknown number, cancels.
            default:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
        }
    }
}
