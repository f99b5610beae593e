/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time. Each
 * outcome goes out as a local broadcast. Each step also records a PlaylistStatus in shared
 * preferences, which other components poll through readStatus and its helper predicates. The
 * loaded or expanded playlist lives in the static currentPlaylist, and EXPAND and SAVE act on it,
 * so a LOAD or a setCurrentPlaylist call must come first. Cancellation arrives on the main thread
 * through onStartCommand and sets volatile flags that the worker checks after each long step.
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

public class Audio565662_PlaylistManager extends IntentService
{
	/**
	 * All four actions and all five broadcasts begin with the string returned by getActionPrefix.
	 */
	public static final String ACTION_SAVE = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.Music.CNCO.Offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.Music.CNCO.Offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PREFERENCES_KEY = "com.Music.CNCO.Offline.Audio565662.PlaylistManager";
	public static final String STATUS_PREF = "STATUS";
	
	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	/**
	 * 24 hours: 1000*60*60*24 = 86,400,000 ms. It is the default max age when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long PLAYLIST_TIMEOUT_MILLISECS = 1000 * 60 * 60 * 24;
	
	public static String getActionPrefix()
	{
		return "com.Music.CNCO.Offline.Audio565662.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
	 */
	static Intent getLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the main thread reads these in onDestroy and onStartCommand while the
	 * worker thread writes them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist stays available to later service instances and to getCurrentPlaylist
	 * callers after this instance stops.
	 */
	private static Playlist currentPlaylist;
	
	public Audio565662_PlaylistManager()
	{
		super("Audio565662_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING, the loader (which is then doing the save) is left alone; a
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here on the main thread because onHandleIntent runs intents one
			// after another, so it would only see a cancel after the current task ends. The
			// cancelled flag is never cleared, so every later LOAD or EXPAND handled by this
			// instance reports a cancellation.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TIMEOUT_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMS);
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// On a null result, loadPlaylist has already set the status (STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING), and EXTRA_STATUS carries it to receivers.
					if (playlist == null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// All four resource ids default to 0, which is never a valid resource id, so
					// an EXPAND intent needs every one of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder starts from the current playlist's id and name, copies
							// its metadata, and appends tracks from the four parallel resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because a cancel from the main thread can arrive while
					// tracks are being added.
					boolean expanderCancelled = (expander != null && expander.isCancelled());
					if (expanderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before receivers are
							// told.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Saving reuses this worker thread, and its status (SAVING, then SAVED
							// or ERROR_SAVING) replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field now holds the saver, which onDestroy leaves running while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(Audio565662_PlaylistManager.this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Writes the field and the preference, with commit finishing the write synchronously. Because
	 * of this, a status set before a broadcast is already readable through readStatus when
	 * receivers react.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first; the filename and playlist id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, and age is measured from it. Example: a
				// timestamp 10 hours old gives age 36,000,000 ≤ 86,400,000, so the playlist is
				// FRESH. A future timestamp gives a negative age and is STALE, unless maxAgeMS ≤
				// 0.
				long now = System.currentTimeMillis();
				loader.load(Audio565662_PlaylistManager.this, filename);
				// An aborted load leaves the status at LOADING and returns null; a failed one
				// throws.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS))
					{
						// The playlist is read only when it is fresh enough, and AudioService
						// hears of it before the caller broadcasts.
						playlist = loader.readPlaylist(Audio565662_PlaylistManager.this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; it maps to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been saved yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				String statusString = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				rval = PlaylistStatus.valueOf(statusString);
			}
		}
		return rval;
	}
	
	/**
	 * The predicates below read the persisted status, not the field, so any component with a
	 * Context can call them while the service runs.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus newStatus = readStatus(context);
		return (newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus newStatus = readStatus(context);
		return (newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
