package com.Music.CNCO.Offline;

final class Audio565670$16 implements MetadataTask.TrackLoadListener {
    final Audio565670 this$0;

    final AudioItem val$a;

    Audio565670$16(Audio565670 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo info) {
        this$0.showTrackInfo(val$a, info);
    }

    /**
     * Only error codes -1 and -3 keep the URL in lastUrl. Any other code has no effect.
     */
    @Override
    public final void onTrackLoadFailed(String s, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastUrl = s;
        }
    }
}
