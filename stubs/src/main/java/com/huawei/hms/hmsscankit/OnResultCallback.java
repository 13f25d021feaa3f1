package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

// Stand-in for HMS Scan Kit's OnResultCallback.
public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
