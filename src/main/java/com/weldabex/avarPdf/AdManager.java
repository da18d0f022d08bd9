package com.weldabex.avarPdf;

import android.app.Activity;
import android.view.View;

/**
 * Shows the crop screen's ad slot to free users (licence level 0) and none from level 1 on. The ad
 * network is not part of this project: the slot is a plain stand-in banner.
 */
public class AdManager {
    /**
     * The last manager constructed; pauseAds and resumeAds act only once one exists.
     */
    private static AdManager instance = null;
    private int licenseLevel;

    public AdManager(Activity activity) {
        this(activity, 0);
    }

    public AdManager(Activity activity, int licenseLevel) {
        this.licenseLevel = licenseLevel;
        // Each new manager replaces the previous one as the shared instance.
        instance = this;
    }

    public static AdManager getInstance() {
        return instance;
    }

    public void setLicenseLevel(int licenseLevel) {
        this.licenseLevel = licenseLevel;
    }

    public void startAds(Activity activity) {
        // Level 0 or below shows the slot; level 1 and above hide it.
        showSlot(activity, licenseLevel < 1);
    }

    private static void showSlot(Activity activity, boolean show) {
        // A screen without an ad_view is left as it is.
        View slot = activity.findViewById(R.id.ad_view);
        if (slot != null)
            slot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void pauseAds(Activity activity) {
        if (instance != null)
            showSlot(activity, false);
    }

    public static void resumeAds(Activity activity) {
        // Resuming applies the stored level again, so a change made through setLicenseLevel shows
        // on the next resume.
        if (instance != null)
            instance.startAds(activity);
    }
}
