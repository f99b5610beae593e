/*
 * Plays playlist tracks in a service that is started with request intents and may also be bound.
 * onStartCommand dispatches each action. play() turns an index into an AudioItem, opens it from
 * the assets folder, from a downloaded copy listed in the audio_cache.dat map or from its address,
 * and prepares it asynchronously until onPrepared starts it. Every state change passes through
 * setPlaybackState, which mirrors the state into the playlist, broadcasts it and moves the service
 * in or out of the foreground. A static instance lets playlist managers hand over loaded playlists
 * on the main thread.
 */
package com.Music.CNCO.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays the tracks of a playlist: bundled assets from the playlist's folder, and files or streams
 * by address. Requests come as start intents named by the get*Action methods; the state, the track
 * and the now-playing text go out as local broadcasts. Screens bind to it through a ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared; Stopped is also the initial state.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum AudioFocus { Focused, NoFocus }

    /** The MediaPlayer of one track. A live stream cannot seek. */
    static class AudioPlayer {
        enum Action { SEEK_TO }

        /**
         * One MediaPlayer per track: play() releases the old player and builds a new one for each
         * new track.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        private final boolean live;

        AudioPlayer(boolean live) {
            this.live = live;
        }

        /**
         * The action is not examined: a live player supports none, and any other player supports
         * all.
         */
        boolean supports(Action action) {
            return !live;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    /** Asks for and gives up audio focus; a short loss of focus pauses until it comes back. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the helper is built in the service's onCreate, once the service's context
         * is ready.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /**
         * Whether regaining focus should resume playback; set only when a transient loss
         * interrupts a playing track.
         */
        private boolean resumeOnGain;

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The pre-O form, which registers this helper as the STREAM_MUSIC focus listener.
         */
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                // Playback resumes only if a loss paused it and it is still paused, so a stop in
                // the meantime is not undone.
                if (resumeOnGain && playbackState == PlaybackState.Paused) {
                    resume();
                }
                resumeOnGain = false;
            } else {
                audioFocus = AudioFocus.NoFocus;
                // Computed before the pause below, while the state still shows whether the track
                // was playing. AUDIOFOCUS_LOSS is permanent and never resumes; the transient kinds
                // do.
                resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS
                        && playbackState == PlaybackState.Playing;
                // Passing false keeps the focus registration, so the helper still hears the later
                // gain.
                processPauseRequest(false);
            }
        }
    }

    private static final String ACTION = "com.Music.CNCO.Offline.audio.action.";
    private static final String BROADCAST = "com.Music.CNCO.Offline.broadcast.";
    private static final String EXTRA = "com.Music.CNCO.Offline.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' calls; touched on the main thread only.
    private static AudioService instance;

    /** Track index that a requested playlist plays once its manager has loaded it. */
    int pendingIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private String statusText = "";
    /**
     * Set while a PLAY request waits for its playlist. Cleared when the load arrives, when the
     * request's PendingIntent is canceled, or when the awaited playlist is expanded.
     */
    private boolean autoPlay;
    /**
     * Id of the playlist a PLAY request waits for; compared against loaded and expanded playlists.
     */
    private String pendingPlaylistId;
    private AudioFocusRequest focusRequest;

    /** A playlist manager has loaded a playlist: play the track a PLAY request waits for. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Managers may call from any thread; posting to the main looper keeps every use of
        // instance and its fields on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && instance.autoPlay && loaded != null
                        && loaded.id != null && loaded.id.equals(instance.pendingPlaylistId)) {
                    // Cleared before playing, so one load plays the waiting track once; a second
                    // load of the same id plays nothing.
                    instance.autoPlay = false;
                    instance.playlist = loaded;
                    instance.play(instance.pendingIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist: a track index waited for is void, and a held playlist
     * of that id gives way to the expansion, in the same modes.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && expanded != null && expanded.id != null) {
                    // An expansion of the awaited id cancels the wait, so a later onPlaylistLoaded
                    // does not jump to the old index.
                    if (expanded.id.equals(instance.pendingPlaylistId)) {
                        instance.autoPlay = false;
                    }
                    if (instance.playlist != null && expanded.id.equals(instance.playlist.id)) {
                        // The user's repeat and shuffle choices are copied onto the expanded
                        // playlist before it replaces the one held.
                        expanded.repeatMode = instance.playlist.repeatMode;
                        expanded.shuffleMode = instance.playlist.shuffleMode;
                        instance.playlist = expanded;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is published before any request is handled and is cleared in onDestroy.
        instance = this;
        audioFocusHelper = new AudioFocusHelper();
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY keeps the system from restarting the
        // service with one after it has been killed.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                // An explicit pause also gives up audio focus, unlike a pause caused by a focus
                // loss.
                processPauseRequest(true);
            } else if (getNextAction().equals(action)) {
                processSkipRequest();
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getPreviousAction().equals(action)) {
                processRewindRequest();
            } else if ((ACTION + "URL").equals(action)) {
                processUrlRequest(intent);
            } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "REWIND";
    }

    /** Player type in STATE_CHANGED while a local file plays. */
    int getPrimaryType() {
        // Both types are 0, so STATE_CHANGED carries 0 for local and streamed tracks alike.
        return 0;
    }

    /** Player type in STATE_CHANGED while a web address plays. */
    int getSecondaryType() {
        return 0;
    }

    /**
     * Plays TRACK_INDEX (else the current track) of the playlist, resuming it when paused and
     * leaving it when it plays. A track of another playlist (PLAYLIST_ID) waits for
     * PLAYLIST_LOAD_INTENT to load that playlist.
     */
    void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // -1 means no index was given, and play() then keeps the playlist's current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // A wait is set up only when both the id and the load intent are present and the playlist
        // they name is not the one held (or none is held). Otherwise the index plays in the held
        // playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            setAutoPlay(true);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A canceled PendingIntent can never deliver the load, so the wait is dropped.
                setAutoPlay(false);
            }
            return;
        }
        play(index);
    }

    void processPauseRequest(boolean abandonFocus) {
        // Only a playing track pauses; Preparing, Paused and Stopped are left as they are.
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPaused();
            if (abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    void processSkipRequest() {
        // When advance returns false, nothing is played and the current track keeps going.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    void processRewindRequest() {
        if (playlist != null) {
            // If previous() leaves the index on the track already loaded, play() does not restart
            // it; it only resumes the track if it is paused.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
    }

    void processStopRequest() {
        releasePlayer();
        abandonAudioFocus();
        // The state is broadcast and onStopped called only when the state actually changes, while
        // stopSelf runs every time.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onStopped();
        }
        stopSelf();
    }

    /** Plays the address in the intent's data, with its TITLE, as a playlist of its own. */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            setPlaylist(new Playlist.PlaylistBuilder(null, null).addTracks(new String[] { url },
                    new String[] { intent.getStringExtra(EXTRA + "TITLE") }, new String[] { null },
                    new String[] { null }).build());
            play(0);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            handlePlay(intent);
        }
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with index -1 and the playlist on track 4, track 4 plays; an index the playlist
        // rejects falls back to track 0.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same url and title with an existing player means no reload: a paused track resumes,
        // and a preparing or playing one is left alone.
        if (player != null && item.matches(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        releasePlayer();
        currentItem = item;
        // Only LIVE items get a live player, which turns off seeking.
        player = new AudioPlayer(item.source.isLive());
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and url "a.mp3" open "songs/a.mp3"; a null or empty
                // folder opens "a.mp3" from the asset root.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaPlayer.setDataSource(afd);
                } else {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // The descriptor may be closed as soon as setDataSource returns.
                afd.close();
            } else {
                // A web track downloaded to the offline cache plays from its copy.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // An item not marked downloaded gives "", and a recorded file that no longer
                // exists also falls back to the address.
                String path = cache != null && cache.isDownloaded(item.url) ? cache.getFilePath(item.url) : "";
                mediaPlayer.setDataSource(new File(path).exists() ? path : item.url);
            }
        } catch (IOException e) {
            // A failed open stops the service and broadcasts ERROR; audio focus has not been
            // requested yet at this point.
            reportError();
            return;
        }
        // These broadcasts go out before prepareAsync, so listeners see Preparing and the new
        // title before onPrepared reports Playing.
        requestAudioFocus();
        setPlaybackState(PlaybackState.Preparing);
        setStatusText(getSongTitle());
        onSourceChanged(item.url);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        mediaPlayer.prepareAsync();
    }

    private void resume() {
        requestAudioFocus();
        // The player starts before Playing is broadcast and the foreground notification is posted.
        startPlayer();
        setPlaybackState(PlaybackState.Playing);
        onResumed();
    }

    void startPlayer() {
        player.mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Here the Playing broadcast comes before start, the reverse of the order in resume().
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onCompleted();
        // The finished player is released before advancing, so play() always builds a new one,
        // even when repeat lands on the same track.
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // Reaching the end of the playlist stops the service.
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        reportError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void reportError() {
        processStopRequest();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // player is set to null so that hasTrack and the same-track test in play() see no
            // player.
            player.mediaPlayer.release();
            player = null;
        }
    }

    // Hooks for a subclass, called after the change they name.
    protected void onStopped() {
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onCompleted() {
    }

    protected void onProgressUpdate(String progressDisplayText, long progress) {
    }

    protected void onSourceChanged(String source) {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, because abandoning focus on Android O must pass the same request
        // that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // No request is made while focus is already held, and a refused request leaves the state
        // at NoFocus.
        if (audioFocus != AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // Focus is marked as lost only when the system accepts the abandon.
        if (audioFocus == AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocusRequest(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The state is mirrored into the playlist before the broadcast.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // Any current web address counts as streamed, even one playing from its downloaded copy.
        intent.putExtra(EXTRA + "PLAYER_TYPE", isStreaming() ? getSecondaryType() : getPrimaryType());
        broadcast(intent);
        // Playing posts the notification and enters the foreground, and Preparing leaves the
        // foreground as it is. Paused leaves the foreground but keeps the notification, and
        // Stopped removes it.
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state != PlaybackState.Preparing) {
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    void setStatusText(String text) {
        statusText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
        // Outside Playing only the text is stored; the next notification built picks it up.
        if (playbackState == PlaybackState.Playing) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The current track's title, else its address. */
    String getSongTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: an item whose title is null or empty shows its url instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.audio_notification_playing))
                .setContentText(statusText)
                .setOngoing(true);
        // A playlist's id names its screen, which the notification opens.
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference is replaced; the current track keeps playing until the next play().
        this.playlist = playlist;
    }

    /** Whether a loaded playlist plays the track a PLAY request waits for (pendingIndex). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether a prepared track is loaded, so that its position and duration are known. */
    public boolean hasTrack() {
        // False while Preparing, so position and duration are asked only of a prepared player.
        return player != null && (isPlaying() || isPaused());
    }

    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.hasWebUrl();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return statusText;
    }

    /** Position in ms, -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Live players and unprepared tracks ignore the seek, and then neither the progress hook
        // nor POSITION_CHANGED follows.
        if (hasTrack() && player.supports(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(ms);
            // Example: 125000 ms gives 125000 / 60000 = 2 minutes and 125000 / 1000 % 60 = 5
            // seconds, so "2:05".
            onProgressUpdate(String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60), ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
