/*
 * Screen that shows one built-in playlist, plays it through a bound AudioService, and lets the
 * user set tracks as ringtone, notification or alarm sounds, share them, view track info and
 * manage cached downloads. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so service calls and broadcasts
 * reach this screen only between those two callbacks. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by the playlist manager service and
 * handed back through its broadcasts and a static shared-playlist slot. Shuffle and repeat modes
 * are written to the local playlist, the service and SharedPreferences together, and toggles and
 * menus read the saved preference back. Player controls are refreshed from service state on
 * connection, on service broadcasts, and by a one-second updater while playing.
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
 * Serves as click listener for the control buttons and as item-click and track-menu listener for
 * the PlaylistAdapter, which is why the adapter constructor in refreshPlaylistAdapter receives
 * this activity more than once.
 */
@SuppressWarnings("deprecation")
public class Audio565668 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * One instance shared by all instances of the screen; isParentReachable asks it whether the
     * "material" theme applies.
     */
    private static AndromoActivity.ThemeChecker navigationHelper = new AndromoActivity.ThemeChecker();

    /**
     * Ids for the managed-dialog API: showDialog, onCreateDialog and onPrepareDialog all switch on
     * these two values.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code used when asking the user to grant WRITE_SETTINGS
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Maximum age of a saved playlist before it is reloaded (one day)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Background color from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText; compared against the no_track string to decide
     * whether the title may be overwritten, and saved in instance state as StatusText.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy; nearly every use is guarded
     * by a null check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate; onStart and onStop register and unregister the receivers through it, so
     * it must exist before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    // Fields used when showing track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info view; saved from the live view in
     * onSaveInstanceState and restored by refreshTrackInfo once the description is visible.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; filled by fillTrackInfo and kept across recreation
     * through the TrackInfo* keys of the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; a non-null value after restore tells onCreate that a
     * lookup was interrupted, and onSaveInstanceState stores it under GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo and resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose url equals this value skips the Shoutcast query in onPrepareDialog;
     * saved and restored with instance state. Declared volatile, so a write is visible to every
     * thread that reads it.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist comes from the playlist manager service; it decides whether onCreate
     * loads or builds, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are available; cleared by
     * onServiceConnected or refreshPlaylistAdapter after it is acted on.
     */
    protected boolean autoPlayPending;
    private boolean isRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose expanded action view shows progress; null when the menu isn't built
     * yet or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance on connection or by the manager's loaded or
     * expanded playlist, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    private CacheSession pendingCacheHandle;

    /**
     * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it; used to fetch the app name when there is no other share text.
     */
    int appId = -1;
    /**
     * A sound request kept across permission prompts: type is the menu group 1, 2 or 3 and index
     * the track position; -1 in both means nothing pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, created on first use, so a new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Icon colors before applyThemeColors runs; afterwards active is the toolbar text color and
     * inactive its secondary variant.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu and the share action; each menu entry and
     * handler checks its own flag.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker gives the current time on its next tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity; track info results are posted through it so dialog work runs on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; played once when
     * service and playlist are both ready, then reset.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null check below covers the case
            // where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI to match current service state
            refreshPlayerUi();

            // A service paused on this playlist is shown by a blinking current time.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced by this one; a non-empty one is
                // adopted only when isSamePlaylist matches, and otherwise the service keeps
                // playing its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes both sides share one object, so index
                    // and mode changes made by either are seen by the other.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance so both share the same state
                        playlist = servicePlaylist;
                        // Each time the service is given or confirmed a playlist here,
                        // pendingIndex returns to 0 and autoplay is switched off, so connecting
                        // alone never starts playback.
                        audioService.pendingIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over autoPlayPending; both are cleared so
                // the start happens once. Example: AutoPlayTrack 3 plays index 3 and leaves
                // autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved preferences rather than the service, so they match what the
            // toggles will read.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service selects one data file and merges entries from a
            // second before the sync task reads item states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio565668_cache.dat");

            // A new CacheSyncTask runs on every connection; its activity field must be set before
            // execute because doInBackground reads the playlist and both services through it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio565668.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference stays set; only the flag and pendingCacheHandle are cleared.
            cacheServiceBound = false;
            pendingCacheHandle = null;
        }
    };

    // Toggles the current time view to make it blink
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the time shows on every other tick; stopTimeBlink
            // stops the ticks and forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates UI during playback
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the time text then shows
                    // 0:00.
                    int seekMsec = audioService.getPosition();

                    if (seekMsec != -1) {
                        seekBar.setProgress(seekMsec);
                        setCurrentTimeText(TimeFormat.format(seekMsec));
                    } else {
                        seekBar.setProgress(seekMsec);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself every 1000 ms only while the service reports playing, so
                    // the loop ends on pause or stop; refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then in parentheses whichever of album,
     * artist and year are non-empty joined by ", ", then the url when hasWebUrl is true. Example:
     * title "Song", album "Live", artist "Band", no year gives "Song (Live, Band)". Without a
     * title only the url is used. A null item or no usable text returns an empty string; otherwise
     * the text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String metadataSeparator = ", ";
            String itemTitle = item.title;

            // An item with a title may gain its url at the end; an item without one falls back to
            // the bare url, whether or not it is a web url.
            if (itemTitle != null && itemTitle.length() > 0) {
                title += itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += metadataSeparator + artist;
                        }
                        if (hasYear) {
                            title += metadataSeparator + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += metadataSeparator + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Add link to the track
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // Fall back to the track URL
                String url = item.url;

                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * soundType here is a menu group (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
     * constant, and it doubles as the permission request code that onRequestPermissionsResult maps
     * back. The request is stored first so it survives the permission round trip.
     */
    private void setAsSound(int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        // Without storage permission, either the rationale dialog or the system prompt is shown
        // and the method returns; the sound is then set from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio565668.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling the rationale drops the pending
                                    // request.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, can request the permission directly
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            return;
        }

        // Translates the menu group into the RingtoneManager type setSoundFromItem expects; any
        // other value does nothing.
        switch (soundType) {
        case 1:
            setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after a direct set, so a later permission result can't repeat it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * through as an extra; the receiver registered in onStart handles the LOADED and NOT_LOADED
     * broadcasts.
     */
    private void schedulePlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.Music.CNCO.Offline.Audio565668.PlaylistManager.action.LOAD", null, this,
                Audio565668_PlaylistManager.class);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565668_playlist.json");
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for the info dialog. With Shoutcast data, a non-empty song title
     * goes below the item title after a blank line, and a five-line block lists online status,
     * current and unique listeners, peak, maximum and bitrate. The != test compares references
     * with the object empty() returns. Artist, album and year are set empty, so refreshTrackInfo
     * hides their rows.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String newShoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            // Shoutcast service is running on stream's server
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + shoutcastInfo.getSongTitle() : item.title;
            newShoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            // Not a Shoutcast stream or the service isn't running
            trackInfoTitle = item.title;
            newShoutcastText = "";
        }

        trackInfoShoutcast = newShoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * End of a lookup: clears the task and pending item at once, then, posted through handler,
     * replaces the progress dialog with the info dialog filled from the result and scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Marks the lookup finished and starts the info view at its top.
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and only colors it active; SEQUENTIAL resets the drawable
     * and colors it inactive, and any other value does the same through its own return.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Shuffle mode can be set 3 places:
        //   (1) playlist
        //   (2) service playlist
        //   (3) SharedPreferences

        // #1
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the activity's playlist every time, even if it was
            // already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // #2
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no local playlist or its order
                // differs, so a shared instance just shuffled above is not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // #3
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back
                // with valueOf. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both in the active color; any other value falls back to
     * the inactive plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;

            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat mode can be set 3 places:
        //   (1) service
        //   (2) playlist
        //   (3) SharedPreferences

        // #1
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // #2
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // #3
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE; getSavedRepeatMode reads it back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this screen's playlist; playback of
        // another playlist still shows play here.
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service isn't connected or the name is null or empty; otherwise
        // checks whether a file exists at the path the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url unless it equals lastFailedUrl; while lastFailedUrl is null, every
     * non-null url passes.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        // Stores the request, then offers the system write-settings screen for this package; the
        // result comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        // Prompt user with an AlertDialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            requestIntent.setData(Uri.parse("package:com.Music.CNCO.Offline"));
                            startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Make sure new playlist instance gets linked to service
    private void linkPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service holds an equal playlist, only the player state and the link
                // below are updated. Otherwise a different playlist makes the method return, and
                // the same playlist in a new instance gets the service's current track carried
                // over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if it still points at the service's
                    // current item; else the item is searched in the new list, first by item and
                    // then by url.
                    int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistTrack == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(servicePlaylistTrack),
                                    audioService.getCurrentItem())) {
                        // Try to find replacement
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlaylistTrack = newPlaylist.indexOf(item);
                            if (servicePlaylistTrack == -1) {
                                servicePlaylistTrack = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            servicePlaylistTrack = -1;
                        }
                    }

                    // An index not found (-1) leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrack);
                    }
                }
                // Player state is copied whenever the service had a playlist, so the list shows
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the new one matches it; the service then
            // works on the same instance as this screen.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // Icon color inside the toolbar
        if (textColor == -1) {
            int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (index != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, index));
                activeIconColor = textColor;
            }
        } else {
            activeIconColor = textColor;
        }

        // The inactive color starts as the active color and becomes the style's secondary text
        // color when toolbar_theme is set.
        inactiveIconColor = activeIconColor;
        int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (index != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, index),
                    activeIconColor);
        }

        // Transport buttons and time and title texts take the active color; shuffle and repeat
        // take the inactive one until updateShuffleIcon and updateRepeatIcon recolor them by mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * soundType is a RingtoneManager constant here. Checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, and telephony for ringtones; the first failure
     * shows a toast and stops. The failure toasts call getSoundTypeName, which accepts only the
     * three RingtoneManager types.
     */
    private void setSoundFromItem(int position, int soundType) {
        // External storage is needed to save the audio file used as the sound
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Background service copies the file and sets it as the sound
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // result comes back through SetRingtoneReceiver.
                    ringtoneIntent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage,
                                 getSoundTypeName(soundType)),
                       Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when the adapter has no item there or the service isn't
            // connected, in which case nothing else happens.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service is
        // connected.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
            audioService.setAutoPlay(false);

            // Send all information to AudioService in a single Intent
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes refreshPlayerUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind and the method returns;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringResId;
        switch (soundType) {
        // Takes RingtoneManager types, not menu groups; anything else throws
        // IllegalArgumentException.
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringResId);
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.Music.CNCO.Offline.Audio565668.PlaylistManager.action.EXPAND", null,
                              getApplicationContext(), Audio565668_PlaylistManager.class);
        // The manager receives a playlist built with the saved modes through the static
        // setSharedPlaylist slot, plus the resource arrays in the intent; it is asked to save the
        // expanded result to the JSON file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio565668/playlist_1005917_532887_565668";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio565668_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILES_RES_ID",
                   R.array.Audio565668_track_files);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TITLES_RES_ID",
                   R.array.Audio565668_track_titles);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   R.array.Audio565668_track_descriptions);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   R.array.Audio565668_track_types);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565668_playlist.json");
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it until the options menu exists.
        updateRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only give it the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio565668));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the row saved by savePlaybackState under listIndex, 0 when never saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If track to play was passed in, play it now; otherwise, see if need to play first track
        // anyway because just loaded playlist
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist, so ongoing playback of this playlist is never restarted.
            if (autoPlayTrack >= 0) {
                // Don't interrupt currently playing track if playlist is same
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared even when the track was not started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                // Don't interrupt currently playing track if playlist is same
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared only once playlist and service are both present, so an earlier call without
            // them leaves the request for a later one.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // which holds the list position and playback state.
        return getSharedPreferences("com.Music.CNCO.Offline.AudioActivity", MODE_PRIVATE);
    }

    // Playlist modes are kept in SharedPreferences because the playlist can be loaded at
    // different times
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;

        if (prefs != null) {
            // OFF is the default when the key is missing; a stored name outside the enum makes
            // valueOf throw. The fallback chain below runs only when prefs is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;

        if (prefs != null) {
            // SEQUENTIAL is the default when the key is missing; the playlist and service
            // fallbacks apply only when prefs is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // First fully visible row, or 0 when none is fully visible; refreshPlaylistAdapter
            // scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save list index
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Player state and current index are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Gate for most player UI updates: false when the service isn't connected, the screen has
        // no playlist, or the service plays a different one.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M and higher check whether WRITE_SETTINGS permission is granted
            return Settings.System.canWrite(this);
        }
        // Before API 23 there is no runtime check for this permission.
        return true;
    }

    // Devices without phone service (for example Wi-Fi only tablets) cannot set ringtones
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // not having it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem() {
        boolean startLater;
        if (refreshMenuItem != null) {
            // Expanding the action view shows progress; without a menu item the request is
            // deferred through startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also drops a deferred progress request, so a later onCreateOptionsMenu won't show
        // progress.
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Looked up on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when it has never been set, shows
                    // no_track, or playTrack nulled the view.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekMsec = audioService.getPosition();
                    String currentTime;
                    if (seekMsec != -1) {
                        seekBar.setProgress(seekMsec);
                        currentTime = TimeFormat.format(seekMsec);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int durationMsec = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    setTotalTimeText(durationMsec != -1 ? TimeFormat.format(durationMsec) : "0:00");

                    // Starts the one-second updater only while playing; it stops itself otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this playlist, while the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state when the service isn't playing this playlist: bar disabled and zeroed,
            // play shown, times 0:00, title no_track, blinking stopped, rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Music.CNCO.Offline.Audio565668.PlaylistManager.action.SAVE", null, this,
                Audio565668_PlaylistManager.class);
        intent.putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", "Audio565668_playlist.json");
        // The instance travels through the manager's static slot; the intent only names the file.
        Audio565668_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stop blinking and leave the current time visible
    void stopTimeBlink() {
        // Does nothing when the time view hasn't been looked up yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the saved preferences.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the track menu: group 6 info (only for an existing item), 1 ringtone (only with
        // telephony), 2 notification, 3 alarm, 4 share. The item id carries the track position,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565668_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only under the "material" theme.
        return navigationHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the permission granted, a pending request runs
        // again through setAsSound, which may still ask for storage permission; otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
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
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                // Play gives the service this playlist and starts its current index, 0 without a
                // playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.pendingIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.prev:
            if (isPlayingCurrentPlaylist()) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local index moves and rows redraw, without starting playback.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Toggle shuffle mode
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggles from the saved mode, not from the playlist, so icon, menu and toggle
                // agree.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // Toggle repeat mode
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id the action; an id of -1 goes to
        // super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 6:
            // Info only stores the item and shows the progress dialog; onPrepareDialog starts the
            // lookup.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 1:
            if (ringtoneEnabled) {
                // Without write-settings permission the request goes through the system settings
                // screen first; in both cases the item counts as handled.
                if (canWriteSettings()) {
                    setAsSound(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsSound(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsSound(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            // Falls back to the app name when the item yields no text.
                            shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Download-then-play: a play intent carrying track index, playlist id, manager
                    // prefix, title and a pending intent that reloads the playlist is wrapped in a
                    // PendingIntent with a fresh request code, so earlier pending intents aren't
                    // matched.
                    int pendingIntentRequestCode = RequestCodes.next();
                    String title = audioItem.title;

                    // Intent that plays the track once it has been downloaded
                    Intent intent = new Intent("com.Music.CNCO.Offline.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", position);
                    intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio565668_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.Music.CNCO.Offline.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio565668_PlaylistManager.createLoadIntent(this,
                            "Audio565668_playlist.json");
                    intent.putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playActionPendingIntent = PendingIntent.getService(this,
                            pendingIntentRequestCode, intent, 0);
                    // A null pending intent ends with an error toast and no download.
                    if (playActionPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // The bound cache service queues the download directly; otherwise a DOWNLOAD
                    // intent with autoplay carries the same pending intent.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.url, false, true, playActionPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.Music.CNCO.Offline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT",
                                playActionPendingIntent);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Plain download without autoplay, through the bound service or an intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                        return true;
                    }

                    Intent downloadIntent = new Intent("com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.Music.CNCO.Offline.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            return true;
        case 16:
            // Pause current track
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                // Pause and stop apply only when this row is the current track of the playlist the
                // service is playing.
                audioService.pendingIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 17:
            // Stop current track
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.pendingIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 18:
            // Restart track from the beginning
            if (audioService != null && playlist != null) {
                boolean dataChanged = false;
                // Restart seeks the service to 0 when this row is playing, and resets stored
                // progress in the cache service when it is connected.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                    }
                    dataChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                    dataChanged = true;
                }

                // Rows are redrawn only when something changed.
                if (dataChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            // Delete cached file
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when not connected.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.url);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.Music.CNCO.Offline.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", audioItem.url);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Recognized groups whose conditions fail still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set action bar title because it always shows app name otherwise
        setToolbarTitle(R.string.Audio565668_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls bar is inflated from a stub; setInflatedId with NO_ID keeps the
            // inflated layout's own root id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.stop);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Assumed present in the layout: later code calls recyclerView.getAdapter() without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppSettings.getAccentColor(this);
        }

        boolean gettingStreamInfo;

        if (savedInstanceState != null) {
            // Restores state written by onSaveInstanceState; an interrupted lookup (saved pending
            // item) counts as getting stream info.
            gettingStreamInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingStreamInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingStreamInfo = true;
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingStreamInfo = false;
        }

        // A launching intent may ask for a track to play once ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Reset on every create, so auto-play of the first track never carries over from a
        // previous instance.
        autoPlayPending = false;

        if (!Audio565668_PlaylistManager.isLoading(this)) {
            // With no load in progress, an expandable playlist is loaded from its saved file and a
            // fixed one is built now from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio565668_track_types, R.array.Audio565668_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info was showing or being fetched, an age limit of 0 is passed
                // instead of one day.
                schedulePlaylistLoad(!showingTrackInfo && !gettingStreamInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Create playlist with hard-coded track info
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed playlist gets the saved modes and the class name as id, which
                // isSamePlaylist checks can rely on across instances.
                builder.path = "Audio565668/playlist_1005917_532887_565668";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio565668_track_files,
                        R.array.Audio565668_track_titles,
                        R.array.Audio565668_track_descriptions,
                        R.array.Audio565668_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // During a running load, the flags are recomputed only on a fresh start; after
            // recreation the restored values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio565668_track_types, R.array.Audio565668_track_files);
            }

            // A running expansion shows refresh progress at once or when the menu appears.
            if (Audio565668_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Make sure volume controls adjust music volume instead of ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the theme until onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The info dialog inflates a fresh view kept in trackInfoView; onPrepareDialog fills
            // it each time the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog stops the running lookup and removes the
                    // dialog; with no task running, nothing is cleared.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is kept as an always-visible action with its icon, or removed when the share menu
        // is disabled.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, replaying any deferred
        // progress request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad is loaded into the same layout again after the base class handles the delayed
        // load.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it can't post results to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so refreshPlaylistAdapter scrolls back
            // to it.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat items count as handled only when a playlist exists; otherwise they go to
            // super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            String audioText = "";

            // Share text: the service's now-playing text plus the current item's web url when the
            // service has a track, otherwise the local current item through buildNowPlayingText,
            // otherwise the app name.
            if ((audioService != null) &&
                    (audioService.hasTrack())) {
                String playingTitleText = audioService.getNowPlayingText();

                if ((playingTitleText != null) &&
                        (playingTitleText.length() > 0) &&
                        (!playingTitleText.equals(getString(R.string.no_track)))) {
                    audioText = getString(R.string.listening_to, playingTitleText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasWebUrl()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }

                    audioText += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                audioText = buildNowPlayingText(playlist.getCurrentItem());
            }

            String shareText = audioText.length() == 0
                    ? getString(R.string.listening_to, AppSettings.getAppName(this, appId)) : audioText;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // Shuffle items leave handled false, so they are also offered to super after the mode
            // is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position and playback state each time the screen leaves the foreground.
        savePlaybackState();

        isRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled from the trackInfo fields each time it is shown.
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfo();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams whose URL differs from lastFailedUrl query Shoutcast metadata; other live
            // streams show the dialog without it. Assets are read through an asset file
            // descriptor, and anything else as a stream.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // The url is checked against lastFailedUrl before a Shoutcast query is
                    // started.
                    if (isNewFailedUrl(item.url)) {
                        pendingTrackInfoItem = item;
                        // The callback object receives this activity and the item it reports on.
                        MetadataTask task = new MetadataTask(new Audio565668TrackLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                        return;
                    }
                    handler.post(new Audio565668EmptyTrackInfoRunnable(this, item));
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoListener listener = new Audio565668TrackInfoCallback(this, item);

                // Assets are opened from the playlist folder. Example: folder "music" and url
                // "a.mp3" give "music/a.mp3"; an empty or null folder uses the url alone.
                if (item.isAsset()) {
                    // Read metadata of a file in the assets folder
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;

                    try {
                        String assetPath = item.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still shows, without metadata.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio565668EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Non-asset, non-live items read metadata from their url.
                StreamMetadataTask task = new StreamMetadataTask(listener);
                trackInfoTask = task;
                task.execute(item.url);
                return;
            }

            // Nothing to look up, so drop the progress dialog
            if (handler != null) {
                handler.post(new Audio565668TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Fills the info view from the trackInfo fields. Artist, album, year, Shoutcast and
     * description rows each hide heading, line and text when their value is null or empty.
     */
    void refreshTrackInfo() {
        // Does nothing unless the info dialog is marked showing and its view has been inflated.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows track_has_no_title.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Hide artist text and label if not present
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if (artistHeadingLineView != null) {
                    artistHeadingLineView.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }

                if (artistHeadingLineView != null) {
                    artistHeadingLineView.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Hide album text and label if not present
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }

                if (albumHeadingLineView != null) {
                    albumHeadingLineView.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }

                if (albumHeadingLineView != null) {
                    albumHeadingLineView.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Hide year text and label if not present
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearHeadingLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }

                if (yearHeadingLineView != null) {
                    yearHeadingLineView.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }

                if (yearHeadingLineView != null) {
                    yearHeadingLineView.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Hide Shoutcast text and label if not present
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHeadingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if (shoutcastHeadingLineView != null) {
                    shoutcastHeadingLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }

                if (shoutcastHeadingLineView != null) {
                    shoutcastHeadingLineView.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Hide description text and label if not present
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHeadingLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            // Only the description row restores the saved scroll offset, and only after its text
            // is set.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }

                if (descriptionHeadingLineView != null) {
                    descriptionHeadingLineView.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore saved scroll position only after description is shown
                    final ScrollView scrollView = (ScrollView)trackInfoView.
                            findViewById(R.id.scrollview);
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
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }

                if (descriptionHeadingLineView != null) {
                    descriptionHeadingLineView.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Submenu checks follow the saved modes; repeat defaults to the off item for any
                // value other than ONE_TRACK and ALL_TRACKS.
                MenuItem itemToCheck = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem itemToCheck = repeatSubMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups passed by setAsSound and map to RingtoneManager
        // types; other codes go to super.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the ads are refreshed and the manager's status chooses the
        // action: EXPANDED expands again, SAVED reloads with the one-day limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio565668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Every key written here is read back in onCreate.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // TrackInfoScrollY is not written and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Save current scroll position
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService, and start it if it isn't already running
        if (!serviceBound && !serviceBinding) {
            // Binds with the START action and player type 0 and creates the service if needed; the
            // flag stops a second bind before the connection arrives.
            serviceBinding = true;

            Intent intent = new Intent("com.Music.CNCO.Offline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Music.CNCO.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start; its connection runs a new sync task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so repeated starts never register twice.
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
            IntentFilter filter = new IntentFilter(
                    "com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls from whatever service reference remains; onServiceConnected
        // refreshes them again after binding.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless a save is already running.
        if (playlistExpandable && !Audio565668_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so onPostExecute skips redrawing rows.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The player is unbound when bound or still binding, so a pending bind is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Drop references to UI views
        trackTitleView = null;
        seekBar = null;
        // Cached views are dropped and refresh progress stopped, so they are looked up and
        // requested again after a restart.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrantColor of -1 leaves the controls background unchanged; a textColor of -1 makes
        // applyThemeColors use the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The type extra is a RingtoneManager constant and defaults to 1, TYPE_RINGTONE, when
            // missing.
            int soundType = intent.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 1);

            if ("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(soundType)));
            } else if ("com.Music.CNCO.Offline.SetRingtoneService.ERROR".equals(intentAction)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(soundType)));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the one being replaced.
                boolean replacingCurrentPlaylist =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio565668_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded instance gets the saved modes, is linked to the service, shown,
                    // saved back through the manager, and given to the service again when it
                    // replaces the current one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (replacingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }

                    // Controls are refreshed, and a paused service on this playlist makes the time
                    // blink.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // When no saved playlist could be loaded, it is rebuilt from resources.
            if ("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return;
            }

            // Same handling as a load, without saving back; refresh progress ends in every case.
            if ("com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean replacingCurrentPlaylist =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio565668_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (replacingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts with a STATUS extra reach the switch; ERROR_EXPANDING stops
            // refresh progress and the other statuses end without action.
            if (!"com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.Music.CNCO.Offline.Audio565668.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.Music.CNCO.Offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Make sure service is running playlist currently displayed before updating UI
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Music.CNCO.Offline.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.Music.CNCO.Offline.extra.STATE");

                // Preparing shows pause and resets the time; Stopped resets the time and blanks
                // the title unless it shows no_track; Playing refreshes everything; Paused shows
                // play and blinks the time. Rows are redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                // Update playlist status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.Music.CNCO.Offline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.Music.CNCO.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("com.Music.CNCO.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.Music.CNCO.Offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty one is blanked while the
                // service is stopped and a title other than no_track is showing.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitleText(trackTitle);
                return;
            }

            // Error messages replace the track title; a missing message leaves it unchanged.
            if (!"com.Music.CNCO.Offline.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.Music.CNCO.Offline.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.Music.CNCO.Offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it off the main thread.
         */
        Audio565668 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both policy values are read once per run and applied to every item.
                boolean cacheModeIsValid = CachePolicy.isPersistentCacheEnabled();
                boolean cleanUpQueue = CachePolicy.autoDownload();

                if (activity.audioService != null) {
                    // forPlayer tells whether the service plays this playlist; otherwise the empty
                    // item is compared against, so no row counts as the current one.
                    boolean forPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem lastItem = forPlayer ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean equalsLastItem = item.matches(lastItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A kept item loses its downloaded mark when persistent caching is
                                // off or its file is gone.
                                if (cacheItem.keep) {
                                    if (!(cacheModeIsValid && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not marked keep is confirmed when its file
                                    // exists and caching is on, and otherwise reset to NONE.
                                    if (cacheModeIsValid && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        // File was removed and needs to be downloaded again
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, queued cacheable non-live items are
                                // started; rows still marked playing or streaming that aren't the
                                // service's current item become STOPPED.
                                if (cleanUpQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!forPlayer || !equalsLastItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // Keep actual playback state in sync with service
                            if (forPlayer && equalsLastItem) {
                                // The service's current item gets STREAMING, PLAYING or PAUSED
                                // from the live player; a stopped player leaves it unchanged.
                                AudioCacheService service;
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, playbackState);
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run, keeping kept and
                    // downloaded marks in line with the files on disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (cacheModeIsValid && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheModeIsValid && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            // Tells onPostExecute whether any row changed.
            return new Boolean(updateAdapter);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean)result;
            // Rows are redrawn only when something changed and the task wasn't cancelled by
            // onStop.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
