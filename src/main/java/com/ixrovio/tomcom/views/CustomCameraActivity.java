/*
 * Runs a capture-then-confirm loop. capture picks a new file and launches the system camera,
 * onActivityResult routes each answer by its request code, and answer is the static helper the
 * confirm screens call to finish with one of three result codes. captureUri and video carry the
 * current capture from capture into every later result, so a retake reuses the kind of the last
 * capture.
 */
package com.ixrovio.tomcom.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ixrovio.tomcom.R;

import java.io.File;

/**
 * Captures a photo, or a video unless "isVideoRestricted", through the system's camera into the
 * app's files, lets ConfirmPhotoActivity or ConfirmVideoActivity confirm it, and returns its Uri.
 */
public final class CustomCameraActivity extends AppCompatActivity {
    /** The confirm screens' answer that asks for another capture. */
    public static final int RESULT_RETAKE = RESULT_FIRST_USER;
    /**
     * Request codes that tell the camera's answer apart from the confirm screen's answer in
     * onActivityResult.
     */
    static final int CAPTURE = 1;
    static final int CONFIRM = 2;

    public Uri captureUri;
    public boolean video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to true, so a caller that sets nothing gets a photo capture at once
        // and never sees the photo/video choice.
        if (getIntent().getBooleanExtra("isVideoRestricted", true)) {
            capture(false);
            return;
        }
        setContentView(R.layout.activity_custom_camera);
        findViewById(R.id.photo_button).setOnClickListener(view -> capture(false));
        findViewById(R.id.video_button).setOnClickListener(view -> capture(true));
    }

    void capture(boolean video) {
        this.video = video;
        // Each capture gets a fresh timestamped name, such as IMG_<millis>.jpg or
        // VID_<millis>.mp4, so a retake never reuses the previous file's name.
        File file = new File(getFilesDir(), (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        captureUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        // The camera app writes through the FileProvider Uri, so it needs a write grant as well as
        // a read grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE && resultCode == RESULT_OK) {
            Intent confirm = new Intent(this, video ? ConfirmVideoActivity.class : ConfirmPhotoActivity.class);
            confirm.putExtra(video ? "video_uri" : "image_uri", captureUri);
            startActivityForResult(confirm, CONFIRM);
        } else if (requestCode == CONFIRM && resultCode == RESULT_RETAKE) {
            // A retake captures the same kind again into a new file and replaces captureUri.
            capture(video);
        } else if (requestCode == CONFIRM && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().setData(captureUri));
            finish();
        } else {
            // The capture or the confirm screen was cancelled; a cancelled capture leaves no file.
            if (requestCode == CAPTURE) {
                // Only a failed capture deletes here; a closed confirm screen leaves its file to
                // that screen.
                getContentResolver().delete(captureUri, null, null);
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Ends a confirm screen with its choice: 0 retake, 1 close, 2 confirm (RESULT_OK with the Uri). */
    public static void answer(Activity screen, int choice, Uri uri) {
        // Any choice other than 0 or 1 confirms.
        if (choice == 0) {
            screen.setResult(RESULT_RETAKE);
        } else if (choice == 1) {
            screen.setResult(RESULT_CANCELED);
        } else {
            screen.setResult(RESULT_OK, new Intent().setData(uri));
        }
        screen.finish();
    }
}
