package com.weldabex.avarPdf;

import android.app.Application;

import com.weldabex.TtsSetup.AppHelper;
import com.weldabex.TtsSetup.AppSession;

/** The app's start: keeps the app context for AppHelper and begins the AppSession. */
public class PdfPluginApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity starts, so AppHelper has a context for getPrefs and
        // checkPackage by the time screens need it.
        AppHelper.setAppContext(this);
        AppSession.begin();
    }
}
