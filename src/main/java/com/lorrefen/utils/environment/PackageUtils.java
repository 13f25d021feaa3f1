/*
 * Queries the package manager about installed apps and about this app's own manifest metadata.
 * exist collects the name of each installed package and tests whether the target is among them;
 * getApplicationMeta reads one string meta-data entry of the calling app and logs through LogUtils
 * when the package lookup fails.
 */
package com.lorrefen.utils.environment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrefen.utils.debug.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    private static final String TAG = "PackageUtils";

    public static boolean exist(Context context, String targetPkgName) {
        final PackageManager packageManager = context.getPackageManager();

        //检查包是否存在
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        // A null list leaves pName empty, so the result is false.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(targetPkgName);
    }

    public static String getApplicationMeta(Context context, String meta) {
        // Returned as is only when the lookup throws NameNotFoundException; a key absent from the
        // bundle makes getString return null instead.
        String metaValue = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaValue = applicationInfo.metaData.getString(meta);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.ep(TAG, e);
        }

        return metaValue;
    }

}
