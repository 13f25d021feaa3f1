package com.lorrefen.utils.matisse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.io.FileUtil;

import java.io.File;

public class CompressUtil {
    private static final String TAG = "CompressUtil";
    private static final int MAX_SIDE = 1280;

    /**
     * Writes a copy downscaled to at most 1280 px a side as a JPEG into the temp (cache) dir and returns its path,
     * or the original path when it can't.
     */
    public static String compressImage(String path) {
        // Any failure, including a file that can't be decoded, falls back to the untouched
        // original path, so the method never returns null for a non-null path.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the width and height and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The loop keeps doubling the sample while the halved long side stays at least 1280.
            // For 5000x3000, 5000/2 = 2500 gives sample 2, then 5000/4 = 1250 stops it. That
            // decodes about 2500x1500, and ImageZoom takes it the rest of the way.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            // If the decode fails it returns null, and getBitmap passes null through, which the
            // next line catches.
            Bitmap bitmap = ImageZoom.getBitmap(BitmapFactory.decodeFile(path, options), MAX_SIDE, MAX_SIDE);
            if (bitmap == null) return path;
            String out = File.createTempFile("upload_", ".jpg").getAbsolutePath();
            return FileUtil.writeImage(bitmap, out, 80) ? out : path;
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
            return path;
        }
    }
}
