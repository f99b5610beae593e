package com.Music.CNCO.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of the screen Audio565668, each from the screen as it is started, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio565668Test {
    private static final String PM = "com.Music.CNCO.Offline.Audio565668.PlaylistManager";
    private static final String FILE = "Audio565668_playlist.json";
    private static final String FOLDER = "Audio565668/playlist_1005917_532887_565668";
    private final ShadowMediaPlayer.MediaInfo oneMinute = new ShadowMediaPlayer.MediaInfo(61000, 0);
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio565668> controller;
    private Audio565668 screen;
    private HttpServer server;
    private volatile String statusPage = "<html><body>5,1,9,50,4,128,Live Song</body></html>";
    private int requests;
    private int startId;
    private long firstTrackOffset;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 3; i >= 1; i--) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track" + i + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), oneMinute);
            firstTrackOffset = afd.getStartOffset();
            afd.close();
        }
        // The tag reader gets a descriptor of the packed assets: a track is told apart by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        RealServices.register();
        audio = RealServices.audioService;
        cache = RealServices.cacheService;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/7.html") ? statusPage.getBytes() : new byte[4];
            requests += body.length > 4 ? 1 : 0;
            try {
                // long.mp3 stops half way until the test lets it go on: a download still running.
                ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/long.mp3") ? 4 << 20 : body.length);
                if (ex.getRequestURI().getPath().equals("/long.mp3")) {
                    ex.getResponseBody().write(new byte[2 << 20]);
                    ex.getResponseBody().flush();
                    sent.countDown();
                    resume.await(5, TimeUnit.SECONDS);
                    body = new byte[2 << 20];
                }
                ex.getResponseBody().write(body);
            } catch (IOException | InterruptedException ignored) {
                // The download was cancelled.
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        audio.onDestroy();
        cache.onDestroy();
        // The maps outlive the service, as in an app process; the next test starts with none.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio565668.class).setup();
        screen = controller.get();
        deliver();
    }

    private void restart(boolean loadUnderWay) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (loadUnderWay) {
            // As another instance of the screen left the manager: loading the saved playlist.
            app.getSharedPreferences(PM, 0).edit().putString("STATUS", "LOADING").commit();
            app.startService(new Intent(PM + ".action.LOAD", null, app, Audio565668_PlaylistManager.class)
                    .putExtra("com.Music.CNCO.Offline.PlaylistManager.extra.FILENAME", FILE));
        }
        start();
    }

    /** Hands each intent the app started to its service, as Android would, until none is left. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue; // Robolectric lists the screen's cache bind with the started services.
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                            .create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
        idle();
    }

    private void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        TextView view = (TextView) (parent != null ? parent : screen.getWindow().getDecorView()).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private Menu options() {
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks its context menu entry of the group; false when there is none. */
    private boolean select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return screen.onContextItemSelected(item);
            }
        }
        return false;
    }

    private boolean rowMenu(int position, int group) {
        boolean found = select(position, group);
        deliver();
        return found;
    }

    @Test
    public void opensWithTheTracksOfItsArraysAtOnceOrThroughItsManager() {
        start();
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("First Track", text(row(0), R.id.title));
        assertEquals("The third placeholder track.", text(row(2), R.id.description));

        // No saved file: the manager expands the arrays and saves the playlist.
        restart(true);
        assertEquals("Second Track", text(row(1), R.id.title));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals("SAVED", app.getSharedPreferences(PM, 0).getString("STATUS", null));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        start();
        row(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Second Track", text(null, R.id.track_title));
        assertEquals("1:01", text(null, R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        click(R.id.next);
        assertEquals("Third Track", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Second Track", audio.getCurrentItem().title);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(null, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossStarts() {
        start();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        restart(false);
        Menu menu = options();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStreamAndAFailingStreamIsNotAskedAgain() {
        DataSource track1 = DataSource.toDataSource("asset" + firstTrackOffset);
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        start();
        assertTrue(rowMenu(0, 6));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("First Track", text(info, R.id.title_text));
        assertEquals("Placeholder", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first placeholder track.", text(info, R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it: the fields are what it shows.
        AudioItem live = (AudioItem) ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(1);
        live.source = AudioItem.Source.LIVE;
        live.url = url("/;stream.mp3");
        rowMenu(1, 6);
        assertEquals("Second Track\n\nLive Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith("Stream online"));

        // The server answers without a status page: the url is kept and not asked again.
        statusPage = "<html><body>Welcome</body></html>";
        rowMenu(1, 6);
        assertEquals(live.url, screen.lastBadHtml);
        assertEquals("", screen.trackInfoShoutcast);
        screen.trackInfoTitle = null;
        rowMenu(1, 6);
        assertEquals(2, requests);
        assertEquals("Second Track", screen.trackInfoTitle);
        assertTrue(screen.showingTrackInfo);
    }

    /** Stands for the media store, which takes the copied sound file. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        writeSettings(AppOpsManager.MODE_ERRORED);
        rowMenu(0, 1);
        // WRITE_SETTINGS first: the confirm dialog leads to the system settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // Then the storage permission.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {0});
        deliver();
        assertEquals("The track is now the ringtone.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                .getLastPathSegment());

        rowMenu(1, 2);
        assertEquals("The track is now the notification sound.", ShadowToast.getTextOfLatestToast());
        rowMenu(2, 3);
        assertEquals("The track is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndTheRowMenu() {
        start();
        rowMenu(2, 4);
        assertEquals("Listening to Third Track",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        deliver();
        option(R.id.share);
        assertEquals("Listening to First Track",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackAndStopsFromTheMenuAndTheStopButton() {
        start();
        assertNull(options().findItem(R.id.refresh));
        row(0).performClick();
        deliver();
        option(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        row(0).performClick();
        deliver();
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void cachesAServerTrackOfASavedPlaylistAndControlsItFromTheRowMenu() throws Exception {
        String song = url("/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), oneMinute);
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Audio565668.class.getName(), FOLDER)
                .addTracks(new String[] {song, url("/long.mp3")}, new String[] {"Web Song", "Long Song"},
                        new String[] {"", ""}, new String[] {"file", "file"})
                .build()).save(app, FILE);
        restart(true);
        assertEquals("Web Song", text(row(0), R.id.title));

        rowMenu(0, 12);
        assertTrue(cache.isDownloaded(song));
        // AudioService plays the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(song)), oneMinute);
        // A cached file gone behind the cache's back is found once the screen binds the cache again.
        assertTrue(new File(cache.getFilePath(song)).delete());
        controller.pause().stop().restart().resume();
        deliver();
        assertFalse(cache.isDownloaded(song));
        rowMenu(0, 12);
        rowMenu(0, 19);
        assertFalse(new File(cache.getFilePath(song)).exists());

        select(1, 12);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        select(1, 13);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        resume.countDown();
        deliver();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("/long.mp3")).state);

        rowMenu(0, 11);
        assertTrue(cache.isDownloaded(song));
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Web Song", audio.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(rowMenu(0, 18));
        assertTrue(audio.getPosition() < 1000);
        assertTrue(rowMenu(0, 16));
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertTrue(rowMenu(0, 17));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }
}
