/*
 * Handles a failed track-info lookup on the screen by closing the progress dialog and showing the
 * failure message in a long toast.
 */
package com.Music.CNCO.Offline;

import android.widget.Toast;

final class Audio565670TrackInfoErrorRunnable implements Runnable {
    final Audio565670 audio;

    Audio565670TrackInfoErrorRunnable(Audio565670 audio) {
        this.audio = audio;
    }

    /**
     * Only dialog 3 is removed and a toast is shown. No track-info field changes and dialog 2 is
     * not opened.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio565670.DIALOG_PROGRESS);
        Toast.makeText(audio, com.Music.CNCO.Offline.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
