package com.huawei.hms.hmsscankit;

// Stand-in for HMS Scan Kit's OnLightVisibleCallBack.
public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
