/*
 * Fixed player setting: getPlayerType ignores the context and answers STREAM every time.
 */
package com.Music.CNCO.Offline;

import android.content.Context;

/**
 * Player preferences. The app has one player type, STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
