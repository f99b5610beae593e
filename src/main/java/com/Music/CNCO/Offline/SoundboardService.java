/*
 * Soundboard flavour of AudioService. onStartCommand maps soundboard action strings to the base
 * class's play, pause, skip, stop, rewind and URL handlers. Between onCreate and onDestroy, a
 * receiver watches for audio becoming noisy and feeds a pause intent back into onStartCommand.
 * Audio focus goes through audioFocusHelper, using a cached AudioFocusRequest on API 26 and up and
 * a bare focus type below that. The audioFocus field records the outcome, so repeat calls do
 * nothing.
 */
package com.Music.CNCO.Offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * The pause intent is passed to onStartCommand directly rather than sent through the system,
     * so the pause runs inside this receiver call.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // pause audio when the output becomes noisy, ignored if already stopped
                Intent intentToPass =
                        new Intent(SoundboardService.this.getPauseAction(),
                                null,
                                context,
                                AudioService.class);
                intentToPass.putExtra(
                        "com.Music.CNCO.Offline.extra.IGNORE_PAUSE_IF_STOPPED",
                        true);
                onStartCommand(intentToPass, 0, 0);
            }
        }
    };
    /**
     * Seeking to 0 before the base play handling means a play request while already playing
     * restarts the sound. Players without SEEK_TO go straight to the base handler.
     */
    @Override
    final void handlePlay(Intent intent) {
        // rewind if we were already playing
        if (playbackState == PlaybackState.Playing
                && player != null
                && player.supports(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        super.handlePlay(intent);
    }
    @Override
    final int getPrimaryType() { return 1; }
    @Override
    final int getSecondaryType() { return 2; }
    @Override
    protected final void onProgressUpdate(String progressDisplayText, long progress) { }
    @Override
    protected final void onSourceChanged(String source) { }
    @Override
    public final String getPlayAction() {
        return "com.Music.CNCO.Offline.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.Music.CNCO.Offline.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.Music.CNCO.Offline.soundboard.action.STOP";
    }
    @Override
    public final String getNextAction() {
        return "com.Music.CNCO.Offline.soundboard.action.SKIP";
    }
    @Override
    public final String getPreviousAction() {
        return "com.Music.CNCO.Offline.soundboard.action.REWIND";
    }

    /**
     * Built lazily and cached, so abandoning focus uses the same request object that was used to
     * request it. With willPauseWhenDucked, the system reports ducking to audioFocusHelper instead
     * of lowering the volume itself. Accepting delayed gain needs that listener. AudioFocusRequest
     * exists only from API 26, so only the O branches call this.
     */
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // State drops to NoFocus only when focus was held and the helper reports that the release
        // succeeded; otherwise audioFocus is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.Focused
                    && audioFocusHelper != null
                    && audioFocusHelper.abandonFocusRequest(getAudioFocusRequest())) {
                audioFocus = AudioFocus.NoFocus;
            }
        } else {
            if (audioFocus == AudioFocus.Focused
                    && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus()) {
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        // Skipped while already Focused, so repeated calls don't stack requests. Below API 26 the
        // same transient may-duck type is passed as a plain int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocus.Focused
                    && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocus.Focused;
            }
        } else {
            if (audioFocus != AudioFocus.Focused
                    && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister from that same
            // context; any exception is swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // registration failures are ignored
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // unregistration failures are ignored
        }
    }
    @Override
    public void onPrepared(MediaPlayer player) {
        // Marks playback as Playing before starting the player. The status text is the song title
        // followed by the audio_notification_playing string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setStatusText(getSongTitle() + " (" + getString(R.string.audio_notification_playing) +  ")");
        startPlayer();
    }

    /**
     * These stop, pause, resume and completion hooks are empty, so the soundboard adds nothing to
     * the base class behaviour at those points.
     */
    @Override
    protected final void onStopped() {

    }

    @Override
    protected final void onPaused() {

    }

    @Override
    protected final void onResumed() {

    }

    @Override
    protected final void onCompleted() {

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. The action strings here are literals,
        // so they must stay equal to the getters above, or intents built from those getters won't
        // be routed.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Music.CNCO.Offline.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.Music.CNCO.Offline.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.Music.CNCO.Offline.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.Music.CNCO.Offline.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.Music.CNCO.Offline.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.Music.CNCO.Offline.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.Music.CNCO.Offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.Music.CNCO.Offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system won't restart the service after killing it unless a
        // new intent arrives.
        return START_NOT_STICKY;
    }
}
