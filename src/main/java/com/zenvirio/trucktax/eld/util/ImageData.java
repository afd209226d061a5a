package com.zenvirio.trucktax.eld.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

// Holds the image shown full screen and encodes captured images for upload
public class ImageData {
    // Base64 PNG of the image the full-screen view shows
    public static String encodedImage;

    // Encodes the bitmap shown in the view as a Base64 PNG
    public static String encode(ImageView imageView) {
        Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
}
