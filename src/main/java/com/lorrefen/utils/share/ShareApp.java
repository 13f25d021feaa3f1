/*
 * Shows a share sheet for a charging station and sends the station as a web page message through
 * the WeChat open SDK types. showDialog opens a full-width dialog at the bottom of the screen. Its
 * close entry dismisses it, and its two share entries call shareToWX with the session or timeline
 * scene and then dismiss. shareToWX fills a WXMediaMessage with a link built from the station and
 * operator IDs, the fixed TITLE, the station name and a small JPEG thumbnail made by
 * bmpToByteArray. It then hands the request to WeChatBean.sendReq.
 */
package com.lorrefen.utils.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.WeChatBean;
import com.lorrefen.utils.debug.LogUtils;

import java.io.ByteArrayOutputStream;

public class ShareApp {

    private static final String TAG = "ShareApp";
    private static final String TITLE = "赣州车易充APP，找桩神器、更准更全，快来充电...";

    public static void showDialog(final Context context, final StationBean bean) {
        final MaterialDialog dialogShare = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_share, false)
                .show();

        try {
            Window win = dialogShare.getWindow();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            win.setBackgroundDrawableResource(android.R.color.transparent);
            Point point = new Point();
            Display display = manager.getDefaultDisplay();
            display.getSize(point);

            WindowManager.LayoutParams params = win.getAttributes();
            // Full display width, anchored to the bottom edge.
            params.width = point.x;
            params.gravity = Gravity.BOTTOM;
            win.setAttributes(params);

            View customV = dialogShare.getCustomView();

            customV.findViewById(R.id.iv_close_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShare.dismiss();
                }
            });

            customV.findViewById(R.id.ll_share_to_wechat_friends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is sent before the dialog is dismissed; a null bean sends
                    // nothing but still closes the dialog.
                    shareToWX(context, SendMessageToWX.Req.WXSceneSession, bean);
                    dialogShare.dismiss();
                }
            });

            customV.findViewById(R.id.ll_share_to_wechat_moments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToWX(context, SendMessageToWX.Req.WXSceneTimeline, bean);
                    dialogShare.dismiss();
                }
            });

        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    //分享给微信好友或微信朋友圈
    private static void shareToWX(Context context, int scene, StationBean bean) {
        if (bean == null) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        // The two %s slots take the station ID and the operator ID as the query parameters SID and
        // OID.
        webpage.webpageUrl = String.format("https://evshare.example/share/?SID=%s&OID=%s", bean.getStationID(), bean.getOperatorID());
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = TITLE;
        msg.description = bean.getName();
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_share);
        // Passing true lets bmpToByteArray recycle the decoded resource bitmap once it has been
        // drawn.
        msg.thumbData = bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string is "webpage" followed by the current time in milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        WeChatBean.sendReq(req);
    }

    /**
     * Crops the bitmap to a square whose side is min(width, height), taken from the top-left
     * corner, redraws it as RGB_565 and encodes it as JPEG at quality 10. For example, a 200 x 120
     * bitmap gives a 120 x 120 square of its left part.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        int i;
        int j;
        if (bmp.getHeight() > bmp.getWidth()) {
            i = bmp.getWidth();
            j = bmp.getWidth();
        } else {
            i = bmp.getHeight();
            j = bmp.getHeight();
        }

        // RGB_565 has no alpha channel and uses two bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(i, j, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        while (true) {
            canvas.drawBitmap(bmp, new Rect(0, 0, i, j), new Rect(0, 0, i, j), null);
            if (needRecycle) {
                bmp.recycle();
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Quality 10 keeps the thumbnail bytes small at the cost of visible compression
            // artefacts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, output);
            bitmap.recycle();

            try {
                output.close();
            } catch (Exception e) {
                i = bmp.getHeight();
                j = bmp.getHeight();
                continue;
            }


            // Closing a ByteArrayOutputStream has no effect on its buffer, so the bytes are
            // complete here.
            return output.toByteArray();
        }
    }

    private static String buildTransaction(final String type) {
        // With type "webpage" and a clock reading of 1700 ms this gives "webpage1700"; a null type
        // yields only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
