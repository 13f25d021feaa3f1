package com.lorrefen.utils.io;

import android.graphics.Bitmap;

import com.lorrefen.utils.debug.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Writes the bitmap as a JPEG, creating the parent folder; false when it could not be written.
     */
    public static boolean writeImage(Bitmap bitmap, String path, int quality) {
        // A path with no parent folder makes getParentFile() null, so the path must name a folder
        // as well as a file. mkdirs() also returns false when the folder already exists, so its
        // result is not checked.
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The JPEG quality ranges from 0 to 100. The result is compress()'s own success flag,
            // and the stream is closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            LogUtils.ep(TAG, e);
            return false;
        }
    }
}
