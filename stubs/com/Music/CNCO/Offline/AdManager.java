package com.Music.CNCO.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads no ads and leaves the ad layout as it is.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Loads an ad into the layout: here nothing. */
    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    /** Refreshes the ads when the screen comes back: here nothing. */
    public static void refresh() {
    }
}
