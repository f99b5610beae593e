/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by sending intents to a bound
 * AudioService, while local broadcasts from that service update the control bar. onStart binds the
 * audio and cache services and registers three receivers; onStop unbinds and unregisters them, so
 * the receivers exist only between those two calls. A fixed playlist is built at once from
 * resource arrays; an expandable one is requested from Audio565670_PlaylistManager, and
 * PlaylistManagerReceiver installs it when it arrives. Shuffle and repeat choices live in shared
 * preferences and are applied to both the local and the service playlist. Row context menus set
 * sounds through SetRingtoneService after permission checks, share text, manage cached downloads,
 * and fetch track metadata in background tasks shown through two managed dialogs.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own adapter listener: onItemClick plays a tapped row, and onCreateTrackMenu
 * builds the per-row context menu whose choices come back through onContextItemSelected.
 */
public class Audio565670 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Shared by all instances. isParentReachable asks it whether this activity uses the material
     * theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;

    /**
     * Background color for the music controls, taken from the vibrant swatch in
     * onToolbarSwatchReady. It is written only when that swatch is not -1.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved, and onCreate then reads it from AppSettings. It is passed to
     * AppSettings.getAppName when building fallback share text. The onToolbarSwatchReady parameter
     * of the same name shadows this field and does not change it.
     */
    int accentColor = -1;

    // broadcast receivers and services
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while registered. onStart creates and registers it when
     * the field is null, and onStop unregisters it and sets it back to null, so a second onStart
     * cannot register it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate. All three receivers register through it, so only broadcasts sent
     * inside this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI elements
    private SeekBar seekBar;
    /**
     * Set once in onCreate. playTrackAt, the receivers, the context menu handlers and
     * CacheSyncTask reach the PlaylistAdapter through it.
     */
    protected RecyclerView recycler;
    /**
     * Also used to read the first fully visible row, which is saved as listIndex and scrolled back
     * to in setupPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found lazily by setTrackTitle. playTrackAt and onStop set it to null so the next update
     * looks it up again, and updatePlaybackUi treats null as a reason to refetch the now-playing
     * text.
     */
    private TextView trackTitleView;      // widget displaying the track title or status text

    /**
     * Play and pause are never both visible. updatePlayPauseButtons shows pause only while the
     * service is playing this screen's playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // player state
    private String statusText;

    // playlist
    private Playlist playlist;
    /**
     * When true, the next service connection, or a setupPlaylistAdapter call made with a service
     * present, starts track 0. It is cleared once that happens, and also when an auto-play track
     * is started in its place.
     */
    private boolean pendingRefresh;

    /**
     * Set true when the framework asks for a non-configuration instance, and reset in each
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Both start at the same value and are replaced by applyThemeColors. That method derives the
     * inactive color from the toolbar theme's secondary text color.
     */
    private int activeIconColor = 0xDFFFFFFF; // used to color most icons
    private int inactiveIconColor = 0xDFFFFFFF; // used to color shuffle and repeat icons

    // Pending ringtone operation when permission is being requested
    private int pendingRingtoneType = -1; // permission request code (1, 2 or 3) or -1 if none
    /**
     * The type and the track index are set together and reset together to -1 once the sound is
     * set, the request is declined or cancelled, or a permission result arrives. Types 1, 2 and 3
     * are this class's own codes for ringtone, notification and alarm, not RingtoneManager
     * constants.
     */
    private int pendingTrackIndex = -1;   // Track index for pending ringtone operation

    // menu group IDs for the track context menus
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In the row context menu, the item id carries the row position and the group id carries one
     * of these actions; onContextItemSelected switches on the group. onCreateTrackMenu adds only
     * the ringtone, notification, alarm, share and track info groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The cache, play, resume, pause, stop, rewind and delete groups have handlers in
     * onContextItemSelected but are not added by onCreateTrackMenu.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    // ringtone / notification / alarm / share menu features
    private boolean ringtoneEnabled = true;
    /**
     * Each of ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled controls both
     * whether its row menu entry is added and whether selecting it does anything. shareMenuEnabled
     * instead controls the share action in the toolbar.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // blinking current time while paused
    private boolean blinkVisible = false;
    /**
     * The Blinker runs this runnable; each run flips currentTimeView between shown and hidden, so
     * the elapsed time flashes while paused. Nothing happens until currentTimeView has been looked
     * up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first run hides the time and the second run
                // shows it again. stopTimeBlink forces the view back to visible whatever the
                // phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // UI updates
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service: each run copies the position to the seek bar and the time label. A
     * position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts only while playing, so the loop ends by itself on pause or stop.
                        // updatePlaybackUi starts it again when playback resumes.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display as read in onCreate; it stays -1 when there is no display.
     */
    private int displayRotation = -1;

    // auto play
    private int autoPlayTrack = -1;

    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheServiceConnection and cleared in onStop after unbinding. cacheObserver is
     * dropped when the cache service disconnects.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheObserver;

    // service connection and binder
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, the method takes the service from the binder, refreshes the controls, and
        // restarts the pause blink if the service is paused on this playlist. It then reconciles
        // playlists. An empty service playlist is replaced by this screen's playlist. A service
        // playlist that isSamePlaylist with ours replaces our field, so screen and service share
        // one object and the adapter shows the service's state.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceRef. If get() yields null,
            // audioService stays null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // if there was no playlist or it was empty, assign the current playlist
                    audioService.setPlaylist(playlist);
                    // Handing over the list does not start it, because auto play is turned off;
                    // pendingIndex 0 means the start of a track.
                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // if the new playlist is the same one we're using, update
                    // the running playlist to the one from the service
                    playlist = newPlaylist;
                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must show the service's object too, or row states would come
                    // from a list the service no longer updates.
                    PlaylistAdapter adapter = (PlaylistAdapter)(recycler.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // An AutoPlayTrack extra wins over a pending refresh. Both are cleared afterwards,
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // auto play specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // start playing the first track because we did a refresh
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators read the saved preferences, so they are refreshed on every connect
            // whether or not a playlist exists.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache connection selects audio_cache.dat as the cache file and merges entries from
     * Audio565670_cache.dat. It then starts a CacheSyncTask that reconciles every playlist track's
     * cache record with the files and with playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio565670_cache.dat");
            // Each connection starts a new task, and onStop cancels it. activity must be set
            // before execute, because doInBackground reaches the playlist and both services only
            // through that field.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio565670.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // cacheObserver is dropped together with the connection.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    /**
     * Null until the first onServiceConnected, and null again after onDestroy. Almost every use is
     * null-checked.
     */
    private AudioService audioService;

    // dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs of the two managed dialogs. Showing DIALOG_PROGRESS starts the metadata fetch in
     * onPrepareDialog, and the fetched result later opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_PROGRESS = 3;
    /**
     * Inflated each time onCreateDialog builds the track info dialog. refreshTrackInfo fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track whose information is being fetched; non-null means a fetch is requested or running. It
     * is saved as a parcelable, so onCreate can treat the fetch as still pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the info view. It is saved across recreation and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of each section of the info dialog. All are saved and
     * restored, and a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled. It decides whether
     * refreshTrackInfo fills the view and whether onCreate loads the playlist with no age limit.
     */
    boolean showingTrackInfo;

    // Toast that we re-use
    private Toast toast = null;

    // Progress indicator support
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a refresh indicator requested before the options menu existed;
     * onCreateOptionsMenu shows it once the menu item exists. needRefreshAction decides whether
     * the menu keeps its refresh action at all.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    // Async track info metadata task
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose metadata fetch failed, saved under LastBad7Html. Being
     * volatile, a write made off the main thread is seen by isNewFailedUrl.
     */
    volatile String lastFailedUrl;

    /**
     * statusText is recorded even when the view cannot be found. That way the text survives
     * recreation through onSaveInstanceState, and the receivers can compare against it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)Audio565670.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the other setters; totalTimeView is kept after the first successful
     * find.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)Audio565670.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * currentTimeView is also the view the blinker toggles, so blinking can start only after this
     * lookup has succeeded once.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)Audio565670.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView exists. Otherwise it stops the blinker and leaves the
     * time visible, whichever phase the blink was in.
     */
    void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Marks the track-info fetch finished and starts the info view at its top.
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Started on Paused and on connecting to a paused service; stopped on every other playback
     * state.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used for the Stopped state: progress 0 and 0:00, without changing the total time or whether
     * the bar is enabled.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both modes come from preferences first, so the icons follow the saved choice rather than a
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * onCreate builds the controls and the list, restores track-info and status state, then
     * obtains a playlist. A fixed playlist is built at once from resource arrays. An expandable
     * one is requested from the playlist manager service and arrives later through
     * PlaylistManagerReceiver. When the manager is already busy, no request is sent and only the
     * refresh indicator is shown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565670_activity_title);

        // inflate music controls
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout file instead of
            // giving it a new one. If inflation yields nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set up music control callbacks and listeners
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle, repeat and stop all route to onClick, which switches on the view
        // id.
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleToggle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }
        View stopView = this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setOnClickListener(this);
        }

        // set up RecyclerView
        recycler = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so adapter updates skip a full
        // relayout.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the field as unset, so only the first onCreate of an instance reads
        // AppSettings.
        if (accentColor == -1) {
            accentColor = AppSettings.getAccentColor(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // Restoring state: a saved pendingItem means a fetch was in flight, which also counts as
        // pending track info even if the dialog was not showing yet.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Read under the same key that onSaveInstanceState writes.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

            // Restoring statusText through setTrackTitle puts the saved text back on screen before
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // The restored flag may be replaced just below when the manager is idle.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing. A value of 0 or more is played once, by
            // onServiceConnected or setupPlaylistAdapter, whichever first finds both a playlist
            // and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Create the playlist from the track info arrays,
        // or load or expand the playlist if it doesn't exist
        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is made here, and
        // PlaylistManagerReceiver, registered in onStart, handles its broadcasts.
        if (!Audio565670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio565670_track_types,
                    R.array.Audio565670_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh action in the toolbar.
                needRefreshAction = true;

                // load immediately if the track info was showing, otherwise accept a saved
                // playlist up to one day old
                this.loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The same path, id and expand mode are used by expandPlaylist, so both routes
                // describe one playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio565670/playlist_1005917_532887_565670";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio565670_track_files,
                        R.array.Audio565670_track_titles,
                        R.array.Audio565670_track_descriptions,
                        R.array.Audio565670_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, which is also sent as PLAYLIST_ID in
                // download play intents.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                this.setupPlaylistAdapter();
            }
        } else {
            // Only a fresh start computes expandability here. A recreated instance already
            // restored it and needRefreshAction from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio565670_track_types,
                        R.array.Audio565670_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the indicator; a running load does not.
            if (Audio565670_PlaylistManager.isExpanding(this)) {
                // start the progress indicator in the action bar
                showRefreshIndicator();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load advertisement if content ad layout exists
        AdManager.loadInto(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get the display rotation
        final WindowManager wm =
                (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept in displayRotation; a missing display leaves it at -1.
            displayRotation = display.getRotation();
        }

        // Set colors
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    // Lifecycle

    private void savePlaylistState() {
        // Stores the first fully visible row, the playlist's player state name and its current
        // index in this activity's own preferences. NO_POSITION, returned for an empty list or
        // when no row is fully visible, is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs on every pause, so the list position is captured even when the activity is not
     * destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance, which the
        // framework calls after onPause during a configuration change.
        retainingInstance = false;
    }

    /**
     * Cancels a metadata fetch that is still running and drops the service reference. The binding
     * itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; the flag holds until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the fetch in progress, the last failing URL, the dialog
     * texts and scroll offset, the toolbar refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Put only while a fetch is pending, so a missing key reads back as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is left out, and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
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
     * Before API 23 no runtime write-settings check exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check whether we can write system settings for ringtone, notification, and alarm
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    // True unless the device reports that it has no phone
    private boolean hasPhone() {
        final TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used. canWriteSettings is checked
     * again, and the pending pair resumes setRingtoneWithPermission, which may in turn ask for
     * storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // permission was granted, proceed with ringtone
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        // Both pending values must still be set; a declined or cancelled dialog
                        // would have reset them to -1.
                        setRingtoneWithPermission(pendingRingtoneType,
                                pendingTrackIndex);
                    }
                } else {
                    // permission was not granted
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * isPlaying alone is not enough. If the service plays another playlist,
     * isPlayingCurrentPlaylist is false, so this screen keeps showing play and hides pause.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and gives it the new playlist on later calls. It then
     * scrolls to the saved listIndex and, with a service present, starts an auto-play or refresh
     * track. Playback starts only when the service is stopped, or paused on some other playlist,
     * so a track already playing or paused on this list is not restarted.
     */
    private void setupPlaylistAdapter() {
        if (recycler == null) { // not ready yet
            return;
        }
        if (recycler.getAdapter() == null) {
            // The activity serves as context and as both the item-click and the track-menu
            // listener.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio565670));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recycler.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position if needed (using generic preferences)
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // auto-play specified track index if necessary or after a refresh
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Computed before playTrackAt changes the service's playlist.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The auto-play request is used up even when the service's state did not allow
                // starting it.
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                // start playing the first track because we did a refresh
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return; // do not reset pendingRefresh
            }
            // Reached only after the auto-play or refresh case was handled.
            pendingRefresh = false;
        }
    }

    // Animation for refresh indicator
    private void showRefreshIndicator() {
        // If the menu item does not exist yet, progressWhenReady remembers the request, and
        // onCreateOptionsMenu calls this again once refreshMenuItem is found.
        boolean wasUninitialized = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            wasUninitialized = false;
        }
        progressWhenReady = wasUninitialized;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not show progress again.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True when the track arrays need the playlist manager to build the list. It chooses between
     * loading and building in onCreate, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Settings
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, shared by every activity that opens the same name.
        // getPreferences, used for listIndex, is private to this activity class.
        return this.getSharedPreferences("com.Music.CNCO.Offline.AudioActivity",
                MODE_PRIVATE);
    }

    private void savePlaylist() {
        // The playlist itself reaches the manager through the static setCurrentPlaylist call; the
        // intent carries only the JSON file name.
        Intent intent = new Intent("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.SAVE", null,
                                   this, Audio565670_PlaylistManager.class);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565670_playlist.json");
        Audio565670_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * PLAYLIST_MODE defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException on an
     * unknown stored name. valueOf never returns null, so the fallback to the playlist, then the
     * service, then SEQUENTIAL runs only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same shape as getShuffleMode: REPEAT_MODE defaults to OFF, and the fallbacks run only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Receiver for service-to-activity broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from AudioService broadcasts. Every broadcast is dropped unless
         * the service is playing this screen's playlist, so news about another list never changes
         * this screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // make sure update is for the playlist we are currently playing
                return;
            }

            if ("com.Music.CNCO.Offline.broadcast.STATE_CHANGED".equals(action)) {
                // Change in playback state
                final String stateName = intent.getStringExtra("com.Music.CNCO.Offline.extra.STATE");
                // valueOf throws when the STATE extra is missing or is not a known state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            // truncate status text if it's anything but the
                            // "No Track" indicator
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows pause and resets the time to 0:00, before the
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing reads duration and position through updatePlaybackUi, which also
                    // restarts the once-a-second seekUpdater loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused leaves the seek position as it is and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar position
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int seekPosition = intent.getIntExtra(
                            "com.Music.CNCO.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Update now playing text (title or status)
                String nowPlayingText = intent.getStringExtra(
                        "com.Music.CNCO.Offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the No Track string. While stopped, new text is blanked
                // unless the title already reads No Track. Example: stopped with "Song" showing,
                // an incoming "Other" becomes ""; with No Track showing, "Other" is displayed.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    // replace with "No Track" indicator
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                    // truncate status text if it's anything but the
                    // "No Track" indicator
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
            } else if ("com.Music.CNCO.Offline.broadcast.ERROR".equals(action)) {
                // A null message keeps the current title; any other message replaces it.
                final String message = intent.getStringExtra("com.Music.CNCO.Offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receiver for ringtone setting service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Turns SetRingtoneService results into toasts. A missing type extra defaults to 1, the
         * value of RingtoneManager.TYPE_RINGTONE, and getTypeLabel throws on a type it does not
         * know.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final int type = intent.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 1);

            if ("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getTypeLabel(type)));
            } else if ("com.Music.CNCO.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getTypeLabel(type)));
            }
        }
    }

    // Receiver for audio cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Builds share text for one item: the title, then artist, album and year joined by ", " inside
     * parentheses, then the URL for web items. Without a title, the URL alone is used. Example:
     * title "Intro", artist "X", album "A", no year gives "Intro (X, A)". The result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                final boolean hasArtist = item.artist != null && item.artist.length() > 0;
                final boolean hasAlbum = item.album != null && item.album.length() > 0;
                final boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    final StringBuilder sb = new StringBuilder(nowPlayingText);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(item.artist);
                        if (hasAlbum) {
                            sb.append(", ").append(item.album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(item.year);
                        }
                    } else if (hasAlbum) {
                        sb.append(item.album);
                        if (hasYear) {
                            sb.append(", ").append(item.year);
                        }
                    } else if (hasYear) {
                        sb.append(item.year);
                    }
                    sb.append(")");
                    nowPlayingText = sb.toString();
                }
                // The URL is appended after a space only for web items; an untitled item uses its
                // URL without that check.
                if (item.hasWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    // no title, use the URL
                    nowPlayingText = item.url;
                }
            }
        }
        // wrap with R.string.listening_to format; empty text stays empty
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist as this screen's. Most UI
     * updates and receivers are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False without the cache service, or with a null or empty file name. Otherwise it checks the
     * filesystem at the path the service gives for that name. CacheSyncTask calls it off the main
     * thread.
     */
    private boolean isCachedFileExisting(final String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Moves the playlist's current index first, then hands the whole playlist to the service and
     * starts its play action with TRACK_INDEX. Nothing starts when there is no adapter item at
     * that index or no service. If the service is not bound yet, the same intent is used to bind,
     * and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter's item, not the playlist's, decides whether the index can be played.
        final PlaylistAdapter adapter = (PlaylistAdapter)(recycler.getAdapter());
        final AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // update the service's playlist and set it to start at the specified item
                audioService.setPlaylist(playlist);
                audioService.pendingIndex = 0; // always start at beginning of track
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                // look up the title view again on next update
                trackTitleView = null;

                // If we weren't bound, update controls when we are, otherwise update them now
                if (!serviceBound) {
                    // serviceBinding keeps onStart from binding a second time before the
                    // connection arrives.
                    serviceBinding = true;
                    this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Redraws the whole control bar from the service. With the service on this playlist, it
     * enables seeking, copies duration, position and times, fills an unset title, starts
     * seekUpdater while playing, and installs the seek listener. In every other case it disables
     * the bar, zeroes both times, shows No Track, stops the blink and redraws the rows.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0, and the time labels are not touched.
                if (audioService.hasTrack()) {
                    // get duration from service and start ticker updates
                    seekBar.setMax(audioService.getDuration());

                    // get Now Playing text if it is not set
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Fills the title only when none has been shown or it reads No Track, so
                        // an error or status text already showing is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getPosition();
                    // getPosition and getDuration return -1 for an unknown value, which shows as
                    // 0:00.
                    String curTimeText = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        curTimeText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(curTimeText);
                    final int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second loop; seekUpdater stops reposting once playback
                        // stops.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Programmatic setProgress calls from the ticker and from broadcasts also reach
                // this listener, but with fromUser false, so only drags seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                        // change player seek position if change from user interaction
                        if (fromUser  && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service is on another list,
                            // in which case no seek is sent.
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // audioService is non-null here, checked at the top of this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // all item progress values changed to reflect that nothing is
                // running any more
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop send service intents. Prev and next move the
     * service when it plays this list; otherwise they only move the local playlist's current index
     * and redraw the rows, without starting playback. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service before starting, and
                        // asks for the playlist's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0; // always start at beginning of track

                        final Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0x00);
                        this.startService(intent);
                    }
                    break;

                case R.id.pause:
                    // Pause
                    if (audioService != null) {
                        // Pause and stop act on whatever the service is playing; the playlist is
                        // not checked.
                        final Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case R.id.stop:
                    // Stop
                    if (audioService != null) {
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Previous item
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    } else if (playlist != null) {
                        // With no service on this list, only the highlighted current index moves.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Next item
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent = new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat: {
                    // Cycle through repeat modes
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each press moves one step, and the toast names the new mode.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist. The service list is reshuffled only when hasSameOrder reports an order different
     * from the local one. The icon, the PLAYLIST_MODE preference and an optional toast follow.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Set shuffle mode in running playlist if it exists
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // set in service playlist if it exists
        Playlist listToChange =
            (audioService != null) ?
            audioService.getPlaylist() : null;
        if (listToChange != null) {
            listToChange.shuffleMode = mode;
            // With no local playlist, the service's list is always reshuffled for SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ||
                            !listToChange.hasSameOrder(playlist))) {
                listToChange.shuffle();
            }
        }
        // also set in preferences
        updateShuffleIndicator(mode);
        // Stored under the same key getShuffleMode reads, so every later read follows this choice.
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * playlist's field. The local playlist field, the icon, the REPEAT_MODE preference and the
     * toast follow. Menu callers pass a null message, which skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // set in service if it exists
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // set in running playlist if it exists
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // also set in preferences
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is created once and reused, so each new message replaces the text of the
     * previous one.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the inactive color. SHUFFLE keeps the
     * current drawable and tints it with the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the repeat icon in the inactive color. ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS shows the repeat icon; both use the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Binds to AudioService with its START action and to AudioCacheService, registers the three
     * receivers that are not yet registered, then redraws the controls. BIND_AUTO_CREATE creates
     * each service if needed, and the connection callbacks finish the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the preferred player type for this activity
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when a bind is already in progress or complete; onStop clears both flags.
        if (!serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Music.CNCO.Offline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0x00);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is tracked only by cacheServiceBound, which becomes true in its
        // connection callback.
        if (!cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver for service update broadcasts (state
        // changed, seek time changed, etc.)
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.Music.CNCO.Offline.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                    "com.Music.CNCO.Offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.Music.CNCO.Offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction(
                    "com.Music.CNCO.Offline.broadcast.ERROR");
            // An intent with no categories matches a filter whatever categories the filter lists,
            // so adding DEFAULT does not exclude senders that set none.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // register broadcast receiver for ringtone generation events
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.Music.CNCO.Offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        // register broadcast receiver for playlist-related events
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter(
                    "com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction(
                    "com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction(
                    "com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction(
                    "com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction(
                    "com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        // Draws the controls from whatever service reference the instance still holds; the
        // connection callback draws them again once bound.
        updatePlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme checker reports the material theme.
        return themeChecker.hasTheme(this, "material");
    }

    /**
     * The candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio565670_activity_title);
    }

    /**
     * Layout set by the base class. onCreate later finds the music controls stub, the list and the
     * ad container inside it.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Hand the given playlist to the service, carrying over the current track
    // from the service's playlist when both are the same list
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Carries the playing track into the new list. Callers assign the field before calling, so
        // playlist and newPlaylist are the same object here. A service list that is a different
        // playlist makes the method return without changes. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service's list already equals the new one, only the player state is
                // copied over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index 3 holds another track than getCurrentItem,
                    // so the item is searched in the new list, first as an item and then by URL.
                    // Found at 5, the index becomes 5; not found, it becomes -1 and the new list's
                    // index is left unchanged.
                    if (playIndex == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(playIndex),
                                    audioService.getCurrentItem())) {
                        // the index wasn't set or it didn't match the current
                        // service item, look the item up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                // The URL lookup catches an item that changed other fields between
                                // loads.
                                playIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // Set current index in the new playlist
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // preserve the old player state
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // pendingIndex 0 makes the service start any track from its beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingIndex = 0;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with the saved shuffle and repeat modes. NOT_LOADED falls back to expanding. EXPANDED and
     * ERROR_EXPANDING end the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced. After replacement,
                // isSamePlaylist would compare against the new list. A service with no playlist
                // also counts as playing this one.
                final boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // user preferences for shuffle and repeat mode
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The saved preferences override whatever modes the loaded playlist carried.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio565670_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replaces the screen's playlist object; the adapter and service are switched
                    // to it below.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already install the list on the service; the
                    // playingThisPlaylist step below installs it again for a service that was on
                    // this list.
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved right back through the manager. EXPANDED does not
                    // save here, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                    // Only LOADED redraws the controls and restarts the blink; EXPANDED leaves
                    // them as they are.
                    updatePlaybackUi();
                    // blink if we are paused
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that produced no playlist falls back to building it again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sequence as LOADED, but without saving, redrawing the controls or
                // restarting the blink.
                final boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // user preferences for shuffle and repeat mode
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio565670_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                }

                // stop the progress indicator
                hideRefreshIndicator();
            } else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.Music.CNCO.Offline.Audio565670.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING changes the screen; load and save errors are ignored.
                // valueOf throws when STATUS holds an unknown name.
                final String stateName = intent
                        .getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop the progress indicator
                            hideRefreshIndicator();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the options, pins the share action when it is enabled, and keeps refresh only for
     * expandable playlists. refreshMenuItem is captured here, so a deferred showRefreshIndicator
     * can finally run.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action, refreshMenuItem is null and showRefreshIndicator can only
        // record progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left unhandled go to the base class. The two shuffle entries set the mode but report
     * unhandled, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first, so setupPlaylistAdapter can scroll back to it once
            // the expanded list arrives.
            case R.id.refresh:
                handled = true;

                // save position of current list index in shared preferences
                // so we can auto-scroll back to where we were
                savePlaylistState();

                // expand the current playlist
                expandPlaylist();
                break;

            // Only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share: {
                // Share text: with a service track, its now-playing text unless that reads No
                // Track, plus the current item's web URL. Otherwise the text comes from the local
                // playlist's current item. If the text is still empty, listening_to is used with
                // the app name.
                String nowPlayingText = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    final String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null &&
                            serviceText.length() > 0 &&
                            !serviceText.equals(
                                    getString(R.string.no_track))) {
                        nowPlayingText = getString(
                                R.string.listening_to, serviceText);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.url;
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem =
                            playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }
                // The app-name fallback keeps the shared text from ever being empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = Audio565670.this.getString(
                            R.string.listening_to, AppSettings.getAppName(this, accentColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
            } break;

            // Stop sends the service's stop action and counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so changes
     * made with the control buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up checkmark for current options (shuffle)
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int selectedItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                }
                MenuItem selectedShuffleItem = shuffleMenu
                        .findItem(selectedItemId);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }

        // set up checkmark for current options (repeat)
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other mode check "off".
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selectedRepeatItem = repeatMenu.findItem(selectedItemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a playlist with the same path, id and modes as the fixed playlist, without the track
     * arrays, and stores it as the manager's current playlist. It then starts the EXPAND action
     * with the array resource IDs and the file name, asking for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565670_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio565670/playlist_1005917_532887_565670";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio565670_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio565670_track_files);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio565670_track_titles);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio565670_track_descriptions);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio565670_track_types);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
                "Audio565670_playlist.json");
        // With this flag the expanded list is written to Audio565670_playlist.json, which
        // loadPlaylist reads later.
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The indicator is shown right after the request and hidden on EXPANDED, on
        // ERROR_EXPANDING, or in onStop.
        this.startService(intent);

        // start the progress indicator in the action bar
        showRefreshIndicator();
    }

    /**
     * maxTimeMillisecs is 0 from onCreate while track info is pending, and one day otherwise. The
     * results come back through PlaylistManagerReceiver's LOADED and NOT_LOADED branches.
     */
    private void loadPlaylist(final long maxTimeMillisecs) {
        // Load the playlist from file if it exists and has not expired
        final Intent intent = new Intent(
                "com.Music.CNCO.Offline.Audio565670.PlaylistManager.action.LOAD", null,
                this, Audio565670_PlaylistManager.class);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
                "Audio565670_playlist.json");
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxTimeMillisecs);
        this.startService(intent);
    }

    /**
     * Returning to a stopped screen with an expandable list refreshes ads and checks the manager's
     * status. EXPANDED starts a new expansion; SAVED reloads the file if it is at most 1000 × 60 ×
     * 60 × 24 = 86,400,000 ms, one day, old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // expand or load saved playlist if necessary
            final PlaylistStatus status =
                    Audio565670_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor,
                                        final int accentColor) {
        // A vibrant color of -1 leaves the controls' background as it was.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // set the player controls background
            final LinearLayout musicControls =
                    (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * The active color is the given accent, or with -1 the toolbar theme's text color; if the
     * theme attribute is missing, activeIconColor keeps its previous value. The inactive color is
     * the theme's secondary text color, which defaults to the active color. Every control is then
     * tinted, shuffle and repeat with the inactive color, which updateModeIndicators may later
     * change.
     */
    private void applyThemeColors(final int accentColor) {
        // set active icon color from theme colors
        int newActiveIconColor = accentColor;
        if (newActiveIconColor == -1) {
            final int toolbarStyle = ThemeUtils
                    .resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                newActiveIconColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainStyle(this, toolbarStyle));
                activeIconColor = newActiveIconColor;
            }
        } else {
            activeIconColor = newActiveIconColor;
        }

        // set inactive icon color from theme colors
        inactiveIconColor = activeIconColor;
        // Without a toolbar theme, the inactive color stays equal to the active color.
        final int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, toolbarStyle), activeIconColor);
        }

        // set colors of all controls
        final ImageView playButton =
                (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton =
                (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle =
                (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        final TextView currentTime =
                (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        final ImageView prevButton =
                (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton =
                (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator =
                (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime =
                (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Overridden with an empty body, so the superclass method is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and clears cached views, so onStart
     * can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save track list if necessary
        if (playlistExpandable &&
                !Audio565670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the sync task if still running
        if (syncTask != null) {
            // Cancelling stops the track loop at its next isCancelled check and keeps
            // onPostExecute from redrawing the rows.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds a completed or requested bind. Both flags are cleared so onStart binds afresh.
        if (serviceBound || serviceBinding) {
            // Unbinding is done only when a bind was requested, since unbinding a connection that
            // was never bound throws.
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            // Unregister the audio player update receiver
            broadcastManager.unregisterReceiver(
                    audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister the ringtone generator update receiver
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister the playlist manager update receiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the indicator and drops any deferred request for it.
        hideRefreshIndicator();
    }

    /**
     * Builds the managed dialogs. The track info dialog is an alert whose custom view is kept in
     * trackInfoView; OK or cancel clears showingTrackInfo. The progress dialog cancels the running
     * fetch and removes itself when backed out of.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // stop showing track info
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // stop showing track info
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_PROGRESS:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Acts only while a fetch is running. removeDialog makes the next
                        // showDialog build and prepare a new dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            Audio565670.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called back with fetched stream information, or none. It clears the fetch state at once,
     * then closes the progress dialog, composes the title and stream status lines, blanks artist,
     * album and year, and opens the info dialog. The view work is posted to uiHandler, which was
     * created on the main thread with the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio565670.this.removeDialog(DIALOG_PROGRESS);
                    String shoutcastString = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no information.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", two line
                        // separators, then "B"; an empty song title gives just "A".
                        Audio565670.this.trackInfoTitle =
                            (info.getSongTitle().length() > 0)
                                    ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // online 0 reads as offline, any other value as online. The lines that
                        // follow are current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastString = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio565670.this.trackInfoTitle = item.title;
                    }
                    Audio565670.this.trackInfoShoutcast = shoutcastString;
                    Audio565670.this.trackInfoArtist = "";
                    Audio565670.this.trackInfoAlbum = "";
                    Audio565670.this.trackInfoYear = "";
                    Audio565670.this.trackInfoDescription = item.description;
                    Audio565670.this.trackInfoScrollY = 0;
                    // Set before showDialog, because refreshTrackInfo, run from onPrepareDialog,
                    // fills the view only while this flag is true.
                    Audio565670.this.showingTrackInfo = true;

                    Audio565670.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills the view. For the
     * progress dialog it starts the fetch for pendingItem: MetadataTask for live streams,
     * AssetMetadataTask for bundled assets and StreamMetadataTask for everything else, each
     * reporting through a callback that holds this activity and the item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfo();
                break;

            case DIALOG_PROGRESS:
                // No item to fetch, for example after the fetch finished. The dialog is removed, with
                // a toast, in a later message rather than during its own preparation.
                if (pendingItem == null) {
                    // The post runs after this preparation returns, so the dialog is not removed
                    // while it is still being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio565670TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                final AudioItem item = pendingItem;
                // A live stream's metadata is fetched from its URL; other items are read from the
                // asset or the stream itself.
                if (item.source.isLive()) {
                    // Live streams are fetched only for a URL other than the last failing one,
                    // which the callback keeps in lastFailedUrl. A repeat shows the dialog with the
                    // title and description only.
                    if (isNewFailedUrl(item.url)) {
                        final MetadataTask.TrackLoadListener callback =
                                new Audio565670TrackLoadCallback(this, item);

                        // execute the track info task
                        pendingItem = item;
                        MetadataTask task =
                            new MetadataTask(callback);
                        currentTask = task;
                        task.execute(item.url);
                    } else {
                        // The repeat case shows the dialog with only the title and description.
                        uiHandler.post(new Audio565670EmptyTrackInfoRunnable(this, item));
                    }
                } else {
                    final TrackInfoListener trackInfoCallback =
                            new Audio565670TrackInfoCallback(this, item);

                    // execute the track info task
                    pendingItem = item;
                    // Assets are opened as file descriptors from the app package, with the
                    // playlist folder prepended when it is set. Example: folder "music" and URL
                    // "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                            new AssetMetadataTask(trackInfoCallback);
                        currentTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            final AssetFileDescriptor afd = this.getAssets().openFd(
                                    url);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An unreadable asset still shows the dialog, with the title and
                            // description only, after the task and pending item are cleared.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio565670EmptyTrackInfoRunnable(this, item));
                            }
                            break;
                        }
                    } else {
                        // Anything not bundled as an asset is read by URL.
                        StreamMetadataTask task =
                            new StreamMetadataTask(trackInfoCallback);
                        currentTask = task;
                        task.execute(item.url);
                    }
                }
                break;

            default:
                break;
        }
    }

    // Fills the track-info view from the trackInfo fields.
    void refreshTrackInfo() {
        // Filled only while track info is meant to show. Each section below is hidden
        // when its text is null or empty.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView titleText =
                (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // A missing or empty title shows the no-title string instead of hiding the heading.
            titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                    getString(R.string.track_has_no_title) : trackInfoTitle);
        }
        // Each section's heading, divider line and text become visible or gone together, decided
        // only by whether its text is empty.
        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText =
                (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText =
                (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (albumHeader != null) {
                albumHeader.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        } else {
            if (albumHeader != null) {
                albumHeader.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText =
                (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (yearHeader != null) {
                yearHeader.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        } else {
            if (yearHeader != null) {
                yearHeader.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText =
                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (shoutcastHeader != null) {
                shoutcastHeader.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        } else {
            if (shoutcastHeader != null) {
                shoutcastHeader.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
                (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (descriptionHeader != null) {
                descriptionHeader.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        } else {
            if (descriptionHeader != null) {
                descriptionHeader.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is restored only when a description exists, and it is posted so it
                // runs after this pass, once the new text is in place.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    // has the URL changed from what we last saw
    private boolean isNewFailedUrl(final String url) {
        // A null URL never counts as new. Any other URL counts as new unless it equals
        // lastFailedUrl.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The running cache sync; onStop cancels and clears it, and each cache connection starts a new
     * one.
     */
    private CacheSyncTask syncTask;

    /**
     * Reconciles each playlist track's cache record with the files and with playback. Downloaded
     * records whose file is gone are reset, queued items download when auto-download is on, stale
     * PLAYING or STREAMING marks become STOPPED, and the service's current track is marked
     * PLAYING, STREAMING or PAUSED. It returns whether anything changed, so onPostExecute redraws
     * the rows once.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist and both services only through
         * it.
         */
        Audio565670 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // Without a playlist or the cache service, nothing is checked and the result is false.
            final Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both policies are read once per run.
                final boolean autoCache = CachePolicy.isPersistentCacheEnabled();
                final boolean autoDownload = CachePolicy.autoDownload();

                if (activity.audioService != null) {
                    // get currently playing track for comparison purposes
                    final boolean isServicePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), so isScheduledItem is true only for items that match it.
                    final AudioItem currentScheduledItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop can end a long run early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            final boolean isScheduledItem = item.matches(currentScheduledItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept record needs persistent caching on and its file present;
                                // otherwise it is marked as not downloaded.
                                if (cacheItem.keep) {
                                    // the file is supposed to be kept around, but
                                    // can we find it on the filesystem?
                                    if (!(autoCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued items download only when auto-download is on, and never
                                // for live or uncacheable items.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !isScheduledItem)) {
                                    // put idle tracks in stopped state
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item on this list becomes STOPPED.
                                    needsUpdate = true;
                                }
                            }

                            // update the playback state of the currently-playing service item
                            if (isServicePlaylist && isScheduledItem) {
                                // Example: the service playing a cached file gives PLAYING,
                                // playing a stream gives STREAMING, paused gives PAUSED, and
                                // stopped skips the track with no change.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left alone.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept record is changed only when its file is missing or
                                // caching is off.
                                if (cacheItem.keep) {
                                    if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    // Unkept records other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every tracked record that reaches this point was changed.
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask result type is Object.
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(final Object result) {
            final Boolean needsUpdate = (Boolean)result;
            // A cancelled task, or a run with no change, leaves the list as it is.
            if (!isCancelled() && needsUpdate && activity.recycler != null) {
                final RecyclerView.Adapter adapter =
                        activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // UI elements that update
    private TextView currentTimeView;
    /**
     * Found lazily by the time setters and kept until the activity ends; currentTimeView is also
     * the view the blinker toggles.
     */
    private TextView totalTimeView;

    @Override
    public void onItemClick(final int position) {
        // Ignore out-of-range items
        if (position < 0) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            return;
        }

        // Play item at position
        playTrackAt(position);
    }

    /**
     * Builds the row context menu for a valid position. It offers track info only when the item
     * exists, ringtone only on devices with a phone, and notification, alarm and share when
     * enabled. Each item's id is the row position.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item =
                        playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // hasPhone gates only the ringtone entry; notification and alarm sounds are
                // offered without a phone.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * The item id is the row position from onCreateTrackMenu, and the group id picks the action.
     * An id of -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for this pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // 1, 2 and 3 are this class's codes for ringtone, notification and alarm.
                        // The same numbers later serve as permission request codes.
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Shares text built by getNowPlayingText, falling back to listening_to with the app
            // name.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            // An item with neither title nor URL yields empty text, so the
                            // fallback applies.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = Audio565670.this.getString(
                                        R.string.listening_to, AppSettings.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;

            case MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Create a PendingIntent to start playing the file after it is
                        // downloaded
                        int requestCode = RequestCodes.next();
                        Playlist pendingPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent(
                                        "com.Music.CNCO.Offline.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.Music.CNCO.Offline.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                                "com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null) {
                            playIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.PLAYLIST_ID",
                                    pendingPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.Music.CNCO.Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio565670_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.TITLE", title);
                        }

                        // The load intent for this playlist file is nested in the play intent as
                        // its own PendingIntent, with a second fresh request code.
                        Intent loadIntent =
                                Audio565670_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio565670_playlist.json");

                        // add the load intent for the playlist we are currently
                        // playing
                        playIntent.putExtra(
                                "com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this,
                                        requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is queued directly with the
                        // play PendingIntent. Otherwise the same request is sent as a DOWNLOAD
                        // intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;

            case MENU_GROUP_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {
                        // Queues a download without autoplay, directly or through a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;

            case MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes directly to the bound service, or otherwise through a
                        // DELETE intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            // start the service to enqueue the deletion request
                            Intent deleteIntent =
                                    new Intent(
                                            "com.Music.CNCO.Offline.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;

            // Play and resume both restart the row through playTrackAt.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrackAt(position);
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the current row of this screen's list while the
                // service is playing that list.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            case MENU_GROUP_REWIND:
                // On the current row of this list, rewind seeks to 0 and clears the cached
                // progress. On any other row only the cached progress is cleared, which needs the
                // cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.pendingIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getUrl(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUrl(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // set ringtone, notification, or alarm sound on the track at the specified position
    // once external storage permission is available
    private void setRingtoneWithPermission(final int type, final int position) {
        // The pending pair is stored first, so the permission callbacks can resume the request.
        // Without storage permission, the method shows a rationale dialog or requests the
        // permission directly, using type as the request code. With permission, it maps 1, 2 and 3
        // to RingtoneManager's ringtone, notification and alarm types, sets the sound and clears
        // the pair.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // first check to see if there is sufficient permission to perform this operation
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // no access to external storage
            boolean showPrompt =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A rationale is shown only when the system says one is due, after an earlier denial.
            if (showPrompt) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    // pendingRingtoneType is read when the button is pressed, so
                                    // it serves as this request's code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission for external storage
                                        ActivityCompat.requestPermissions(Audio565670.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType);
                                        break;

                                    // Declining clears the pending pair, so a later write-settings
                                    // result cannot resume the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // user has denied permission; do not set ringtone
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // user has cancelled permission request; do not set ringtone
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request permission for external storage
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // permission exists, set the ringtone now
            switch (type) {
                case 1:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // set ringtone, notification, or alarm sound on the track at the specified position
    private void setRingtoneForTrack(final int position, final int type) {
        // check if external storage available
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // Checks, in order: external storage mounted, a playlist, a valid item, not a live
            // stream, and a phone for ringtones. Each failure shows its own toast. On success
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type, and reports through SetRingtoneReceiver.
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                                       playlist.getItem(position) : null;
                if (item != null) {
                    // live streams can't be used
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // ringtones need a phone
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Notification and alarm sounds are still allowed without a phone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // start SetRingtoneService to generate ringtone
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            this.startService(intent);
                        }
                    }
                } else {
                    // Selected item not found in playlist
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage not available
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Show write settings permission rationale and open the system settings if the user agrees
    private void requestWriteSettingsPermission(final int type, final int position) {
        // The pair is stored before the dialog, so onActivityResult can resume the same request.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's package; its
                                // return reaches onActivityResult with code 50.
                                intent.setData(Uri.parse("package:com.Music.CNCO.Offline"));

                                Audio565670.this.startActivityForResult(
                                        intent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user has denied permission; do not set ringtone
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // user has cancelled permission request; do not set ringtone
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. A grant sets the matching sound for
     * pendingTrackIndex. A denial, or an empty result array, does nothing. The pending pair is
     * cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // permission to write to external storage (set ringtone)
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the row chosen before the permission prompt.
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // permission to write to external storage (set notification sound)
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // permission to write to external storage (set alarm sound)
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // reset pending ringtone data
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
}
