package com.Music.CNCO.Offline;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static com.Music.CNCO.Offline.AudioService.PlaybackState.Paused;
import static com.Music.CNCO.Offline.AudioService.PlaybackState.Playing;
import static com.Music.CNCO.Offline.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio565931 as the launcher starts it, AudioService and AudioCacheService bound: one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio565931Test {
    private static final String DIR = "Audio565931/playlist_1005917_532887_565931";
    private static final String FILE = "Audio565931_playlist.json";
    private static final String RT = "com.Music.CNCO.Offline.SetRingtoneService.";
    private final List<Intent> ringtones = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private final int[] badHits = new int[1];
    private Application app;
    private Intent bindAudio;
    private Intent bindCache;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Audio565931> controller;
    private Audio565931 screen;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A descriptor is known by its place in the package (the retriever gets no length).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++) {
            AssetFileDescriptor afd = app.getAssets().openFd(DIR + "/track" + i + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(65000, 0));
            afd.close();
        }
        base = serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/slow.mp3")) { // Half sent, then waits: a download running.
                ex.sendResponseHeaders(200, 4 << 20);
                ex.getResponseBody().write(new byte[2 << 20]);
                ex.getResponseBody().flush();
                sent.countDown();
                try {
                    resume.await(5, SECONDS);
                } catch (InterruptedException ignored) {
                    // The reply ends short.
                }
                ex.close();
            } else {
                reply(ex, 200, ex.getRequestURI().getPath().equals("/7.html") ? "<body>7,1,9,50,5,128,Song</body>" : "tone");
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/track.mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        bindAudio = new Intent("com.Music.CNCO.Offline.audio.action.START", null, app, AudioService.class);
        bindCache = new Intent(app, AudioCacheService.class);
        RealServices.register();
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        RealServices.audioService.onDestroy();
        RealServices.cacheService.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        for (HttpServer server : servers) {
            server.stop(0);
        }
        DataSource.reset();
    }

    private String serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        ex.sendResponseHeaders(code, body.length());
        ex.getResponseBody().write(body.getBytes());
        ex.close();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio565931.class).setup();
        screen = controller.get();
        run();
    }

    /** Delivers the services started by the screen and by the services, as the system would. */
    private void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue; // Robolectric lists bindings with the started services.
            } else if (name.equals(AudioService.class.getName())) {
                RealServices.audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                RealServices.cacheService.onStartCommand(intent, 0, 1);
            } else if (downloader != null && name.equals(FileDownloader.class.getName())) {
                downloader.withIntent(intent).startCommand(0, 2);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.add(intent);
            } else {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    private void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private void tap(int position) {
        row(position).performClick();
        run();
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Chooses the entry of a group in the row's context menu, as a long press offers it. */
    private void choose(int position, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("group " + group + " not offered");
    }

    /** Shows the row's track info and reads it; the dialog goes as it is closed. */
    private String info(int position, int... ids) throws Exception {
        choose(position, 6);
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? "|" : "").append(((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText());
        }
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it.
        return text.toString();
    }

    /** A playlist file made here, loaded by the manager whose load intent the screen hands AudioService. */
    private void load(String[] urls, String[] titles, String type) throws IOException {
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Audio565931.class.getName(), "web")
                .addTracks(urls, titles, new String[2], new String[] { type, type }).build()).save(app, FILE);
        app.startService(Audio565931_PlaylistManager.createLoadIntent(app, FILE));
        run();
        assertEquals(asList(titles), titles());
    }

    @Test
    public void opensWithItsArraysAtOnceOrThroughItsManager() {
        List<String> tracks = asList("First Track", "Second Track", "Third Track");
        assertEquals(tracks, titles());
        assertFalse(app.getFileStreamPath(FILE).exists());
        // Nothing saved: NOT_LOADED, so the screen has its manager expand the arrays and save them.
        app.startService(Audio565931_PlaylistManager.createLoadIntent(app, FILE));
        run();
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(Audio565931_PlaylistManager.getCurrentPlaylist().getItem(2),
                ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2));
        assertEquals(tracks, titles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tap(0);
        AudioService service = RealServices.audioService;
        assertEquals(Playing, service.getPlaybackState());
        assertEquals("First Track|1:05", text(R.id.track_title) + "|" + text(R.id.time_total));

        click(R.id.pause);
        assertEquals(Paused, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Second Track", service.getCurrentItem().title);
        assertEquals("Second Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First Track", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossStarts() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, RealServices.audioService.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, RealServices.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, RealServices.audioService.getRepeatMode());

        controller.pause().stop().destroy();
        start();
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, RealServices.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndDoesNotAskAFailedStreamAgain() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(DIR + "/track1.mp3");
        DataSource tags = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("First Track|Band|Live|2001", info(0, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text));

        String bad = serve(ex -> {
            badHits[0]++;
            reply(ex, 404, "none");
        }) + "/";
        load(new String[] { base + "/;", bad }, new String[] { "Radio", "Gone" }, "live");
        assertTrue(info(0, R.id.title_text, R.id.shoutcast_text).startsWith("Radio\n\nSong|Stream online\nListeners: 7"));
        assertEquals("Gone", info(1, R.id.title_text));
        assertEquals(bad, screen.lastBadHtml);
        assertEquals("Gone", info(1, R.id.title_text));
        assertEquals(1, badHits[0]);
    }

    @Test
    public void setsNotificationRingtoneAndAlarmSoundAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        shadowOf(ops).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertTrue(ringtones.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { 0 });
        run();
        choose(0, 1);
        choose(2, 3);
        StringBuilder sounds = new StringBuilder();
        for (Intent set : ringtones) {
            sounds.append(set.getIntExtra(RT + "RINGTONE_TYPE", 0)).append(((AudioItem) set.getParcelableExtra(RT + "AUDIO_ITEM")).title)
                    .append(set.getStringExtra(RT + "AUDIO_FOLDER").equals(DIR) ? ";" : "?");
        }
        assertEquals("2Second Track;1First Track;4Third Track;", sounds.toString());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromTheRowMenu() throws Exception {
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Second Track", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Third Track", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offersNoRefreshForBundledTracksGoesToTheCurrentTrackAndStops() {
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        tap(0);
        menu(R.id.stop);
        assertEquals(Stopped, RealServices.audioService.getPlaybackState());
        tap(2);
        click(R.id.stop);
        assertEquals(Stopped, RealServices.audioService.getPlaybackState());
    }

    @Test
    public void cachesAWebTrackAndDrivesItFromTheRowMenu() throws Exception {
        String url = base + "/track.mp3";
        load(new String[] { url, base + "/slow.mp3" }, new String[] { "Web", "Slow" }, "file");
        AudioCacheService service = RealServices.cacheService;
        choose(0, 12);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // AudioService plays the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        choose(0, 19);
        assertFalse(file.exists());
        choose(0, 11);
        assertTrue(service.isDownloaded(url));
        AudioService player = RealServices.audioService;
        assertEquals("Web", player.getCurrentItem().title);
        assertEquals(Playing, player.getPlaybackState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(0, 16);
        assertEquals(Paused, player.getPlaybackState());
        choose(0, 18);
        assertEquals(0, player.getPosition());
        choose(0, 17);
        assertEquals(Stopped, player.getPlaybackState());

        // The sync on the next start finds the file gone.
        assertTrue(file.delete());
        controller.pause().stop();
        controller.start();
        run();
        assertFalse(service.isDownloaded(url));

        // Cancel while the download of the second track runs.
        String slow = base + "/slow.mp3";
        service.download(slow);
        downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(sent.await(5, SECONDS));
        choose(1, 13);
        resume.countDown();
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
    }
}
