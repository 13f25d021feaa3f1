package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.object.param.DistrictSearchParam;
import com.tencent.lbssearch.object.result.DistrictResultObject;
import com.tencent.map.tools.net.http.HttpResponseListener;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stand-in for Tencent LBS search: district search answers from the bundled table tencent_districts.txt
// ("name parent lat lng", parent "-" for a city) instead of the vendor's server, on the main looper.
// The keyword is "city" or "city,district" (a trailing 市 is ignored); each level found gives one list.
public class TencentSearch {
    private static List<String[]> sRows;

    public TencentSearch(Context context) {
    }

    public void getDistrictSearch(final DistrictSearchParam param, final HttpResponseListener<DistrictResultObject> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DistrictResultObject result = find(param.keyword);
                if (result == null) {
                    listener.onFailure(-1, "未找到行政区划：" + param.keyword, null);
                } else {
                    listener.onSuccess(0, result);
                }
            }
        });
    }

    private static DistrictResultObject find(String keyword) {
        List<List<DistrictResultObject.DistrictResult>> levels = new ArrayList<>();
        String parent = null;
        for (String part : (keyword == null ? "" : keyword).split("[,，]")) {
            String[] found = null;
            for (String[] row : rows()) {
                if (name(row[0]).equals(name(part)) && (parent == null || row[1].equals(parent))) {
                    found = row;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            DistrictResultObject.DistrictResult d = new DistrictResultObject.DistrictResult();
            d.latLng = new LatLng(Double.parseDouble(found[2]), Double.parseDouble(found[3]));
            levels.add(Collections.singletonList(d));
            parent = found[0];
        }
        DistrictResultObject r = new DistrictResultObject();
        r.result = levels;
        return r;
    }

    private static String name(String s) {
        s = s.trim();
        return s.length() > 1 && s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    private static synchronized List<String[]> rows() {
        if (sRows == null) {
            sRows = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    TencentSearch.class.getClassLoader().getResourceAsStream("tencent_districts.txt"), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        sRows.add(line.trim().split("\\s+"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sRows;
    }
}
