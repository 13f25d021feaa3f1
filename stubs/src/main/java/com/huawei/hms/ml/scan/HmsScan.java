package com.huawei.hms.ml.scan;

// Stand-in for HMS Scan Kit's HmsScan: one decoded code.
public class HmsScan {
    public static final int ALL_SCAN_TYPE = 0;

    private final String mOriginalValue;

    public HmsScan(String originalValue) {
        mOriginalValue = originalValue;
    }

    public String getOriginalValue() {
        return mOriginalValue;
    }
}
