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
        // Fallback path: only the item's title and description are shown. Artist, album, year and
        // Shoutcast info are all blank.
        this$0.removeDialog(3);
        this$0.stopTimeBlink();
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
