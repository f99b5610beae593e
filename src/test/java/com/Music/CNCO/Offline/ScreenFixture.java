/*
 * Base class for the screen tests of one Activity type. Before each test it starts the local
 * servers, makes the bundled tracks and the web track known to ShadowMediaPlayer, and registers
 * the shared services; after each test it ends them and resets static state. A test starts the
 * screen, then acts through helpers such as tap, pick, option and click. Each action ends in
 * run(), which hands the services the screen started to the shared AudioService and
 * AudioCacheService, or to new instances, and idles every looper. The server threads and the test
 * thread share the volatile status fields and the two latches.
 */
package com.Music.CNCO.Offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * What the screen tests share: the screen as the launcher starts it, its services bound (RealServices), its
 * three bundled tracks and a web track known to ShadowMediaPlayer, servers on 127.0.0.1 (a web track, a slow
 * download, a live stream's /7.html status page, a dead station) and the steps the tests take on the screen.
 */
abstract class ScreenFixture<S extends Activity> {
    /**
     * sent opens once the slow download has sent its first MiB; resume lets it send the rest.
     */
    final CountDownLatch sent = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);
    /**
     * folder is the asset folder of the bundled tracks; playlistFile is the file the manager saves
     * and loads.
     */
    final String folder, playlistFile;
    private final Class<S> type;
    /**
     * Builds the manager's load intent for a file name; startWhileManagerLoads uses it.
     */
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * Needs at least three values, one for each bundled track.
     */
    private final int[] lengths;
    /**
     * The data sources under which the bundled tracks are known, filled in setUp and used by
     * tags().
     */
    private final DataSource[] tracks = new DataSource[3];
    /**
     * volatile because the server threads read it while the test may change it; statusAsks and
     * deadStationAsks count requests, are written by server threads and are read by tests.
     */
    volatile String statusPage = "<body>12,1,40,100,9,128,Live Song</body>";
    volatile int statusAsks, deadStationAsks;
    /** Where SetRingtoneService's intents go instead of to the service, when set. */
    List<Intent> ringtones;
    Application app;
    HttpServer server, deadStation;
    String web, slow, live, dead;
    ActivityController<S> controller;
    S screen;
    AudioService audio;
    AudioCacheService cache;
    RecyclerView list;

    /** lengths: of the bundled tracks, in ms. */
    ScreenFixture(Class<S> type, String folder, String playlistFile, BiFunction<Context, String, Intent> loadIntent,
            int... lengths) {
        this.type = type;
        this.folder = folder;
        this.playlistFile = playlistFile;
        this.loadIntent = loadIntent;
        this.lengths = lengths;
    }

    @Before
    public void setUpScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask background work then runs at once on the thread that executes the task, so
        // run() and idle() see it finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, 200, new byte[2000]));
        server.createContext("/7.html", ex -> {
            statusAsks++;
            reply(ex, 200, statusPage.getBytes());
        });
        server.createContext("/slow.mp3", ex -> { // 1 MiB, then waits for the test, then 2 MiB more
            try (OutputStream out = ex.getResponseBody()) {
                // Announces 3 << 20 = 3,145,728 bytes but sends only 1 << 20 = 1,048,576 at first,
                // so the client holds an unfinished download until the test opens resume or 5 s
                // pass.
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
        // Answers every path with 404 and counts the requests.
        deadStation.createContext("/", ex -> {
            deadStationAsks++;
            reply(ex, 404, "none".getBytes());
        });
        deadStation.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        web = base + "/track.mp3";
        slow = base + "/slow.mp3";
        // live and dead both end in "/;stream": live is on the main server, whose /7.html gives
        // statusPage, while the dead station's host answers 404 to everything.
        live = base + "/;stream";
        dead = "http://127.0.0.1:" + deadStation.getAddress().getPort() + "/;stream";
        // A track is told apart by its place in the packed assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < 3; i++) {
            AssetFileDescriptor afd = app.getAssets().openFd(folder + "/track" + (i + 1) + ".mp3");
            // lengths[i] ms long, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(lengths[i], 0));
            // The same "asset@" plus offset string that the transform makes for this asset's
            // descriptor, so tags() adds metadata to the entry the retriever looks up.
            tracks[i] = DataSource.toDataSource("asset@" + afd.getStartOffset());
            afd.close();
        }
        // Must come before any start(), because the screen binds its services while it is set up.
        RealServices.register();
        audio = RealServices.audioService;
        cache = RealServices.cacheService;
        // The web track, streamed or from its offline copy where the cache puts it.
        for (String source : new String[]{web, new AudioCacheMap(null).createFilePath(web)}) {
            // Both sources are 30000 ms long; AudioCacheMap(null).createFilePath(web) is the path
            // where the cache would write the offline copy.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
    }

    @After
    public void tearDownScreen() {
        // Frees a slow download that is still waiting, before the servers are stopped.
        resume.countDown();
        // The receivers stay with the process-wide LocalBroadcastManager until their owners end.
        if (controller != null) {
            // Runs the screen through pause, stop and destroy so that it unbinds and gives up its
            // receivers.
            controller.pause().stop().destroy();
        }
        cache.onDestroy();
        audio.onDestroy();
        server.stop(0);
        deadStation.stop(0);
        // Registers null under "audio_cache.dat" in place of any map this test left there.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Drops the descriptor transform that setUp installed.
        DataSource.reset();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // The length is sent up front, so the body goes in one write and close ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The tags of the bundled tracks (no album tag when album is null). */
    void tags(String artist, String album, String year) {
        // Every bundled track gets the same tags.
        for (DataSource track : tracks) {
            ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ARTIST, artist);
            if (album != null) {
                ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ALBUM, album);
            }
            ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_YEAR, year);
        }
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid to mode, e.g.
        // AppOpsManager.MODE_ALLOWED or MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The system's media store as SetRingtoneService uses it (Robolectric's deletes only by id). */
    public static class MediaStoreRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert answers with row id 1 appended to the given URI; delete and update report 0
         * rows and query gives no cursor.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    }

    void start() {
        // setup() takes the activity through create, start, post-create, resume and visible; run()
        // then handles the services it started on the way.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        run();
    }

    /** The screen started while its playlist manager loads the saved playlist, as after a restart mid-load. */
    void startWhileManagerLoads() {
        // The preferences named after the screen class plus ".PlaylistManager" get LOADING before
        // the screen is created, so the screen finds a load in progress; commit() writes at once.
        app.getSharedPreferences(type.getName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        start();
        // The load itself is started only after the screen is up, so its result reaches a screen
        // that is already waiting for it.
        app.startService(loadIntent.apply(app, playlistFile));
        run();
    }

    /** A saved playlist: a bundled track, a web track, a slow one and two live streams on 127.0.0.1. */
    void startWithSavedPlaylist() throws IOException {
        // The first three are files: a bundled track, the web track and the slow download. The
        // last two are live streams, one with a status page and one on the 404 server.
        save(new String[]{"track1.mp3", web, slow, live, dead},
                new String[]{"First Track", "Web Track", "Slow Track", "Live Radio", "Dead Radio"},
                "file", "file", "file", "live", "live");
        startWhileManagerLoads();
    }

    /** Saves a playlist as the manager does, of the screen and its folder. */
    void save(String[] urls, String[] titles, String... types) throws IOException {
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(type.getName(), folder)
                .addTracks(urls, titles, new String[urls.length], types).build()).save(app, playlistFile);
    }

    /** Runs the services the screen started, as the system would, until none is left. */
    void run() {
        idle();
        // Takes started-service intents one at a time and idles after each, so services that start
        // other services are handled in the same loop until the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            boolean toAudio = name.equals(AudioService.class.getName());
            boolean toCache = name.equals(AudioCacheService.class.getName());
            if (toAudio && i.getAction().endsWith(".START") || toCache && i.getAction() == null) {
                continue; // Robolectric lists the screen's bindService intents with the started ones
            } else if (toAudio) {
                // Other AudioService and cache intents go to the registered instances, so every
                // command reaches the one service the screen is bound to.
                audio.onStartCommand(i, 0, 1);
            } else if (toCache) {
                cache.onStartCommand(i, 0, 1);
            } else if (ringtones != null && name.equals(SetRingtoneService.class.getName())) {
                // Collected instead of run, but only when a test has set ringtones.
                ringtones.add(i);
            } else {
                try {
                    // Any other service gets a new instance for each intent, created and then
                    // started once.
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper is idled last once more, because the worker loopers may have posted
        // results to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the latest dialog's view, "" while it is not shown. */
    String dialogText(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    View row(int position) {
        list.measure(0, 0);
        // Measuring and laying out at 480 x 800 makes the RecyclerView bind holders for the rows
        // that fit; for a position without a holder this line throws NullPointerException.
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    void tap(int position) {
        row(position).performClick();
        run();
    }

    /** The item of the group in the row's context menu, as the adapter and the screen build it. */
    MenuItem rowItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu as a long press does, holding the items the adapter and
        // the screen add.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Returns null when the row has no item of that group; pick then hands null to
        // onContextItemSelected.
        return null;
    }

    void pick(int position, int group) {
        // onContextItemSelected must report that it handled the item.
        assertTrue(screen.onContextItemSelected(rowItem(position, group)));
        run();
    }

    /** Track info from the row menu. Robolectric prepares a managed dialog only when it creates it. */
    void info(int position) {
        // Removing the dialog makes the next showing create it again, so it is prepared for this
        // row.
        screen.removeDialog(2);
        pick(position, 6);
    }

    MenuBuilder options() {
        MenuBuilder menu = new MenuBuilder(screen);
        // Creates and then prepares the menu, as happens before it is shown, so items hidden or
        // changed in onPrepareOptionsMenu look as the user would see them.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void option(int id) {
        // findItem gives null for an id that the prepared menu lacks.
        screen.onOptionsItemSelected(options().findItem(id));
        run();
    }

    String shared() {
        // The text the screen shared, read from the next activity intent it started.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    void click(int id) {
        // run() afterwards lets the services and loopers catch up with the click.
        screen.findViewById(id).performClick();
        run();
    }
}
