/*
 * On an AsyncTask, doInBackground points a MediaMetadataRetriever at the first URL and copies its
 * tags into a TrackInfo. onPostExecute then hands that result, or null on failure, to the listener
 * on the main thread.
 */
package com.Music.CNCO.Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file at a URL. The listener gets null when the file cannot be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one that takes a network URL; the map is empty, and
            // only urls[0] is read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on success and on failure, after read has already copied
            // the tags out.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
