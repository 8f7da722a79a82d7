/*
 * Shows a photo whose URI arrives as an intent extra and lets the user retake, close or confirm
 * it. onCreate reads the URI, finishes at once if there is none, previews the image and gives each
 * button its own ConfirmPhotoClickListener. The listeners get the activity itself, whose public
 * fields imageUri, confirmed and buttonPopAnimation are open to them. onDestroy deletes the image
 * through the content resolver unless confirmed was set to true before the activity was destroyed.
 */
package com.ixrovio.tomcom.views;

import compat.IntentExtras;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrovio.tomcom.R;

import listeners.ConfirmPhotoClickListener;

public final class ConfirmPhotoActivity extends AppCompatActivity {
    public Uri imageUri;
    /**
     * Starts false, so leaving the screen by any path that does not set it deletes the image in
     * onDestroy.
     */
    public boolean confirmed = false;
    public Animation buttonPopAnimation;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_photo);

        buttonPopAnimation = AnimationUtils.loadAnimation(this, R.anim.button_pop);

        ImageView photoPreview = findViewById(R.id.photo_preview);
        ImageButton retakeButton = findViewById(R.id.retake_button);
        ImageButton confirmButton = findViewById(R.id.confirm_button);
        ImageButton closeButton = findViewById(R.id.close_button);
        // From API 33 the extra is read through IntentExtras; older releases use the untyped
        // getParcelableExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            imageUri = IntentExtras.getImageUri(getIntent());
        } else {
            imageUri = getIntent().getParcelableExtra("image_uri");
        }
        // With no URI there is nothing to preview; finishing here also leaves imageUri null, so
        // onDestroy skips the delete.
        if (imageUri == null) {
            finish();
            return;
        }

        photoPreview.setImageURI(imageUri);

        // Each listener gets the activity and a different code, 0, 1 or 2, which ties the code to
        // the button it is attached to.
        retakeButton.setOnClickListener(new ConfirmPhotoClickListener(this, 0));
        closeButton.setOnClickListener(new ConfirmPhotoClickListener(this, 1));
        confirmButton.setOnClickListener(new ConfirmPhotoClickListener(this, 2));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Discard the image unless it was confirmed
        if (!confirmed && imageUri != null) {
            getContentResolver().delete(imageUri, null, null);
        }
    }
}
