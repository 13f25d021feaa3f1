package com.tencent.lbssearch.object.param;

// Stand-in for Tencent LBS search's DistrictSearchParam.
public class DistrictSearchParam {
    // Stand-in internal: read by TencentSearch.
    public final String keyword;

    public DistrictSearchParam(String keyword) {
        this.keyword = keyword;
    }
}
