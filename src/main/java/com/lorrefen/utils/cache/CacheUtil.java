/*
 * Sums file sizes under the internal and external cache dirs and formats the total, or deletes
 * everything inside both dirs. A null dir, as getExternalCacheDir gives when external storage is
 * unavailable, counts as empty and is skipped.
 */
package com.lorrefen.utils.cache;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and clearing of the app's internal and external cache dirs (image and data caches).
 */
public class CacheUtil {
    private static final String[] UNITS = {"K", "MB", "GB"};

    public static String getTotalCacheSize(Context context) throws Exception {
        double size = (getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir())) / 1024.0;
        int unit = 0;
        // Starts in kilobytes and divides by 1024 up to GB. E.g. 3,145,728 bytes is 3072 K, then
        // 3, giving "3MB".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(size) + UNITS[unit];
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Children are emptied first, since File.delete fails on a non-empty directory.
                // The two cache dirs themselves are kept.
                deleteContents(f);
                f.delete();
            }
        }
    }
}
