/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a separately bound
 * AudioService by sending it start-service intents, while a bound AudioCacheService keeps per-URL
 * records of downloaded tracks. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, cancels the cache sync task, unbinds and
 * unregisters, so those bindings and receivers exist only between the two calls. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Audio565674_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Row context menus set a track as ringtone, notification or alarm sound through a
 * write-settings and storage permission chain, share it, or open a track info dialog filled by
 * background metadata tasks.
 */
package com.Music.CNCO.Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and also the adapter's row-click
 * and row-menu listener, which is why refreshPlaylistView passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio565674 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackMenuListener {
	
	private static boolean _enabled = true;
	
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether this
	 * activity has the "material" theme.
	 */
	private static AndromoActivity.ThemeChecker _parentChecker = new AndromoActivity.ThemeChecker();
	
	private LocalBroadcastManager _localBroadcastManager;
	/**
	 * The receivers stay null while unregistered: onStart creates and registers each one only when
	 * its field is null, and onStop unregisters it and sets the field back to null, so a second
	 * onStart cannot register a receiver twice.
	 */
	private AudioServiceReceiver _audioServiceReceiver;
	private SetRingtoneReceiver _ringtoneReceiver;
	private PlaylistManagerReceiver _playlistReceiver;

	/**
	 * Stays -1 until onCreate reads the accent color from AppSettings; it is then passed to
	 * AppSettings.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Set by onToolbarSwatchReady only when the swatch color is not -1, and used as the background
	 * of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Both are -1 while no sound request is in progress. They carry the chosen sound type (1
	 * ringtone, 2 notification, 3 alarm) and the track position across the confirm dialogs, the
	 * system settings screen and the permission result callback; the dialogs' cancel paths, a
	 * refused settings grant and the permission result reset both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * activeTint colors the transport buttons, the title and time labels, and the shuffle and
	 * repeat indicators when their mode is on; inactiveTint colors the indicators when off.
	 * applyToolbarTheme replaces both initial values.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBound turns true only when the connection arrives, while bindRequested marks that
	 * bindService was already called, so onStart and playTrack don't bind again while a connection
	 * is pending; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These private flags are assigned only here, so every context menu entry they gate is
	 * offered; onCreateTrackMenu and onContextItemSelected both check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True between the cache connection's onServiceConnected and either onServiceDisconnected or
	 * the unbind in onStop.
	 */
	private boolean cacheBound;
	private CacheSession cacheServiceSession;
	/**
	 * Flipped by every blinker run; it starts false, so the first run hides the current-time label
	 * and the next run shows it again.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the activity,
	 * the main thread, so runnables posted to it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; stays -1 if no default display is returned.
	 */
	private int rotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Cached reference to the refresh menu item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Started once per cache service connection and cancelled and cleared in onStop, which ends
	 * its loop between items.
	 */
	private CacheSyncTask cacheTask;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Track position to start once the audio service is available, read from the launching
	 * intent's AutoPlayTrack extra; -1 means none, and it is set back to -1 as soon as the request
	 * is handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is started once both the service and the playlist are ready; it is
	 * cleared after one attempt.
	 */
	private boolean playFirstTrackPending;
	private SeekBar seekBar;

	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing and saved in
	 * the instance state; several branches compare it with the no_track string to tell the
	 * placeholder from a real title.
	 */
	private String statusText;

	/**
	 * Track whose info dialog 3 is fetching; it survives recreation under the GettingTrackInfo key
	 * and is cleared when a fetch finishes or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The active track info task.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile, so a value written on one thread is seen by reads on another; it is saved and
	 * restored under the LastBad7Html key and read by isNewFailedUrl.
	 */
	volatile String lastFailedUrl;

	/**
	 * playlistExpandable is true when the track resources call for the playlist manager instead of
	 * a playlist built in onCreate; needRefreshAction then keeps the refresh item in the options
	 * menu.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
	 * can start it; it is also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * View inflated for dialog 2. The trackInfo fields below are its texts and scroll offset,
	 * saved in the instance state so the dialog can be filled again after recreation, and
	 * showingTrackInfo is true while the dialog is up.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Receives the bound AudioService through the binder's serviceRef; because that reference may
	 * yield null, the following steps still check audioService before using it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// A paused playback of this playlist gets the blinking time label back after the
			// activity rebinds.
			if (audioService != null && isPlaylistActive() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						/*
						 * The saved playlist is compatible with the one in the service.
						 * Restore the service's playlist because the playlist state
						 * may have changed while the activity was unbound from the
						 * service.
						 */
						playlist = currentPlaylist;
						// Resets the service's pendingIndex to 0 and turns its auto play off, the
						// same pair of calls that follows setPlaylist in the else branch below and
						// in playTrack.
						audioService.pendingIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					/*
					 * The service has no playlist yet; give it this one.
					 */
					audioService.setPlaylist(playlist);
					audioService.pendingIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending start runs here because playTrack needs a bound service to send its
				// play intent; an explicit AutoPlayTrack index takes precedence over the
				// first-track flag, and both are cleared so the track starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrackPending = false;
				}
				else if (playFirstTrackPending) {
					playTrack(0);
					playFirstTrackPending = false;
				}
			}
			// The indicators reflect the shuffle and repeat modes saved in preferences, now that
			// the service is available as a fallback source.
			showOnStartMenuItemsAndIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service binds, it calls selectCacheFile with the shared cache file name
	 * before loadAndMerge with this screen's own file, then starts a CacheSyncTask that reconciles
	 * the cache records with the playlist and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio565674_cache.dat");
			// The task reaches the activity's fields through its activity reference, which must be
			// set before execute because doInBackground reads it at once.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio565674.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceSession = null;
		}
	};

	/**
	 * Each run toggles the current-time label between visible and invisible; the Blinker controls
	 * the timing, and stopBlinking forces the label visible when it stops.
	 */
	private Blinker blinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (null != currentTimeView) {
						if (titleBlinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	/**
	 * Updates the seek bar and the current-time text from the service position and reposts itself
	 * every 1000 ms while the service reports playing, so the loop ends by itself once playback
	 * pauses or stops; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass that brings the cache service's per-URL records in line with the files on
	 * disk and with the player, returning Boolean true when any record changed so onPostExecute
	 * can redraw the list. The loop tests isCancelled before each item, so onStop's cancel(true)
	 * ends it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio565674 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With persistent caching off, every kept or downloaded record counts as missing,
				// because each file check below is ANDed with enableCaching.
				boolean enableCaching = CachePolicy.isPersistentCacheEnabled();
				boolean enableNetwork = CachePolicy.autoDownload();
				if (activity.audioService == null) {
					/*
					 * Audio service is not bound.
					 */
					for (int index = 0, count = activity.playlist.size();
							index < count && !isCancelled();
							++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String url = item.url;
						// Only tracked URLs are touched. A kept item whose file is present is left
						// alone, otherwise it is marked not downloaded. A non-kept item is
						// considered only when DOWNLOADED: it is marked downloaded again if its
						// file exists and reset to NONE if not. Every record that receives a set
						// call also sets changed.
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.keep) {
								if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemDownloaded(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(url, true);
								}
								else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
				else {
					/*
					 * Audio service is bound.
					 */
					boolean playlistMatches =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is used as
					// the current item, and since playlistMatches is false every PLAYING or
					// STREAMING record below becomes STOPPED regardless of matching.
					AudioItem currentItem = playlistMatches ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					for (int index = 0, count = activity.playlist.size();
							index < count && !isCancelled();
							++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String url = item.url;
						boolean isCurrentItem = item.matches(currentItem);
						CacheItem.CacheState status;
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.keep) {
								if (!(enableCaching && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(url, true);
								}
								else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// A QUEUED record starts its download only when auto download is
							// allowed and the track is cacheable and not live. A PLAYING or
							// STREAMING record that is not the service's current track of this
							// playlist becomes STOPPED, so only one row can show live playback.
							status = cacheItem.state;
							if (enableNetwork && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLive()) {
									activity.cacheService.download(item.url);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								if ( ! playlistMatches || ! isCurrentItem) {
									activity.cacheService.setItemStatus(
											url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service state decides the current track's record: playing while
						// streaming gives STREAMING, playing otherwise PLAYING, paused PAUSED, and
						// any other state leaves status null so the record keeps what it had.
						if (playlistMatches && isCurrentItem) {
							/*
							 * This is the item that is playing or paused.
							 */
							status = activity.audioService.isPlaying() ?
									activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING :
									activity.audioService.isPaused() ?
											CacheItem.CacheState.PAUSED :
											null;
							if (null != status) {
								activity.cacheService.setItemStatus(url, status);
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the task is a raw AsyncTask whose doInBackground returns
			// Object; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean resultObj = (Boolean)result;
			boolean changed = resultObj.booleanValue();
			// A cancelled task or an unchanged result skips the redraw; otherwise
			// notifyDataSetChanged rebinds every row with the updated records.
			if (!isCancelled() && changed &&
					null != activity.playlistView) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565674_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A swatch of -1 leaves the music controls bar color unchanged, while the toolbar theme is
	 * still applied with rgb, where -1 again selects tints taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int rgb) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(rgb);
	}

	/**
	 * Names of the parent activity classes, read from the activity_000_classes string array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = this.getResources();
		String[] parentClassNames =
				res.getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is offered only when the shared checker reports the "material" theme
		// for this activity.
		return _parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio565674_activity_title);
		// The music controls sit behind a ViewStub with the id music_controls; inflating it here
		// makes the control buttons exist before the lookups below, and onToolbarSwatchReady later
		// finds the inflated bar by the same id.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need this activity as click listener.
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		View stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setOnClickListener(this);
		}
		// The recycler view is used without a null check here and in several methods below, so the
		// audio_main layout must provide it.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppSettings.getAccentColor(this);
		}
		/*
		 * True when the track info dialog was showing or being prepared.
		 */
		boolean trackInfoPending;
		// Restores the track info and UI flags written by onSaveInstanceState; a saved pendingItem
		// means a metadata fetch was under way, so it also counts as pending track info.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown at once, before the service reconnects; setTrackTitle stores
			// it back in statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The extra defaults to -1 when absent, which means no automatic start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playFirstTrackPending = false;
		// While the playlist manager is still loading or expanding for this screen, the initial
		// load is skipped; the PlaylistManagerReceiver picks up its LOADED or EXPANDED broadcast
		// instead.
		if (!Audio565674_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio565674_track_types,
					R.array.Audio565674_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist file may be up to 86400000 ms old, that is 24 × 60 × 60 ×
				// 1000 ms or one day; when the track info dialog was showing or pending, a max age
				// of 0 is passed instead.
				loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown without a round trip through the playlist manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same path is used in expandPlaylist; keep the two in step.
				builder.path = "Audio565674/playlist_1005917_532887_565674";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio565674_track_files,
						R.array.Audio565674_track_titles,
						R.array.Audio565674_track_descriptions,
						R.array.Audio565674_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				// The class name is the playlist id, the same id expandPlaylist sets, so playlists
				// built either way carry equal ids.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the flags are derived from the resources; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio565674_track_types,
						R.array.Audio565674_track_files);
			}
			// An expansion already running in the manager gets the spinning refresh item back, or
			// a request recorded in refreshSpinning if the menu does not exist yet.
			if (Audio565674_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation is read from the default display of the window manager.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the tints from the theme's toolbar style rather than
		// from a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so true is returned;
	 * from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT <
				android.os.Build.VERSION_CODES.M) ||
				Settings.System.canWrite(this);
	}

	/**
	 * First step of the sound chain when write-settings access is missing: the request is
	 * remembered, then a dialog asks to open the system write-settings screen for this package. OK
	 * starts it with request code 50, which onActivityResult matches to resume the request; Cancel
	 * or dismissal clears the pending values.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.Music.CNCO.Offline"));
						startActivityForResult(i, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Second step of the sound chain. Without external storage write permission it requests it,
	 * after an explanatory dialog when Android advises a rationale, and returns; the request code
	 * is the sound type, so onRequestPermissionsResult knows which sound to set. With the
	 * permission, types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
	 * types and sendAsSound runs at once.
	 */
	private void applyRingtoneWithPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (PackageManager.PERMISSION_GRANTED !=
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio565674.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(
						getString(
								R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		switch (type) {
			case 1:
				sendAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				sendAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				sendAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared only after a direct send; the request paths above return early and keep the
		// values for the permission result.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back press or
	 * an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String title,
									DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog.Builder returned =
				builder.setMessage(title).
						setPositiveButton(android.R.string.ok, listener).
						setNegativeButton(android.R.string.cancel, listener).
						setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alertDialog = returned.create();
		alertDialog.show();
	}

	/**
	 * Asks Audio565674_PlaylistManager to load the saved playlist JSON file no older than the
	 * given age; PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maxAgeMillisecs) {
		Intent intent =
				new Intent(
						"com.Music.CNCO.Offline.Audio565674.PlaylistManager.action.LOAD",
						null,
						this,
						Audio565674_PlaylistManager.class);
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
				"Audio565674_playlist.json");
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * True only when the service holds the same playlist as the one shown; receivers and controls
	 * use it to ignore playback of any other playlist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the player controls from the service state. With this playlist active and a track
	 * loaded, the seek bar's max is the duration and its progress the position, the title is taken
	 * from the service only when no real title is shown, and the progress loop restarts while
	 * playing. Without an active playlist, everything resets to the no_track state.
	 */
	private void refreshPlayerUi() {
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// A missing title view, no stored text, or the no_track placeholder means no
					// real title is on screen, so the service's now-playing text replaces it.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.
									no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime =
								TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime =
								TimeFormat.format(duration);
					}
					else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call. Only user drags seek, and only while this
				// playlist is active; the time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
									SeekBar seekBar,
									int progress,
									boolean fromUser) {
								if (fromUser && null != audioService) {
									if (isPlaylistActive()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(
											TimeFormat.format(progress));
								}
							}
							@Override
							public void onStartTrackingTouch(
									SeekBar seekBar) { }
							@Override
							public void onStopTrackingTouch(
									SeekBar seekBar) { }
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				/*
				 * Show the play button.
				 */
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The rows are rebound so the list matches the inactive player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the audio service's local broadcasts for playback state, position, now-playing text
	 * and errors; every one of them is dropped unless the shown playlist is the one the service
	 * holds.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			/*
			 * Ignore messages about a playlist other than the one shown.
			 */
			if ( ! isPlaylistActive()) return;
			if ("com.Music.CNCO.Offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.Music.CNCO.Offline.extra.STATE");
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException when the extra is missing.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateName);
				// Preparing shows the pause button and zeroes the time; Stopped zeroes the seek
				// bar and clears a real title; Playing rebuilds the whole player UI, which also
				// restarts the progress loop; Paused shows play and blinks the time label.
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(
									audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// clear title when stopped
						if (statusText != null && ! statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter =
						playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (null != seekBar) {
					int position = intent.getIntExtra(
							"com.Music.CNCO.Offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action)) {
				// A missing or empty text shows no_track. While playback is stopped and a real
				// title is on screen, the title is set to an empty string instead of the new text.
				String title = intent.getStringExtra(
						"com.Music.CNCO.Offline.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					/*
					 * Don't show the text while playback is stopped.
					 */
					title = "";
				}
				setTrackTitle(title);
			}
			else if (!"com.Music.CNCO.Offline.broadcast.TRACK_CHANGED".equals(action) &&
					"com.Music.CNCO.Offline.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered in onStart but matches no branch here; the condition
				// above only lets ERROR through, and its message replaces the title when present.
				String message = intent.getStringExtra(
						"com.Music.CNCO.Offline.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the SetRingtoneService result into a toast. The type extra defaults to 1, which is
	 * RingtoneManager.TYPE_RINGTONE; a type getSoundTypeLabel does not know throws
	 * IllegalArgumentException.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int type = intent.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 1);
			if ("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getSoundTypeLabel(type)));
			} else if ("com.Music.CNCO.Offline.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, getSoundTypeLabel(type)));
			}
		}
	}

	/**
	 * handled decides whether the base class also sees the item. The shuffle items leave it false,
	 * so super.onOptionsItemSelected still runs after their mode change, and the repeat items
	 * reach the base class when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// This item only reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast noTrackToast = Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG);
				noTrackToast.show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Share text comes from the first source that yields something: the service's
			// now-playing text plus the current item's web URL, then the shown playlist's current
			// item through buildNowPlayingText, then listening_to with the app name.
			case R.id.share:
			{
				String contentText = "";
				String nowListeningText;
				if (audioService != null && audioService.hasTrack()) {
					nowListeningText = audioService.getNowPlayingText();
					if (nowListeningText != null && nowListeningText.length() > 0 &&
							!nowListeningText.equals(getString(R.string.no_track))) {
						contentText =
								getString(R.string.listening_to, nowListeningText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUrl()) {
						if (contentText.length() > 0) {
							contentText += " ";
						}
						contentText += currentItem.url;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					contentText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (contentText.length() == 0) {
					contentText = getString(R.string.listening_to,
							AppSettings.
									getAppName(this, accentColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, contentText);
				startActivity(i);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to the saved listIndex.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					this.startService(serviceIntent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		// Items not handled above return whatever the base class returns.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * One Toast object is created on first use and then reused, its text replaced before each
	 * show; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The playlist is handed to the manager through setLastPlaylist before the SAVE intent starts,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.Music.CNCO.Offline.Audio565674.PlaylistManager.action.SAVE",
				null,
				this,
				Audio565674_PlaylistManager.class);
		saveIntent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
				"Audio565674_playlist.json");
		Audio565674_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Publishes a playlist built only from path, modes and id through setLastPlaylist, then asks
	 * the manager to expand the four resource arrays into the JSON file and save it afterwards;
	 * PlaylistManagerReceiver picks up the result from getLastPlaylist on PLAYLIST_EXPANDED. The
	 * path and id must match the ones onCreate uses.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.Music.CNCO.Offline.Audio565674.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio565674_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio565674/playlist_1005917_532887_565674";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio565674_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio565674_track_files);
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio565674_track_titles);
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio565674_track_descriptions);
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio565674_track_types);
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
				"Audio565674_playlist.json");
		intent.putExtra(
				"com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise gives the existing one the current
	 * playlist, then scrolls to the listIndex saved by savePlaybackPosition, 0 when none was
	 * saved.
	 */
	private void refreshPlaylistView() {
		if (null == playlistView) return;
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio565674));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		/*
		 * Scroll to the last viewed list item.
		 */
		SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending automatic start plays only when the service is stopped, or paused on a
		// different playlist, so playback already running or paused on this playlist is not
		// replaced; the request is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean compatible = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !compatible)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrackPending = false;
			}
			else if (playFirstTrackPending) {
				boolean compatible = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !compatible)) {
					playTrack(0);
				}
				playFirstTrackPending = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state when both playlists hold the same tracks.
	 */
	private static void attachPlaylist(Audio565674 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				// activity.playlist is compared here, and both receivers assign the new playlist
				// to that field before calling, so in those calls it is the argument itself. If
				// the service's playlist differs and is not the same playlist either, the method
				// returns and the service keeps its own.
				if (!servicePlaylist.isEqualTo(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service playlist's current index is kept only while it still points at
					// the service's current item; otherwise that item is searched in the new
					// playlist, first as an item and then by URL. Example: the service's entry at
					// index 4 no longer matches its current item, which sits at index 6 of the new
					// playlist; indexOf returns 6 and the new playlist's current index becomes 6.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.sameTrack(servicePlaylist.getItem(currentIndex),
									activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOf(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service's playback state lets savePlaybackPosition store the real
				// player state with the new playlist.
				playlist.playerState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.pendingIndex = 0;
		}
	}

	/**
	 * Receives the playlist manager's results. synchronize is computed before the playlist field
	 * changes: it is true when the service is bound and holds either no playlist or the same
	 * playlist as the one shown until now.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(
				android.content.Context context,
				android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean synchronize = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					synchronize = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio565674_PlaylistManager.getLastPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(Audio565674.this, playlist);
					refreshPlaylistView();
					showOnStartMenuItemsAndIndicators();
					// A freshly loaded playlist is saved right away; savePlaylist also stores it
					// as the manager's last playlist.
					savePlaylist();
					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.pendingIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistActive() &&
							audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/*
				 * Try to expand the audio list.
				 */
				expandPlaylist();
			} else if ("com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean synchronize = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					synchronize = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio565674_PlaylistManager.getLastPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(Audio565674.this, playlist);
					refreshPlaylistView();
					showOnStartMenuItemsAndIndicators();
					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.pendingIndex = 0;
					}
				}
				// The refresh animation stops on every EXPANDED broadcast, also when the manager
				// returned no playlist.
				stopRefreshAnimation();
			} else if (!"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the refresh animation; save and load errors are
				// ignored. valueOf throws IllegalArgumentException on a status name that is not a
				// PlaylistStatus.
				String statusName = intent.getStringExtra(
						"com.Music.CNCO.Offline.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		// The animation is the refresh item's expanded action view, so collapsing that view ends
		// it.
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Without a menu item yet, refreshSpinning records the request and onCreateOptionsMenu calls
	 * this method again once refreshMenuItem exists.
	 */
	private void startRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * An rgb of -1 takes the active tint from the text color of the toolbar_theme style, leaving
	 * the previous tint when the attribute is missing; any other value is used directly. The
	 * inactive tint equals the active one unless that style exists, in which case it comes from
	 * the style's secondary text color.
	 */
	private void applyToolbarTheme(int rgb) {
		int tintColor;
		Context tintStyle;
		if (rgb == -1) {
			int styleId =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				tintStyle = ThemeUtils.obtainStyle(this, styleId);
				tintColor = ThemeUtils.getTextColor(tintStyle);
				this.activeTint = tintColor;
			}
		}
		else {
			this.activeTint = rgb;
		}
		this.inactiveTint = this.activeTint;

		/*
		 * Derive the inactive tint from the toolbar theme.
		 */
		int styleId =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			tintStyle = ThemeUtils.obtainStyle(this, styleId);
			this.inactiveTint =
					ThemeUtils.getSecondaryTextColor(tintStyle, this.activeTint);
		}

		// Buttons and time labels get the active tint; shuffle and repeat start with the inactive
		// tint until updateShuffleIndicator and updateRepeatIndicator run.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}
	}

	/**
	 * Applies the mode to both the shown playlist and the service's playlist. Turning shuffle on
	 * shuffles the shown playlist, and the service playlist only when hasSameOrder reports it is
	 * not already in the shown order. The mode is stored under PLAYLIST_MODE with commit, which
	 * writes synchronously, so getShuffleMode reads it back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (null != playlist) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode =
					mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null ||
						!currentPlaylist.hasSameOrder(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the shown playlist, the indicator and the REPEAT_MODE preference all get the
	 * new mode; the toast shows only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores, in this activity's private preferences, the first fully visible row under listIndex,
	 * or 0 when no row is fully visible, plus the playlist's player state name and current index.
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null) return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
					preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (null != playlist) {
					/*
					 * Save the playback state and current
					 * playing track index.
					 */
					editor.putString(
							"playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Stop blinking the time label
	 */
	void stopBlinking() {
		// Stops only when the label exists; the label is then forced visible, so a stop during the
		// hidden phase still leaves the time shown.
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the time label
	 */
	private void startBlinking() {
		if (null != blinker) {
			blinker.start();
		}
	}

	/**
	 * The seek bar field may have been cleared by onStop, so it is looked up again before being
	 * zeroed.
	 */
	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False for an unbound cache service or a null or empty name; otherwise the cache service
	 * resolves the name to a path and the file is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Update the shuffle indicator to the specified mode
	 *
	 * @param mode the shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE only switches to the active tint and keeps the current drawable; SEQUENTIAL and
		// any other mode set the shuffle icon with the inactive tint.
		ImageButton imageView =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (null == imageView) {
			return;
		}
		switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(
						this.inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(
						this.activeTint,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(
						this.inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Update the repeat indicator to the specified mode
	 *
	 * @param mode the repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, each ending
		// with the active tint; OFF and any other mode show the plain icon with the inactive tint.
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (null == imageView) {
			return;
		}
		switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						this.inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(
						this.activeTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils.resolveColor(
								this, R.attr.colorPrimary));
				imageView.setColorFilter(
						this.activeTint,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						this.inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the
	 * activity-private getPreferences file that holds listIndex.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences preferences =
				getSharedPreferences(
						"com.Music.CNCO.Offline.AudioActivity",
						Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * The saved preference wins and defaults to SEQUENTIAL, so the playlist and service fallbacks
	 * apply only when no preferences object is returned. Enum.valueOf throws
	 * IllegalArgumentException on a stored name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String shuffleMode = preferences.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		if (mode == null) {
			if (null != playlist) {
				return playlist.shuffleMode;
			}
			if (null != audioService) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String repeatMode = preferences.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		if (mode == null) {
			if (null != playlist) {
				return playlist.repeatMode;
			}
			if (null != audioService) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)"; title "Song"
	 * with only artist "Band" gives "Song (Band)"; a track with a web URL gets " " plus its URL
	 * appended. A track without a title falls back to its URL alone. Any non-empty result is
	 * wrapped in the listening_to string; a null track or an empty outcome returns "".
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowListeningText = "";
		if (null != track) {
			String trackTitle = track.title;
			if (null != trackTitle && trackTitle.length() > 0) {
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean hasAlbum = (null != trackAlbum &&
						trackAlbum.length() > 0);
				boolean hasArtist = (null != trackArtist &&
						trackArtist.length() > 0);
				boolean hasYear = (null != trackYear &&
						trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowListeningText = trackTitle + " (";
					if (hasAlbum) {
						nowListeningText += trackAlbum;
						if (hasArtist) {
							nowListeningText += ", " + trackArtist;
						}
						if (hasYear) {
							nowListeningText += ", " + trackYear;
						}
					}
					else if (hasArtist) {
						nowListeningText += trackArtist;
						if (hasYear) {
							nowListeningText += ", " + trackYear;
						}
					}
					else if (hasYear) {
						nowListeningText += trackYear;
					}
					nowListeningText += ")";
				}
				else {
					nowListeningText = trackTitle;
				}
				if (track.hasWebUrl()) {
					if (nowListeningText.length() > 0) {
						nowListeningText += " ";
					}
					nowListeningText += track.url;
				}
			}
			else {
				if (null != track.url &&
						track.url.length() > 0) {
					nowListeningText = track.url;
				}
			}
		}
		if (nowListeningText.length() > 0) {
			nowListeningText =
					getString(R.string.listening_to,
							nowListeningText);
		}
		return nowListeningText;
	}

	/**
	 * Checks the submenu entries that match the saved modes; any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		 * Adjust the shuffle submenu for the current shuffle mode.
		 */
		MenuItem shuffleModeItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu =
					shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subItem;
				switch (shuffleMode) {
					case SEQUENTIAL:
						subItem = shuffleModeSubmenu.findItem(
								R.id.shuffle_mode_off);
						break;
					default:
						subItem = shuffleModeSubmenu.findItem(
								R.id.shuffle_mode_on);
						break;
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			int groupId;
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				MenuItem subItem;
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						groupId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						groupId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						groupId = R.id.repeat_mode_off;
				}
				subItem = repeatModeSubmenu.findItem(groupId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.
				inflate(R.menu.audio_list_options_menu, menu);
		// The share item stays as an always-visible action with the share icon when enabled, and
		// is removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a request recorded earlier in
		// refreshSpinning starts its animation now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument overload finishes the menu setup and decides the return
		// value.
		boolean result =
				super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 2 is the track info dialog, whose inflated view stays in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
	 * a metadata task runs. Cancelling dialog 3 cancels the task and removes the dialog, so a
	 * fresh one is built next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView =
						LayoutInflater.from(this).
								inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);

				android.support.v7.app.AlertDialog.Builder returned =
						builder.setTitle(R.string.audio_context_menu_track_info).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				return returned.create();
			}
			// Track info task progress
			case 3: {
				ProgressDialog infoTaskDialog =
						new ProgressDialog(this);
				infoTaskDialog.setMessage(
						getString(R.string.getting_track_info));
				infoTaskDialog.setIndeterminate(true);
				infoTaskDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (null != metadataTask) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				return infoTaskDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Saving the list position here means the scroll position survives whenever the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info fields from the track and its Shoutcast status.
	 */
	private void buildTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
		String shoutcastText;
		// ShoutcastInfo.empty() is compared by reference. With a song title, the title becomes the
		// track title, two line separators and the song title; the Shoutcast text lists online
		// state, current and unique listeners, peak, maximum and bitrate on separate lines.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title +
						newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			shoutcastText =
					getString(info.online != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
							newLine +
							getString(R.string.metadata_current_listeners,
									info.currentListeners,
									info.uniqueListeners) +
							newLine +
							getString(R.string.metadata_peak_listeners,
									info.peakListeners) +
							newLine +
							getString(R.string.metadata_max_listeners,
									info.maxListeners) +
							newLine +
							getString(R.string.metadata_bitrate,
									info.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared on every call, so refreshTrackInfo hides those rows;
		// only title, Shoutcast text and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Clears the fetch state right away, then on the handler's thread removes the progress dialog,
	 * fills the fields, resets the scroll offset and shows dialog 2, whose onPrepareDialog copies
	 * the fields into the view.
	 */
	void showTrackInfo(final AudioItem trackItem,
							   final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							buildTrackInfo(trackItem, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
		}
	}

	/**
	 * lastFailedUrl holds the URL of a stream whose last request gave a bad response. A null URL
	 * never counts as new.
	 */
	boolean isNewFailedUrl(String url) {
		return url != null && ! url.equals(lastFailedUrl);
	}

	@Override
	public void onClick(View view) {
		if (null == view) return;
		int id = view.getId();
		// Play hands the shown playlist to the service before asking it to play, so the play
		// intent targets this playlist's current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (null != audioService) {
				/*
				 * Synchronize the audio service with the new playlist.
				 */
				audioService.setPlaylist(playlist);
				audioService.pendingIndex = 0;
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				/*
				 * Tell the audio service to play the current track.
				 */
				int currentIndex =
						playlist != null ?
								playlist.getCurrentIndex() :
								0;
				serviceIntent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX",
						currentIndex);
				serviceIntent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE",
						0);
				startService(serviceIntent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds another playlist, prev and next only move the shown
			// playlist's current index and redraw the rows, without starting playback.
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio565674.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			else if (null != playlist) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio565674.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the name of the specified ringtone type.
	 *
	 * @param type a RingtoneManager ringtone, notification, or alarm
	 *     type
	 * @return the name of the specified ringtone type
	 * @throws IllegalArgumentException if the type is invalid
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * When both buttons exist, exactly one is visible: pause only while the service plays this
	 * screen's playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		/*
		 * The service may be playing a different playlist.
		 */
		boolean trackIsPlaying = playing && isPlaylistActive();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (trackIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (trackIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons and the saved
	 * state see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the shown playlist's current index, looks the item up through the adapter, and only
	 * with both an item and a service hands over the playlist and sends a play intent carrying the
	 * index. An unbound service is bound with that same intent; a bound one gets its UI refreshed
	 * at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			/*
			 * Synchronize the audio service with the new playlist.
			 */
			audioService.setPlaylist(playlist);
			audioService.pendingIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.
					putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
	}

	/**
	 * Each entry carries the track position as its item id and its action as its group id: 6 track
	 * info, 1 ringtone (only with phone service), 2 notification, 3 alarm, 4 share;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
					6,
					position,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(
					1,
					position,
					0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(
					3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position; -1 means an item not built by onCreateTrackMenu,
		// which goes to the base class.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			/*
			 * Track info.
			 */
			if (null != playlist) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to choose the metadata task.
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		// For groups 1 to 3 the sound type first needs write-settings access and then storage
		// permission; the same type number travels through both steps and ends as the
		// RingtoneManager type in sendAsSound.
		switch (groupId) {
			case 1:
			{
				if (!ringtoneEnabled) {
					break;
				}
				if (canWriteSettings()) {
					applyRingtoneWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
				return true;
			}
			case 2:
			{
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					applyRingtoneWithPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
				return true;
			}
			case 3:
			{
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					applyRingtoneWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
				return true;
			}
			// Share text comes from buildNowPlayingText for the chosen row, falling back to
			// listening_to with the app name.
			case 4:
			{
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String nowPlayingText = buildNowPlayingText(item);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
										R.string.listening_to,
										AppSettings.
												getAppName(
														this,
														accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(
									Audio565674.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								Audio565674.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Builds a PendingIntent that starts AudioService with PLAY for this track, carrying
			// the playlist id, the manager's action prefix, the title and a nested PendingIntent
			// to reload the playlist file, and gives it to the cache service with the download:
			// directly when bound, through a DOWNLOAD intent otherwise.
			case 11:
			{
				/*
				 * Download the track and play it when the download completes.
				 */
				if (null != playlist) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable() &&
							! item.source.isLive()) {
						// PendingIntent matching ignores extras, so each one takes a new request
						// code from RequestCodes.next to keep it apart from earlier ones built for
						// other tracks.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = item.title;
						Intent autoPlayIntent =
								new Intent(
										"com.Music.CNCO.Offline.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						autoPlayIntent.putExtra(
								"com.Music.CNCO.Offline.extra.TRACK_INDEX",
								trackIndex);
						autoPlayIntent.putExtra(
								"com.Music.CNCO.Offline.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist != null) {
							autoPlayIntent.putExtra(
									"com.Music.CNCO.Offline.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						autoPlayIntent.putExtra(
								"com.Music.CNCO.Offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio565674_PlaylistManager.
										getActionPrefix());
						if (trackTitle != null && ! trackTitle.isEmpty()) {
							autoPlayIntent.
									putExtra("com.Music.CNCO.Offline.extra.TITLE",
											trackTitle);
						}
						Intent loadIntent =
								Audio565674_PlaylistManager.
										createLoadIntent(
												this,
												"Audio565674_playlist.json");
						autoPlayIntent.
								putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodes.next(),
												loadIntent,
												0));
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(
								this,
								requestCode,
								autoPlayIntent,
								0);
						if (autoPlayPendingIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(
										item.url,
										false,
										true,
										autoPlayPendingIntent);
							}
							else {
								intent = new Intent(
										"com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI",
										item.url);
								intent.putExtra(
										"com.Music.CNCO.Offline.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT",
										autoPlayPendingIntent);
								startService(intent);
							}
							return true;
						}
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).
								show();
						return true;
					}
				}
				break;
			}
			case 12:
			{
				/*
				 * Download the track without playing it.
				 */
				if (null != playlist) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable() &&
							! item.source.isLive()) {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY false asks the service to do it.
						if (cacheService != null) {
							cacheService.download(item.url);
							return true;
						}
						intent = new Intent(
								"com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.Music.CNCO.Offline.extra.FROM_URI",
								item.url);
						intent.putExtra(
								"com.Music.CNCO.Offline.extra.AUTOPLAY",
								false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; without one the selection falls through as
			// handled.
			case 13:
			{
				if (null != playlist &&
						null != cacheService) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (null != trackItem) {
						cacheService.cancelDownload(trackItem.url);
						return true;
					}
				}
				break;
			}
			// Both groups start the chosen track.
			case 14:
			case 15:
			{
				playTrack(trackIndex);
				return true;
			}
			// Pause and stop (group 17) act only when the chosen row is the current track of the
			// playlist the service holds.
			case 16:
			{
				if (null != audioService &&
						null != playlist &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex)) {
					/*
					 * The audio service is playing this track.
					 *
					 * Tell the audio service to pause the player.
					 */
					audioService.pendingIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case 17:
			{
				if (null != audioService &&
						null != playlist &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex)) {
					/*
					 * The audio service is playing this track.
					 *
					 * Tell the audio service to stop the player.
					 */
					audioService.pendingIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			// For the current track of the active playlist the service seeks to 0 and the saved
			// progress resets; any other track only has its saved progress reset, and only with a
			// bound cache service. The rows are redrawn after either change.
			case 18:
			{
				if (null != audioService &&
						null != playlist) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(trackIndex)) {
						/*
						 * The audio service is playing this track.
						 *
						 * Tell the audio service to seek to the beginning.
						 */
						audioService.pendingIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(
									playlist.getUrl(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter =
								playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
			{
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (null != trackItem) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.url);
							return true;
						}
						intent = new Intent(
								"com.Music.CNCO.Offline.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.Music.CNCO.Offline.extra.FROM_URI",
								trackItem.url);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// A disabled entry or a failed lookup also ends here and counts as handled.
		return true;
	}

	/**
	 * Checks in order mounted external storage, a playlist, a valid track, a non-live source, and
	 * phone service when the type is ringtone; each failure shows its own toast and stops.
	 * Otherwise SetRingtoneService gets the track, the playlist folder and the RingtoneManager
	 * type, and SetRingtoneReceiver turns its RINGTONE_SET or ERROR broadcast into a toast.
	 */
	private void sendAsSound(int trackIndex, int ringtoneType) {
		String state = android.os.Environment.getExternalStorageState();
		if ( ! android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					Audio565674.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(
					Audio565674.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = null;
		if (playlist.isValidIndex(trackIndex)) {
			track = playlist.getItem(trackIndex);
		}
		if (track == null) {
			Toast.makeText(
					Audio565674.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (track.source.isLive()) {
			Toast.makeText(
					Audio565674.this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if ( ! hasPhoneService() &&
				ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					Audio565674.this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Audio565674.this,
				SetRingtoneService.class);
		intent.putExtra(
				"com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra(
				"com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra(
				"com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by applyRingtoneWithPermission. Example:
	 * notification chosen for row 5 gives request code 2 and pendingTrackIndex 5, and a grant
	 * calls sendAsSound(5, TYPE_NOTIFICATION). The pending values are cleared after every result,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 returns from the write-settings screen; the grant is read again through
	 * canWriteSettings rather than from resultCode, and a stored request resumes at the storage
	 * permission step.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingTrackIndex != -1) {
					applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A running metadata task is cancelled and the service reference dropped before the base class
	 * finishes teardown.
	 */
	@Override
	protected void onDestroy() {
		if (null != metadataTask) {
			/*
			 * Cancel the task.
			 */
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingItem) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no
		// TrackInfoScrollY is written and onCreate restores the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fields are filled on every showing.
			refreshTrackInfo();
		}
		// Starting track info task
		else if (id == 3) {
			// Chooses the fetch by source: a live stream uses MetadataTask unless its URL is the
			// last one that failed, an asset opens a file descriptor under the playlist folder,
			// and anything else uses StreamMetadataTask. Each path sets metadataTask so that
			// cancelling dialog 3 can cancel it.
			final AudioItem trackItem = pendingItem;
			if (null != trackItem) {
				if (trackItem.source.isLive()) {
					/*
					 * Check whether we recently sent an HTML request
					 * that gave a bad response.
					 */
					if (isNewFailedUrl(trackItem.url)) {
						pendingItem = trackItem;
						MetadataTask shoutcastTask = new MetadataTask(
								new ShowTrackInfoCallback(this, trackItem));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(trackItem.url);
						return;
					}
					// A recent request for this stream failed; show the basic info.
					handler.post(new EmptyTrackInfoTask(this, trackItem));
					return;
				}
				pendingItem = trackItem;
				/*
				 * Read the track's own metadata.
				 */
				TrackInfoListener metadataListener = new TrackInfoLoadedListener(this, trackItem);
				if (trackItem.isAsset()) {
					AssetMetadataTask assetTask =
							new AssetMetadataTask(metadataListener);
					metadataTask = assetTask;
					try {
						String assetPath = trackItem.url;
						String folder = playlist.folder;
						// Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = folder != null && ! "".equals(folder) ?
								folder + "/" + assetPath :
								assetPath;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException ex) {
						// An asset that can't be opened ends the fetch and shows the basic info
						// instead.
						ex.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new EmptyTrackInfoTask(this, trackItem));
						}
						return;
					}
				}
				StreamMetadataTask streamTask =
						new StreamMetadataTask(metadataListener);
				metadataTask = streamTask;
				streamTask.execute(trackItem.url);
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// and an error is shown.
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Fills dialog 2 from the track info fields and hides each heading, line and text row whose
	 * value is null or empty.
	 */
	void refreshTrackInfo() {
		// Runs only while the dialog is marked showing and its view exists; the title row always
		// shows, with track_has_no_title for a null or empty title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView infoView =
					(TextView)trackInfoView.
							findViewById(R.id.title_text);
			if (null != infoView) {
				infoView.setText(
						null != trackInfoTitle &&
								trackInfoTitle.length() > 0 ?
										trackInfoTitle :
										getString(R.string.
												track_has_no_title));
			}
			/*
			 * Hide the heading and line views if the info string is null
			 * or empty.
			 */
			View labelView = trackInfoView.findViewById(
					R.id.artist_heading);
			View lineView = trackInfoView.findViewById(
					R.id.artist_line);
			infoView = (TextView)trackInfoView.findViewById(
					R.id.artist_text);
			if (null != trackInfoArtist &&
					trackInfoArtist.length() > 0) {
				if (null != labelView) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != infoView) {
					infoView.setText(trackInfoArtist);
					infoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != labelView) {
					labelView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != infoView) {
					infoView.setVisibility(View.GONE);
				}
			}
			labelView = trackInfoView.findViewById(
					R.id.album_heading);
			lineView = trackInfoView.findViewById(
					R.id.album_line);
			infoView = (TextView)trackInfoView.findViewById(
					R.id.album_text);
			if (null != trackInfoAlbum &&
					trackInfoAlbum.length() > 0) {
				if (null != labelView) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != infoView) {
					infoView.setText(trackInfoAlbum);
					infoView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (null != labelView) {
					labelView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != infoView) {
					infoView.setVisibility(View.GONE);
				}
			}
			labelView = trackInfoView.findViewById(
					R.id.year_heading);
			lineView = trackInfoView.findViewById(
					R.id.year_line);
			infoView = (TextView)trackInfoView.findViewById(
					R.id.year_text);
			if (null != trackInfoYear &&
					trackInfoYear.length() > 0) {
				if (null != labelView) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != infoView) {
					infoView.setText(trackInfoYear);
					infoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != labelView) {
					labelView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != infoView) {
					infoView.setVisibility(View.GONE);
				}
			}
			labelView = trackInfoView.findViewById(
					R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(
					R.id.shoutcast_line);
			infoView = (TextView)trackInfoView.findViewById(
					R.id.shoutcast_text);
			if (null != trackInfoShoutcast &&
					trackInfoShoutcast.length() > 0) {
				if (null != labelView) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != infoView) {
					infoView.setText(trackInfoShoutcast);
					infoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != labelView) {
					labelView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != infoView) {
					infoView.setVisibility(View.GONE);
				}
			}
			labelView = trackInfoView.findViewById(
					R.id.description_heading);
			lineView = trackInfoView.findViewById(
					R.id.description_line);
			infoView = (TextView)trackInfoView.findViewById(
					R.id.description_text);
			if (null != trackInfoDescription &&
					trackInfoDescription.length() > 0) {
				if (null != labelView) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != infoView) {
					infoView.setText(trackInfoDescription);
					infoView.setVisibility(View.VISIBLE);
					/*
					 * Restore the scroll position.
					 */
					final ScrollView scrollView =
							(ScrollView)trackInfoView.
									findViewById(R.id.scrollview);
					// Posted so the scroll runs after the new text is laid out; the offset is the
					// saved one after recreation and 0 after a new fetch.
					if (null != scrollView) {
						scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.
												scrollTo(
														0,
														trackInfoScrollY);
									}
								});
					}
				}
			} else {
				if (null != labelView) {
					labelView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != infoView) {
					infoView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Marks the track info fetch finished and starts the info view at its top.
	 */
	void resetTrackInfo() {
		metadataTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The ad is loaded again into the same content layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Both indicators follow the saved modes, falling back to the playlist or service when
	 * preferences are unavailable.
	 */
	void showOnStartMenuItemsAndIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * For an expandable playlist, an EXPANDED manager status expands again, and a SAVED status
	 * reloads the file if it is no more than one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		/*
		 * Reload or expand an expandable playlist.
		 */
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus filePlaylistStatus = Audio565674_PlaylistManager.getStatus(this);
			if (filePlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (filePlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false, which hides the ringtone entry and blocks ringtone requests.
	 */
	protected boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == telephonyManager ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		/*
		 * Bind to the audio service.
		 */
		if (! serviceBound && ! bindRequested) {
			// Marked before bindService so that a second start before the connection arrives does
			// not bind again.
			bindRequested = true;
			Intent intent = new Intent(
					"com.Music.CNCO.Offline.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.Music.CNCO.Offline.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service binds on every start, and its connection starts a new CacheSyncTask
		// each time.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Every receiver filter adds CATEGORY_DEFAULT; the service's broadcasts reach the receiver
		// only through the local broadcast manager.
		if (_audioServiceReceiver == null) {
			/*
			 * Register a broadcast receiver to handle playback changes.
			 */
			IntentFilter filter = new IntentFilter(
					"com.Music.CNCO.Offline.broadcast.STATE_CHANGED");
			/*
			 * Add additional filters for position changes and error messages.
			 */
			filter.addAction("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_audioServiceReceiver =
					new AudioServiceReceiver();
			if (_audioServiceReceiver != null) {
				_localBroadcastManager.registerReceiver(
						_audioServiceReceiver, filter);
			}
		}
		if (_ringtoneReceiver == null) {
			/*
			 * Register a broadcast receiver to get messages whether the
			 * ringtone is set or an error occurred.
			 */
			IntentFilter filter =
					new IntentFilter("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.Music.CNCO.Offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_ringtoneReceiver = new SetRingtoneReceiver();
			if (_ringtoneReceiver != null) {
				_localBroadcastManager.
						registerReceiver(_ringtoneReceiver, filter);
			}
		}
		if (_playlistReceiver == null) {
			/*
			 * Register a broadcast receiver to get messages about the
			 * playlist.
			 */
			IntentFilter playlistFilter = new IntentFilter(
					"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.Music.CNCO.Offline.Audio565674.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			_playlistReceiver =
					new PlaylistManagerReceiver();
			if (_playlistReceiver != null) {
				_localBroadcastManager.registerReceiver(
						_playlistReceiver, playlistFilter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is neither saving nor expanding it, so a
		// running save or expansion is not overwritten.
		if (playlistExpandable &&
				! Audio565674_PlaylistManager.
						isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelled before the services are unbound, since the task reads the service fields.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The binding is released even if only requested, matching the bindService call made in
		// onStart or playTrack.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (null != _audioServiceReceiver) {
			_localBroadcastManager.unregisterReceiver(_audioServiceReceiver);
			_audioServiceReceiver = null;
		}
		if (null != _ringtoneReceiver) {
			_localBroadcastManager.unregisterReceiver(_ringtoneReceiver);
			_ringtoneReceiver = null;
		}
		if (null != _playlistReceiver) {
			_localBroadcastManager.unregisterReceiver(_playlistReceiver);
			_playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again, and the refresh
		// animation is stopped while the screen is hidden.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
