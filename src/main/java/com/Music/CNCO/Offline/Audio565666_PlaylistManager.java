/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records its PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static readStatus helpers
 * answer from any context. Loaded and expanded playlists go into the static lastPlaylist, which
 * the expand and save actions read. Cancel intents are acted on in onStartCommand on the main
 * thread, reaching the current loader and expander before the queue does.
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

public class Audio565666_PlaylistManager extends IntentService {

	/**
	 * The + '.' appends a char, so every action and broadcast name starts
	 * "com.Music.CNCO.Offline.Audio565666."; for example ACTION_LOAD_PLAYLIST is
	 * "com.Music.CNCO.Offline.Audio565666.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_PREFIX = "com.Music.CNCO.Offline.Audio565666" + '.';
	
	private static final String EXTRA_PREFIX = "com.Music.CNCO.Offline.";
	
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	
	static final String ACTION_CANCEL_LOADING_OR_SAVING_OR_EXPANDING = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file holding one key, PREFS_PLAYLIST_STATUS, whose value is a PlaylistStatus
	 * constant name written by setStatus.
	 */
	static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
	
	static final String PREFS_PLAYLIST_STATUS = "STATUS";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	
	static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_SAVE_TO_FILE_NAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int before widening; it is the max age used
	 * when a load intent carries no EXTRA_MAX_AGE_IN_MILLISECS.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static so it outlives this service instance: set after a load or expand, read by the expand
	 * and save actions.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or write these four fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Once set by a cancel intent it is never cleared, so every later load or expand this instance
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio565666_PlaylistManager() {
		super("Audio565666_PlaylistManager");
	}
	
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio565666_PlaylistManager.class);
    	intent.putExtra(EXTRA_SAVE_TO_FILE_NAME, fileName);
    	// A max age of 0 turns off the age check in loadPlaylist, so the file is read however old
    	// it is.
    	intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null when the load was cancelled, the file is stale or missing, or reading failed.
     * Only the last three change the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return playlist;
    	}
		// FileNotFoundException is caught ahead of its superclass IOException, mapping a missing
		// file to NOT_FOUND and other read failures to ERROR_LOADING.
		try {
			long timestamp = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Age is the time taken before loading minus the file's timestamp; a file two days old
			// gives 172,800,000 ms, over the one-day default, so the status becomes STALE and null
			// is returned. A negative age also counts as stale.
			long age = timestamp - loader.timestamp;
			if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent sends
			// BROADCAST_PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
    
    /**
     * Reads the persisted status rather than a service field, so it works from any context;
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
    		String statusName = prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX + "PlaylistManager.";
    }
    
    /**
     * Lets other code seed the playlist that the expand and save actions read.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
		Audio565666_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so a cancel intent can reach it; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// On success the status becomes SAVED and BROADCAST_PLAYLIST_SAVED carries the file
			// name.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
	   		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   		broadcastIntent.putExtra(EXTRA_SAVE_TO_FILE_NAME, fileName);
	   		broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Updates the field and writes the enum name with commit, which writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failing status first; file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_SAVE_TO_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way, so
		// destruction does not cancel an ongoing save; a running or pending expander is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
        	// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole load.
        	setStatus(PlaylistStatus.LOADING);
        	final String fileName = intent.getStringExtra(EXTRA_SAVE_TO_FILE_NAME);
        	// Defaults to one day when the extra is missing; createLoadIntent passes 0 instead.
        	final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, ONE_DAY_IN_MILLISECS);
        	if (fileName == null || "".equals(fileName)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        		return;
        	}
        	Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
        	// Cancellation wins over any result: the flag, a cancelled loader, or a cancelled
        	// expander left from an earlier expand all report CANCELLED_LOADING.
        	if (cancelled == true || (loader != null && loader.isCancelled())
        			|| (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(fileName, null);
        		return;
        	}
        	if (playlist != null) {
        		Intent broadcastIntent = null;
        		if (playlist != null) {
        			broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The loaded playlist replaces lastPlaylist before the broadcast, so receivers
        			// can fetch it with getLastPlaylist.
        			lastPlaylist = playlist;
               		broadcastIntent.putExtra(EXTRA_SAVE_TO_FILE_NAME, fileName);
               		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               		broadcastManager.sendBroadcast(broadcastIntent);
        		}
        	} else {
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Status here is STALE, NOT_FOUND or ERROR_LOADING; when the loader reports
        		// failure without throwing, loadPlaylist leaves it at LOADING.
        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        		broadcastIntent.putExtra(EXTRA_SAVE_TO_FILE_NAME, fileName);
        		broadcastManager.sendBroadcast(broadcastIntent);
        	}
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// Expanding builds on the playlist from an earlier load or setLastPlaylist; with none
        	// the action fails with ERROR_EXPANDING.
        	Playlist shortPlaylist = lastPlaylist;
        	if (shortPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = shortPlaylist.id;
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String saveToFileName = intent.getStringExtra(EXTRA_SAVE_TO_FILE_NAME);
        	// An empty file name turns saving off; a null one still reads the flag, and
        	// savePlaylist then fails it with ERROR_SAVING.
        	boolean saveAfterExpanding = ("".equals(saveToFileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, shortPlaylist.id);
        		return;
        	} else if (shortPlaylist != null) {
    			Resources resources = this.getResources();
    			if (resources != null) {
    				// The builder takes the short playlist's id and name and is kept in the field
    				// so a cancel intent can stop it.
    				expander = new Playlist.PlaylistBuilder(shortPlaylist.id, shortPlaylist.name); 
    				if (expander != null) {
	    				String[] files = resources.getStringArray(filesResId);
	    				String[] titles = resources.getStringArray(titlesResId);
	    				String[] descriptions = resources.getStringArray(descriptionsResId);
	    				String[] trackTypes = resources.getStringArray(trackTypesResId);
	    				// Author, artwork, description and category carry over from the short playlist
	    				// into the expanded one.
	    				expander.author = shortPlaylist.author;
	    				expander.artwork = shortPlaylist.artwork;
	    				expander.description = shortPlaylist.description;
	    				expander.category = shortPlaylist.category;
	    				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    				}
    			}
        	}
        	// A cancel arriving while tracks are built wins over the result.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}
        	if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// On success AudioService is told, lastPlaylist becomes the expanded playlist and
        		// BROADCAST_PLAYLIST_EXPANDED carries its id; a requested save then follows with
        		// its own status and broadcast.
        		AudioService.onPlaylistExpanded(playlist);
        		Intent broadcastIntent = null;
        		if (playlist != null) {
        			broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			lastPlaylist = playlist;
               		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               		broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		if (saveAfterExpanding) {
        			savePlaylist(playlist, saveToFileName);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = lastPlaylist;
        	String saveToFileName = intent.getStringExtra(EXTRA_SAVE_TO_FILE_NAME);
        	savePlaylist(playlist, saveToFileName);
        	
        } else if (ACTION_CANCEL_LOADING_OR_SAVING_OR_EXPANDING.equals(action)) {
        	// cancellation is handled in onStartCommand()
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancellation intents are handled here at once instead of waiting in the intent queue
        if (intent != null) {
        	String action = intent.getAction();
       		if (ACTION_CANCEL_LOADING_OR_SAVING_OR_EXPANDING.equals(action)) {
       			cancelled = true;
       			if (loader != null) {
       				loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
       			}
       			if (expander != null) {
       				expander.cancel();
       			}
       			// After cancelling, stopSelf asks the service to stop; the intent is still handed
       			// to super.onStartCommand below.
       			stopSelf();
       		}
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
}
