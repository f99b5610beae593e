package com.Music.CNCO.Offline;

final class Audio565670$18 implements Runnable {
    final Audio565670 this$0;

    final AudioItem val$a;

    Audio565670$18(Audio565670 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Fallback path: only the item's name and URL are shown. Artist, title, album and extra
        // are all blank.
        this$0.removeDialog(3);
        this$0.dismissLoading();
        this$0.resetTrackInfoState();
        this$0.trackInfoName = val$a.name;
        this$0.trackInfoArtist = "";
        this$0.trackInfoTitle = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoExtra = "";
        this$0.trackInfoUrl = val$a.url;
        this$0.refreshTrackInfoViews();
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
