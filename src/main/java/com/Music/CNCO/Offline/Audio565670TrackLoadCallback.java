/*
 * Carries the result of a Shoutcast status lookup back to the screen. A loaded result is shown
 * together with its item, and failures of certain kinds record the address on the screen.
 */
package com.Music.CNCO.Offline;

final class Audio565670TrackLoadCallback implements MetadataTask.TrackLoadListener {
    final Audio565670 audio;

    final AudioItem item;

    Audio565670TrackLoadCallback(Audio565670 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Only error codes -1 and -3 keep the URL in lastFailedUrl. Any other code has no effect.
     */
    @Override
    public final void onTrackLoadFailed(String url, int errorCode) {
        if (errorCode == MetadataTask.BAD_URL || errorCode == MetadataTask.NOT_A_STATUS_PAGE) {
            audio.lastFailedUrl = url;
        }
    }
}
