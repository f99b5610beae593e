/*
 * Listener passed to a tag read for one item of an Audio565931 screen. The title and description
 * always come from the item, while the artist, album and year come from the tags. Dialog 3 is
 * removed and the blinking stops before any field changes.
 */
package com.Music.CNCO.Offline;

/**
 * Fills the track info fields from the item and an optional TrackInfo, then shows dialog 2.
 */
final class Audio565931TrackInfoListener implements TrackInfoListener
{
    final Audio565931 audio;
    final AudioItem item;

    Audio565931TrackInfoListener(final Audio565931 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopBlinking();

        audio.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of leaving the previous track's
        // values.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        // The Shoutcast text is always blank on this path.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Text is rebuilt only after every field is set.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfo();
        audio.showDialog(2);
    }
}
