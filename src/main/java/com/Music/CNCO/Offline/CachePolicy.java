/*
 * Static answers read by the cache: the persistent flag starts true and can be changed within the
 * package, while autoDownload always returns true.
 */
package com.Music.CNCO.Offline;

/**
 * Whether downloaded tracks are kept for offline play, and whether queued tracks are fetched.
 */
public class CachePolicy {
    static boolean persistentCacheEnabled = true;

    public static boolean isPersistentCacheEnabled() {
        return persistentCacheEnabled;
    }

    public static boolean autoDownload() {
        return true;
    }
}
