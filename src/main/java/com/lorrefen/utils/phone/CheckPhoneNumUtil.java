package com.lorrefen.utils.phone;

import java.util.regex.Pattern;

public class CheckPhoneNumUtil {
    /**
     * The pattern is a 1, then 3 to 9, then nine more digits. 13800138000 passes, while
     * 12800138000 and a 10-digit number fail.
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Mainland mobile number: 11 digits, 13x to 19x.
     */
    public static boolean checkCellphone(String phone) {
        // A null phone throws here rather than returning false.
        return CELLPHONE.matcher(phone).matches();
    }
}
