/*
 * Plain data holder whose fields are read and written directly; its state enum covers both
 * download stages and playback stages, and empty() gives an item in state NONE with keep false and
 * no file name.
 */
package com.Music.CNCO.Offline;

/**
 * One track of the offline cache: its state, whether its downloaded file is kept, the file's name
 * in the cache directory and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean keep;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
