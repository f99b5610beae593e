/*
 * Shows the track-info dialog for an item without reading any tags. It closes the progress dialog,
 * stops the time blink, resets the display, fills the fields from the item and then opens the
 * dialog.
 */
package com.Music.CNCO.Offline;

final class Audio565670EmptyTrackInfoRunnable implements Runnable {
    final Audio565670 audio;

    final AudioItem item;

    Audio565670EmptyTrackInfoRunnable(Audio565670 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback path: only the item's title and description are shown. Artist, album, year and
        // Shoutcast info are all blank.
        audio.removeDialog(Audio565670.DIALOG_PROGRESS);
        audio.stopTimeBlink();
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        // Marked as showing only after the fields are refreshed, just before the dialog opens.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio565670.DIALOG_TRACK_INFO);
    }
}
