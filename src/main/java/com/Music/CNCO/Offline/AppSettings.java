/*
 * Reads the accent colour from the current theme on every call and returns the app's name from
 * resources; getAppName does not use the accent colour it is given.
 */
package com.Music.CNCO.Offline;

import android.content.Context;

/**
 * Settings of the app the screens read once: its accent colour and its name.
 */
public final class AppSettings {
    private AppSettings() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name; the same for every accent colour. */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
