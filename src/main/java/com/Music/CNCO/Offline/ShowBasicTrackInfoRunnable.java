/*
 * Fills audio's track info from a playlist item alone. It removes dialog 3, stops blinking, resets
 * the info, sets the title and description from the item, blanks artist, album, year and
 * shoutcast, refreshes, flags the info as shown, then shows dialog 2.
 */
package com.Music.CNCO.Offline;

final class ShowBasicTrackInfoRunnable implements Runnable
{
    final Audio565931 audio;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(final Audio565931 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.resetTrackInfo();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
