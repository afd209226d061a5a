/*
 * Opens fullscreen to display one image whose Base64 text is read from ImageData.encodedImage,
 * decoded into a Bitmap and shown in an ImageView with pinch-zoom and pan added by
 * PhotoViewAttacher. The controller's sync settings are refreshed when the screen opens and again
 * when the close button is pressed, just before finish.
 */
package com.zenvirio.trucktax.eld.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.ImageData;

public class FullImageActivity extends AppCompatActivity {
    private AppController appController;

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, leaving
     * the view empty.
     */
    private Bitmap decodeBase64Image(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_image);

        ImageView imageView = findViewById(R.id.full_image_view);
        ImageButton closeButton = findViewById(R.id.close_img_btn);

        // ImageData.encodedImage must be set before this screen opens.
        imageView.setImageBitmap(decodeBase64Image(ImageData.encodedImage));
        // The attacher is created after the bitmap is set, and update makes it recompute its zoom
        // and pan state for the drawable now in the view.
        PhotoViewAttacher viewAttacher = new PhotoViewAttacher(imageView);
        viewAttacher.update();

        appController = (AppController) getApplication();
        appController.getSyncSettings().refresh();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sync settings are refreshed again on close, before the activity finishes.
                appController.getSyncSettings().refresh();

                finish();
            }
        });
    }
}
