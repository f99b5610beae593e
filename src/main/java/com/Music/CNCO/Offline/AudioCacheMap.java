/*
 * Holds the download records of one cache file, keyed by track URL. Each record says whether the
 * file is kept, its name in the shared cache directory, its state and its progress. Setters create
 * a record on first use and getters never do. read and write convert the whole map to and from a
 * DataStream file in the app's private storage.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file, by track URL. The loader, saver and updater use maps on their
 * worker threads, so every method holds the map's lock.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with no map listener; anything set on it is seen by everyone who uses it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory of the downloaded files, set by AudioCacheService. */
    static String cacheDirectory;

    /**
     * Told of every setStatus change while the map's lock is held.
     */
    CacheSession.AudioCacheStatusListener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Every caller except read, whose map is not yet shared, holds the lock. Any setter on an
     * untracked key therefore starts tracking it with a new CacheItem.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The other map's items replace this map's items of the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. The other map's CacheItem objects are put in by
        // reference, so afterwards both maps share them.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    /**
     * Takes a track URL or, as the screens pass it, an item's bare file name. Gives "" when there
     * is no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // Example: an untracked key "song.mp3" gives cacheDirectory/song.mp3, while a tracked key
        // whose stored name is null or empty gives "".
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(cacheDirectory, name).getPath();
    }

    /** Paths lie in the cache directory, so only the file name is kept. */
    public synchronized void setFilePath(String key, String path) {
        // Example: "/data/cache/1a2b_song.mp3" is stored as "1a2b_song.mp3".
        item(key).fileName = new File(path).getName();
    }

    public String createFilePath(String key) {
        // Neither reads nor changes the map, so it takes no lock. The hex hash of the whole URL
        // keeps apart two URLs that end in the same file name.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(cacheDirectory, name).getPath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        // An untracked key reads the state of CacheItem.empty(), and no record is added.
        return getItem(key).state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).keep = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Reads the cache file of this name from the app's private files. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // File layout: an int count, then for each item its key, keep flag, file name, the
            // state's enum name and the progress int, in the order write uses. A key repeated in
            // the file fills the same record, so its last copy wins.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.keep = in.readBoolean();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes this map to the cache file of this name in the app's private files. */
    synchronized void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.keep);
                // A missing file name is written as "", which reads back as "" and makes
                // getFilePath return "".
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
