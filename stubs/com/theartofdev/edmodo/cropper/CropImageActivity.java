// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper): CropImageActivity, which crops without a UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the largest centred rectangle of the asked aspect ratio (the whole picture when the ratio
 * is not fixed), writes it as a JPEG into the cache dir, returns its uri and finishes.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        try {
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null)
                throw new IOException("Cannot decode " + source);
            int width = picture.getWidth();
            int height = picture.getHeight();
            int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
            int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false) && aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX)
                    width = (int) Math.max(1, (long) height * aspectX / aspectY);
                else
                    height = (int) Math.max(1, (long) width * aspectY / aspectX);
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            Log.e("CropImageActivity", "Crop failed", e);
            // On failure this activity answers RESULT_CANCELED with no data, so getActivityResult
            // gives null. The library instead answers CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and
            // carries the exception in its result, so callers here cannot tell a failed crop from
            // a cancelled one.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
