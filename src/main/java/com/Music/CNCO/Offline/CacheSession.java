/*
 * Declares only the callback through which a track key's new cache state is reported.
 */
package com.Music.CNCO.Offline;

/**
 * The offline cache as its clients see it.
 */
public interface CacheSession {
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
