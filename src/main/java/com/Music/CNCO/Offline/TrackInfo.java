/*
 * Holds artist, album and year taken from a MediaMetadataRetriever. read pulls each tag through
 * tag, which turns null into "". release frees the retriever once the tags are copied.
 */
package com.Music.CNCO.Offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags. A missing tag is "", never null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * release declares IOException here, and catching it lets callers call release from a finally
     * block without a throws clause.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
