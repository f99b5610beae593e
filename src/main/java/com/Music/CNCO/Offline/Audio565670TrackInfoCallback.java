/*
 * Listener that turns the result of a tag read into the track-info dialog. It closes the progress
 * dialog and stops the time blink. It takes the title and description from the item and the
 * artist, album and year from the tags, then refreshes and shows the dialog.
 */
package com.Music.CNCO.Offline;

final class Audio565670TrackInfoCallback implements TrackInfoListener {
    final Audio565670 audio;

    final AudioItem item;

    Audio565670TrackInfoCallback(Audio565670 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio565670.DIALOG_PROGRESS);
        audio.stopTimeBlink();
        // The title always comes from the item, never from the tags.
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item never remain
        // shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoYear = trackInfo.year;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
        }
        // The Shoutcast text is blank on this path, even when tags were read.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All track-info fields are set before the views refresh and dialog 2 opens, so both show
        // this item.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfo();
        audio.showDialog(Audio565670.DIALOG_TRACK_INFO);
    }
}
