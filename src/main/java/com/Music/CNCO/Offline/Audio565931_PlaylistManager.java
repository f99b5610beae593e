package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565931_PlaylistManager extends IntentService {
    // the name of the file to load or save
    static final String EXTRA_FILENAME = "com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME";
    // the maximum age (in milliseconds) of a saved playlist before it counts as stale
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // the status of the playlist manager
    static final String EXTRA_STATUS = "com.Music.CNCO.Offline.PlaylistManager.extra.STATUS";

    // whether to save the playlist after expanding it
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // the playlist's ID
    static final String EXTRA_PLAYLIST_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.PLAYLIST_ID";
    // the resource ID of the string array of possible playlist track filenames
    static final String EXTRA_FILES_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID";
    // the resource ID of the string array of the names of the playlist's tracks
    static final String EXTRA_TITLES_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID";
    // the resource ID of the string array of descriptions of the tracks
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // the resource ID of the string array of the track types
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // start loading a playlist using the specified file name
    static final String ACTION_LOAD = "com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.LOAD";
    // start expanding the current playlist
    static final String ACTION_EXPAND = "com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.EXPAND";
    // cancel loading or expanding
    static final String ACTION_CANCEL = "com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.CANCEL";
    // start saving the specified playlist to a file
    static final String ACTION_SAVE = "com.Music.CNCO.Offline.Audio565931.PlaylistManager.action.SAVE";

    // sent when a playlist is loaded
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // sent when a playlist is not loaded for some reason (e.g. file is stale or not found)
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // sent when a playlist is successfully saved
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // sent when a playlist is successfully expanded
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // sent when an error occurs during loading, expanding or saving
    static final String BROADCAST_ERROR = "com.Music.CNCO.Offline.Audio565931.PlaylistManager.broadcast.ERROR";

    // used to store values in shared preferences
    private static final String PREFIX = "com.Music.CNCO.Offline.Audio565931.PlaylistManager.";

    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read on the main thread in
     * onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Create an Intent to load a playlist using the specified file name.
     *
     * @param context The context to use to create the Intent.
     * @param filename The name of the local file from which to load the playlist.
     * @return The Intent to start this service using startService(Intent) or startForegroundService(Intent).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio565931_PlaylistManager.class);

        ret.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 turns off the staleness check. The one-day default in onHandleIntent applies
        // only when this extra is absent.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return ret;
    }

    /**
     * Loads a playlist using the specified file name.
     *
     * @param filename The name of the file to load.
     * @param maxAgeMillisecs The maximum number of milliseconds since the playlist was saved.
     * @return The playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // the loader has been cancelled or encountered an error
                    // skip the rest
                    return ret;
                }

                long loadSpan = currentTime - loader.timestamp;

                // with a positive maximum age, check whether the saved playlist is stale
                if (maxAgeMillisecs > 0 && (loadSpan < 0 || loadSpan > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                ret = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Returns the status of the playlist manager.
     *
     * @param contextWrapper Use this to access the preference Store.
     * @return The status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The preference file is PREFIX without its trailing dot, the same name setStatus() uses.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return ret;
    }

    /**
     * Return the prefix used for shared preferences.
     *
     * @return The prefix used for shared preferences.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Saves the specified playlist to a file.
     * @param playlist The playlist to save.
     * @param filename The name of the file to create or overwrite.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the ERROR_SAVING
        // broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING also keeps onDestroy() from cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio565931_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // an error occurred; set the status and send a broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets and saves the status of the playlist manager.
     *
     * @param status The new status of the playlist manager.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus(), called from other components,
                // sees the new value before this method returns. The stored string must match an
                // enum constant name, or valueOf() in getStatus() throws. Renaming a
                // PlaylistStatus constant therefore breaks any value already saved.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error that occurred during an operation.
     *
     * @param filename The name of the file involved in the error, or null if
     *                 no file was involved.
     * @param playlistId The ID of the playlist in question.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio565931_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns the cause from the status, so every caller sets the status before
        // calling this.
        broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the manager is expanding a playlist.
     *
     * @param contextWrapper Use this to access saved shared preferences.
     * @return Whether the manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio565931_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the manager is loading or expanding a playlist.
     *
     * @param contextWrapper Use this to access saved shared preferences.
     * @return Whether the manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio565931_PlaylistManager.getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the manager is saving or expanding a playlist.
     *
     * @param contextWrapper Use this to access saved shared preferences.
     * @return Whether the manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio565931_PlaylistManager.getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio565931_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio565931_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every branch of onHandleIntent() may
        // broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file is not cut off midway. Any other running or
        // pending load, and any running or pending expansion, is cancelled when the service goes
        // away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a command intent.
     *
     * @param intent The intent containing the command and relevant data.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the caller leaves the extra out.
                // createLoadIntent() always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                
                // The cancel flags are checked before the result, because a cancelled load can
                // return null just like a failed one. Without this check, a cancel would be
                // reported as "not loaded".
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // loading was cancelled; send a broadcast
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result == null) {
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(Audio565931_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (result != null) {
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(Audio565931_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Set before the broadcast, so receivers can read getCurrentPlaylist()
                    // straight away. The field is static, so it outlives this service instance.
                    Audio565931_PlaylistManager.currentPlaylist = result;
                    broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist loadedPlaylist = Audio565931_PlaylistManager.currentPlaylist;

                if (loadedPlaylist == null) {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final String id = loadedPlaylist.id;
                // Each ID defaults to 0, and Resources.getStringArray() throws for 0. Callers must
                // therefore supply all four IDs.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                
                // A cancel that arrived while this intent was waiting in the queue stops the
                // expansion before any work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            // carry the playlist's details over to the expanded playlist
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.description = loadedPlaylist.description;
                            expander.artwork = loadedPlaylist.artwork;

                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel can arrive from onStartCommand() while addTracks() is running. It must be
                // reported as cancelled, not as an error.
                if (expander != null && expander.isCancelled()) {
                    // expanding was cancelled; send a broadcast and return
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    
                    return;
                }
                else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                }
                else {
                    // an error occurred; send a broadcast and return
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    
                    return;
                }
                
                if (result != null) {
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(Audio565931_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The expanded playlist replaces the loaded one, so a following ACTION_SAVE
                    // writes the expanded version.
                    Audio565931_PlaylistManager.currentPlaylist = result;
                    broadcastIntent.putExtra(Audio565931_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
                // This runs only after a successful expansion, because every other path above has
                // already returned.
                if (saveAfterExpanding)
                    savePlaylist(result, filename);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded, expanded or set. If there is none,
                // savePlaylist() reports ERROR_SAVING.
                savePlaylist(Audio565931_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // don't set the state as this action is handled in
                // onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Handles the cancel command as soon as it arrives, before queued commands run.
     * @return Code indicating how the service is to be treated by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, while the worker may still be
            // busy with an earlier load or expand. The cancel flags set here are read by that
            // worker, which is why they are volatile. The intent is still passed to super, so it
            // also gets queued, where onHandleIntent ignores it.
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
