/*
 * Renders the app's first screen once: after setup and one main-looper pass, the decor view is
 * drawn into a bitmap the size of the window. If a dialog is still showing, it is drawn centred
 * over a translucent dark wash, and the result is saved as PNG. EVServer is stopped in finally, so
 * it stops even when rendering fails.
 */
package com.lorrefen.chargingpile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubs.evserver.EVServer;

/**
 * The start command: runs the server stand-in on loopback (which sets the app's server and upload-host settings),
 * launches MainActivity under Robolectric and saves its first screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        EVServer.start(0);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog has its own window, so drawing the activity's decor alone would leave it
            // out.
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                // 0x99000000 is black with alpha 0x99, about 60 percent, laid over the screen
                // behind the dialog.
                canvas.drawColor(0x99000000);
                // Centres the dialog: a 1080-wide bitmap and an 800-wide dialog give an x offset
                // of 140.
                canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            File file = new File("target/first-screen.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[AppStart] first screen: " + file.getAbsolutePath());
        } finally {
            EVServer.stop();
        }
    }
}
