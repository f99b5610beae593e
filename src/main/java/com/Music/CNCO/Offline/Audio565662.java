/*
 * Shows a list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, a seek bar and time labels, and drives playback through a bound AudioService while an
 * AudioCacheService tracks downloads. onStart binds both services and registers three local
 * broadcast receivers; onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters them. The playlist is built straight from resource arrays, or, when those arrays are
 * expandable, it is loaded or expanded by Audio565662_PlaylistManager, which hands the result over
 * through its static current playlist and announces it by broadcast. Shuffle and repeat modes live
 * in shared preferences. A per-track context menu offers track info, setting a ringtone,
 * notification or alarm sound after permission checks, sharing, and cache actions.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for each transport button found in onCreate, and as
 * PlaylistAdapter's row-tap and row-menu listener, so taps reach playTrackAt and long presses
 * reach onCreateTrackMenu.
 */
public class Audio565662 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Only isParentReachable uses this, to ask whether the "material" theme is in effect.
	 */
	private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

	/**
	 * Each receiver field is non-null exactly while it is registered with broadcastManager:
	 * onStart registers only when the field is null, and onStop unregisters it and sets it back to
	 * null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by onCreateOptionsMenu, and only when needsRefreshAction is true; it stays null
	 * otherwise, and startRefreshSpinner and stopRefreshSpinner then just update refreshSpinning.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was asked for while the menu did not exist yet, so that
	 * onCreateOptionsMenu can start it later; it is also carried across recreation in the instance
	 * state.
	 */
	private boolean refreshSpinning;
	/**
	 * True when the resource track list can be expanded by the playlist manager; onStop saves the
	 * playlist and onRestart resumes loading or expanding only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needsRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Url of a live stream whose metadata lookup is recorded as failed; isNewFailedUrl checks it
	 * so that url is not queried again, and it is saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;

	/**
	 * -1 means not loaded yet; onCreate then reads it from AppSettings, and it is passed to
	 * AppSettings.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * pendingPermissionType holds a MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM group and
	 * pendingPermissionTrack a list index while a permission prompt is open; -1 in either means
	 * nothing is waiting, and every denial, cancel or completed request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra (-1 for none) and
	 * autoPlayFirst asks for index 0; onServiceConnected or refreshList consumes them once and
	 * clears them.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_TRACKLOADING = 3;

	/**
	 * Matched in onActivityResult to recognise the return from the system write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

	private TextView trackTitleView; // if non-null, a reference to the track
										// title view
	private TextView currentTimeView; // if non-null, a reference to the current
										// playback time.
	private TextView totalTimeView;
	/**
	 * Content of the track-info dialog, inflated anew each time onCreateDialog builds it;
	 * refreshTrackInfo fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	private SeekBar seekBar; // if non-null, a reference to the seek bar
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Vertical scroll of the track-info text, restored by a posted scrollTo in refreshTrackInfo
	 * and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the track-info dialog; showTrackInfo fills them, and they survive recreation
	 * through the instance state so the dialog can be redrawn without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; refreshTrackInfo draws
	 * nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose metadata is being fetched; non-null means a fetch is in progress, and
	 * restoring it in onCreate makes that fetch start again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so onDestroy or cancelling the loading dialog can stop it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
	 * screen instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle; saved and restored so the title survives recreation, and
	 * compared with the no_track placeholder in several places.
	 */
	private String statusText;

	/**
	 * ARGB colours: 0xdfffffff is white at alpha 0xdf, about 87% opaque. activeColor tints enabled
	 * controls and inactiveColor tints shuffle and repeat indicators that are off;
	 * applyToolbarTheme replaces both.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Determines the colors used for buttons and icons
	// This method is called when the toolbar and window are first created
	// and when the toolbar's color changes.
	private void applyToolbarTheme(int color) {
		// First, set the activeColor if it's user-specifiable.
		if (color == -1) {
			// get the toolbar theme's value for the desired color.
			int theme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			// resolveResourceId yields 0 when the theme has no toolbar_theme attribute, and
			// activeColor then keeps its previous value.
			if (theme != 0) {
				// replace the color in AppTheme with the toolbar value
				int selectedColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme));
				activeColor = selectedColor;
			}
		} else {
			// An explicit colour, such as the font colour from onToolbarSwatchReady, wins over the
			// theme.
			activeColor = color;
		}

		// Next, set inactiveColor
		inactiveColor = activeColor;
		// inactiveColor stays equal to activeColor unless a toolbar theme exists to derive a
		// secondary text colour from, with activeColor passed along to that lookup.
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			// replace the color in AppTheme with the toolbar value
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, theme), activeColor);
		}

		// Which buttons are displayed depends on the state of the playlist and
		// the service.
		// So, the buttons / indicators are updated elsewhere.
		// Here we only update the colors.
		ImageView view = (ImageView) findViewById(R.id.play);
		// Any of these controls may be missing from the layout, so each lookup is null-checked
		// before it is tinted.
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator later recolour them for the current mode.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested is
	 * set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService playbackService;
	/**
	 * The playlist shown in the list; broadcasts from the playlist manager replace it, and it may
	 * become the very object the service holds when onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;

	// Features that control which list item options are offered.
	private boolean showRingtoneOption = true;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on them; showShareAction controls the toolbar share item instead.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Connection to AudioService; once it connects it syncs the playlist, runs any pending
	 * autoplay and redraws the controls.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the result is still null-checked
			// below before use.
			playbackService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();

			serviceBound = true;
			// If we are now playing, we need to (re)display the track title.
			refreshPlaybackUi();
			// A paused track from this playlist makes the time label blink, as the Paused broadcast
			// does.
			if (playbackService != null && isPlayingThisPlaylist()) {
				// A paused track from this playlist makes the time label blink, the same as a
				// Paused broadcast does.
				if (playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						startBlinking();
				}
			}

			// If we will be playing, we need to make sure our track is the one
			// loaded
			if (playlist != null && playbackService != null) {
				Playlist pbPlaylist = playbackService.getPlaylist();

				// A service with no tracks takes this activity's playlist, positioned at pending
				// index 0 with autoplay off.
				if (pbPlaylist == null || pbPlaylist.size() == 0) {
					playbackService.setPlaylist(playlist);
					playbackService.pendingIndex = 0;
					playbackService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent playlist, its object is adopted
					// and given to the adapter, so the current index and player state are shared
					// rather than copied.
					if (playlist.isSamePlaylist(pbPlaylist)) {
						playlist = pbPlaylist;
						playbackService.pendingIndex = 0;
						playbackService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(pbPlaylist);
						}
					}
				}

				// An explicit track wins over autoPlayFirst, and both are cleared so autoplay
				// happens only once; for example, a launch with AutoPlayTrack 3 plays index 3 and
				// leaves autoPlayTrack at -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;

				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are redrawn once the service is known, using getShuffleMode and
			// getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared here; bindRequested stays set, so the connection is
			// left registered until onStop unbinds it.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private CacheSession cacheDownloadTask;

	/**
	 * Connection to AudioCacheService: it selects the shared cache file, merges entries from this
	 * activity's own file into it, then starts CacheSyncTask, which needs the merged entries to
	 * compare against.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			// Must be set before the task runs, because onStop only unbinds when cacheBound is
			// true.
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio565662_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio565662.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the download task reference on disconnect leaves nothing that refers to the
			// lost service.
			cacheDownloadTask = null;
		}
	};

	/**
	 * True between the cache service connecting and onStop or a disconnect.
	 */
	private boolean cacheBound;

	/**
	 * One sync task per cache connection; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity, so its runnables run on the main thread; showTrackInfo and
	 * onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onDelayedAdLoad() {
		// Loads the delayed ad into the same contentAdLayout that onCreate fills.
		super.onDelayedAdLoad();

		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

	}

	/**
	 * Rotation of the default display as read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate comes first so the layout is in place before the views below are looked
		// up.
		super.onCreate(savedInstanceState);

		// Every broadcast this activity listens to is local to the app and goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio565662_activity_title);

		// If we have a view that has been deferred, we need to give it an id
		// before we inflate it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from a stub only when the layout uses one; layouts with inline
		// controls skip this.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep whatever id R.layout.music_controls
			// gives its root instead of taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons switches their
		// visibility often; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; unlike the controls, it is not null-checked.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only the first creation reads the accent colour, because -1 means still unset.
		if (accentColor == -1) {
			accentColor = AppSettings.getAccentColor(this);
		}

		boolean gettingInfo = false;
		// A non-null bundle means the activity is being recreated; the track-info state, the title
		// and the refresh flags come back from it.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingInfo is true if the info dialog was open or a fetch was under way, and it
			// selects the zero max-age load further down.
			gettingInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is put back on screen at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored before onCreateOptionsMenu runs, so a spinner that was running starts again
			// once the menu exists.
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the intent carries no track to autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayFirst = false;

		// When the playlist manager is already loading or expanding, this activity only reconnects
		// and waits for its broadcast; otherwise it decides here where the playlist comes from.
		if (!Audio565662_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this,
					R.array.Audio565662_track_types,
					R.array.Audio565662_track_files);

			playlistExpandable = expandable;

			// An expandable list is loaded through the manager, with the result arriving later as
			// a broadcast.
			if (expandable) {
				needsRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old (24*60*60*1000 =
				// 86,400,000 ms).
				if (!showingTrackInfo && !gettingInfo) {
					// if we didn't have the playlist saved, restart the cache
					// refresh interval
					loadPlaylistIfStale(24 * 60 * 60 * 1000L);
				} else {
					// After recreation with track info open or pending, the load is asked for with
					// a max age of 0.
					loadPlaylistIfStale(0L);
				}

			} else {
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the stored shuffle and repeat modes, and with the class name as id, the same id
				// expandPlaylist gives its builder.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio565662/playlist_1005917_532887_565662";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio565662_track_files,
						R.array.Audio565662_track_titles,
						R.array.Audio565662_track_descriptions,
						R.array.Audio565662_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// Installs or updates the adapter at once, since no broadcast will follow for this
				// kind of list.
				refreshList();
			}
		} else {
			// reconnect to the current playlist
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Audio565662_track_types,
						R.array.Audio565662_track_files);
				needsRefreshAction = expandable;
				playlistExpandable = expandable;
			}
			// The spinner shows only while expanding, not while only loading.
			if (Audio565662_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// get the current display's rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme; onToolbarSwatchReady may apply another
		// colour later.
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565662_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Every action goes through startService intents or local playlist changes; clicks on
			// views without a known id do nothing.
			int id = view.getId();

			if (id == R.id.play) {
				if (playbackService != null) {
					Intent intent = null;

					// Play hands the service this playlist and starts it at the playlist's current
					// index (0 with no playlist) and player type 0; for example, a current index
					// of 2 sends TRACK_INDEX 2. Nothing happens while the service is unbound.
					playbackService.setPlaylist(playlist);
					playbackService.pendingIndex = 0;
					intent = new Intent(playbackService.getPlayAction(), null,
							this, playbackService.getClass());
					intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (playbackService != null) {
					Intent intent = new Intent(
							playbackService.getPauseAction(), null, this,
							playbackService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (playbackService != null) {
					Intent intent = new Intent(playbackService.getStopAction(),
							null, this, playbackService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the list redraws to show the new
				// current row.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							playbackService.getPreviousAction(), null, this,
							playbackService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(playbackService.getNextAction(),
							null, this, playbackService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Local advance is marked MANUAL; the service handles its own advance when it
					// is playing this playlist.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes and announces the new state in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any metadata fetch so its result does not arrive for a destroyed activity;
		// unbinding already took place in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		playbackService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is always shown as a toolbar action with the share
		// icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a spinner requested before the
		// menu existed is started now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left unhandled are passed to the superclass.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop: {
			if (playbackService != null) {
				Intent i = new Intent(playbackService.getStopAction(), null,
						this, playbackService.getClass());
				startService(i);
			}

			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position and current track are saved before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			// The shuffle entries leave handled false, so the result comes from the superclass
			// after the mode is changed.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// The repeat entries act only when a playlist exists, and only then count as handled.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		// This entry always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		// Share text is chosen in order: the service's now-playing text plus the item's web url,
		// then the local current item through describeNowPlaying, then the app name. For example,
		// "Song A" with a web url becomes listening_to("Song A") followed by a space and the url.
		case R.id.share: {
			String shareText = "";

			// right now we share the title of the current track
			if (playbackService != null && playbackService.hasTrack()) {
				// Empty text and the no_track placeholder are not shared.
				String sharePart = playbackService.getNowPlayingText();
				if (sharePart != null && sharePart.length() > 0
						&& !sharePart.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, sharePart);
				}

				AudioItem currentItem = playbackService.getCurrentItem();

				if (currentItem != null && currentItem.hasWebUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.url;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				shareText = describeNowPlaying(playlist.getCurrentItem());
			}

			// Nothing usable was found, so the message names the app instead of a track.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppSettings.getAppName(this, accentColor));
			}

			// Opens the platform chooser for plain text through ACTION_SEND.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		}
		}

		boolean result;
		if (!handled) {
			result = super.onOptionsItemSelected(item);
		} else {
			result = true;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the radio item in each submenu that matches the stored mode, so the menu reflects
		// what onClick or other screens changed.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {

				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int id;

				// Any repeat mode other than ONE_TRACK or ALL_TRACKS is shown as off.
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// configChanging is set if the activity is about to be stopped via a
	// configuration change, and cleared in onPause.
	private boolean configChanging;

	/**
	 * Called when an Activity returns results. Continues setting a sound once
	 * the user has granted permission to write settings.
	 * @param requestCode if this is our REQUEST_WRITE_SETTINGS_CODE, it means we got results back from asking the user for WRITE_SETTINGS
	 * @param resultCode unused
	 * @param data unused
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a pending sound request resumes if writing is
		// now allowed, and is dropped otherwise.
		if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {

			// determine whether you have been granted a particular permission
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingPermissionType,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Updates the seek bar, times, title and play / pause buttons to match
	// the state of the audio service.
	private void refreshPlaybackUi() {
		// The seek bar is looked up each time because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The controls are live only when the service is playing this same playlist; otherwise
			// the else branch resets everything to the idle state.
			if (playbackService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (playbackService.hasTrack()) {
					// The seek bar's maximum is the service's duration, so progress values and
					// seekTo use the same units.
					seekBar.setMax(playbackService.getDuration());

					// The title is only replaced when nothing useful is shown, which keeps an
					// error or status message already on screen.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String title = playbackService.getNowPlayingText();
						setTrackTitle(title);
					}

					int current = playbackService.getPosition();
					String currentTime;

					// A position of -1 means unknown, shown as 0:00 at the start of the bar; the
					// same holds for a duration of -1 below.
					if (current != -1) {
						seekBar.setProgress(current);
						currentTime = TimeFormat.format(current);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					int duration = playbackService.getDuration();
					String totalTime;

					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					} else {
						totalTime = "0:00";
					}

					setTotalTimeText(totalTime);

					// If playing, we need to start the updater.
					if (playbackService.isPlaying()) {
						// Starts the once-a-second progress updater; it reposts itself only while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only when it plays this playlist, but the time
				// label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && playbackService != null) {
							if (isPlayingThisPlaylist()) {
								playbackService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(playbackService.isPlaying());
			} else {
				// Idle state: bar disabled and at 0, play button shown, 0:00 / 0:00, the no_track
				// title, no blinking, and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Updates the progress indicator once every second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms only while the service reports playing; the chain ends
			// once playback stops or onStop sets seekBar to null.
			if (playbackService != null) {
				if (seekBar != null) {
					int current = playbackService.getPosition();

					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormat.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}

					// If we're still playing, start the updater again.
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows exactly one of play or pause; pause appears only when playing is true and the service
	 * plays this playlist. For example, with the service playing another playlist, play stays
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
		// Each entry is added with the action as its group id and the track index as its item id;
		// onContextItemSelected decodes them in that way.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null) {
				// The header shows the item's title, and the track-info entry is offered only when
				// the item exists.
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACKINFO, itemIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The "set ringtone" option is offered only on devices with telephony.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(MENU_RINGTONE, itemIndex, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(MENU_NOTIFICATION, itemIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(MENU_ALARM, itemIndex, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(MENU_SHARE, itemIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for any non-null url other than lastFailedUrl; while lastFailedUrl is null, every
	 * non-null url counts as new.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * path given by the cache service on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int soundType, int listIndex) {
		pendingPermissionType = soundType;
		pendingPermissionTrack = listIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.Music.CNCO.Offline"));
							Audio565662.this.startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS_CODE);
							break;
						// Declining or dismissing the dialog drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});

	}

	/**
	 * Determines whether this app may modify system settings, which is needed
	 * to set the ringtone / notification sound / alarm sound.
	 * 
	 * @return always true before Android 6 (Marshmallow)
	 */
	private boolean canWriteSettings() {
		boolean result;

		// From Android 6 writing system settings is a special permission that has to be checked at
		// runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * One listener serves both buttons, told apart by which; a cancel (back or outside tap) goes
	 * to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create();

		dialog.show();
	}

	/**
	 * Stores the request again, since the storage permission prompt may need it after a detour
	 * through onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int soundType, int listIndex) {
		pendingPermissionType = soundType;
		pendingPermissionTrack = listIndex;

		// External storage write access is checked before any sound is set.
		int permission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRequestPermissionRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the platform says a rationale is due, the explanation dialog comes first and
			// its OK button makes the actual request.
			if (shouldShowRequestPermissionRationale) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the MENU_* group, which lets
									// onRequestPermissionsResult tell ringtone, notification and
									// alarm apart.
									ActivityCompat.requestPermissions(
											Audio565662.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}

						});

			} else {

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								soundType);
			}

		} else {
			// Permission is already held: the MENU_* group maps to the RingtoneManager type and
			// the pending request is cleared.
			switch (soundType) {
			case MENU_RINGTONE:
				startSetSound(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				startSetSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				startSetSound(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index given by onCreateTrackMenu; -1 marks an item that did not
		// come from that menu.
		int index = menuItem.getItemId();
		boolean progressReset = false;

		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// Track info stores the item and shows the loading dialog; onPrepareDialog starts the
		// fetch that fills it.
		if (groupId == MENU_TRACKINFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					pendingTrackItem = item;
					showDialog(DIALOG_TRACKLOADING);
				}
			}
			return true;
		}

		switch (groupId) {
		case MENU_RINGTONE:
			if (showRingtoneOption) {

				// Each sound option first needs permission to write settings, then storage
				// permission in setSoundWithPermission.
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(MENU_RINGTONE, index);

				}
			}
			return true;
		case MENU_NOTIFICATION:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(MENU_NOTIFICATION, index);
				}
			}
			return true;
		case MENU_ALARM:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_ALARM, index);
				} else {
					requestWriteSettingsPermission(MENU_ALARM, index);

				}
			}
			return true;
		case MENU_SHARE:
			if (showShareOption) {
				// A share for a missing item or playlist shows an error toast and starts no
				// activity.
				String shareText = null;
				int textRes = 0;
				Intent intent = null;

				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						shareText = describeNowPlaying(item);

						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppSettings
											.getAppName(
													this,
													accentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						textRes = R.string.error_could_not_get_selected_item;
					}
				} else {
					textRes = R.string.error_no_playlist;
				}

				if (textRes != 0) {
					Toast.makeText(this, textRes, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}

			}
			return true;

		// Only cacheable, non-live items can be downloaded to play.
		case MENU_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null && item.isCacheable()
						&& !item.source.isLive()) {
					// A fresh request code per download keeps each track's play PendingIntent
					// distinct.
					int requestCode = RequestCodes.next();
					String title = item.title;

					// Build an intent that plays this item once it is downloaded.
					Intent intent = new Intent(
							"com.Music.CNCO.Offline.audio.action.PLAY", null,
							this, AudioService.class);
					// The play intent names the track index, player type 0, the playlist id, the
					// manager's action prefix and, when present, the title.
					intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", index);
					intent.putExtra(
							"com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						intent.putExtra(
								"com.Music.CNCO.Offline.extra.PLAYLIST_ID",
								playlist.id);
					}

					intent.putExtra(
							"com.Music.CNCO.Offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio565662_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.Music.CNCO.Offline.extra.TITLE", title);
					}

					// A PendingIntent for the manager's load intent travels with it as well.
					Intent loadIntent = Audio565662_PlaylistManager
							.getLoadIntent(this,
									"Audio565662_playlist.json");

					intent.putExtra(
							"com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(), loadIntent,
									0));

					// requestCode was taken from RequestCodes.next() above, so each
					// cached track gets its own play trigger. The trigger keeps this track's
					// index, title and playlist id instead of returning an older PendingIntent.
					PendingIntent triggerIntent = PendingIntent.getService(this,
							requestCode, intent, 0);

					if (triggerIntent != null) {
						// A bound cache service queues the download directly; otherwise the
						// service is started with a DOWNLOAD intent carrying the url and the play
						// trigger.
						if (cacheService != null) {
							// Enqueue the item and play it when downloading is
							// done.
							cacheService.enqueueDownload(item.url, false, true,
									triggerIntent);
						} else {
							// The AudioCacheService is not bound, so start it
							// with the download request.
							Intent launchIntent = new Intent(
									"com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							launchIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI",
									item.url);
							launchIntent.putExtra(
									"com.Music.CNCO.Offline.extra.AUTOPLAY",
									true);
							launchIntent.putExtra(
									"com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT",
									triggerIntent);
							startService(launchIntent);
						}
						// Leaves the switch and reaches the final return true.
						break;
					}

					// Reached only when no trigger PendingIntent could be made.
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;

		// Queues a plain download with autoplay off, through the bound service or a started one.
		case MENU_QUEUE_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null && item.isCacheable()
						&& !item.source.isLive()) {
					// queue an immediate download
					if (cacheService != null) {
						cacheService.download(item.url);
					} else {
						Intent launchIntent = new Intent(
								"com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						launchIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", item.url);
						launchIntent.putExtra(
								"com.Music.CNCO.Offline.extra.AUTOPLAY", false);
						startService(launchIntent);
					}
					return true;
				}
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound service; with it unbound, nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					cacheService.cancelDownload(item.url);
				}
			}
			return true;
		case MENU_PLAY:
		// Play and resume both start the track at this index.
		case MENU_RESUME:
			playTrackAt(index);
			break;

		case MENU_PAUSE:
			// We can only pause if the playlist is this playlist
			if (playbackService != null && playlist != null) {
				// canPause and canStop require the service's playlist to be this one and the
				// chosen row to be its current track.
				boolean canPause = playlist.isSamePlaylist(playbackService
						.getPlaylist()) && playlist.isCurrent(index);

				// Pause and stop act only when the service's playlist is ours and the track is its
				// current one.
				if (canPause) {
					playbackService.pendingIndex = 0;
					playbackService.setAutoPlay(false);
					Intent intent = new Intent(
							playbackService.getPauseAction(), null, this,
							playbackService.getClass());
					startService(intent);
				}
			}
			return true;
		case MENU_STOP:
			// We can only stop if the playlist is this playlist
			if (playbackService != null && playlist != null) {
				boolean canStop = playlist.isSamePlaylist(playbackService
						.getPlaylist()) && playlist.isCurrent(index);
				if (canStop) {
					playbackService.pendingIndex = 0;
					playbackService.setAutoPlay(false);
					Intent intent = new Intent(playbackService.getStopAction(),
							null, this, playbackService.getClass());
					startService(intent);
				}
			}
			return true;

		// Rewinding the current track of this playlist also seeks the service to 0; for any other
		// track only the stored cache progress is reset. The list is redrawn when progress
		// changed.
		case MENU_REWIND:
			if (playbackService != null && playlist != null) {
				boolean canPlay = playlist.isSamePlaylist(playbackService
						.getPlaylist()) && playlist.isCurrent(index);
				if (canPlay) {
					playbackService.pendingIndex = 0;
					playbackService.setAutoPlay(false);
					playbackService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(index), 0);
					}
					progressReset = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(index), 0);
					progressReset = true;
				}

				if (progressReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deletes the cached file through the bound service, or by starting the service with a
		// DELETE intent.
		case MENU_REMOVE_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteItem(item.url);
					} else {
						Intent launchIntent = new Intent(
								"com.Music.CNCO.Offline.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						launchIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", item.url);
						startService(launchIntent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and current track each time the activity leaves the
		// foreground.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused track's
	 * time blinks.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Next visibility for the blinker to apply; flipped on every tick.
	 */
	private boolean timeVisible = false;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going away for a configuration change; onPause clears the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is under way, so its presence alone signals
		// that on restore.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read only while the info dialog is showing; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// save the refresh spinner state
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read on every start, since the preference can change while the
		// activity is stopped.
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			Intent intent;
			// Start and/or bind to the audio service here.

			bindRequested = true;
			// Binds AudioService with a START intent and player type 0, and AudioCacheService,
			// both with BIND_AUTO_CREATE so each is created if needed.
			intent = new Intent("com.Music.CNCO.Offline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Registers for state, text, position, track and error broadcasts from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Music.CNCO.Offline.broadcast.STATE_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.Music.CNCO.Offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		// Receives the outcome of SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Music.CNCO.Offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		// Receives load, save, expand and error results from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		// Draws the idle state until the service connects and onServiceConnected draws again.
		refreshPlaybackUi();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the current playback
	 * state, off the main thread, and returns whether anything changed so the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground reaches everything through it.
		 */
		Audio565662 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean anyChanged = false;

			// With no playlist or no cache service, nothing is checked and the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				// isPersistentCacheEnabled decides whether downloaded files may count as present;
				// autoDownload decides whether QUEUED items are fetched here.
				boolean keepCacheOffline = CachePolicy.isPersistentCacheEnabled();
				// keepCacheOffline decides whether files found on disk count as downloaded;
				// downloadChecked decides whether queued items are fetched here.
				boolean downloadChecked = CachePolicy.autoDownload();

				// With the audio service bound, playback states are reconciled as well as files.
				if (activity.playbackService != null) {
					boolean playlistIsPlaying = activity.playlist
							.isSamePlaylist(activity.playbackService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is what each item is
					// compared with.
					AudioItem currentItem = playlistIsPlaying
							? activity.playbackService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentTrack = item.matches(currentItem);

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(url);
								// A kept item counts as downloaded only if offline caching is on
								// and its file still exists.
								if (cacheItem.keep) {
									// A kept item whose file is gone is no
									// longer downloaded.
									if (!(keepCacheOffline && activity
											.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService
												.setItemDownloaded(url, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCacheOffline && activity
											.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService
												.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(
												url, CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are fetched only when auto-download is on and the
								// item is cacheable and not live.
								if (downloadChecked
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.source.isLive()) {
										activity.cacheService
												.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playlistIsPlaying || !isCurrentTrack)) {
									// playback requested but stopped
									activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									// An item left in PLAYING or STREAMING that is no longer the
									// track being played is marked STOPPED.
									anyChanged = true;
								}
							}

							// The current track of this playlist mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (playlistIsPlaying && isCurrentTrack) {
								if (activity.playbackService.isPlaying()) {
									if (activity.playbackService.isStreaming()) {
										activity.cacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.playbackService.isPaused()) {
										// Neither playing nor paused: the item is left as it is
										// and not counted as a change.
										continue;
									}
									activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
								}
								anyChanged = true;
							}
						}
					}
				} else {
					// The audio service isn't bound, so only the downloaded
					// state of the items is checked.
					int count = activity.playlist.size();

					// Without the audio service, only the downloaded flags are checked against the
					// files.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(url);
								if (cacheItem.keep) {
									if (keepCacheOffline && activity
											.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(
											url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCacheOffline && activity
											.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService
												.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(
												url, CacheItem.CacheState.NONE);
									}
								}
								anyChanged = true;
							}
						}
					}
				}
			}

			// Boxed because this untyped AsyncTask returns Object.
			return new Boolean(anyChanged);
		}

		@Override
		protected void onPostExecute(Object object) {
			// The list is redrawn only when the task was not cancelled and something changed.
			Boolean needUpdate = (Boolean) object;

			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Needs both the blinker and the time label; the label starts out visible.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared with code outside this class, since it is not private.
	 */
	void stopBlinking() {
		// The label is made visible again, since the blinker may have stopped while it was hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Marks the track-info fetch finished and starts the info view at its top.
	void resetTrackInfo() {
		pendingTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	@Override
	protected void onStop() {
		// Teardown runs in the reverse order of onStart: save, cancel sync, unbind, unregister,
		// then drop cached views.
		super.onStop();

		// save our playlist now
		if (playlistExpandable && !Audio565662_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens even if only bindRequested is set, because bindService registers the
		// connection as soon as it is called.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are forgotten so the next start finds them again, and the spinner is stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void setContentView() {
		// Supplies the layout this activity uses.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists resume work: status EXPANDED starts expanding again, and SAVED
		// reloads if the saved copy is older than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			// Resume the correct action for the playlist, if any
			PlaylistStatus status = Audio565662_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// This refresh spinner lasts only so long as the playlist has not been
	// loaded.
	private void startRefreshSpinner() {
		// With the menu item present its action view is expanded now; otherwise refreshSpinning is
		// left true for onCreateOptionsMenu. For example, a call before the menu exists sets
		// refreshSpinning and the spinner starts when the menu is built.
		boolean needsSpinner = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needsSpinner = false;
		}

		refreshSpinning = needsSpinner;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Preference file for shuffle and repeat modes, separate from getPreferences, which holds the
	 * list position and current track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Music.CNCO.Offline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * valueOf returns a constant or throws, so result is null only when prefs is null; then the
	 * playlist, the service and OFF are tried in that order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			result = Playlist.RepeatMode.valueOf(name);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (playbackService != null) {
				result = playbackService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			result = Playlist.ShuffleMode.valueOf(name);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (playbackService != null) {
				result = playbackService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Saves the first fully visible row (-1 becomes 0) along with the playlist's player state and
	 * current index; commit writes at once.
	 */
	private void savePlaybackState() {
		// save the list scroll position
		// and current track and state (if non-null)
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPos == ListView.INVALID_POSITION) {
				firstPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstPos);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Indicates whether the current playlist is the one being played by the
	 * AudioService.
	 * @return true if they refer to the same playlist
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		if (playbackService != null && playlist != null) {
			result = playlist.isSamePlaylist(playbackService.getPlaylist());
		}

		return result;
	}

	/**
	 * Indicates whether the current device has telephony, or whether it is a
	 * wi-fi-only device such as a tablet. On a wi-fi-only device the option
	 * to set the phone's ringtone is not offered.
	 * 
	 * @return true unless the device reports no phone type
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A device with no TelephonyManager is treated as having telephony.
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}

		return result;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent activity is reachable only under the "material" theme.
		return themeHelper.hasTheme(this, "material");
	}

	/**
	 * Last toolbar colour applied to the controls bar.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int fontColor) {
		// -1 means no swatch colour, leaving the bar background as it was; the font colour is
		// applied either way, and -1 there falls back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		// The toolbar has changed, so update our text and control colors.
		applyToolbarTheme(fontColor);
	}

	/**
	 * statusText is set even when the view is missing, so the title can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The label is looked up on first use and cached afterwards.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use and rebinds the playlist later, restores the saved scroll
	 * row, then runs any pending autoplay once the service is available.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter;

		adapter = recyclerView.getAdapter();

		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio565662));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && playbackService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(playbackService
						.getPlaylist());

				// Starts only when the service is stopped, or paused on another playlist.
				if (playbackService.isStopped()
						|| (playbackService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				// The requested track is cleared even when playback was not started.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSamePlaylist(playbackService
						.getPlaylist());

				if (playbackService.isStopped()
						|| (playbackService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing to autoplay: returns early, leaving autoPlayFirst false as before.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Called when a metadata fetch ends, possibly off the main thread, so the dialog work is
	 * posted to the handler; the pending fetch state is cleared first.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcastText;

					removeDialog(DIALOG_TRACKLOADING);

					// With no stream info only the item's title is shown and the stream section
					// stays empty.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcastText = "";
					} else {
						String lineEnd = System.getProperty("line.separator");

						// The station name follows the title.
						if (info.getSongTitle().length() > 0) {
							// For example, title "Radio X" and song "Tune" become "Radio X", a
							// blank line, then "Tune", using the platform line separator.
							trackInfoTitle = item.title + lineEnd + lineEnd
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate.
						shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineEnd
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ lineEnd
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineEnd
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineEnd
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					}

					trackInfoShoutcast = shoutcastText;
					// These paths fill no artist, album or year, so refreshTrackInfo hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The dialog is shown with showingTrackInfo already set, so onPrepareDialog's
					// refreshTrackInfo fills it.
					showingTrackInfo = true;
					showDialog(Audio565662.DIALOG_TRACKINFO);
				}
			});
		}
	}

	// Context menu groups.
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu group ids; MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM also act as storage
	 * permission request codes and pending permission types.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACKINFO = 6;
	private static final int MENU_CACHE = 11;
	private static final int MENU_QUEUE_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_REMOVE_DOWNLOAD = 19;

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACKINFO:
			// Track info: the view is inflated again for each new dialog; OK and cancel both clear
			// showingTrackInfo.
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);

			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_TRACKLOADING:
			// An indeterminate progress dialog; cancelling it stops the pending task and removes
			// the dialog.
			ProgressDialog pbar = new ProgressDialog(this);

			pbar.setMessage(getString(R.string.getting_track_info));
			pbar.setIndeterminate(true);
			pbar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_TRACKLOADING);
					}
				}
			});

			dialog = pbar;

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// The info dialog is refilled on every show, so a dialog reused after recreation gets the
		// restored texts.
		case Audio565662.DIALOG_TRACKINFO:
			refreshTrackInfo();
			break;

		case Audio565662.DIALOG_TRACKLOADING:
			// Each showing of the loading dialog starts a fetch for pendingTrackItem.
			AudioItem item = pendingTrackItem;

			if (item != null) {
				// Live streams and files use different metadata tasks.
				if (item.source.isLive()) {
					// A live stream is queried unless its url is the last one recorded as failed,
					// in which case the empty info is shown at once.
					if (isNewFailedUrl(item.url)) {
						pendingTrackItem = item;

						Audio565662PlaylistCallback callback = new Audio565662PlaylistCallback(
								this, item);
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(item.url);
					} else {
						// Just show that we don't have metadata for this one.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;

					TrackInfoListener callback = new Audio565662TrackInfoListener(this, item);

					// Assets are opened from the playlist folder when one is set: folder "music"
					// and url "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;
						try {
							String url = item.url;
							String folder = playlist.folder;
							String assetName = (folder != null && !""
									.equals(folder)) ? folder + "/" + url : url;
							AssetFileDescriptor afd = getAssets()
									.openFd(assetName);

							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened the fetch is abandoned and a
							// runnable is posted to show the dialog anyway.
							pendingTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Audio565662ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Other files are queried by url.
						StreamMetadataTask task = new StreamMetadataTask(
								callback);
						pendingTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// The track is gone, so dismiss the progress indicator.
				if (handler != null) {
					// No pending item means nothing to fetch: the progress dialog is dismissed
					// and an error toast shown.
					handler.post(new Audio565662TrackInfoErrorRunnable(this));
				}
			}

			break;
		}
	}

	// Fills the track-info dialog's views from the trackInfo* fields.
	void refreshTrackInfo() {
		TextView textView;

		// Each section's heading, divider and text show only when that text is non-empty, and are
		// GONE otherwise.
		if (showingTrackInfo && trackInfoView != null) {
			textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text instead.
				textView.setText((trackInfoTitle != null && trackInfoTitle
						.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView
					.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading
							.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = trackInfoView
					.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView
					.findViewById(R.id.year_heading);
			View yearLine = trackInfoView
					.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading
							.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading
							.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine
							.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// restore the scroll position (posted, so the layout is done first)
					final ScrollView sv = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout, when the text has its height.
					if (sv != null) {
						sv.post(new Runnable() { @Override public void run() { sv.scrollTo(0, trackInfoScrollY); } });
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon in the inactive colour; SHUFFLE keeps the current
	 * icon and uses the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists, redraws the indicator, stores
	 * the mode and shows msg when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			// Our playlist is shuffled when shuffle is turned on. The service's playlist is
			// reshuffled only when hasSameOrder reports it differs from ours.
			playlist.shuffleMode = mode;

			// if shuffle is on, we will need to shuffle the content.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pbPlaylist = null;

		if (playbackService != null) {
			pbPlaylist = playbackService.getPlaylist();
		}

		// The service's playlist is reshuffled only when its order differs from the local one, or
		// when there is no local playlist.
		if (pbPlaylist != null) {
			pbPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !pbPlaylist
							.hasSameOrder(playlist))) {
				pbPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// Persisted so getShuffleMode returns it on later starts.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use different icons and both end in the active colour; OFF uses the
	 * repeat icon in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		int color;

		if (view != null) {
			switch (mode) {
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				color = ThemeUtils.resolveColor(this,
						R.attr.colorPrimary);
				view.setColorFilter(color);
				color = activeColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				color = inactiveColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the new mode first, then the local playlist, the indicator and the stored
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		SharedPreferences prefs;

		if (playbackService != null) {
			playbackService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Builds the "listening to" text for an item: its title with artist,
	 * album and year in parentheses where known, followed by its url if the
	 * item is shareable.
	 * 
	 * @param item
	 *            the audio item, may be null.
	 * @return the formatted "listening to" string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// start with the title. Share (artist, album, year).
				if (haveArtist || haveAlbum || haveYear) {
					// For example, title "Song", artist "A", no album and year "1999" give "Song
					// (A, 1999)".
					nowPlaying = item.title + " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = item.title;
				}

				// A web url is added after the text, separated by a space.
				if (item.hasWebUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				nowPlaying = item.url;
			}
		}
		// An empty description stays empty so callers can fall back to other text.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Needs mounted external storage, a valid track that is not a live stream and, for ringtones,
	 * telephony; otherwise it shows a toast naming what blocked it.
	 */
	private void startSetSound(int trackIndex, int soundType) {
		boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());

		if (isExternalStorageMounted) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() == false
								&& soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type, and reports back through SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes are MENU_* groups; an empty grant array counts as a denial, and the
		// pending request is cleared in every case.
		switch (requestCode) {
		case MENU_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the manager for the saved playlist file no older than maxAge ms; it answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent(
				"com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.LOAD", null, this,
				Audio565662_PlaylistManager.class);
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565662_playlist.json");
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds an empty playlist with the stored modes and the class name as id, passes it to the
	 * manager through setCurrentPlaylist before the service starts, and sends the track arrays by
	 * resource id with saving after expanding switched on.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio565662_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio565662/playlist_1005917_532887_565662";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// Hand the new playlist to the playlist manager.
		Audio565662_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio565662_track_files);
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio565662_track_titles);
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio565662_track_descriptions);
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio565662_track_types);

		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565662_playlist.json");

		// save the playlist after expanding and loading
		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
		startRefreshSpinner();
	}

	/**
	 * The playlist must be handed to the manager before the SAVE intent is sent, because the
	 * manager reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.Music.CNCO.Offline.Audio565662.PlaylistManager.action.SAVE", null, this,
				Audio565662_PlaylistManager.class);

		intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565662_playlist.json");

		// Set the playlist to be saved.
		Audio565662_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the current
	// track selected if the service is already playing the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different but matching playlist, the new playlist takes over its
		// current track; a playlist that does not match is not given to the service.
		if (playbackService != null && newPlaylist != null) {
			Playlist pbPlaylist = playbackService.getPlaylist();
			if (pbPlaylist != null) {
				Playlist.prepareCompare();
				// prepareCompare runs before isEqualTo each time they are called together.
				if (!pbPlaylist.isEqualTo(playlist)) {
					if (!pbPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is used when it still points at the item being played;
					// otherwise the item is searched for in the new list by item, then by url. For
					// example, a playing "b.mp3" at index 4 that now sits at index 2 sets the
					// current index to 2.
					int index = pbPlaylist.getCurrentIndex();

					if (index == -1
							|| !AudioItem.sameTrack(pbPlaylist.getItem(index),
									playbackService.getCurrentItem())) {
						AudioItem current = playbackService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the list draws the row in its current state.
				newPlaylist.playerState = playbackService.getPlaybackState();
			}

			playbackService.setPlaylist(newPlaylist);
			playbackService.pendingIndex = 0;
		}
	}

	/**
	 * Moves the local cursor, then has the service play that index when the adapter has the item
	 * and the service is available.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index)
				: null;

		if (item != null && playbackService != null) {
			playbackService.setPlaylist(playlist);

			// submit a requested intent for playing the playlist
			// starting at index.
			playbackService.pendingIndex = 0;
			// Autoplay is switched off and the index sent explicitly in the play intent instead.
			playbackService.setAutoPlay(false);
			Intent intent = new Intent(playbackService.getPlayAction(),
					null, this, playbackService.getClass());
			intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", index);
			startService(intent);

			// Make sure to reset the progress bar track title
			trackTitleView = null;

			// Bind with the audio service so we can update the progress bar
			if (!serviceBound) {
				// With no connection yet, the play intent also serves to bind, so
				// onServiceConnected draws the controls.
				bindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Turns audio service broadcasts into control updates, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// these actions only matter while this playlist is playing.
			if (isPlayingThisPlaylist() == false)
				return;

			// The state extra is a PlaybackState name, parsed with valueOf.
			if ("com.Music.CNCO.Offline.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.Music.CNCO.Offline.extra.STATE");

				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(playbackState);
				switch (state) {
				case Preparing:
					if (playbackService != null) {
						setTrackTitle(playbackService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					break;
				case Playing:
					// Playing goes through refreshPlaybackUi, which also restarts the progress
					// updater.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);

					stopBlinking();

					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						startBlinking();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so the current row's icon follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.Music.CNCO.Offline.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}

				return;
			}

			if ("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Music.CNCO.Offline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; with the service stopped, other
				// text is blanked unless the title is already the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (playbackService != null
						&& playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
				}
				setTrackTitle(text);

				return;
			}

			// Track changes are taken in silence; state broadcasts do the redrawing.
			if ("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED".equals(action)) {

				return;
			}

			// An error message replaces the track title.
			if ("com.Music.CNCO.Offline.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.Music.CNCO.Offline.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}

				return;
			}
		}
	}

	/**
	 * Adopts playlists produced by the manager and keeps the refresh spinner in step with
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Reattach the service if it has no playlist or plays this one.
				boolean isPlaying = playbackService != null
						&& (playbackService.getPlaylist() == null || playbackService
								.getPlaylist().isSamePlaylist(playlist));
				// isPlaying is worked out against the old playlist before it is replaced; the
				// stored modes are read so the new playlist keeps them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio565662_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Keep the current repeat and shuffle settings.
					playlist = newPlaylist;
					// The manager's playlist carries its own modes, which are overwritten with the
					// stored ones.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved again in the manager's file.
					savePlaylist();

					if (isPlaying) {
						playbackService.setPlaylist(playlist);
						playbackService.pendingIndex = 0;
					}

					refreshPlaybackUi();

					// A paused track from the newly loaded playlist starts the time label
					// blinking.
					if (playbackService != null && isPlayingThisPlaylist()
							&& playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							startBlinking();
						}
					}
				}

				return;
			}

			if ("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was usable, so the playlist is built from the resource arrays.
				expandPlaylist();

				return;
			}

			if ("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = playbackService != null
						&& (playbackService.getPlaylist() == null || playbackService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio565662_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Keep the current repeat and shuffle settings.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// No save here: the expand request already asked the manager to save.
					if (isPlaying) {
						playbackService.setPlaylist(playlist);
						playbackService.pendingIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();

				return;
			}

			if ("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.Music.CNCO.Offline.Audio565662.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					// Only an expanding error stops the spinner; saving and loading errors change
					// nothing here.
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}

				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The type defaults to 1, which is RingtoneManager.TYPE_RINGTONE, and names the sound
			// in either toast.
			int type = intent.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 1);

			if ("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(Audio565662.this, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if ("com.Music.CNCO.Offline.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio565662.this, getString(R.string.unable_to_set_sound, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
		}

	}

	/**
	 * Accepts every intent and does nothing with it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name, for example TYPE_ALARM to alarm_sound; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId;

		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resourceId);
	}
}
