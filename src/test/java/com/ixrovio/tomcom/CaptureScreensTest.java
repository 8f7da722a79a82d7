/*
 * Robolectric tests that drive the capture screens end to end: the camera's capture, confirm and
 * retake loop, the photo and video confirm screens, and the voice recorder with its permission
 * request, timer, retake, close and recorder failures. Result Intents are passed between
 * activities by hand through ShadowActivity, since no real screen stack runs. FailingRecorder is a
 * shadow used only by the test configured with it, and it is switched through static fields.
 */
package com.ixrovio.tomcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.ixrovio.tomcom.views.ConfirmPhotoActivity;
import com.ixrovio.tomcom.views.ConfirmVideoActivity;
import com.ixrovio.tomcom.views.CustomCameraActivity;
import com.ixrovio.tomcom.views.VoiceRecorderActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreensTest {
    private Application app;

    @Before
    public void start() throws ReflectiveOperationException {
        WebShellTest.setUpStorage();
        app = RuntimeEnvironment.getApplication();
    }

    /** Writes an image, as the camera app would. */
    private void writeImage(Uri uri) throws Exception {
        // Any bytes serve as the captured content; here the raw ic_mic drawable is copied.
        try (InputStream in = app.getResources().openRawResource(R.drawable.ic_mic);
             OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            in.transferTo(out);
        }
    }

    private Uri appFile(String name) throws Exception {
        // Creates a file under the app's files folder, behind the same provider authority the app
        // uses, and fills it.
        Uri uri = FileProvider.getUriForFile(app, "com.ixrovio.tomcom.provider", new File(app.getFilesDir(), name));
        writeImage(uri);
        return uri;
    }

    private static int iconOf(Activity activity, int buttonId) {
        // Reads back which drawable resource the button's icon was created from.
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    /** Runs a confirm screen as the camera starts it, presses a button, and hands its answer back. */
    private static <T extends Activity> T answer(ShadowActivity camera, Intent confirm, Class<T> screenClass, int buttonId) {
        // setup runs the screen through create, start and resume with the camera's Intent.
        T screen = Robolectric.buildActivity(screenClass, confirm).setup().get();
        screen.findViewById(buttonId).performClick();
        // Hands the screen's result code and Intent back to the camera as its CONFIRM answer.
        camera.receiveResult(confirm, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void cameraReturnsTheConfirmedPhotoAndCapturesAgainOnRetake() throws Exception {
        // With video restricted, the camera launches a photo capture at once, with no choice
        // layout.
        Intent start = new Intent(app, CustomCameraActivity.class).putExtra("isVideoRestricted", true);
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, start).setup().get();
        ShadowActivity shadowCamera = shadowOf(camera);
        // Two rounds: retake starts a second capture, then confirm ends the loop.
        for (int buttonId : new int[]{R.id.retake_button, R.id.confirm_button}) {
            Intent capture = shadowCamera.getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            writeImage(photo);
            // A null data Intent is enough, because the camera keeps its own captureUri.
            shadowCamera.receiveResult(capture, Activity.RESULT_OK, null);
            Intent confirm = shadowCamera.getNextStartedActivity();
            assertEquals(photo, confirm.getParcelableExtra("image_uri", Uri.class));
            answer(shadowCamera, confirm, ConfirmPhotoActivity.class, buttonId);
        }
        assertEquals(Activity.RESULT_OK, shadowCamera.getResultCode());
        // The result is the second capture's Uri, since the retake replaced captureUri.
        assertEquals(camera.captureUri, shadowCamera.getResultIntent().getData());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraOffersVideoAndClosesCancelled() throws Exception {
        Intent start = new Intent(app, CustomCameraActivity.class).putExtra("isVideoRestricted", false);
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, start).setup().get();
        camera.findViewById(R.id.video_button).performClick();
        ShadowActivity shadowCamera = shadowOf(camera);
        Intent capture = shadowCamera.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Nothing is written for the video; the test only follows the result codes.
        shadowCamera.receiveResult(capture, Activity.RESULT_OK, null);
        // Close maps to choice 1, so the camera receives RESULT_CANCELED for CONFIRM and finishes
        // without deleting anything.
        answer(shadowCamera, shadowCamera.getNextStartedActivity(), ConfirmVideoActivity.class, R.id.close_button);
        assertEquals(Activity.RESULT_CANCELED, shadowCamera.getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void photoScreenClosesWithoutImageAndDeletesAnUnconfirmedOne() throws Exception {
        // Without an image_uri extra, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ConfirmPhotoActivity.class).setup().get().isFinishing());

        Uri photo = appFile("p.jpg");
        ActivityController<ConfirmPhotoActivity> screen = Robolectric.buildActivity(ConfirmPhotoActivity.class,
                new Intent(app, ConfirmPhotoActivity.class).putExtra("image_uri", photo)).setup();
        screen.get().findViewById(R.id.close_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        // Destroying the closed, unconfirmed screen removes its file.
        screen.destroy();
        assertFalse(new File(app.getFilesDir(), "p.jpg").exists());
    }

    @Test
    public void videoScreenPlaysPausesAndKeepsTheConfirmedVideo() throws Exception {
        Uri video = appFile("v.mp4");
        ActivityController<ConfirmVideoActivity> controller = Robolectric.buildActivity(ConfirmVideoActivity.class,
                new Intent(app, ConfirmVideoActivity.class).putExtra("video_uri", video)).setup();
        ConfirmVideoActivity screen = controller.get();
        VideoView preview = screen.findViewById(R.id.video_preview);
        // The first press plays and shows the pause icon; the second pauses and shows play.
        screen.playPauseButton.performClick();
        assertTrue(preview.isPlaying());
        assertEquals(R.drawable.ic_pause, iconOf(screen, R.id.play_pause_button));
        screen.playPauseButton.performClick();
        assertFalse(preview.isPlaying());
        assertEquals(R.drawable.ic_play, iconOf(screen, R.id.play_pause_button));
        // Starts playback again so that the completion below has something to end.
        screen.playPauseButton.performClick();
        // Invoking the registered completion listener directly plays the video to its end.
        shadowOf(preview).getOnCompletionListener().onCompletion(null);
        assertEquals(R.drawable.ic_play, iconOf(screen, R.id.play_pause_button));

        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(video, shadowOf(screen).getResultIntent().getData());
        // A confirmed video survives the screen's destruction.
        controller.destroy();
        assertTrue(new File(app.getFilesDir(), "v.mp4").exists());
    }

    @Test
    public void recorderRecordsWithPermissionAndReturnsTheFile() {
        // Permission is granted up front, so the first press records at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceRecorderActivity recorder = Robolectric.setupActivity(VoiceRecorderActivity.class);
        recorder.recordButton.performClick();
        assertTrue(recorder.isRecording());
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
        assertEquals(R.drawable.ic_stop, iconOf(recorder, R.id.record_button));
        // Close is hidden while a recording runs.
        assertEquals(View.INVISIBLE, recorder.closeButton.getVisibility());
        // Recordings go to the app's external files folder.
        assertTrue(recorder.getOutputPath().startsWith(recorder.getExternalFilesDir(null).getPath()));
        // The timer reads the wall clock: start two seconds earlier, then let it tick.
        recorder.setStartTimeMillis(recorder.getStartTimeMillis() - 2000);
        // Idling half a second lets the timer run; about 2.5 s have then elapsed, which shows as
        // 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:02", ((TextView) recorder.findViewById(R.id.recorder_duration_text)).getText().toString());

        // The second press stops the recording; the record button gives way to the confirm, retake
        // and close row.
        recorder.recordButton.performClick();
        assertEquals(View.GONE, recorder.recordButton.getVisibility());
        assertEquals(View.VISIBLE, recorder.actionButtonsLayout.getVisibility());
        File file = new File(recorder.getOutputPath());
        recorder.confirmButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertEquals(FileProvider.getUriForFile(app, "com.ixrovio.tomcom.provider", file), shadowOf(recorder).getResultIntent().getData());
        // Confirming marks the file as kept, so it outlives the recorder.
        assertTrue(recorder.getKeepFile());
    }

    @Test
    public void recorderAsksForPermissionAndCloseDiscardsTheRecording() throws Exception {
        ActivityController<VoiceRecorderActivity> controller = Robolectric.buildActivity(VoiceRecorderActivity.class).setup();
        VoiceRecorderActivity recorder = controller.get();
        recorder.recordButton.performClick();
        // Without permission, the press only requests it, with request code 201.
        assertEquals(201, shadowOf(recorder).getLastRequestedPermission().requestCode);
        assertFalse(recorder.isRecording());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calling the permission callback by hand starts the recording that the press asked for.
        recorder.onRequestPermissionsResult(201, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(recorder.isRecording());
        File file = new File(recorder.getOutputPath());
        // No real audio is written, so the test creates the file itself to check that it is
        // removed.
        assertTrue(file.createNewFile());
        recorder.recordButton.performClick();
        // Retake deletes the stopped recording and brings back the record button.
        recorder.retakeButton.performClick();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, recorder.recordButton.getVisibility());

        // A second recording gets its own path, so the file is looked up again.
        recorder.recordButton.performClick();
        file = new File(recorder.getOutputPath());
        assertTrue(file.createNewFile());
        recorder.recordButton.performClick();
        recorder.closeButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        // Close, then destruction, removes the file that was not kept.
        controller.destroy();
        assertFalse(file.exists());
    }

    /** A device's recorder whose start fails while the microphone is busy, and whose stop fails before any audio. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * These are static because Robolectric creates the shadow instances; the test switches
         * failure on and off and reads the latest instance through them.
         */
        static boolean micBusy;
        static FailingRecorder last;

        @Implementation
        protected void start() {
            last = this;
            if (micBusy) throw new IllegalStateException("microphone busy");
            super.start();
        }

        @Implementation
        protected void stop() {
            // Stop always fails, as on a device that got no audio before stopping.
            throw new RuntimeException("no valid audio");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderReleasesAFailedRecorderAndCarriesOn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceRecorderActivity recorder = Robolectric.setupActivity(VoiceRecorderActivity.class);
        FailingRecorder.micBusy = true;
        // A start that throws must still release the recorder, leave it not recording and show a
        // toast.
        recorder.recordButton.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
        assertFalse(recorder.isRecording());
        assertEquals("Recording failed to start", ShadowToast.getTextOfLatestToast());

        FailingRecorder.micBusy = false;
        // With the microphone free, the same screen records again.
        recorder.recordButton.performClick();
        assertTrue(recorder.isRecording());
        // Stopping throws every time, yet the recorder is released and the action buttons still
        // appear.
        recorder.recordButton.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
        assertEquals(View.VISIBLE, recorder.actionButtonsLayout.getVisibility());
    }
}
