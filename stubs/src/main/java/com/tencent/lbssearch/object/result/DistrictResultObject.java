package com.tencent.lbssearch.object.result;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.List;

// Stand-in for Tencent LBS search's DistrictResultObject: one list per level, upper level first.
public class DistrictResultObject {
    public List<List<DistrictResult>> result;

    public static class DistrictResult {
        public LatLng latLng;
    }
}
