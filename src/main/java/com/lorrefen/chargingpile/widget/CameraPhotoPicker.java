/*
 * Picks images from the gallery or the camera across several round trips through the host
 * activity. show opens a bottom-aligned dialog whose album and capture buttons request permissions
 * using codes from the PickerListener. The host must forward permission results to
 * onRequestPermissionsResult, which launches Matisse or the system camera. The host then forwards
 * activity results to result, which returns file paths. When a crop code is set, result instead
 * starts PhotoCropActivity and returns null until the crop result arrives. mOrgImgPath carries the
 * camera output path from the request to its result, so the same instance must handle both.
 */
package com.lorrefen.chargingpile.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.PhotoCropActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.glide.GlideMyEngine;
import com.lorrefen.utils.matisse.CaptureSaveUtil;
import com.lorrefen.utils.matisse.MatissePath;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraPhotoPicker {
    final private static String TAG = "CameraPhotoPicker";
    /**
     * onRequestPermissionsResult checks grant slots 0 to 2 against this array, so its length and
     * order matter.
     */
    final private static String[] CAPTURE_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    final private static String[] ALBUM_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private int mMaxLimit;
    private PickerListener mListener;
    private String mOrgImgPath;
    private BaseActivity mActivity;

    /**
     * Returns null if setting up the dialog throws; callers keep the returned instance so they can
     * forward permission and activity results to it.
     */
    public static CameraPhotoPicker show(BaseActivity activity, int maxLimit, PickerListener listener) {
        // 放宽VM策略，允许file:// Uri传给相机
        StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
        // Replaces the process-wide VM policy with one built from a fresh builder, which drops any
        // detections set earlier.
        StrictMode.setVmPolicy(policyBuilder.build());
        policyBuilder.detectFileUriExposure();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        MaterialDialog dialog = builder.customView(R.layout.dialog_camera_photo_picker, false).show();
        CameraPhotoPicker result = null;
        try {
            // With a transparent background, full display width and bottom gravity, the dialog
            // sits as a sheet along the bottom edge.
            Window window = dialog.getWindow();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = size.x;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);

            View root = dialog.getCustomView();
            root.findViewById(R.id.btn_cancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Only cancel notifies the listener; the album and capture buttons
                            // continue through the host's permission callback.
                            listener.onCancel();
                        }
                    }
            );
            root.findViewById(R.id.tv_btn_album).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Nothing is launched here. The picker starts only after the host
                            // routes the permission result back with this code.
                            ActivityCompat.requestPermissions(activity, ALBUM_PERMISSIONS,
                                    listener.getPermissionRequestAlbumCode());
                        }
                    }
            );
            root.findViewById(R.id.tv_btn_capture).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(activity, CAPTURE_PERMISSIONS,
                                    listener.getPermissionRequestCaptureCode());
                        }
                    }
            );

            result = new CameraPhotoPicker();
            result.mListener = listener;
            result.mActivity = activity;
            result.mMaxLimit = maxLimit;
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return result;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both storage grants are required. A denial, or an empty result from an interrupted
        // request, fails the length or value check, and nothing is launched or reported.
        if (requestCode == mListener.getPermissionRequestAlbumCode()) {
            if (grantResults.length == ALBUM_PERMISSIONS.length &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Shows images only, numbered, up to mMaxLimit selections, with no in-gallery
                // camera; the selection returns under getAlbumResultCode.
                Matisse.from(mActivity)
                        .choose(MimeType.ofImage())
                        .showSingleMediaType(true)
                        .countable(true)
                        .maxSelectable(mMaxLimit)
                        .capture(false)
                        .captureStrategy(new CaptureStrategy(
                                true, "com.lorrefen.chargingpile"))
                        .theme(R.style.Matisse_Dracula)
                        .imageEngine(new GlideMyEngine())
                        .forResult(mListener.getAlbumResultCode());
            }
        } else if (requestCode == mListener.getPermissionRequestCaptureCode()) {
            if (grantResults.length == CAPTURE_PERMISSIONS.length &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to this path, and result reads mOrgImgPath
                // later because the returned data may not carry the image.
                mOrgImgPath = CaptureSaveUtil.getNewPath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mOrgImgPath)));
                try {
                    // If no camera activity can handle the intent, the exception is logged and the
                    // listener is not told.
                    mActivity.startActivityForResult(intent, mListener.getCaptureResultCode());
                } catch (Exception e) {
                    LogUtils.ep(TAG, e);
                }
            }
        }
    }

    /**
     * Returns null when there is nothing to deliver: an unmatched code, a non-OK result, an empty
     * selection, or a step that started cropping. Example with crop code 5 and one album image:
     * the crop screen opens and null is returned; a later call with code 5 and an "image_path"
     * extra returns that single path.
     */
    public List<String> result(int requestCode, int resultCode, Intent data) {
        List<String> result = null;
        if (requestCode == mListener.getAlbumResultCode()) {
            if (resultCode == Activity.RESULT_OK) {
                List<Uri> orgList = Matisse.obtainResult(data);
                // A negative crop code turns cropping off, and selecting more than one image
                // always skips it. For example, with crop code 7 and three images, the three paths
                // are returned directly.
                if (mListener.getCropResultCode() < 0 || orgList.size() > 1) {
                    result = new ArrayList<>();
                    for (int i = 0; i < orgList.size(); ++i) {
                        result.add(MatissePath.getRealFilePath(mActivity, orgList.get(i)));
                    }
                } else if (orgList.size() == 1){
                    try {
                        Intent crop = new Intent(mActivity, PhotoCropActivity.class);
                        crop.putExtra("image_path", MatissePath.getRealFilePath(
                                mActivity, orgList.get(0)));
                        mActivity.startActivityForResult(crop, mListener.getCropResultCode());
                    } catch (Exception e) {
                    }
                }
            }
        } else if (requestCode == mListener.getCaptureResultCode()) {
            if (resultCode == Activity.RESULT_OK) {
                if (mListener.getCropResultCode() < 0) {
                    result = new ArrayList<>();
                    // If no capture path was recorded, the path comes from
                    // CaptureSaveUtil.savePhoto(data) instead.
                    if (TextUtils.isEmpty(mOrgImgPath)) {
                        result.add(CaptureSaveUtil.savePhoto(data));
                    } else {
                        result.add(mOrgImgPath);
                    }
                } else {
                    // If starting the crop screen fails, the error is swallowed, so this call
                    // returns null and no crop result follows.
                    try {
                        Intent crop = new Intent(mActivity, PhotoCropActivity.class);
                        if (TextUtils.isEmpty(mOrgImgPath)) {
                            crop.putExtra("image_path", CaptureSaveUtil.savePhoto(data));
                        } else {
                            crop.putExtra("image_path", mOrgImgPath);
                        }
                        mActivity.startActivityForResult(crop, mListener.getCropResultCode());
                    } catch (Exception e) {
                    }
                }
            }
        } else if (requestCode == mListener.getCropResultCode()) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The crop result must carry a non-empty "image_path" extra; otherwise null is
                    // returned.
                    if (data == null) {
                        return result;
                    }
                    String path = data.getStringExtra("image_path");
                    if (!TextUtils.isEmpty(path)) {
                        result = new ArrayList<>();
                        result.add(path);
                    }
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * The host supplies a distinct value for each code. result and onRequestPermissionsResult
     * compare requestCode against these in a fixed order, so two equal codes would always match
     * the first branch. Returning a negative value from getCropResultCode skips cropping.
     */
    public interface PickerListener {
        void onCancel();

        // for request permission
        int getPermissionRequestCaptureCode();
        int getPermissionRequestAlbumCode();

        // for result
        int getCaptureResultCode();
        int getAlbumResultCode();
        int getCropResultCode();
    }
}
