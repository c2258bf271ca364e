/*
 * Logs the calling method's class and name at verbose level on entry and on exit, but only while
 * Application.GLOBAL_DEBUG is true.
 */
package com.zenvivio.me.util;

import android.util.Log;

import com.zenvivio.me.v4.Application;

/**
 * Trace logging of method entry and exit, on when GLOBAL_DEBUG is.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void entry() {
        if (Application.GLOBAL_DEBUG) Log.v(TAG, "entry " + caller());
    }

    public static void exit() {
        if (Application.GLOBAL_DEBUG) Log.v(TAG, "exit " + caller());
    }

    private static String caller() {
        // Index 0 is caller() itself and index 1 is entry or exit, so index 2 is the method that
        // called them.
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName();
    }
}
