/*
 * Stores camera results as files in one folder, com.lorrefen.chargingpile, at the external storage
 * root. Each file is named by the current time to the second (yyyyMMddHHmmss) plus .jpg or .mp4.
 * savePhoto writes the bitmap from the intent's "data" extra as JPEG, and saveVideo streams the
 * intent's content Uri into a file; both return the absolute path or null. getNewPath builds a
 * path in the same scheme without creating the folder or the file.
 */
package com.lorrefen.utils.matisse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.lorrefen.utils.debug.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureSaveUtil {

    private static final String TAG = "CaptureSaveUtil";
    /**
     * All three methods share this format, so two saves within the same second get the same name
     * and the later write replaces the earlier file.
     */
    private static final SimpleDateFormat JPG_NAME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    public static String getNewPath(){
        Date date = new Date();
        String filename = JPG_NAME_FORMAT.format(date)+".jpg";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dirPath = path+"/com.lorrefen.chargingpile";
        return dirPath+"/"+filename;
    }
    /**
     * Returns null when external storage is not mounted or the file could not be opened.
     */
    public static String savePhoto(Intent data) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        Date date = new Date();
        String filename = JPG_NAME_FORMAT.format(date)+".jpg";
        Bundle bundle = data.getExtras();
        Bitmap bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dirPath = path+"/com.lorrefen.chargingpile";
        File file = new File(dirPath);
        if (!file.exists()) {
            // The mkdirs result is not checked; if the folder still does not exist, opening the
            // stream below throws FileNotFoundException and the method returns null.
            file.mkdirs();
        }
        dirPath = dirPath+"/"+filename;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(dirPath);
            // Quality 100 is the highest JPEG setting, giving the least loss at the largest file
            // size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);

        } catch (FileNotFoundException e) {
            LogUtils.ep(TAG, e);
            return null;
        } finally {
            try {
                fout.flush();
                fout.close();
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
        }
        return dirPath;
    }

    /**
     * Copies the video the camera app returned as the intent's data Uri; returns null like
     * savePhoto when it cannot be saved.
     */
    public static String saveVideo(Context context, Intent data) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        Date date = new Date();
        String filename = JPG_NAME_FORMAT.format(date)+".mp4";
        Uri video = data.getData();// 相机返回的视频地址

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dirPath = path+"/com.lorrefen.chargingpile";
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        dirPath = dirPath+"/"+filename;
        FileOutputStream fout = null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(video);
            fout = new FileOutputStream(dirPath);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of stream; each write passes n so
            // a short last chunk is written without padding.
            while ((n = in.read(buffer)) > 0) {
                fout.write(buffer, 0, n);
            }

        } catch (IOException e) {
            LogUtils.ep(TAG, e);
            return null;
        } finally {
            try {
                in.close();
                fout.flush();
                fout.close();
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
        }
        return dirPath;
    }
}
