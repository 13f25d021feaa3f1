/*
 * Reads typed values from an org.json JSONObject without throwing. Each getter wraps the library
 * call, logs any exception (missing key, wrong type, null object) through LogUtils.ep and returns
 * a fixed fallback instead.
 */
package com.lorrefen.utils.json;

import com.lorrefen.utils.debug.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json：工具类
 */

public class JsonApp {

    private final static String TAG = "JsonApp";

    /**
     * Returns "" on failure; a value that reads as the text "null" is returned unchanged here.
     */
    public static String getString(JSONObject object, String name) {
        String content = "";
        try {
            content = object.getString(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return content;
    }

    /**
     * 解析字符串，并把null值转为""
     */
    public static String getStringNoNull(JSONObject object, String name) {
        String content = "";
        try {
            content = object.getString(name);
            // Only the exact text "null" matches, so a stored string "null" also becomes "", while
            // "NULL" passes through.
            if ("null".equals(content)) {
                content = "";
            }
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return content;
    }

    /**
     * Failure yields 0, so a stored 0 and a missing key look the same; the other numeric getters
     * and getBoolean (false) follow this rule.
     */
    public static int getInt(JSONObject object, String name) {
        int value = 0;
        try {
            value = object.getInt(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return value;
    }

    public static boolean getBoolean(JSONObject object, String name) {
        boolean value = false;
        try {
            value = object.getBoolean(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return value;
    }

    public static long getLong(JSONObject object, String name) {
        long value = 0;
        try {
            value = object.getLong(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return value;
    }

    public static float getFloat(JSONObject object, String name) {
        double value = 0;
        try {
            value = object.getDouble(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        // The value is read as a double and then narrowed, so 0.1 comes back as the nearest float,
        // about 0.100000001.
        return (float) value;
    }

    public static double getDouble(JSONObject object, String name) {
        double value = 0;
        try {
            value = object.getDouble(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return value;
    }

    public static JSONArray getArray(JSONObject object, String name) {
        JSONArray array = null;
        try {
            array = object.getJSONArray(name);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
            // Callers get an empty array instead of null and can loop over the result directly.
            array = new JSONArray();
        }
        return array;
    }

}
