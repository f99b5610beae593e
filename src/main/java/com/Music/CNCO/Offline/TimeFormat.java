/*
 * Seconds are truncated, so 999 ms still gives 0:00. Minutes are not capped: 3600000 ms gives
 * 60:00.
 */
package com.Music.CNCO.Offline;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, e.g. 0 is "0:00" and 83000 is "1:23". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
