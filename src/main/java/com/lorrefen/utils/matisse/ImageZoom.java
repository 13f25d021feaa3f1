package com.lorrefen.utils.matisse;

import android.graphics.Bitmap;

public class ImageZoom {
    /**
     * Scales the bitmap down, keeping its ratio, to fit maxWidth x maxHeight; smaller or null bitmaps come back as
     * they are.
     */
    public static Bitmap getBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null) return null;
        // The smaller ratio wins so that both sides fit. For 2500x1500 into 1280x1280, min(0.512,
        // 0.853) = 0.512, which gives 1280x768.
        float scale = Math.min((float) maxWidth / src.getWidth(), (float) maxHeight / src.getHeight());
        if (scale >= 1) return src;
        // Rounding can reach 0 on very thin images, and createScaledBitmap refuses a size of 0,
        // hence the floor of 1.
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), true);
    }
}
