/*
 * Plays back a video whose URI arrives as an intent extra and lets the user play or pause it,
 * retake, close or confirm it. onCreate reads the URI, finishes if there is none, loads it into
 * the VideoView, and attaches prepared and completion listeners plus one VideoButtonClickListener
 * per button. Every listener gets the activity, so the public fields videoPreview,
 * playPauseButton, videoUri, confirmed and buttonPopAnimation are open to them. The other buttons
 * stay local to onCreate. onDestroy deletes the video through the content resolver unless
 * confirmed was set to true first.
 */
package com.ixrovio.tomcom.views;

import compat.IntentExtras;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrovio.tomcom.R;

import listeners.VideoButtonClickListener;
import listeners.VideoCompletionListener;
import listeners.VideoPreparedListener;

public final class ConfirmVideoActivity extends AppCompatActivity {
    public VideoView videoPreview;
    public ImageButton playPauseButton;
    public Uri videoUri;
    /**
     * Starts false; onDestroy deletes the video file only while this is still false.
     */
    public boolean confirmed = false;
    public Animation buttonPopAnimation;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_video);

        buttonPopAnimation = AnimationUtils.loadAnimation(this, R.anim.button_pop);

        videoPreview = findViewById(R.id.video_preview);
        ImageButton retakeButton = findViewById(R.id.retake_button);
        ImageButton confirmButton = findViewById(R.id.confirm_button);
        ImageButton closeButton = findViewById(R.id.close_button);
        playPauseButton = findViewById(R.id.play_pause_button);
        // From API 33 the extra is read through IntentExtras; older releases use the untyped
        // getParcelableExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            videoUri = IntentExtras.getVideoUri(getIntent());
        } else {
            videoUri = getIntent().getParcelableExtra("video_uri");
        }
        // Finishing without a URI leaves videoUri null, so onDestroy's delete is skipped and
        // nothing is loaded into the view.
        if (videoUri == null) {
            finish();
            return;
        }

        videoPreview.setVideoURI(videoUri);
        // The listeners are set only after a URI has been given to the view, so they only ever
        // fire for a real video.
        videoPreview.setOnPreparedListener(new VideoPreparedListener(this));
        videoPreview.setOnCompletionListener(new VideoCompletionListener(this));

        // The four buttons share one listener class and are told apart by codes 0 to 3, with 0 on
        // play/pause.
        playPauseButton.setOnClickListener(new VideoButtonClickListener(this, 0));

        retakeButton.setOnClickListener(new VideoButtonClickListener(this, 1));
        closeButton.setOnClickListener(new VideoButtonClickListener(this, 2));
        confirmButton.setOnClickListener(new VideoButtonClickListener(this, 3));
    }
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Discard the video unless it was confirmed
        if (!confirmed) {
            if (videoUri != null) {
                getContentResolver().delete(videoUri, null, null);
            }
        }
    }
}
