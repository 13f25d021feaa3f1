package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

// Stand-in for HMS Scan Kit's RemoteView (camera preview and decoder): no camera; on resume it shows
// the image file named by the system property hms.scan.image and decodes it with ZXing (all formats,
// whole image) on a worker thread, then reports on the main looper: a dark image (mean luma < 60) makes
// the torch control visible, and a code found is passed to the result callback.
public class RemoteView extends View {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private OnResultCallback mResultCallback;
    private OnLightVisibleCallBack mLightCallback;
    private boolean mLight;
    private boolean mResumed;

    private RemoteView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public static class Builder {
        private Activity mContext;

        public Builder setContext(Activity context) {
            mContext = context;
            return this;
        }

        /**
         * Ignored here; Scan Kit limits recognition to this box.
         */
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setFormat(int format) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(mContext);
        }
    }

    public void setOnResultCallback(OnResultCallback callback) {
        mResultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        mLightCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    /**
     * If hms.scan.image is unset, the view stays black and no callback ever fires. Scan Kit would
     * show the live camera preview instead.
     */
    public void onResume() {
        mResumed = true;
        final String path = System.getProperty("hms.scan.image");
        if (path == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan(path);
            }
        }).start();
    }

    public void onPause() {
        mResumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        mResultCallback = null;
        mLightCallback = null;
    }

    public boolean getLightStatus() {
        return mLight;
    }

    /**
     * Only flips the flag that getLightStatus returns, and always reports true; Scan Kit switches
     * the camera torch.
     */
    public boolean switchLight() {
        mLight = !mLight;
        return true;
    }

    private void scan(String path) {
        Bitmap decoded = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            decoded = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        }
        final Bitmap bitmap = decoded;
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        long sum = 0;
        for (byte b : source.getMatrix()) {
            sum += b & 0xFF;
        }
        final boolean dark = sum < 60L * w * h;
        String text = null;
        try {
            text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
        }
        final String found = text;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                setBackground(new BitmapDrawable(getResources(), bitmap));
                // Only ever reports true, once per scan, and still fires after onPause. Scan Kit
                // also reports false when the scene brightens.
                if (dark && mLightCallback != null) {
                    mLightCallback.onVisibleChanged(true);
                }
                if (found != null && mResumed && mResultCallback != null) {
                    mResultCallback.onResult(new HmsScan[]{new HmsScan(found)});
                }
            }
        });
    }
}
