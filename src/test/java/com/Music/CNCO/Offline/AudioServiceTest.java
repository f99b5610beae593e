/*
 * Drives AudioService and SoundboardService under Robolectric with two one-second tracks packed
 * into a temporary asset zip, so ShadowMediaPlayer knows their length and plays them on the paused
 * main looper. Each test binds the service to reach the instance and hands it a playlist. It then
 * sends command intents through the service controller and idles or advances the main looper, so
 * that preparation, completion and broadcasts run. Every STATE_CHANGED and TRACK_CHANGED local
 * broadcast is recorded in order as a short string, so the tests can assert the sequence of events
 * as well as the final playback state.
 */
package com.Music.CNCO.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The order of these file names fixes the titles A and B given in playlist(), and so which
     * track each TRACK_INDEX extra picks.
     */
    private static final String[] FILES = { "a.mp3", "b.mp3" };
    private static final String PLAY_IF_PAUSED = "com.Music.CNCO.Offline.audio.action.PLAY_IF_PAUSED";
    private static final String SOUNDBOARD_PLAY = "com.Music.CNCO.Offline.soundboard.action.PLAY";

    /**
     * Each broadcast is stored as its action without the package prefix, plus a space and the
     * STATE extra when there is one, e.g. "STATE_CHANGED Playing".
     */
    private final List<String> received = new ArrayList<String>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Counts up so that every startCommand gets a new start id, as the system hands out.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Two placeholder tracks of one second, in the asset folder "test" of an extra asset path.
        File zip = File.createTempFile("assets", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < FILES.length; i++) {
            // Each entry is all zeros, 100 and 101 bytes long, so the two tracks differ in length
            // and in their place in the zip.
            byte[] data = new byte[100 + i];
            ZipEntry entry = new ZipEntry("assets/test/" + FILES[i]);
            // A STORED entry needs its size and CRC before putNextEntry. It is stored rather than
            // deflated because AssetManager.openFd gives no descriptor for a compressed asset.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
        }
        out.close();
        Context app = RuntimeEnvironment.getApplication();
        AssetManager assets = app.getAssets();
        // addAssetPath is hidden, so it is reached by reflection; afterwards the zip's assets/test
        // folder is visible as "test/" through the application's AssetManager.
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, zip.getPath()));
        for (String file : FILES) {
            AssetFileDescriptor afd = assets.openFd("test/" + file);
            // Registers each asset's descriptor data source with a 1000 ms duration and no
            // preparation delay, so the player the service opens on that asset is recognised
            // instead of failing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
            afd.close();
        }
        IntentFilter filter = new IntentFilter("com.Music.CNCO.Offline.broadcast.TRACK_CHANGED");
        filter.addAction("com.Music.CNCO.Offline.broadcast.STATE_CHANGED");
        // An intent's categories must all be in the filter, so broadcasts that carry DEFAULT still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.Music.CNCO.Offline.extra.STATE");
                // substring(33) cuts the 33 characters of "com.Music.CNCO.Offline.broadcast.", so
                // "com.Music.CNCO.Offline.broadcast.TRACK_CHANGED" is stored as "TRACK_CHANGED".
                received.add(intent.getAction().substring(33) + (state != null ? " " + state : ""));
            }
        }, filter);
    }

    /** Binds the service as a screen does and hands it a two-track asset playlist. */
    private void bind(Class<? extends AudioService> serviceClass, Playlist.RepeatMode repeatMode) {
        Intent start = new Intent("com.Music.CNCO.Offline.audio.action.START");
        // Only create() runs here; the same START intent goes to onBind, so the binder is built as
        // it is for a screen.
        controller = Robolectric.buildService(serviceClass, start).create();
        // Takes the instance back out of the binder's serviceRef, the way a bound screen reaches
        // it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist("test.Screen"));
        service.setRepeatMode(repeatMode);
    }

    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "test").addTracks(FILES, new String[] { "A", "B" },
                new String[] { "", "" }, new String[] { "asset", "asset" }).build();
    }

    /**
     * A negative trackIndex sends the action with no TRACK_INDEX extra at all.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Runs onStartCommand on the one controller's service, then drains the main looper so the
        // command and the messages it posts, such as the zero-delay preparation, finish before the
        // next assertion.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(long ms) {
        // Moves the main looper's clock forward by ms so that scheduled completions fire, e.g. a
        // 1000 ms track completes inside play(1500).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, service.getCurrentItem().title);
    }

    @Test
    public void playsSkipsPausesResumesAndStopsAnAssetPlaylist() {
        bind(AudioService.class, Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        assertPlaying("A");
        // The first play reports preparation, then the track change, then Playing, in exactly this
        // order.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing"), received);

        send(service.getNextAction(), -1);
        assertPlaying("B");
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // PLAY_IF_PAUSED resumes the paused track B rather than starting the playlist over.
        send(PLAY_IF_PAUSED, -1);
        assertPlaying("B");
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopping also drops the current track, not only the playback state.
        assertFalse(service.hasTrack());
    }

    @Test
    public void repeatsOneTrackStopsAtTheEndAndShufflesToTheOthers() {
        bind(AudioService.class, Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // B completes at 1000 ms and ONE_TRACK starts it again, which is the second TRACK_CHANGED;
        // at 1500 ms it is playing once more.
        play(1500);
        assertPlaying("B");
        assertEquals(2, Collections.frequency(received, "TRACK_CHANGED"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, B completes again at 2000 ms and, being the last of the two tracks,
        // playback stops.
        play(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Shuffled, the last track is followed by the other one.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        play(1500);
        assertPlaying("A");
    }

    @Test
    public void playsATrackOfAnotherPlaylistOnceItsManagerHasLoadedIt() {
        bind(AudioService.class, Playlist.RepeatMode.OFF);
        Application app = RuntimeEnvironment.getApplication();
        Intent load = new Intent("LOAD").setClassName(app, "test.Manager");
        // The PLAYLIST_ID differs from the bound playlist's id, so the service fires the
        // PendingIntent for test.Manager instead of playing index 1 of the playlist it holds.
        send(new Intent(service.getPlayAction()).putExtra("com.Music.CNCO.Offline.extra.TRACK_INDEX", 1)
                .putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_ID", "other.Screen")
                .putExtra("com.Music.CNCO.Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)));
        // The LOAD intent reached startService, and nothing plays until the other playlist
        // arrives.
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // The static hand-off a manager makes once loaded; idling runs what it posts, which plays
        // the requested index 1, title B, from the new playlist.
        AudioService.onPlaylistLoaded(playlist("other.Screen"));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying("B");
        assertEquals("other.Screen", service.getPlaylist().id);
    }

    @Test
    public void soundboardRestartsAPlayingTrack() {
        bind(SoundboardService.class, Playlist.RepeatMode.OFF);
        send(SOUNDBOARD_PLAY, 0);
        play(500);
        // Track A has run for at least 500 ms before the second press.
        assertTrue(service.getPosition() >= 500);
        send(SOUNDBOARD_PLAY, 0);
        assertPlaying("A");
        // A second PLAY for the same index restarts A at position 0, and this restart is not
        // counted as a track change.
        assertEquals(0, service.getPosition());
        assertEquals(1, Collections.frequency(received, "TRACK_CHANGED"));
    }
}
