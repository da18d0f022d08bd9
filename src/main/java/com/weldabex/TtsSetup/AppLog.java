/*
 * Thin wrappers over android.util.Log that write every message under one static tag, which init
 * replaces for the whole process, plus showMessage, which logs a text at debug level and also
 * shows it in a long toast.
 */
package com.weldabex.TtsSetup;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class AppLog {
    private static String tag = "TtsSetup";

    public static void init(String logTag) {
        tag = logTag;
    }

    public static void log(String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(tag, msg);
    }

    public static void error(String msg) {
        Log.e(tag, msg);
    }

    public static void showMessage(Context ctx, String msg) {
        log(msg);
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context ctx, int resId) {
        showMessage(ctx, ctx.getString(resId));
    }
}
