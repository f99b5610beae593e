package com.Music.CNCO.Offline;

/**
 * Passes a loaded track back to Audio565931 together with the item it was requested for.
 */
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
    public final void onTrackLoadFailed(final String html, final int id)
    {
        switch (id)
        {
            // Codes -3 and -1 both store the html. Every other code is ignored.
            case -3:
            case -1:
                audio.lastBadHtml = html;
            default:
                break;
        }
    }
}
