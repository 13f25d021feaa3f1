/*
 * Static logging helpers over android.util.Log, where err and both ep overloads write at warning
 * level only while LOG_EXCEPTION is true, and the ep overloads log the exception's full stack
 * trace string.
 */
package com.lorrefen.utils.debug;

import android.util.Log;

public class LogUtils {

	public static final boolean LOG_DEBUG = false;	 //调试模式log的开关

    public static final boolean LOG_VERBOSE = false;	 //调试模式log的开关

    public static final boolean LOG_EXCEPTION = true;	 //调试模式log的开关

    public static void d(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void err(String tag, String msg) {
        if (LOG_EXCEPTION)
            Log.w(tag, msg); //过滤关键词: W
    }

    public static void ep(String tag, Exception ex) {
        if (LOG_EXCEPTION)
            Log.w(tag, Log.getStackTraceString(ex)); //过滤关键词: W
    }

    /**
     * The message is put on its own line ahead of the stack trace, so both land in one log entry.
     */
    public static void ep(String tag, Exception ex, String msg) {
        if (LOG_EXCEPTION)
            Log.w(tag, msg + "\n" + Log.getStackTraceString(ex)); //过滤关键词: W
    }
}
