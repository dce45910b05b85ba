/*
 * A single shared instance passes each tagged message and its throwable to Android's debug log.
 */
package com.galtavio.utils;

import android.util.Log;

public class LogUtil {
    private static LogUtil instance = new LogUtil();

    public static LogUtil getInstance() {
        return instance;
    }

    public void log(String tag, String text, Throwable throwable) {
        Log.d(tag, text, throwable);
    }
}
