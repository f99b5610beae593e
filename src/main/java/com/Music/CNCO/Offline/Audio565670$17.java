package com.Music.CNCO.Offline;

final class Audio565670$17 implements TrackInfoListener {
    final Audio565670 this$0;

    final AudioItem val$a;

    Audio565670$17(Audio565670 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.stopTimeBlink();
        this$0.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year so values from an earlier item never remain
        // shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoYear = trackInfo.year;
            this$0.trackInfoAlbum = trackInfo.album;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // All track-info fields are set before the views refresh and dialog 2 opens, so both show
        // this item.
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfo();
        this$0.showDialog(2);
    }
}
