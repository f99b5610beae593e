package com.Music.CNCO.Offline;

/**
 * Receives StreamMetadataTask's result, once per run, from onPostExecute.
 */
public interface TrackInfoListener {
    /** Called on the main thread; trackInfo is null when the track could not be read. */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
