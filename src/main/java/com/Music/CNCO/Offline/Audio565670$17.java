package com.Music.CNCO.Offline;

final class Audio565670$17 implements TrackInfoListener {
    final Audio565670 this$0;

    final AudioItem val$a;

    Audio565670$17(Audio565670 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.dismissLoading();
        this$0.trackInfoName = val$a.name;
        // A null result blanks artist, title and album so values from an earlier item never remain
        // shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoTitle = trackInfo.title;
            this$0.trackInfoAlbum = trackInfo.album;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoTitle = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoExtra = "";
        this$0.trackInfoUrl = val$a.url;
        // All track-info fields are set before the views refresh and dialog 2 opens, so both show
        // this item.
        this$0.refreshTrackInfoViews();
        this$0.trackInfoLoaded = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
