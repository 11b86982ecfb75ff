package com.android.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the crop library's activity, which is not served here. With no one to drag a
 * frame, it takes the source image's centred square, scales it down to at most outputX x outputY,
 * writes it as JPEG to the output Uri and finishes with RESULT_OK; RESULT_CANCELED when the source
 * cannot be read or the output not written.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = RESULT_CANCELED;
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();
            if (source != null) {
                int side = Math.min(source.getWidth(), source.getHeight());
                Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
                int outX = Math.min(side, getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, side));
                int outY = Math.min(side, getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, side));
                Bitmap cropped = Bitmap.createScaledBitmap(square, outX, outY, true);
                Uri saveUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                // A file Uri is written directly: under Robolectric on JDK 17 the stream that
                // ContentResolver opens for it fails on close (java.io is not opened to it).
                OutputStream out = ContentResolver.SCHEME_FILE.equals(saveUri.getScheme())
                        ? new FileOutputStream(saveUri.getPath()) : getContentResolver().openOutputStream(saveUri);
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                result = RESULT_OK;
            }
        } catch (Exception e) {
            Log.e(TAG, "crop failed: " + e);
        }
        setResult(result);
        finish();
    }
}
