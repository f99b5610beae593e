/*
 * Passes metadata lookup results back to audio. A loaded track goes with the stored item to
 * showTrackInfo, while a failed lookup only records its url in lastFailedUrl for the two codes
 * handled below.
 */
package com.Music.CNCO.Offline;

final class TrackLoadCallback implements MetadataTask.TrackLoadListener
{
    final Audio565931 audio;
    final AudioItem item;

    TrackLoadCallback(final Audio565931 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final ShoutcastInfo track)
    {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onTrackLoadFailed(final String url, final int code)
    {
        switch (code)
        {
            // Both codes store the url. Every other code is ignored.
            case MetadataTask.BAD_URL:
            case MetadataTask.NOT_A_STATUS_PAGE:
                audio.lastFailedUrl = url;
            default:
                break;
        }
    }
}
