package com.amazon.device.ads;

import android.content.Context;

class z {

    private final cv a;
    private final ec b;
    private final cx e;
    private final cw d;
    private final dh c;

    /**
     * Set once initialization has run, so it is not repeated.
     */
    private volatile boolean f = false;

    z(final String mApplicationKey, final cv mRegistry, final ec mInfo,
            final cx mSettingsFactory, final dh mMetrics) {
        a = mRegistry;
        b = mInfo;

        e = mSettingsFactory;
        // The settings object is built from the factory once, here, so every later use shares the
        // one made for this application key.
        d = e.a(mApplicationKey);
        c = mMetrics;
    }

    public z(final String mApplicationKey) {
        this(mApplicationKey, cv.a(), ec.a(), new cx(), new dh());
    }
    
    /**
     * Passes the application key to the registry.
     * 
     * @param key
     *            The application key
     */
    public void a(String key) {
        this.a.d().a(key);
    }

    /**
     * Initializes the SDK once.
     * 
     * @param context
     *            The context used for initialization
     */
    public void a(final Context context) {
        // The flag is volatile but the check and set are not atomic; two threads can both pass the
        // check before either sets it.
        if (!f) {
            a.a(context);
            a.c().a(new ei());            
            // Set only after the registry calls return, so an exception there leaves the flag
            // false and a later call retries.
            f = true;
        }
    }
}
