/*
 * Runs the offline cache through AudioCacheService the way a screen uses it. bind builds the
 * service and takes it from its binder, send delivers action intents, and run takes each service
 * it started (FileDownloader, AudioCacheLoader, AudioCacheSaver) off the app's started-service
 * queue and runs it. A local HttpServer serves a short track and a long one that stalls between
 * chunks, so a cancel can land while a download runs. Status broadcasts collect in statuses in the
 * order they arrive. tearDown resets the static state that tests change: the registered cache map
 * and CachePolicy.persistentCacheEnabled.
 */
package com.Music.CNCO.Offline;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The offline cache jobs, through AudioCacheService as a screen uses it, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.Music.CNCO.Offline.extra.";
    /**
     * The body of /track.mp3, compared byte for byte with the downloaded file.
     */
    private final byte[] track = "a second of tone".getBytes();
    /**
     * Counted down once the first long.mp3 chunk is flushed; resume is released by the test to let
     * the rest go out.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<String> statuses = new ArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records each broadcast's STATUS extra in arrival order; the first test compares this
            // order.
            statuses.add(intent.getStringExtra(X + "STATUS"));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private String url;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.sendResponseHeaders(200, track.length);
            ex.getResponseBody().write(track);
            ex.close();
        });
        // 2 MiB, then a pause until the test resumes it, then 4 MiB more: a download still running.
        server.createContext("/long.mp3", ex -> {
            byte[] chunk = new byte[2 << 20];
            try {
                // The announced length covers three chunks, 3 × 2,097,152 bytes, so the client
                // keeps reading through the pause.
                ex.sendResponseHeaders(200, 3 * chunk.length);
                OutputStream out = ex.getResponseBody();
                out.write(chunk);
                out.flush();
                sent.countDown();
                // The 5 s limit keeps the server thread from waiting forever when a test never
                // resumes.
                resume.await(5, SECONDS);
                out.write(chunk);
                out.write(chunk);
            } catch (IOException | InterruptedException ignored) {
                // The client went away.
            }
            // Reached after the catch as well, so the exchange is closed even when the client has
            // left.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        url = base + "/track.mp3";
        // AsyncTasks then run inline on the calling thread, so their results are in place once
        // idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Matches the status action with the DEFAULT category, so only the cache status broadcasts
        // reach the receiver.
        IntentFilter filter = new IntentFilter("com.Music.CNCO.Offline.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, filter);
    }

    @After
    public void tearDown() {
        // Every test here calls bind, so controller is set by the time this runs.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        // Drops the map kept in memory, so the next test starts as a new process would.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        CachePolicy.persistentCacheEnabled = true;
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // A second bind destroys the earlier service first. The save test relies on this: after
        // the rebind, the next started service must be a saver.
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceRef gives the service instance itself.
        return ((ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private void send(String action, String uri) {
        // Always start id 1; idle then runs whatever the command posted.
        controller.withIntent(new Intent(app, AudioCacheService.class)
                .setAction("com.Music.CNCO.Offline.AudioCache.action." + action)
                .putExtra(X + "FROM_URI", uri)).startCommand(0, 1);
        idle();
    }

    private Intent next(Class<?> service) {
        // Takes the next intent in start order; the assertion fails if a different service is
        // next, and a null intent fails on getComponent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the service ACS started last, and lets it and the broadcasts run out. */
    private void run(Class<? extends IntentService> service) {
        Robolectric.buildService(service, next(service)).create().startCommand(0, 1);
        idle();
    }

    private void idle() {
        // Background loopers first and the main looper last, so broadcasts posted from background
        // work are delivered before the assertions run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadIntentCachesATrack() throws IOException {
        AudioCacheService cache = bind();
        send("DOWNLOAD", url);
        run(FileDownloader.class);

        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // The screens pass the item's file name.
        assertEquals(file.getPath(), cache.getFilePath(cache.getItem(url).fileName));

        // Asked again, the copy is found: no "Downloading" notification is left up.
        assertTrue(cache.download(url));
        // A count of 0 shows that the second download call left no notification up.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The first cache file selected keeps what was recorded before it.
        cache.selectCacheFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(cache.isDownloaded(url));
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgain() throws IOException {
        AudioCacheService first = bind();
        first.selectCacheFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        first.download(url);
        run(FileDownloader.class);
        // The last download to end saves the map.
        run(AudioCacheSaver.class);
        String path = first.getFilePath(url);

        // A new process has no maps in memory; a screen's own cache file waits to be merged.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // A map for another screen, written under that screen's file name, holding only other.mp3.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setDownloaded(base + "/other.mp3", true);
        screenMap.write(app, "Audio565662_cache.dat");

        AudioCacheService second = bind();
        second.selectCacheFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(second.isDownloaded(url));
        assertEquals(path, second.getFilePath(url));

        // Merges the screen's map into the current one and removes its file, which the last
        // assertion checks.
        second.loadAndMerge("Audio565662_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(second.isDownloaded(base + "/other.mp3"));
        assertTrue(second.isDownloaded(url));
        assertFalse(app.getFileStreamPath("Audio565662_cache.dat").exists());
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedAgain() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCacheFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        cache.download(url);
        run(FileDownloader.class);
        // The download's end starts a save; the track starts playing before the saver reports.
        Thread.sleep(5);
        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
        run(AudioCacheSaver.class);
        bind();
        // Rebinding destroyed the service, and the next started service must be another saver, so
        // the change made during the save was not lost.
        next(AudioCacheSaver.class);
    }

    @Test
    public void deleteRemovesTheFileAndCancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = bind();
        cache.download(url);
        run(FileDownloader.class);
        File file = new File(cache.getFilePath(url));
        send("DELETE", url);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);

        String longUrl = base + "/long.mp3";
        cache.download(longUrl);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        assertTrue(sent.await(5, SECONDS));
        // Delivers the pending status broadcasts before the cancel.
        shadowOf(Looper.getMainLooper()).idle();
        cache.cancelDownload(longUrl);
        // The cancel starts FileDownloader again; that intent goes to the running downloader as
        // start id 2.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // Lets the server go on, so the downloader's blocked read returns and it can act on the
        // cancel.
        resume.countDown();
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(longUrl).state);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(longUrl)).exists());
    }

    @Test
    public void refusedDownloadEndsInError() {
        AudioCacheService cache = bind();
        String refused = base + "/refused.mp3"; // no such context: the server answers 404
        cache.download(refused);
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(refused).state);
        assertFalse(cache.isDownloaded(refused));
    }

    @Test
    public void nothingIsQueuedWhereCachePolicyForbidsCaching() {
        // A static flag; tearDown sets it back to true.
        CachePolicy.persistentCacheEnabled = false;
        AudioCacheService cache = bind();
        assertFalse(cache.download(url));
        assertFalse(cache.isTracked(url));
        // Null means the refused download started no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        // No "Downloading" notification is left up.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
