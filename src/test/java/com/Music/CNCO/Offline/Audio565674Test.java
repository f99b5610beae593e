package com.Music.CNCO.Offline;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio565674's jobs, through the screen as the launcher starts it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio565674Test {
    private static final String DIR = "Audio565674/playlist_1005917_532887_565674";
    private static final String FILE = "Audio565674_playlist.json";

    private final List<Intent> ringtones = new ArrayList<>();
    private final AtomicInteger badAsked = new AtomicInteger();
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private HttpServer badServer;
    private String base;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio565674> controller;
    private Audio565674 screen;

    private static HttpServer serve(String path, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++) {
            AssetFileDescriptor afd = app.getAssets().openFd(DIR + "/track" + i + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
            for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()), key, "T" + key);
            }
            afd.close();
        }
        // A live stream's status page and a web track; one that stalls until resumed; a failing stream.
        server = serve("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>5,1,9,100,4,128,A Song</body></html>" : "tone").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            try {
                ex.sendResponseHeaders(200, 2 << 16);
                OutputStream out = ex.getResponseBody();
                out.write(new byte[1 << 16]);
                out.flush();
                sent.countDown();
                resume.await(5, SECONDS);
                out.write(new byte[1 << 16]);
            } catch (IOException | InterruptedException ignored) {
            }
            ex.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        badServer = serve("/", ex -> {
            badAsked.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });

        RealServices.register();
        audio = RealServices.audioService;
        cache = RealServices.cacheService;
    }

    @After
    public void tearDown() {
        DataSource.reset();
        resume.countDown();
        server.stop(0);
        badServer.stop(0);
        // The services' receivers would outlive the test (the broadcast manager is static).
        RealServices.cacheService.onDestroy();
        RealServices.audioService.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Audio565674_PlaylistManager.setLastPlaylist(null);
    }

    /** Starts the screen as the launcher does and runs what it starts. */
    private void open() {
        open(false);
    }

    /** managerLoads: started while its playlist manager loads the saved playlist, as another instance left it. */
    private void open(boolean managerLoads) {
        if (managerLoads) {
            app.getSharedPreferences("com.Music.CNCO.Offline.Audio565674.PlaylistManager", 0).edit()
                    .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            app.startService(Audio565674_PlaylistManager.createLoadIntent(app, FILE));
        }
        controller = Robolectric.buildActivity(Audio565674.class).setup();
        screen = controller.get();
        pump();
    }

    /** Hands each service intent to its service and lets everything run out. */
    private void pump() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) { // else the screen's bind, which Robolectric lists too
                    cache.onStartCommand(intent, 0, 1);
                }
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.add(intent);
            } else {
                start(intent);
            }
        }
    }

    private static ServiceController<? extends Service> start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tap(int position) {
        list().getChildAt(position).performClick();
        pump();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void choose(int position, int label) {
        list().getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!app.getString(label).equals(entries.getItemAtPosition(i).toString())) {
            i++;
        }
        entries.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rowMenu(int position, int label) {
        choose(position, label);
        pump();
    }

    /** Robolectric prepares a managed dialog only when it makes it, so the info dialog is made anew. */
    private void trackInfo(int position) {
        screen.removeDialog(2);
        rowMenu(position, R.string.audio_context_menu_track_info);
    }

    private String dialogText(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private Menu optionsMenu() {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the screen on a playlist file as the manager saves it, with web and live tracks on 127.0.0.1. */
    private void openSavedPlaylist() throws Exception {
        String gone = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live";
        Playlist saved = new Playlist.PlaylistBuilder(Audio565674.class.getName(), DIR).addTracks(
                new String[] {"track1.mp3", base + "/song.mp3", base + "/live", gone, base + "/slow.mp3"},
                new String[] {"Bundled", "Web", "Live", "Gone", "Slow"}, new String[] {"", "", "", "", ""},
                new String[] {"file", "file", "live", "live", "file"}).build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        open(true);
    }

    @Test
    public void opensWithTheArraysBuiltAtOnceOrExpandedAndSavedByTheManager() {
        open();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("First Track", ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertFalse(app.getFileStreamPath(FILE).exists());
        controller.pause().stop().destroy();

        // LOAD finds no file, so the manager expands the arrays and saves them.
        open(true);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Third Track", ((TextView) list().getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio565674_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        tap(0);
        assertTrue(audio.isPlaying());
        assertEquals("First Track", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Second Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First Track", audio.getCurrentItem().title);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        pump();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossStarts() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tap(1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSkipsAFailedStream() throws Exception {
        openSavedPlaylist();
        trackInfo(0);
        assertEquals("T" + MediaMetadataRetriever.METADATA_KEY_ARTIST, dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.album_text)); // no such tag
        assertEquals("T" + MediaMetadataRetriever.METADATA_KEY_YEAR, dialogText(R.id.year_text));

        trackInfo(2);
        assertTrue(dialogText(R.id.title_text).endsWith("A Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

        trackInfo(3);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        trackInfo(3);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals(1, badAsked.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        // Ringtone: first the write-settings screen, then the storage permission.
        rowMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        pump();
        int[] types = {1, 2, 4};
        assertEquals(3, ringtones.size());
        for (int i = 0; i < 3; i++) {
            Intent set = ringtones.get(i);
            assertEquals(types[i], set.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(DIR, set.getStringExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER"));
            AudioItem item = set.getParcelableExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM");
            assertEquals("track" + (i + 1) + ".mp3", item.url);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 4));
        idle();
        assertEquals(app.getString(R.string.sound_set, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndTheRowMenu() {
        open();
        tap(1);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Second Track"), share.getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(2, R.string.audio_context_menu_share);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Third Track"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackAndStopsWithNoRefreshForTheShippedList() {
        open();
        assertNull(optionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(0);
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        tap(0);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void downloadsCancelsDeletesAndControlsAWebTrack() throws Exception {
        openSavedPlaylist();
        String url = base + "/song.mp3";
        rowMenu(1, R.string.audio_context_menu_download);
        assertTrue(cache.isDownloaded(url));
        // AudioService plays the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        rowMenu(1, R.string.audio_context_menu_delete_from_cache);
        assertFalse(cache.isDownloaded(url));

        rowMenu(1, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isDownloaded(url));
        assertEquals("Web", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        rowMenu(1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        rowMenu(1, R.string.audio_context_menu_restart);
        assertEquals(0, audio.getPosition());
        rowMenu(1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());

        String slow = base + "/slow.mp3";
        choose(4, R.string.audio_context_menu_download);
        ServiceController<? extends Service> downloader = start(shadowOf(app).getNextStartedService());
        assertTrue(sent.await(5, SECONDS));
        choose(4, R.string.audio_context_menu_cancel_download);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        resume.countDown();
        pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(cache.isDownloaded(slow));
    }
}
