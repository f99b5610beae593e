package com.Music.CNCO.Offline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of the screen Audio565666, through the screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565666Test {
    private static final String FOLDER = "Audio565666/playlist_1005917_532887_565666";
    private static final String PLAYLIST_FILE = "Audio565666_playlist.json";
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private Application app;
    private HttpServer server, deadStation;
    private volatile int deadStationAsks;
    private String web, slow, live, dead;
    private ActivityController<Audio565666> controller;
    private Audio565666 screen;
    private AudioService audio;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, 200, new byte[2000]));
        server.createContext("/7.html", ex -> reply(ex, 200, "<body>12,1,40,100,9,128,Live Song</body>".getBytes()));
        server.createContext("/slow.mp3", ex -> { // 1 MiB, then waits for the test, then 2 MiB more
            try (OutputStream out = ex.getResponseBody()) {
                ex.sendResponseHeaders(200, 3 << 20);
                out.write(new byte[1 << 20]);
                out.flush();
                sent.countDown();
                resume.await(5, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException ignored) {
                // The client went away.
            }
        });
        server.start();
        deadStation = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        deadStation.createContext("/", ex -> {
            deadStationAsks++;
            reply(ex, 404, "none".getBytes());
        });
        deadStation.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        web = base + "/track.mp3";
        slow = base + "/slow.mp3";
        live = base + "/;stream";
        dead = "http://127.0.0.1:" + deadStation.getAddress().getPort() + "/;stream";
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track" + i + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(61000 * i, 0));
            DataSource tags = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_YEAR, "2019");
            afd.close();
        }
        RealServices.register();
        audio = RealServices.audioService;
        // The web track, streamed or from its offline copy where the cache puts it.
        for (String source : new String[]{web, new AudioCacheMap(null).createFilePath(web)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
    }

    @After
    public void tearDown() {
        resume.countDown();
        server.stop(0);
        deadStation.stop(0);
        // The services' receivers would outlive the test (the broadcast manager is static).
        RealServices.cacheService.onDestroy();
        RealServices.audioService.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio565666.class).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        run();
    }

    /** The screen started while its playlist manager loads the saved playlist, as after a restart mid-load. */
    private void startWhileManagerLoads() throws Exception {
        app.getSharedPreferences("com.Music.CNCO.Offline.Audio565666.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        start();
        app.startService(Audio565666_PlaylistManager.createLoadIntent(app, PLAYLIST_FILE));
        run();
    }

    /** A saved playlist: a bundled track, a web track, a slow one and two live streams on 127.0.0.1. */
    private void startWithSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Audio565666.class.getName(), FOLDER).addTracks(
                new String[]{"track1.mp3", web, slow, live, dead},
                new String[]{"First Track", "Web Track", "Slow Track", "Live Radio", "Dead Radio"},
                new String[5], new String[]{"file", "file", "file", "live", "live"}).build()).save(app, PLAYLIST_FILE);
        startWhileManagerLoads();
    }

    /** Runs the services the screen started, as the system would, until none is left. */
    private void run() throws Exception {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            boolean toAudio = name.equals(AudioService.class.getName());
            boolean toCache = name.equals(AudioCacheService.class.getName());
            if (toAudio && i.getAction().endsWith(".START") || toCache && i.getAction() == null) {
                continue; // Robolectric lists the screen's bindService intents with the started ones
            } else if (toAudio) {
                audio.onStartCommand(i, 0, 1);
            } else if (toCache) {
                RealServices.cacheService.onStartCommand(i, 0, 1);
            } else {
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().startCommand(0, 1);
            }
        }
    }

    private void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private View row(int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        run();
    }

    /** The item of the group in the row's context menu, as the adapter and the screen build it. */
    private MenuItem rowItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int group) throws Exception {
        assertTrue(screen.onContextItemSelected(rowItem(position, group)));
        run();
    }

    /** Track info from the row menu. Robolectric prepares a managed dialog only when it creates it. */
    private void info(int position) throws Exception {
        screen.removeDialog(2);
        pick(position, 6);
    }

    private MenuBuilder options() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        screen.onOptionsItemSelected(options().findItem(id));
        run();
    }

    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    @Test
    public void opensWithTracksBuiltAtOnceOrExpandedAndSavedByItsManager() throws Exception {
        start();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Second Track", title(1));
        controller.pause().stop().destroy();
        // No saved playlist: the manager answers NOT_LOADED, the screen has the arrays expanded and saved.
        startWhileManagerLoads();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Third Track", title(2));
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());
    }

    @Test
    public void tappedRowPlaysWithControls() throws Exception {
        start();
        tap(0);
        assertTrue(audio.isPlaying());
        assertEquals("First Track", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals("2:02", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("First Track", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRememberedAcrossStarts() throws Exception {
        start();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        start();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        start();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileALiveStreamAndAFailingStreamAskedOnce() throws Exception {
        startWithSavedPlaylist();
        info(0);
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        info(3);
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 current, 9 unique"));
        for (int ask = 0; ask < 2; ask++) {
            info(4);
            assertEquals("Dead Radio", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        }
        assertEquals(1, deadStationAsks);
    }

    /** The system's media store as SetRingtoneService uses it (Robolectric's deletes only by id). */
    public static class MediaStoreRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundWithPermissionOnly() throws Exception {
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        for (int i = 0; i < 3; i++) {
            pick(i, i + 1);
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track" + (i + 1) + ".mp3").exists());
            assertEquals("The track is now the " + names[i] + ".", ShadowToast.getTextOfLatestToast()); // set
        }
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(0, 2);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Back from the write-settings screen with storage allowed by then: no request was left pending.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesTheListeningToTextFromMenuAndRowMenu() throws Exception {
        start();
        pick(2, 4);
        assertEquals("Listening to Third Track", shared());
        tap(1);
        option(R.id.share);
        assertEquals("Listening to Second Track", shared());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() throws Exception {
        start();
        assertNull(options().findItem(R.id.refresh)); // bundled tracks only: there is nothing to refresh
        option(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        tap(2);
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void cachesAWebTrackFromTheRowMenu() throws Exception {
        startWithSavedPlaylist();
        assertEquals("Web Track", title(1));
        AudioCacheService cache = RealServices.cacheService;
        pick(1, 12);
        File copy = new File(cache.getFilePath(web));
        assertTrue(cache.isDownloaded(web) && copy.exists());
        pick(1, 19);
        assertFalse(cache.isDownloaded(web) || copy.exists());
        pick(1, 11);
        assertTrue(copy.exists() && audio.isPlaying());
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(audio.player.mediaPlayer).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pick(1, 18);
        assertEquals(0, audio.getPosition());
        pick(1, 16);
        assertTrue(audio.isPaused());
        pick(1, 17);
        assertTrue(audio.isStopped());

        assertTrue(screen.onContextItemSelected(rowItem(2, 12)));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.onContextItemSelected(rowItem(2, 13)));
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        resume.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }
}
