/*
 * Runs playlist work on a background worker that handles queued intents one at a time: it loads a
 * playlist file, extends the shared playlist with tracks from string-array resources, saves it, or
 * cancels. Results go out as local broadcasts. The current step is kept in the status field and
 * written to shared preferences, so the static isLoading, isExpanding and isSaving queries can
 * read it from any context. A loaded or expanded playlist becomes the static shared playlist and
 * is also passed to AudioService. Cancel intents arrive in onStartCommand on the main thread, and
 * the worker sees them through volatile fields.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565668_PlaylistManager
extends IntentService
{
    private static final String ACTION_PREFIX =
        "com.Music.CNCO.Offline.Audio565668.PlaylistManager.";
    /**
     * Broadcast actions share the action prefix, while extra keys below use the separate
     * EXTRA_PREFIX, so receivers must use these constants rather than rebuild the strings.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX =
        "com.Music.CNCO.Offline.PlaylistManager.";

    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file is named after the action prefix, so the instance writer updateStatus
     * and the static reader readStatus open the same file.
     */
    private static final String PREFERENCE_NAME = ACTION_PREFIX.substring(0,
        ACTION_PREFIX.length() - 1); // strip-off the ending dot

    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The loader is set by loadPlaylist and also by savePlaylist. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by an ACTION_CANCEL intent in onStartCommand. The load and expand branches check it
     * after their work finishes or before it starts.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance; ACTION_EXPAND and ACTION_SAVE
     * act on whatever it holds.
     */
    private static Playlist sharedPlaylist;

    public Audio565668_PlaylistManager() {
        super("Audio565668_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a load started from this intent reads the
     * file no matter how old it is.
     */
    static Intent createLoadIntent(Context context, String directory) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio565668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, directory);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh
     * enough. Otherwise it returns null, and the status tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader failed or was cancelled, the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age measures the saved timestamp
                // against the moment the load began.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = timeNow - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp one hour old, the
                    // age is 3,600,000 ms and the playlist is fresh. A timestamp later than now
                    // gives a negative age, which counts as STALE.
                    if (maxAgeMillis <= 0  // max age disabled
                    || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist as soon as it is read, before
                        // onHandleIntent checks for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that updateStatus persisted and returns UNKNOWN when nothing has been
     * stored yet. The stored text must be a PlaylistStatus constant name, because valueOf throws
     * for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            wrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves through a new loader wrapping the playlist. A null playlist or a null or empty
     * filename is reported as ERROR_SAVING with an error broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(Audio565668_PlaylistManager.this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls isSaving already
            // sees the save as finished.
            updateStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            // Must set an action as Intent needs
            // this to match intent-filter.
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            // Must set at least CATEGORY_DEFAULT to match
            // Intent with no category.
            intent.addCategory("android.intent.category.DEFAULT");

            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the status both to the field, which broadcasts read, and to preferences, which the
     * static queries read. commit is synchronous, so the new value is stored before the next step
     * runs.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFERENCE_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers must call updateStatus before
     * this to report the right error kind.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        // Must set an action as Intent needs
        // this to match intent-filter.
        intent.setAction(BROADCAST_ERROR);
        // Must set at least CATEGORY_DEFAULT to match
        // Intent with no category.
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Used to ask another component whether an expansion is running; it reflects only the last
     * persisted status.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = PlaylistStatus.EXPANDING
                          == readStatus(wrapper);
        return expanding;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        boolean loading = PlaylistStatus.LOADING == status
                       || PlaylistStatus.EXPANDING == status;
        return loading;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        boolean saving = PlaylistStatus.SAVING == status
                      || PlaylistStatus.EXPANDING == status;
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work; a running load is only stopped when no save is under way.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // Cancels the loader the same way onStartCommand does for an ACTION_CANCEL intent.
            loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so each branch may block on file I/O.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the max age defaults to one day: 1000 × 60 × 60 × 24 =
            // 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel from onStartCommand wins over a successful load: the status becomes
            // CANCELLED_LOADING and no loaded broadcast is sent.
            if (cancelRequested
                    ||  (loader != null && loader.isCancelled())
                    ||  (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // The shared playlist is replaced before the broadcast goes out, so a receiver
                    // calling getSharedPlaylist gets the new one.
                    sharedPlaylist = playlist;

                    Intent broadcastIntent = new Intent();
                    // Must set an action as Intent needs
                    // this to match intent-filter.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    // Must set at least CATEGORY_DEFAULT to match
                    // Intent with no category.
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                // Must set an action as Intent needs
                // this to match intent-filter.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                // Must set at least CATEGORY_DEFAULT to match
                // Intent with no category.
                broadcastIntent.addCategory("android.intent.category.DEFAULT");

                // The status here explains the null result; it may be STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the loader failed without an exception.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            Playlist new_playlist = null;
            // Expansion builds a new playlist from the shared one, so an earlier load or
            // setSharedPlaylist call must have set it.
            Playlist old_playlist = sharedPlaylist;
            if (old_playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String old_playlist_id = old_playlist.id;
            // Each id defaults to 0 and is passed to getStringArray, so the caller must supply all
            // four string-array resources.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is set and the filename is not empty. A missing
            // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = (!"".equals(filename))
                               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelRequested) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_playlist.id);
                return;
            }
            else if (old_playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the old id and name and copies its description,
                    // author, category and artwork. Only the tracks are added.
                    expander = new Playlist.PlaylistBuilder(old_playlist.id,
                        old_playlist.name);
                    if (expander != null) {
                        String[] filePaths = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = old_playlist.description;
                        expander.author = old_playlist.author;
                        expander.category = old_playlist.category;
                        expander.artwork = old_playlist.artwork;
                        new_playlist = expander.addTracks(filePaths, titles, descriptions, trackTypes)
                                              .build();
                    }
                }
            }
            // A cancel that arrives while tracks are being added is caught here, so no expanded
            // broadcast or save follows.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_playlist_id);
                return;
            }
            if (new_playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(new_playlist);

                if (new_playlist != null) {
                    Intent broadcastIntent = new Intent();
                    // Must set an action as Intent needs
                    // this to match intent-filter.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    // Must set at least CATEGORY_DEFAULT to match
                    // Intent with no category.
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");

                    // Replaced before the broadcast, so receivers that read the shared playlist
                    // see the expanded version.
                    sharedPlaylist = new_playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {
                    // Runs on this same worker thread after the expanded broadcast, so the saved
                    // broadcast or error always comes second.
                    savePlaylist(new_playlist, filename);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, old_playlist_id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets the status again, either to SAVING or to ERROR_SAVING for a
            // missing playlist or filename.
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy with an earlier intent. Because
        // queued intents wait their turn, a cancel must take effect here and cannot wait for
        // onHandleIntent.
        if (intent != null
         && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and it reaches the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
