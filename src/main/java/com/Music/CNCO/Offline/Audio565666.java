/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback and to
 * AudioCacheService for per-track download state, and shows the tracks in a RecyclerView through
 * PlaylistAdapter. The playlist is built straight from resource arrays, or, when it is expandable,
 * arrives from Audio565666_PlaylistManager: load and expand requests go out as service intents,
 * and results come back as local broadcasts that PlaylistManagerReceiver swaps in and
 * syncServicePlaylist hands to the service. Playback changes flow back through
 * AudioServiceReceiver and the bound service's getters into updateControls, the seek bar and the
 * play/pause buttons. Shuffle and repeat modes are stored in SharedPreferences and copied onto
 * both the local and the service playlists. Binding and receiver registration happen in onStart
 * and are undone in onStop, so code that uses the service checks audioService for null.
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
import android.graphics.Color;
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

import com.Music.CNCO.Offline.Playlist.RepeatMode;
import com.Music.CNCO.Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button, which onClick tells apart by
 * view id. It also receives the adapter's row clicks and builds each row's context menu.
 */
public class Audio565666
        extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Ids for the managed dialogs. showDialog creates them through onCreateDialog, and
     * onPrepareDialog fills them on each showing; removeDialog drops one so that the next
     * showDialog builds it fresh.
     */
    static final int DIALOG_SHOW_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity uses the "material"
     * theme.
     */
    private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    /**
     * Text for each section of the track-info dialog. showTrackInfo or the info callbacks set it,
     * onSaveInstanceState keeps it across recreation, and refreshTrackInfo renders it, hiding any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. Other code
     * compares it with the no_track string to decide whether the title may be replaced, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * The activity's own playlist object. It can be a different object from the service's
     * playlist; isSamePlaylist decides whether the two are treated as the same list, and
     * onServiceConnected adopts the service's object when they match.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. serviceBound tracks the connection,
     * and onServiceDisconnected clears the flag but leaves this reference.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set true when the instance is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean retainedInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources must be expanded by the playlist manager. It chooses the load
     * path in onCreate, and it triggers the save to disk in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing once both the service and the playlist are present.
     * onServiceConnected and refreshAdapter act on it and then clear it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean progressWhenReady;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    private CacheSyncTask cacheTask;
    /**
     * The running metadata task for the track-info dialog, or null. Cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable and restored in onCreate,
     * and onPrepareDialog reads it when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * A live-stream URL equal to this value skips the metadata fetch in onPrepareDialog. Being
     * volatile, a write from one thread is seen by reads on others; it is saved and restored
     * across recreation.
     */
    volatile String lastFailedUrl;
    /**
     * WHITE means the accent color has not been resolved yet; onCreate then replaces it from
     * AppSettings, and the share text uses it to get the app name.
     */
    int accentColor = Color.WHITE;
    /**
     * -1 means no ringtone request is pending. Both values are set before a permission or
     * write-settings request and reset to -1 after every outcome, so each request is carried out
     * at most once.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtonePosition = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same Toast and is
     * shown again.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors recomputes both. The shuffle and repeat indicators
     * use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. showRefreshProgress falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
     * binding twice and lets onStop unbind a request that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Switches that decide which context-menu entries and the share action are offered;
     * onCreateTrackMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on connect. It takes the service from the binder, syncs the playlists, and starts
        // any auto-play that is waiting for the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference and may be null, which the null checks
            // below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar, title and buttons reflect the service
            // before the playlist work below.
            updateControls();
            // A paused track from this playlist is shown by blinking the current-time label.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that is the same list, the
                    // activity adopts the service's object so both share one current index and
                    // state. A non-empty but different service playlist is left alone, and only an
                    // empty or missing one is replaced by this activity's playlist.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Each push to the service resets pendingIndex to 0 and turns auto-play
                        // off, as every other setPlaylist call here does.
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra. It is
                    // played once and then cleared, and it takes precedence over a pending
                    // refresh, which it also clears.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistRefresh = false;
                    } else if (pendingPlaylistRefresh) {
                        playTrack(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }
            // The mode indicators are redrawn even when there is no playlist yet, using the stored
            // modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs on connect to the cache service. It selects the shared cache file, calls
        // loadAndMerge with this screen's own cache file name, and only then starts CacheSyncTask,
        // so the task sees the loaded entries.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio565666_cache.dat");
            // The task reads the playlist and both services through its activity field. onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio565666.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops cacheSession.
            cacheBound = false;
            cacheSession = null;
        }
    };
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Each tick toggles the current-time label between visible and invisible. Blinker start and
     * stop control the ticking while a track is paused, and stopBlinking puts the label back to
     * VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity, so its posts run on the thread that created the activity, which
     * is the UI thread. Track-info results use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * -1 means no auto-play is requested; any value of 0 or more is a playlist index waiting for
     * the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so it stops on its own
     * after a pause or stop. updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is passed to the bar unchanged, while the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "T", artist "A", no album, year "Y"
     * gives "T (A, Y)"; a title alone gives "T". A web URL is appended after a space. With no
     * title the URL is used alone, and with neither the result is "".
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist =
                        ((artist != null) && (artist.length() > 0));
                boolean showAlbum =
                        ((album != null) && (album.length() > 0));
                boolean showYear =
                        ((year != null) && (year.length() > 0));
                // Artist, album and year go inside the parentheses in that order, comma separated;
                // each one that is null or empty is left out.
                if (showArtist || showAlbum || showYear) {
                    nowPlaying = title + " (";
                    if (showArtist) {
                        nowPlaying += artist;
                        if (showAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (showAlbum) {
                        nowPlaying += album;
                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (showYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Only items with a title reach this branch, so a URL-only item does not get its
                // URL twice.
                if (item.hasWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource; empty text stays "" so
        // callers can fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access. Storage permission already
     * granted: the sound is set at once and the pending fields are cleared. Otherwise a system
     * request is made, and its result is handled in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtonePosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first confirms in a dialog.
            // OK sends the real request with the stored code; Cancel, any other button or
            // dismissal clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio565666.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the Permissions code to a RingtoneManager type: SET_RINGTONE to TYPE_RINGTONE,
            // SET_NOTIFICATION_SOUND to TYPE_NOTIFICATION, SET_ALARM_SOUND to TYPE_ALARM. Any
            // other code sets nothing but still clears the pending fields.
            switch (requestCode) {
                case Permissions.SET_RINGTONE: {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case Permissions.SET_NOTIFICATION_SOUND: {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case Permissions.SET_ALARM_SOUND: {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * maxAgeInMillisecs is the largest playlist file age passed to the manager, which does the
     * load in its own service and answers by broadcast.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent playlistIntent = new Intent("com.Music.CNCO.Offline.Audio565666.PlaylistManager.action.LOAD",
                null,
                this,
                Audio565666_PlaylistManager.class);
        playlistIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
                "Audio565666_playlist.json");
        playlistIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        startService(playlistIntent);
    }

    /**
     * Callback for live-stream info. The task fields are cleared at once, on the caller's thread,
     * and the dialog work is posted to handler so that it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String title = item.title;
                    String shoutcast = "";
                    // Stream details are added only when info is not null and not the very object
                    // returned by ShoutcastInfo.empty(). A non-empty song title goes below the
                    // item title after two line separators, for example "Station", blank line,
                    // "Song".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title += separator + separator + info.getSongTitle();
                        }
                        // A non-zero online field gives the online status text, and zero gives
                        // offline; listener counts and bitrate follow, one per line.
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked because stream info has none, so
                    // refreshTrackInfo hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_INFO);
                }
            });
        }
    }

    /**
     * Colors the shuffle button for a mode. SEQUENTIAL resets the icon and uses inactiveColor;
     * SHUFFLE keeps the current drawable and uses activeColor; any other value resets the icon,
     * applies inactiveColor and returns early.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service playlist, the indicator and the
     * stored preference, then shows a toast for a non-empty message. The menu passes null, so menu
     * changes show no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the local one, or
            // when there is no local one. When both names refer to the same object, the shuffle
            // just done above is not repeated.
            if ((mode == ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Draws the repeat indicator. OFF shows the repeat icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, and ALL_TRACKS the repeat icon in activeColor; any other
     * value resets to the inactive repeat icon and returns early.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the mode goes to the service through setRepeatMode rather than onto
     * the service's playlist object. It is then stored under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads both modes back from preferences, so the indicators show what is stored rather than
     * what a playlist object holds.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl. A null URL counts as not new,
     * so onPrepareDialog shows empty info for it without fetching.
     */
    private boolean isNewFailedUrl(String url) {
        return ((url != null) && (!url.equals(lastFailedUrl)));
    }

    /**
     * The file is looked up at the path the cache service gives for the name. It is reported
     * missing whenever the cache service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && (new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * One listener serves both buttons and must tell them apart by its which argument;
     * cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Hands the loaded playlist to the service, keeping the track that is already playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service is not bound or the new playlist is null. When the
        // service has no playlist yet, the new one is pushed without any index work.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // If the service holds exactly the activity's previous playlist, the index work is
                // skipped and only the player state is copied. A service holding a different list
                // keeps it: the method returns without pushing anything.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the track the
                    // service is playing. Otherwise the track is looked up in the new playlist,
                    // first by item and then by URL. For example, service index 3 with a different
                    // item at 3, and the playing item found at 5 in the new list, gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || (!AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state lets the list rows show the service's state for the
                // loaded playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // pendingIndex is reset to 0 every time a playlist is pushed to the service, here and in
            // every other place that calls setPlaylist.
            audioService.pendingIndex = 0;
        }
    }

    /**
     * A negative index from the adapter is ignored; any other index starts playback through
     * playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Each entry's item id is the track index, which onContextItemSelected reads back as the
     * position. Group ids pick the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid index adds nothing, while a null item still gets the sound and
     * share entries under a generic header.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the switch is on and the device reports a
            // phone radio.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this activity's
     * playlist, so a service playing another list leaves play visible. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingThis = ((playing) && (isPlayingCurrentPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingThis ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThis ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A WHITE swatch leaves the controls background unchanged. Either way the icons and text are
     * recolored from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != Color.WHITE) {
            LinearLayout controls;
            toolbarColor = color;
            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The answer depends on whether the shared ThemeChecker reports the "material" theme for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If the refresh menu item does not exist yet, only progressWhenReady is set, and
     * onCreateOptionsMenu shows the progress once it finds the item.
     */
    private void showRefreshProgress() {
        boolean deferred = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        progressWhenReady = deferred;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not start progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * WHITE means no swatch color: activeColor then comes from the toolbar theme's text color, and
     * stays as before if that theme attribute does not resolve. inactiveColor is the theme's
     * secondary text color derived from activeColor, or equals activeColor when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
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
        // Both indicators start in inactiveColor here; updateModeIndicators later colors them by
        // the stored modes.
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
     * The checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and a phone radio for the ringtone type. The first one that fails shows its own
     * toast. Success hands the work to SetRingtoneService, whose result comes back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        boolean mounted;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        } else {
            mounted = false;
        }
        if (mounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    // Live streams cannot be set, and the toast names the sound type through
                    // getSoundTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if ((!hasPhoneRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through
     * setLastPlaylist, which must be called before the service starts.
     */
    private void savePlaylistToDisk() {
        Intent playlistIntent = new Intent("com.Music.CNCO.Offline.Audio565666.PlaylistManager.action.SAVE",
                null,
                this,
                Audio565666_PlaylistManager.class);
        playlistIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
                "Audio565666_playlist.json");
        Audio565666_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The text is cached in statusText even when the view cannot be found yet, so the title can
     * still be saved and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the index as current even without a service, but does nothing else then. With a
     * service it pushes the playlist, sends the play action with the index, and binds if not bound
     * yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, not the playlist, so an index the adapter cannot
        // resolve plays nothing.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio565666.this,
                        audioService.getClass());
                intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateControls replace the title
                // with the service's now-playing text.
                this.trackTitleView = null;
                // When not bound, the same play intent is used to bind, and bindRequested records
                // that a bind is waiting for its connection.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // menu listener; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio565666));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by savePlaylistState under "listIndex", defaulting to
        // the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist; autoPlayTrack is cleared either way so it runs at most once.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean fromService = playlist.isSamePlaylist(servicePlaylist);
                    if ((audioService.isStopped())
                            || ((audioService.isPaused()) && (!fromService))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingPlaylistRefresh) {
                    // A pending refresh starts track 0, under the same rule as auto-play: only
                    // when the service is stopped, or paused on a different playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean fromService = playlist.isSamePlaylist(servicePlaylist);
                    if ((audioService.isStopped())
                            || ((audioService.isPaused()) && (!fromService))) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns before the flag below is cleared.
                    return;
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * This named preferences file holds the modes. It is separate from the activity's
     * getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.Music.CNCO.Offline.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name defaults to OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw. The fallback to the playlist, then the service, then OFF runs only when prefs
     * is null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode =
                ((prefs != null) ?
                        RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
                        (null));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode =
                ((prefs != null) ?
                        ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
                        (null));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. When a playlist exists,
     * its player state and current index are saved too. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist reports the
     * service's playlist as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Asks the manager to expand the track resources. A default playlist built with the stored
     * modes is handed over through setLastPlaylist, and the four resource array ids go in the
     * intent. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Music.CNCO.Offline.Audio565666.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio565666_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio565666/playlist_1005917_532887_565666";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Audio565666_PlaylistManager.setLastPlaylist(defaultPlaylist);
        expandIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565666_track_files);
        expandIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565666_track_titles);
        expandIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565666_track_descriptions);
        expandIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565666_track_types);
        expandIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME",
                "Audio565666_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        expandIntent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasPhone;
    }

    /**
     * Before Android M there is no separate write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound on devices that need write-settings access. OK opens the
     * system settings screen for this package with request code 50, and onActivityResult continues
     * from there; any other answer or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtonePosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Music.CNCO.Offline"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * The seek bar is looked up again on every call because onStop clears it. When this playlist
     * is in the service, the bar, times, title and buttons are filled from the service; otherwise
     * everything is reset to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view is not
                    // cached, no status is known, or the status is no_track. This keeps an error
                    // or other message already shown.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String markCurrent;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        markCurrent = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        markCurrent = "0:00";
                    }
                    setCurrentTime(markCurrent);
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Progress polling restarts here only while playing; progressUpdater keeps
                    // itself going from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is in the service, but the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String markTotal = TimeFormat.format(progress);
                                setCurrentTime(markTotal);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The list is refreshed as well, so rows drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the current-time view has been found; otherwise it stops the blinker and
     * makes the label visible again.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Marks the track-info fetch finished and starts the info view at its top.
    void resetTrackInfo() {
        // Called when a fetch finishes. It also resets trackInfoScrollY so the next dialog starts
        // at the top.
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If access is now granted,
        // the pending request goes on to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtonePosition != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtonePosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, with player type
            // 0. It needs a bound service; without one the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio565666.this,
                            audioService.getClass());
                    intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            Audio565666.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio565666.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move the local current index and redraw the list.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            Audio565666.this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            Audio565666.this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // each.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action. A handled group falls
     * through to return true even when its checks stopped it from acting, while unknown groups and
     * id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            int group = item.getGroupId();
            switch (group) {
                // Track info: storing pendingItem and showing the progress dialog is all that
                // happens here; onPrepareDialog starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                break;
                case 1: {
                    if (ringtoneEnabled) {
                        // Write-settings access is needed first, then storage permission. Both
                        // paths keep the position in the pending fields until the request
                        // finishes.
                        if (canWriteSettings()) {
                            requestRingtonePermission(Permissions.SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(Permissions.SET_RINGTONE, position);
                        }
                        return true;
                    }
                }
                break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(Permissions.SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(Permissions.SET_NOTIFICATION_SOUND, position);
                        }
                        return true;
                    }
                }
                break;
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(Permissions.SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(Permissions.SET_ALARM_SOUND, position);
                        }
                        return true;
                    }
                }
                break;
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = describeNowPlaying(audioItem);
                                // With no describable text, the share text names the app instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(Audio565666.this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                }
                break;
                // Queues a download of a cacheable, non-live track, with a PendingIntent that
                // plays it when the download completes. The play intent names the playlist, the
                // manager prefix and the title, and carries a nested PendingIntent that reloads
                // the saved playlist.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                            // Separate RequestCodes.next() values keep the play PendingIntent and
                            // the reload PendingIntent from matching each other or earlier ones,
                            // since Android reuses a PendingIntent with the same request code and
                            // an equal intent.
                            int alarmCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.Music.CNCO.Offline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565666_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                autoPlayIntent.putExtra("com.Music.CNCO.Offline.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio565666_PlaylistManager.createLoadIntent(this,
                                    "Audio565666_playlist.json");
                            autoPlayIntent.putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    playlistIntent,
                                    0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, alarmCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the cache service is started with the DOWNLOAD action and the
                                // same auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.url,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent("com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.Music.CNCO.Offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
                // Downloads a cacheable, non-live track without auto-play, either through the
                // bound cache service or through a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                                return true;
                            }
                            intent = new Intent("com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.Music.CNCO.Offline.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                }
                break;
                // Both groups simply play the chosen track.
                case 14:
                case 15: {
                    playTrack(position);
                    return true;
                }
                // Pause is sent only when the service plays this playlist and the position is its
                // current track.
                case 16: {
                    if ((audioService != null)
                            && (playlist != null)) {
                        boolean canPlay =
                                ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                        && (playlist.isCurrent(position)));
                        if (canPlay) {
                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio565666.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                // Stop has the same guard as pause: this playlist in the service and the chosen
                // track current.
                case 17: {
                    if ((audioService != null)
                            && (playlist != null)) {
                        boolean canPlay =
                                ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                        && (playlist.isCurrent(position)));
                        if (canPlay) {
                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio565666.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                // Restart from the beginning: the current track is sought to 0, and the cache's
                // saved progress for the track is reset whether or not it is current. The list is
                // redrawn when anything changed.
                case 18: {
                    if ((audioService != null)
                            && (playlist != null)) {
                        boolean canPlay =
                                ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                        && (playlist.isCurrent(position)));
                        boolean refreshAdapter = false;
                        if (canPlay) {
                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file through the bound cache service, or else by starting the
                // cache service with the DELETE action.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                                return true;
                            }
                            intent = new Intent("com.Music.CNCO.Offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the controls are inflated before their listeners are set, saved state is
     * restored before the playlist load decides its max age, and theme colors are applied last,
     * once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565666_activity_title);
        // The controls come from a ViewStub. If inflation yields nothing, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls root takes no id of its own.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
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
        View stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setOnClickListener(this);
        }
        // The layout must contain the recycler view; a missing one would fail on the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor is resolved only while it still holds the WHITE default.
        if (accentColor == Color.WHITE) {
            accentColor = AppSettings.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        // Saved dialog state marks track info as pending. That changes the playlist load below to
        // max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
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
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // An "AutoPlayTrack" extra of 0 or more is played once the playlist and the service are
        // both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingPlaylistRefresh = false;
        // While the manager is already loading or expanding, no new request is sent. The pending
        // broadcast delivers the playlist, and progress is shown if an expand is underway.
        boolean loadingOrExpanding = Audio565666_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio565666_track_types,
                    R.array.Audio565666_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; while track info is showing or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built directly from the resource arrays
                // with the stored modes, and the list is filled at once without the manager.
                Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(this);
                base.path = "Audio565666/playlist_1005917_532887_565666";
                Playlist.PlaylistBuilder builder =
                        base.fromResources(this,
                                R.array.Audio565666_track_files,
                                R.array.Audio565666_track_titles,
                                R.array.Audio565666_track_descriptions,
                                R.array.Audio565666_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = Audio565666.this.getShuffleMode();
                builder.repeatMode = Audio565666.this.getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio565666_track_types, R.array.Audio565666_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio565666_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
        // The display rotation is recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // WHITE makes applyThemeColors use the toolbar theme colors until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The progress dialog is indeterminate. Cancelling it stops a running fetch and
            // removes the dialog, so it is built fresh next time.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            // The inflated view is kept in trackInfoView so refreshTrackInfo can fill it. OK or
            // cancel clears showingTrackInfo, which stops refreshTrackInfo and the state save from
            // treating the dialog as open.
            case DIALOG_SHOW_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio565666.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio565666.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown in the bar if there is room, or removed when shareVisible is
        // false.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needRefresh is set; any progress
        // deferred by showRefreshProgress starts here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave processed false, so the superclass sees them too. Repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio565666.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
            }
            break;
            // The share text comes from the service's now-playing text plus any web URL, else from
            // the playlist's current item, else from the app name.
            case R.id.share: {
                String trackTitle = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0)
                            && (!serviceTitle.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUrl()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = describeNowPlaying(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle =
                            getString(R.string.listening_to,
                                    AppSettings.getAppName(this, accentColor));
                }
                Intent openIntent = new Intent(Intent.ACTION_SEND);
                openIntent.setType("text/plain");
                openIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(openIntent);
                processed = true;
            }
            break;
            // The list position is saved before expanding, so refreshAdapter can restore it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                processed = true;
            }
            break;
            default: {
                break;
            }
        }
        // An item not handled here returns whatever the superclass returns for it.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                processed = false;
            } else {
                processed = true;
            }
        } else {
            processed = true;
        }

        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the progress dialog it starts the fetch
     * that suits the item: stream info for live URLs, an asset task for asset files, or a stream
     * metadata task for other URLs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_INFO: {
                // Fields are filled on every showing.
                refreshTrackInfo();
            }
            break;
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        final String url = item.url;
                        // A URL equal to lastFailedUrl skips the network fetch and shows the dialog
                        // with empty stream info.
                        if (isNewFailedUrl(url)) {
                            pendingItem = item;
                            // Live streams are read with MetadataTask, whose callback leads to
                            // showTrackInfo.
                            MetadataTask task = new MetadataTask(new Audio565666TrackLoadCallback(this, item));
                            infoTask = task;
                            task.execute(url);
                        } else {
                            // A URL that already failed shows the info dialog with empty stream
                            // info, without a network request.
                            handler.post(new Audio565666EmptyTrackInfoRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;
                        // The callback clears infoTask and pendingItem (resetTrackInfo), so a
                        // later save of state does not record a finished request.
                        TrackInfoListener listener = new Audio565666TrackInfoCallback(this, item);
                        // Assets are opened by name, prefixed with the playlist folder when the
                        // folder is not null or empty, for example folder "f" and URL "a.mp3" give
                        // "f/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String assetName =
                                        item.url;
                                String assetFolder = playlist.folder;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                // On failure the task fields are cleared, the progress dialog
                                // removed and an error toast naming the track is posted.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showToast(getString(R.string.error_retrieving_track_metadata,
                                                    item.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the error runnable is posted so the progress dialog
                    // does not stay open.
                    handler.post(new Audio565666TrackInfoErrorRunnable(this));
                }
            }
            break;
            default: {
                break;
            }
        }
    }

    /**
     * Fills the info view from the trackInfo fields; a section whose text is null or empty is
     * hidden together with its heading and divider.
     */
    void refreshTrackInfo() {
        // Does nothing while the dialog is not marked as showing or before its view exists.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            String text;
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title shows the track_has_no_title text.
                text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle);
                tv.setText(text);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description text has been laid
                    // out, restoring the saved trackInfoScrollY.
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
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem item = modeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    default: {
                        break;
                    }
                }
                MenuItem item = modeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, and an empty result array counts as denied. The
     * pending fields are cleared after every result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case Permissions.SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case Permissions.SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case Permissions.SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * For an expandable playlist, the manager's status decides the reload: EXPANDED expands again,
     * SAVED loads the file with a 24 hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio565666_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll position is read from the live view only while the info dialog is showing.
     * Otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 0, unless already bound or a
     * bind is pending. It then binds the cache service, registers the three local receivers once
     * each, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.Music.CNCO.Offline.audio.action.START",
                        null,
                        Audio565666.this,
                        AudioService.class);
                intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever it is not connected; its connection starts
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Music.CNCO.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Music.CNCO.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Music.CNCO.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds both services, unregisters the receivers and drops the cached views,
     * since views and connections are set up again in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio565666_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToDisk();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A requested bind is undone too; clearing bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on the next update.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes shared by the permission request, onRequestPermissionsResult, and the pending
     * fields.
     */
    interface Permissions {
        public static final int SET_RINGTONE = 1;
        public static final int SET_NOTIFICATION_SOUND = 2;
        public static final int SET_ALARM_SOUND = 3;
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every service broadcast unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingCurrentPlaylist();
            if (!playingPlaylist) {
                return;
            }
            if ("com.Music.CNCO.Offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.Music.CNCO.Offline.extra.STATE");
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, shows pause, stops blinking and resets the
                    // position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows no_track.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Playing refreshes all controls, which also restarts progress polling.
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    default: {
                    }
                    break;
                }
                // The list is redrawn after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Music.CNCO.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A stopped service blanks the title instead, unless
                // it already shows no_track.
                String text = intent.getStringExtra("com.Music.CNCO.Offline.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Music.CNCO.Offline.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a null message leaves the title alone.
                String error =
                        intent.getStringExtra("com.Music.CNCO.Offline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Shows a toast naming the sound type for a success or error broadcast from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing type extra defaults to 1, which is RingtoneManager.TYPE_RINGTONE.
            int type = intent.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.Music.CNCO.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
                // Re-attach is decided before the playlist is replaced, because it compares the
                // service's playlist with the old local one. It stays true when the service has no
                // playlist, and is false when no service is bound or the service holds another
                // list.
                boolean reattach = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    reattach = false;
                }
                // The stored modes override whatever modes the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565666_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved back to disk at once.
                    savePlaylistToDisk();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                    updateControls();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // A playlist that could not be loaded is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                // Same steps as a load, except there is no save here, since the expand request
                // already asked the manager to save. Refresh progress is hidden even when no
                // playlist was delivered.
                boolean reattach = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    reattach = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565666_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
            } else if ("com.Music.CNCO.Offline.Audio565666.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
                String state =
                        intent.getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // An unknown status name makes valueOf throw. Only an expand error needs the
                    // progress hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                        }
                        break;
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        break;
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * service's playback, off the UI thread. It returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio565666 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null)
                    && (activity.audioCacheService != null)) {
                // With the persistent cache off, every kept or downloaded file counts as missing.
                boolean keepCache = CachePolicy.isPersistentCacheEnabled();
                boolean autoDownload = CachePolicy.autoDownload();
                if (activity.audioService != null) {
                    boolean isCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item.
                    AudioItem currentItem =
                            (isCurrent ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    for (int i = 0,
                         count = activity.playlist.size();
                         (i < count) && (!isCancelled());
                         ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean matches = item.matches(currentItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A kept entry whose file is gone is marked not downloaded. An unkept
                            // DOWNLOADED entry is confirmed if its file exists, or else reset to
                            // NONE.
                            if (cacheItem.keep) {
                                boolean exists = keepCache
                                        && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued cacheable, non-live track starts
                            // downloading; this does not count as a change.
                            if ((autoDownload)
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                if ((item.isCacheable())
                                        && (!item.source.isLive())) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on any entry other than the
                                // service's current item is turned into STOPPED.
                                if ((!isCurrent) || (!matches)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state leaves it unchanged.
                        if (isCurrent && (matches)) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus =
                                        (activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and continue skips the changed
                    // flag for entries that needed no update.
                    for (int i = 0,
                         count = activity.playlist.size();
                         (i < count) && (!isCancelled());
                         ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    boolean exists = keepCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = keepCache
                                                && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the list only if the task was not cancelled and at least one entry changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (changed)) {
                if ((activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
