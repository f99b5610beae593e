/*
 * Runs playlist work on a background IntentService thread: LOAD reads a stored playlist, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes it back. Each
 * step records a PlaylistStatus in memory and in shared preferences, so other components can read
 * progress through the static getStatus checks. Results and errors go out as local broadcasts. The
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE both read, so EXPAND
 * needs an earlier load or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which flags the running loader or builder before the worker checks it.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565670_PlaylistManager extends IntentService {

//	The PlaylistManager loads, "expands" and saves the app's playlist in a background service.
//	Expanding builds a full playlist from the file, title, description and track type string
//	arrays whose resource ids are passed in the intent.

	public static String getActionPrefix() {
	    // Every action and broadcast string used below starts with this prefix, written out in
	    // full.
	    return "com.Music.CNCO.Offline.Audio565670.PlaylistManager.";
	}

	// Used by "this" to broadcast information to listeners.
	// The broadcaster is initialized in onCreate() from the Context that is passed by the system.
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and onDestroy read it
     * instead of going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // For loading and saving a playlist from the filesystem.
    // Kept in a field so that it can be cancelled.
    private volatile Playlist.PlaylistLoader ioTask;

    // For expanding a Playlist.
    // Kept in a field so that it can be cancelled.
    private volatile Playlist.PlaylistBuilder expandTask;

    // The playlist that was last loaded or expanded.
    private static Playlist currentPlaylist;

	// Tracks whether the current background task has been cancelled.
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.LOAD", null, context,
				Audio565670_PlaylistManager.class);
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 switches off the age check in loadPlaylist, so an intent built here
		// accepts a stored playlist of any age and overrides the one-day default in
		// onHandleIntent.
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    // Reads a Playlist from a stored serialization in the filesystem.
    // Returns null if the load was cancelled or failed, or if the stored playlist is older than maxAge.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        ioTask = new Playlist.PlaylistLoader();

        if (ioTask != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the load. With maxAge 86,400,000 (one day), a file
                // stamped 25 hours earlier gives age 90,000,000, which exceeds maxAge, so the
                // status becomes STALE. A timestamp later than now gives a negative age and is
                // treated the same way.
                long now = System.currentTimeMillis();

                ioTask.load(this, filename);

                // A cancelled load returns null without changing the status, so it stays LOADING; a
                // failed one throws.
                if (ioTask.isCancelled() || ioTask.hasFailed()) {
                    return playlist;
                }
                else if (maxAge > 0) {
                    long age = now - ioTask.timestamp;
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // AudioService is notified here, before onHandleIntent stores the playlist as
                // current and broadcasts PLAYLIST_LOADED.
                playlist = ioTask.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    // Retrieves the status from preferences, so that other components can find out
    // what the service is currently doing.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.Music.CNCO.Offline.Audio565670.PlaylistManager", MODE_PRIVATE);
        // Until setStatus has run at least once, the key is absent and UNKNOWN is returned.
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name.
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }		
	    return status;
    }

	// Exposes the currently-loaded/created Playlist as a running app variable.
    static Playlist getCurrentPlaylist() {
		return Audio565670_PlaylistManager.currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist otherPlaylist) {
		Audio565670_PlaylistManager.currentPlaylist = otherPlaylist;
	}

	// Checks of the stored status.
    static boolean isExpanding(ContextWrapper context) {
		return Audio565670_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio565670_PlaylistManager.getStatus(context);
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio565670_PlaylistManager.getStatus(context);
    	return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING;
	}

    // Serializes and stores the app's playlist.
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename still reaches broadcastError, which then leaves out the
        // FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in ioTask during the save as well, so onDestroy checks the SAVING
            // status to avoid cancelling it.
            ioTask = new Playlist.PlaylistLoader(playlist);
        	if (ioTask == null) {
                return;
            }
            try {
                ioTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast information about the saved playlist.
                Intent broadcast = new Intent();
                broadcast.setAction("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            }
            catch(IOException ioe) {
            	ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
		// The in-memory field is set first, so a broadcastError right after this call reports the
		// new status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Music.CNCO.Offline.Audio565670.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {			
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so another component calling getStatus after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

    // Broadcasts the current status as an error, with the file name and playlist id if known.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller runs setStatus before broadcastError to
        // report the right error kind.
        broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

//	***
//	IntentService methods.

	public Audio565670_PlaylistManager() {
		super("Audio565670_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcaster is set before the first
		// sendBroadcast.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);        
	}

	// Cancels any load or expansion that is still going on.
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load, or an expansion,
		// is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isPending() || ioTask.isRunning())) {
	        ioTask.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (this.expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();


//			LOAD

            if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.LOAD".equals(action)) {
            	// One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is used only when
            	// the intent carries no MAX_AGE_MILLISECS extra.
            	long maxAge = 24 * 60 * 60 * 1000L;
         		Playlist playlist;

         		this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME");
                Long longObject = intent.getLongExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                maxAge = longObject.longValue();

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
	                playlist = loadPlaylist(filename, maxAge);
	                // The cancelled flag comes from onStartCommand on the main thread. The task
	                // flags catch a cancel that was applied to the task directly.
	                if (cancelled || (this.ioTask != null && this.ioTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else {
		                if (playlist != null) {
			                if (playlist != null) {
				                // Broadcast information about the loaded playlist.
				                Intent broadcast = new Intent();
				                broadcast.setAction("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_LOADED");
				                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				                // The playlist is stored before the broadcast, so receivers that
				                // call getCurrentPlaylist see the new playlist.
				                setCurrentPlaylist(playlist);
				                broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", filename);
				                broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				                broadcaster.sendBroadcast(broadcast);
			                }
		                }
		                else {
			                // Error loading; broadcast information about the unloaded playlist.
			                Intent broadcast = new Intent();
			                broadcast.setAction("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                // A null result that was not cancelled leaves the status set by
			                // loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
			                // failed load), and receivers read it from this extra.
			                broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.STATUS", status.name());
			                broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", filename);
			                broadcaster.sendBroadcast(broadcast);
		                }
	                }
                }
            }


// 			 EXPAND

            else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.EXPAND".equals(action)) {
           		Playlist playlist = null;
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio565670_PlaylistManager.getCurrentPlaylist();
                // Expansion works on the playlist held in the static field, so without an earlier
                // load or setCurrentPlaylist it fails at once.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
           		final String playlistId = currentPlaylist.id;

        		int filesId = intent.getIntExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesId = intent.getIntExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsId = intent.getIntExtra("com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesId = intent.getIntExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME");
        		// A null filename passes this test, because "".equals(null) is false. If
        		// SAVE_AFTER_EXPANDING is true, savePlaylist then reports ERROR_SAVING.
        		boolean save = (!"".equals(filename)) && intent.getBooleanExtra(
                		"com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        		if (cancelled) {
             		playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
        		}
        		else if (currentPlaylist != null) {
        	 		Resources resources;
        	     	resources = this.getResources();
        	 		if (resources != null) {
            	 		// The builder reuses the current id and name, so the expanded
            	 		// playlist keeps the same id.
            	 		expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
            	 		if (expandTask != null) {
           		 		    String[] fileResources = resources.getStringArray(filesId);
           		 		    String[] titleResources = resources.getStringArray(titlesId);
           		 		    String[] descriptionResources = resources.getStringArray(descriptionsId);
           		 		    String[] trackTypeResources = resources.getStringArray(trackTypesId);

                            // Only the tracks come from the resource arrays. Author, category,
                            // description and artwork are carried over from the current playlist.
                            expandTask.author = currentPlaylist.author;
                            expandTask.category = currentPlaylist.category;
                            expandTask.description = currentPlaylist.description;
                            expandTask.artwork = currentPlaylist.artwork;

           		       		playlist = expandTask.addTracks(fileResources, titleResources, descriptionResources,
           		       				trackTypeResources).build();
            	 		}        		
        	 		}
        		}

        		// A cancel that arrives while the builder runs shows up only here, after build
        		// returns.
        		if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    // On success the status goes EXPANDED, then SAVING and SAVED (or ERROR_SAVING)
                    // if a save was requested. The save uses the expanded playlist, which has just
                    // been made current.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast information about the expanded playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }


//			SAVE
			else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio565670_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME");
				// The save uses whatever playlist is current; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			}


//			CANCEL

            else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand.
            }
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, which is why the shared fields are volatile.
		boolean cancel = (intent != null)
				&& "com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.CANCEL".equals(intent.getAction());
		if (cancel) {
			this.cancelled = true;

//			Cancel the background task if possible.
			if (ioTask != null) {
		        ioTask.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expandTask != null) {
	            expandTask.cancel();
			}
			// stopSelf leads to onDestroy, which checks the tasks again.
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
