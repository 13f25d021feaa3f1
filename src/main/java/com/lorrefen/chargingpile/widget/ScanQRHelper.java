/*
 * Runs a QR scan in three steps driven by the host activity. request asks for camera and storage
 * permissions, onResult starts ScanActivity once both are granted, and an onActivityResult
 * overload posts the scanned text to the /jump_to endpoint. The same code serves as both the
 * permission request code and the activity request code, so the host must forward both callbacks
 * together with it. One overload hands the reply to the caller's Response. The other opens the
 * mini program or web page named in the reply.
 */
package com.lorrefen.chargingpile.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.ScanActivity;
import com.lorrefen.chargingpile.data.WeChatBean;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import org.json.JSONObject;

public class ScanQRHelper {
    private BaseActivity mActivity;
    /**
     * Request code shared by the permission request and startActivityForResult; a result carrying
     * any other code is ignored.
     */
    private int mCode;
    private static final String[] SCAN_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * The permission request fires at once. The activity has to keep the returned helper so that
     * its permission and activity callbacks can reach onResult and onActivityResult.
     */
    public static ScanQRHelper request(BaseActivity activity, int code) {
        ScanQRHelper helper = new ScanQRHelper();
        helper.mActivity = activity;
        helper.mCode = code;
        ActivityCompat.requestPermissions(activity, SCAN_PERMISSIONS, code);
        return helper;
    }

    public boolean onResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The length check guards the index reads below, since an interrupted permission dialog
        // can return empty arrays. Results follow SCAN_PERMISSIONS order, so index 0 is CAMERA and
        // index 1 is READ_EXTERNAL_STORAGE.
        if (requestCode == mCode && grantResults.length == SCAN_PERMISSIONS.length) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Intent openCameraIntent = new Intent(mActivity, ScanActivity.class);
                mActivity.startActivityForResult(openCameraIntent, mCode);
                return true;
            }
        }
        // Returns false when either permission is denied or the code belongs to another request.
        // Nothing else happens, so the caller deals with a denial.
        return false;
    }

    /**
     * A cancelled scan returns a null intent; it is not handled here and false is returned.
     */
    public boolean onActivityResult(int requestCode, Intent data, EVClient.Response response) {
        if (requestCode == mCode && data != null) {
            // getStringExtra gives null when the extra is missing, and that null is still posted
            // as Code.
            String result = data.getStringExtra("scanResult");
            LogUtils.d("ScanQR", "jump to code = " + result);

            // Posts the scanned text under the key Code. The caller's Response receives the reply
            // as is, so handling and threading of the reply are left to it.
            EVClient.api("/jump_to")
                    .addJsonParam("Code", result)
                    .post()
                    .call(response);
            // True means the result belonged to this helper and was consumed, even though the
            // request is still in flight.
            return true;
        }
        return false;
    }

    public boolean onActivityResult(int requestCode, Intent data) {
        if (requestCode == mCode && data != null) {
            String result = data.getStringExtra("scanResult");
            LogUtils.d("ScanQR", "jump to code = " + result);

            EVClient.api("/jump_to")
                    .addJsonParam("Code", result)
                    .post()
                    .call(new EVClient.Response() {
                        @Override
                        public void onFailure(String code, String message) {
                            LogUtils.d("ScanQR", "StationDetailsActivity onFailure" + message);
                        }

                        @Override
                        public void onSuccess(String code, Object data) {
                            LogUtils.d("ScanQR", "StationDetailsActivity onSuccess" + data);
                            // The work is posted with runOnUiThread so the launches below run on
                            // the main thread, whichever thread delivers onSuccess.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The reply data is cast to JSONObject, and the three fields
                                    // it names are read from it.
                                    JSONObject obj = (JSONObject) data;
                                    String originId = JsonApp.getString(obj, "OriginalID");
                                    String pathParam = JsonApp.getString(obj, "PathParam");
                                    String h5Pattern = JsonApp.getString(obj, "H5Pattern");

                                    // OriginalID takes precedence: when it is present the mini
                                    // program opens and H5Pattern is ignored. When both are empty,
                                    // nothing happens.
                                    if (!TextUtils.isEmpty(originId)) {
                                        //小程序
                                        WeChatBean.launchMini(originId, pathParam);
                                    } else if (!TextUtils.isEmpty(h5Pattern)) {
                                        //先跳转http类型的浏览器，如果没有浏览器可打开则报错
                                        Intent resolveIntent = new Intent();
                                        resolveIntent.setAction(Intent.ACTION_VIEW);
                                        resolveIntent.setData(Uri.parse(h5Pattern));
                                        mActivity.startActivity(resolveIntent);
                                    }
                                }
                            });
                        }
                    });
            return true;
        }
        return false;
    }
}
