/*
 * Immutable holder of a station's counters and current song. It is built only within the package
 * and read through its public fields.
 */
package com.Music.CNCO.Offline;

/**
 * A Shoutcast station's status: listeners, bitrate, the song playing and whether the source is
 * online (not 0). empty() is the one instance that stands for no status.
 */
public class ShoutcastInfo {
    /**
     * A single shared instance with every counter 0, online 0 and an empty title. Every empty()
     * call returns this same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the station names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
