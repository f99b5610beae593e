/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string.
 */
package com.Music.CNCO.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio565931 audio;

    TrackInfoErrorRunnable(final Audio565931 audio)
    {
        this.audio = audio;
    }
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
