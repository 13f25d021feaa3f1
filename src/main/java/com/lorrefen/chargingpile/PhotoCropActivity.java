/*
 * Crops a photo whose file path arrives in the "image_path" extra. The image is scaled to at most
 * twice the screen size and shown in a CropView with a square crop rectangle as wide as the
 * screen. Confirming writes the cropped bitmap to a timestamp-named .jpg under the external
 * storage directory and returns that path with RESULT_OK. Cancelling finishes without a result.
 */
package com.lorrefen.chargingpile;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrefen.chargingpile.widget.CropView;
import com.lorrefen.utils.io.FileUtil;
import com.lorrefen.utils.matisse.ImageZoom;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoCropActivity extends AppCompatActivity {
    private static final SimpleDateFormat JPG_NAME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");


    private String originalimagepath = "";
    private int rectangleWidth = 0;
    private int rectangleHeight = 0;
    private TextView text_confirm;
    private TextView text_cancle;
    private Resources resources = null;
    private CropView CropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_crop);


        resources = this.getResources();
        rectangleWidth = resources.getDisplayMetrics().widthPixels;
        // The crop rectangle is square with the screen width as its side; for example, a 1080 px
        // wide screen gives a 1080 × 1080 rectangle.
        rectangleHeight = rectangleWidth;

        originalimagepath = getIntent().getStringExtra("image_path");

        CropView = (CropView) findViewById(R.id.myCropView);
        Bitmap currentBitmap = BitmapFactory.decodeFile(originalimagepath);

        // 按屏幕两倍尺寸缩放图片
        int maxWidth = resources.getDisplayMetrics().widthPixels * 2;
        int maxHeigth = resources.getDisplayMetrics().heightPixels * 2;
        currentBitmap = ImageZoom.getBitmap(currentBitmap, maxWidth, maxHeigth);
        BitmapDrawable drawable = new BitmapDrawable(currentBitmap);
        CropView.setDrawable(drawable, rectangleWidth, rectangleHeight);

        text_cancle = findViewById(R.id.text_cancle);
        text_confirm = findViewById(R.id.text_confirm);

        text_confirm.setOnClickListener(onClickListener);
        text_cancle.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.text_cancle:
                finish();
                break;
            case R.id.text_confirm:
                // The name has 14 timestamp digits to the second plus ".jpg", so two confirms
                // within the same second give the same path.
                String jpgName = JPG_NAME_FORMAT.format(new Date()) + ".jpg";
                String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.lorrefen.chargingpile/" + jpgName;
                FileUtil.writeImage(CropView.getCropImage(), imagePath, 100);
                returnPath(imagePath);
                break;
            default:
                break;
            }
        }
    };

    /**
     * The path is returned under "image_path", the same key this activity read its input from.
     */
    private void returnPath(String imagepath) {
        Intent intent = new Intent();
        intent.putExtra("image_path", imagepath);
        setResult(RESULT_OK, intent);
        finish();
    }

}
