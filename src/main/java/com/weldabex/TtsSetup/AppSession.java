package com.weldabex.TtsSetup;

/** The app's session: begun when the app's process starts, null before. */
public class AppSession {
    /**
     * Null until PdfPluginApp.onCreate calls begin; each begin replaces the previous session.
     */
    private static AppSession session = null;

    public static void begin() {
        session = new AppSession();
    }

    public static AppSession get() {
        return session;
    }
}
