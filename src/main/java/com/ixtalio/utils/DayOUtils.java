package com.ixtalio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;

import java.io.File;

/**
 * File locations of the photo flow and the bitmap helpers the screens share.
 */
public class DayOUtils {

    private static final String IMAGE_FILE = "dayo_photo.jpeg";
    private static final String CAMERA_TMP_FILE = "dayo_camera_tmp.jpeg";

    /**
     * The cropped photo: the crop writes it, PhotoHandlerActivity previews it and SendPhotoManager
     * uploads it.
     */
    public static File getImagePath(Context context) {
        return new File(context.getFilesDir(), IMAGE_FILE);
    }

    /**
     * The camera's temporary output file.
     */
    public static File getExtImageTmpPath(Context context) {
        return new File(context.getExternalCacheDir(), CAMERA_TMP_FILE);
    }

    public static void cleanExtImageTmpPath(Context context) {
        getExtImageTmpPath(context).delete();
    }

    /**
     * A new file in the device's public pictures folder, where the camera's photo stays.
     */
    public static File getImageGalleryPath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, "DayO_" + System.currentTimeMillis() + ".jpeg");
    }

    /**
     * The image at path, decoded no larger than maxWidth x maxHeight; null when it is no image.
     */
    public static Bitmap getScaledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The bitmap scaled to size x size and cut to a circle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Deletes the file at path when it is a local file that exists; a URL deletes nothing.
     */
    public static void deleteImageFromStorage(String path, Context context) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }
}
