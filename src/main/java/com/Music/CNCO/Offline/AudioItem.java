/*
 * Describes one playlist track and carries it between components as a Parcelable. Its Source
 * decides how AudioService opens it: as an asset file, as a web address that may have a cached
 * copy, or as a live stream that cannot seek.
 */
package com.Music.CNCO.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file name in the playlist's asset folder, or a web address.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The type "live" (from a screen's track types array) marks a live
     * stream; any other track is a web file when its url is a web address, else a bundled asset.
     */
    public enum Source {
        ASSET, WEB, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source of(String type, String url) {
            // Only the exact lowercase type "live" matches.
            if ("live".equals(type)) {
                return LIVE;
            }
            // A null type falls through to the URL test.
            return isWebUrl(url) ? WEB : ASSET;
        }
    }

    public String url;
    public String title;
    public String description;
    public Source source;
    public String artist;
    public String album;
    public String year;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean hasWebUrl() {
        return isWebUrl(url);
    }

    public boolean isCacheable() {
        // Live streams have web addresses too, but only WEB tracks count as cacheable.
        return source == Source.WEB;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean matches(AudioItem other) {
        // Items match on url and title alone; description, source and tags are ignored, and a null
        // field equals only another null.
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a single null does not.
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // source must not be null here. The fields are written in a fixed order that
        // createFromParcel reads back.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so url, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
