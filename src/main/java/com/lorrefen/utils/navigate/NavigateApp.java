/*
 * Lets the user pick a map app to drive to a charging station. When the station's doubleCheckWarn
 * text is non-empty, show first asks for confirmation and calls showInternal only if the user
 * confirms; otherwise it calls showInternal directly. showInternal shows a dialog with three
 * entries, one per package constant. Tapping an entry dismisses the dialog and checks with
 * PackageUtils.exist that the package is installed. If it is, the entry starts an intent whose URI
 * carries the station's name, latitude and longitude; if not, it shows a toast.
 */
package com.lorrefen.utils.navigate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.widget.ConfirmDialog;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.environment.PackageUtils;

/**
 * 描述：导航应用选择类
 */

public class NavigateApp {

    private static final String TAG = "NavigateApp";
    private static final String PACKAGE_NAME_TENCENT = "com.tencent.map";
    private static final String PACKAGE_NAME_AMAP = "com.autonavi.minimap";
    private static final String PACKAGE_NAME_BAIDU = "com.baidu.BaiduMap";

    public static void show(Context context, StationBean station) {
        String warning = station.doubleCheckWarn();
        if(!TextUtils.isEmpty(warning)){
            // The returned warning text is inserted mid-sentence into the confirmation prompt.
            String tip = "充电站" + warning + "是否继续前往？";
            ConfirmDialog.show(context, tip, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean confirmed) {
                    // If the user declines, nothing else happens and no app dialog appears.
                    if(confirmed){
                        showInternal(context, station);
                    }
                }
            });
        } else{
            showInternal(context, station);
        }
    }

    private static void showInternal(final Context context, final StationBean station) {
        // show() runs first; the window size and the custom view's listeners are then set on the
        // visible dialog.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_navigate_app, false)
                .show();
        try {
            Window win = dialog.getWindow();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            win.setBackgroundDrawableResource(android.R.color.transparent);
            Point point = new Point();
            Display display = manager.getDefaultDisplay();
            display.getSize(point);
            WindowManager.LayoutParams params = win.getAttributes();
            // Two thirds of the display width with integer division: a 1080 px wide display gives
            // 1080 * 2 / 3 = 720 px.
            params.width = point.x * 2 / 3;
            params.gravity = Gravity.CENTER;
            win.setAttributes(params);

            View customV = dialog.getCustomView();

            // Each click listener captures the final context, station and dialog from the
            // enclosing method.
            customV.findViewById(R.id.tv_map_tencent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the install check, so it closes whether the
                    // app launches or a toast appears.
                    dialog.dismiss();
                    if (PackageUtils.exist(context, PACKAGE_NAME_TENCENT)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The from and fromcoord fields are left empty, so the route starts from
                        // the map app's current position. The station name is URL-encoded.
                        intent.setData(Uri.parse("qqmap://map/routeplan?type=drive"
                                + "&from=" + "&fromcoord="
                                + "&to=" + Uri.encode(station.getName()) + "&tocoord=" + station.getLat() + "," + station.getLng()
                                + "&policy=0"
                                + "&referer=" + PackageUtils.getApplicationMeta(context, "TencentMapSDK")));
                        context.startActivity(intent); //启动调用
                    } else {
                        // The toast uses the application context, which outlives the
                        // just-dismissed dialog.
                        Toast.makeText(context.getApplicationContext(), "没有安装腾讯地图", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            customV.findViewById(R.id.tv_map_amap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (PackageUtils.exist(context, PACKAGE_NAME_AMAP)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // dlat and dlon take the station's latitude and longitude, and dname takes
                        // its URL-encoded name.
                        intent.setData(Uri.parse("amapuri://route/plan/?dlat=" + station.getLat()
                                + "&dlon=" + station.getLng() + "&dname=" + Uri.encode(station.getName())
                                + "&dev=0&t=0"));
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context.getApplicationContext(), "没有安装高德地图", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            customV.findViewById(R.id.tv_map_baidu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (PackageUtils.exist(context, PACKAGE_NAME_BAIDU)) {
                        Intent intent = new Intent();
                        // Unlike the other two entries, no action or category is set; the
                        // destination packs coordinates and name into one value separated by |,
                        // and coord_type declares the coordinate system as gcj02.
                        intent.setData(Uri.parse("baidumap://map/direction"
                                + "?destination=latlng:" + station.getLat() + "," + station.getLng() + "|name:" + Uri.encode(station.getName())
                                + "&mode=driving"
                                + "&coord_type=gcj02"
                                + "&src=" + context.getPackageName()));
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context.getApplicationContext(), "没有安装百度地图", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            // A failure while sizing the window or wiring listeners is only logged; the dialog
            // stays on screen, possibly with entries that do nothing.
            LogUtils.ep(TAG, e);
        }
    }

}
