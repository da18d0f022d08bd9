/*
 * Static helpers shared by the app's screens: a process-wide application context with its default
 * preferences, a yes/no dialog that reports an optional checkbox, a background thread runner,
 * lenient number parsing, file copying, and package and engine lookups. setAppContext must run
 * before getPrefs or checkPackage, since both read the stored context and nothing else in this
 * class sets it. Dialog answers flow through a ConfirmListener whose negative and cancel callbacks
 * do nothing by default, so a caller only has to supply onPositive.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppHelper {
    /**
     * Null until setAppContext runs; getPrefs and checkPackage use it without a null check.
     */
    private static Context appContext = null;

    /** Answer of a confirm dialog; checked tells the state of its optional checkbox. */
    public static abstract class ConfirmListener {
        /**
         * Called from the positive button's click with the checkbox state read at that moment.
         */
        public abstract void onPositive(DialogInterface dialog, boolean checked);

        /**
         * Empty, so a listener that only cares about yes need not override it; it gets the
         * checkbox state like onPositive.
         */
        public void onNegative(DialogInterface dialog, boolean checked) {
        }

        /**
         * Runs when the dialog is cancelled, for example by back, which is a separate path from
         * the negative button and carries no checkbox state.
         */
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Work handed to runTask; runTask drops the Object it returns.
     */
    public interface TaskCallback {
        Object run();
    }

    /** Called once, when the app's process starts. */
    public static void setAppContext(Context ctx) {
        // Keeps the application context of whatever context is passed, so an Activity passed here
        // is not itself stored.
        appContext = ctx.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getPrefs() {
        // Needs setAppContext to have run first, since it reads the stored context.
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Shows a yes/no dialog. titleRes and checkboxRes 0 mean none; the checkbox starts as
     * checkboxValue and its state is handed to the listener.
     */
    public static void showConfirm(Activity activity, int titleRes, int msgRes, int yesRes, int noRes,
                                   int checkboxRes, boolean checkboxValue, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (titleRes != 0)
            builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        // The checkbox is made even when none is shown, so the button callbacks can always read
        // it; when it is not shown it stays unchecked and the listener gets false.
        final CheckBox cb = new CheckBox(activity);
        if (checkboxRes != 0) {
            cb.setText(checkboxRes);
            cb.setChecked(checkboxValue);
            builder.setView(cb);
        }
        // Both buttons read cb when clicked, so the listener sees what the user ticked, not
        // checkboxValue.
        builder.setPositiveButton(yesRes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositive(dialog, cb.isChecked());
            }
        });
        builder.setNegativeButton(noRes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegative(dialog, cb.isChecked());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(dialog);
            }
        });
        // Shown only on a live activity; on a finishing or destroyed one nothing appears and the
        // listener is never called.
        if (isActivityAlive(activity))
            builder.create().show();
    }

    /** Runs cb on a background thread of that name. */
    public static void runTask(String name, Context ctx, final TaskCallback cb) {
        // A new thread is started for each call, named by name, so several tasks can run at once
        // with nothing ordering them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cb.run();
            }
        }, name).start();
    }

    /** 0 for text that is no number. */
    public static float parseFloat(String s) {
        try {
            // Trims first, so " 2.5 " gives 2.5; null or "abc" throw and land in the catch, which
            // gives 0.
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        // False for null too, so callers can pass an activity reference that may already be gone.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** True when the whole file was copied. */
    public static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            // Copies in 8 KB blocks: a 20000-byte file takes reads of 8192, 8192 and 3616 bytes.
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            AppLog.error("copyFile " + from + " -> " + to + ": " + e);
            // Any IOException while opening, reading or writing is logged through AppLog and
            // reported as false.
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) { }
        }
    }

    /** Amazon's devices take no installs from outside their store. */
    public static boolean isInstallAllowed() {
        // Decided only by the device's manufacturer string; every other manufacturer is allowed.
        return !"Amazon".equals(Build.MANUFACTURER);
    }

    public static String getCurrentEngine(TextToSpeech tts) {
        // The package name of the engine the system uses by default, which need not be the engine
        // tts was created with.
        return tts.getDefaultEngine();
    }

    public static boolean checkPackage(String name) {
        try {
            // Throws when no package has that name, which is the false case; flags 0 asks for no
            // extra package details.
            appContext.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
