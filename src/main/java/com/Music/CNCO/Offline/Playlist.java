/*
 * Keeps a playlist's tracks and current index and steps through them in list order or in a
 * shuffled order built on first need. advance and previous turn the current index into a position
 * in play order, move that position and turn it back, so in SHUFFLE the order array must hold
 * every index. PlaylistBuilder makes playlists from parallel string arrays and checks a cancel
 * flag between tracks. PlaylistLoader writes a playlist with its saving time to a private JSON
 * file and reads it back. Both expose volatile progress flags for another thread to poll.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the repeat and shuffle modes and the play
 * order. A playlist's id is the class name of its screen; its name is the asset folder of its
 * tracks.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL moves on whatever the repeat mode; COMPLETED follows it at the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public String author;
    public String artwork;
    public String description;
    public String category;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * No method here adds or removes tracks, so an index keeps naming the same track for the
     * playlist's whole life.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    // The shuffled play order (track indexes); made when first needed in SHUFFLE mode.
    private int[] order;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
    }

    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // A list with web or live tracks goes through its playlist manager; one of bundled assets
        // only is built from the arrays as it is.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // types is read at each file's position, so the two arrays run in parallel; the first
        // non-asset track answers true, and an empty list answers false.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Source.of(types[i], files[i]) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    public static void prepareCompare() {
        // The comparisons read no shared state, so there is nothing to prepare.
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The value is not range-checked and the shuffle order is left as it is; an out-of-range value
     * makes getCurrentItem null and isCurrent false.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The range check matters when there is no track: isCurrent(-1) with currentIndex -1 is
        // false.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        // Returns the first matching track, so among duplicates only the earliest is found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so lists with the same id but different tracks count as the same;
        // a null id never matches, not even another null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Identity only: a separately loaded copy with identical content is not equal.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).url.equals(other.items.get(i).url)) {
                return false;
            }
        }
        // The shuffle orders must match too: two unshuffled lists, both with a null order, pass,
        // while a shuffled list and an unshuffled one fail.
        return Arrays.equals(order, other.order);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // With no valid current track, every index lands in rest and none is placed first; e.g.
        // currentIndex 2 of 5 gives order 2 followed by 0, 1, 3 and 4 in random order. Either way,
        // order holds size entries.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int k = 0;
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    /**
     * Moves to the next track in play order. Returns false, and stays, when a completed track was
     * the last one and the list does not repeat.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track after completion keeps currentIndex and returns true, so the same
        // track plays again; a MANUAL advance moves on instead.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf yields -1, so position 0 starts the list; in SHUFFLE
        // that is the first entry of order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // E.g. 3 tracks, currentIndex 2, mode OFF: COMPLETED returns false and stays at 2,
            // while MANUAL wraps to index 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // indexAt reads order, which positionOf has just built if it was missing, so this call
        // must follow that one.
        currentIndex = indexAt(position);
        return true;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Ignores the repeat mode and always moves, wrapping from the first position to the last;
        // with no current track, -1 - 1 = -2 also wraps to the last.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Built on first use in SHUFFLE, starting with whichever track is current at that moment.
        if (order == null) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // An index not in order, such as -1, gives -1, so the caller's next position is 0.
        return -1;
    }

    private int indexAt(int position) {
        // order must be non-null here in SHUFFLE; positionOf ensures that for both advance and
        // previous.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from a screen's four string arrays. A playlist manager also uses one to
     * expand a playlist on its worker thread, where another thread may cancel it.
     */
    public static class PlaylistBuilder {
        public String path;
        public String id;
        public String author;
        public String artwork;
        public String description;
        public String category;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that threads polling isPending and isRunning, or calling cancel, see the
         * writes made by the thread running addTracks.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * The context is unused; id and path stay null unless set, and build copies them as they
         * are.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.path = name;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            // The arrays are read by one index, so titles, descs and types need at least as many
            // entries as files.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descs), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            started = true;
            // Cancel is checked before each track, so a cancelled build keeps the tracks added so
            // far; a second call appends to the same list.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descs[i], AudioItem.Source.of(types[i], files[i])));
            }
            // Set even when cancelled, so isRunning turns false once the loop stops.
            finished = true;
            return this;
        }

        public Playlist build() {
            // The copy keeps later addTracks calls from changing a playlist already built.
            Playlist playlist = new Playlist(id, path, new ArrayList<AudioItem>(items));
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True until addTracks first runs, even after a cancel.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's private files, with the time of saving, and
     * reads it back. Another thread may cancel a load through state.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Volatile so that a cancel set by another thread is seen by the read loop.
         */
        public volatile CancelMode state = CancelMode.NONE;
        /**
         * save sets it to the time of saving and load sets it to the saved value; a cancelled load
         * leaves it unchanged.
         */
        public long timestamp;

        /**
         * The playlist to save, or the one read; null with the no-argument constructor until a
         * load completes.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, bad content an IOException. */
        public void load(Context context, String filename) throws IOException {
            started = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked after each read of up to 8192 bytes; a cancelled
                    // load skips parsing and returns normally, leaving playlist and timestamp as
                    // they were.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    // Any JSON error, such as a missing tracks, url, source or timestamp key, sets
                    // failed and is rethrown as an IOException; read errors pass through and leave
                    // failed false.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    JSONArray tracks = json.getJSONArray("tracks");
                    List<AudioItem> items = new ArrayList<AudioItem>();
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        // save's put of a null value leaves the key out, so such fields come back
                        // here as null through the optString defaults.
                        AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                                track.optString("description", null),
                                AudioItem.Source.valueOf(track.getString("source")));
                        item.artist = track.optString("artist", null);
                        item.album = track.optString("album", null);
                        item.year = track.optString("year", null);
                        items.add(item);
                    }
                    // Repeat and shuffle modes are not saved, so the loaded playlist starts OFF
                    // and SEQUENTIAL with no current track, and its folder equals its name.
                    playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
                    playlist.author = json.optString("author", null);
                    playlist.artwork = json.optString("artwork", null);
                    playlist.description = json.optString("description", null);
                    playlist.category = json.optString("category", null);
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        /** The playlist that load read. */
        public Playlist readPlaylist(Context context) {
            // The context is unused; before any load, this is the playlist given to the
            // constructor.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Set before the file is opened, so it changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("description", playlist.description)
                        .put("category", playlist.category).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Encoded as UTF-8, matching how load decodes.
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // save never sets failed, so hasFailed reflects only load's JSON errors.
                finished = true;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return state == CancelMode.CANCELLED;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            // finished is never reset, so once one load or save completes, isRunning stays false
            // during later ones.
            return started && !finished;
        }
    }
}
