/*
 * Tests FileDownloader against a local HttpServer that serves a short audio body, a 404, an HTML
 * page and a large body that stalls partway. Requests are intents carrying the source URL, a
 * target folder, the Accept header and a refused MIME type. Most are handled synchronously through
 * onHandleIntent, while the cancel test uses onStartCommand so the download runs on the service's
 * worker thread. Results are read from the DOWNLOADED, ERROR and CANCELLED local broadcasts
 * collected in received, and two latches let the test cancel while the large body is in flight.
 */
package com.Music.CNCO.Offline;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra key; B is the prefix of the broadcast actions listened for.
     */
    private static final String X = "com.Music.CNCO.Offline.extra.";
    private static final String B = "com.Music.CNCO.Offline.FileDownloader.broadcast.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };
    /**
     * started opens once the server has sent the first chunk of big.mp3; release lets the server
     * write the rest.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private FileDownloader service;

    @Before public void setUp() throws IOException {
        // Port 0 takes any free port; request() reads the one assigned.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ERROR", "CANCELLED"}) filter.addAction(B + action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Only create() is run, so tearDown calls onDestroy itself.
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After public void tearDown() {
        // Opening release first ends a handler still waiting on it at once, instead of after its
        // 10 s timeout, before the server is stopped.
        release.countDown();
        service.onDestroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        // Keeps the Accept header of the latest request, checked against the ACCEPT_HEADER extra.
        accept = ex.getRequestHeaders().getFirst("Accept");
        String path = ex.getRequestURI().getPath();
        if (path.equals("/missing.mp3")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        boolean big = path.equals("/big.mp3");
        // 64 << 10 is 65,536 bytes for big.mp3; every other path gets the 4 bytes of "tone".
        byte[] body = big ? new byte[64 << 10] : "tone".getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // big.mp3 announces 3 << 20 = 3,145,728 bytes, exactly 48 chunks of 65,536: one is sent
        // now and 47 after release, so the client sits on an unfinished body while the test
        // cancels.
        ex.sendResponseHeaders(200, big ? 3 << 20 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
            out.flush();
            if (big) {
                started.countDown();
                release.await(10, SECONDS);
                for (int i = 1; i < 48; i++) out.write(body);
            }
        } catch (IOException | InterruptedException ignored) {
            // The client stops reading once cancelled.
        }
    }

    /**
     * TO_PATH is a folder, so the file name comes from the URL's last segment; OVERWRITE is off
     * and text/html is refused.
     */
    private Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(X + "TO_PATH", to.getPath());
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "OVERWRITE", false);
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private int count(String action) {
        // The broadcasts are delivered on the main looper, so idling first brings received up to
        // date.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Intent intent : received) if (intent.getAction().equals(B + action)) n++;
        return n;
    }

    @Test public void downloadsIntoFolderUnderUrlName() throws Exception {
        File dir = tmp.newFolder();
        // Called on the test thread, so the download has ended when this returns.
        service.onHandleIntent(request("/track.mp3", dir));
        File file = new File(dir, "track.mp3");
        assertEquals(1, count("DOWNLOADED"));
        assertEquals(1, received.size());
        // The broadcast's TO_PATH is the full path of the written file, the folder plus the URL's
        // name.
        assertEquals(file.getAbsolutePath(), received.get(0).getStringExtra(X + "TO_PATH"));
        assertEquals("tone", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("audio/*", accept);
    }

    @Test public void notFoundAndRefusedTypeEndInError() throws Exception {
        File dir = tmp.newFolder();
        service.onHandleIntent(request("/missing.mp3", dir));
        service.onHandleIntent(request("/page.mp3", dir));
        assertEquals(2, count("ERROR"));
        assertEquals(2, received.size());
        assertTrue(received.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(received.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // Neither failure leaves a file, partial or empty, in the folder.
        assertEquals(0, dir.list().length);
    }

    @Test public void cancelStopsTheRunningDownload() throws Exception {
        File dir = tmp.newFolder();
        Intent download = request("/big.mp3", dir);
        // Through onStartCommand the download runs on the worker thread; the test then waits until
        // the server has sent the first 65,536 bytes.
        service.onStartCommand(download, 0, 1);
        assertTrue(started.await(10, SECONDS));
        Intent cancel = new Intent("com.Music.CNCO.Offline.FileDownloader.action.CANCEL");
        cancel.putExtra(X + "FROM_URI", download.getStringExtra(X + "FROM_URI"));
        service.onStartCommand(cancel, 0, 2);
        // The server goes on writing, but the cancelled client no longer reads, so those writes
        // fail and are ignored.
        release.countDown();
        // One CANCELLED answers the request, the other comes when the worker stops.
        for (long end = System.currentTimeMillis() + 10000; count("CANCELLED") < 2 && System.currentTimeMillis() < end; ) {
            // Polls for up to 10 s because the second CANCELLED comes from the worker thread.
            Thread.sleep(20);
        }
        assertEquals(2, count("CANCELLED"));
        assertEquals(0, count("DOWNLOADED"));
        // The partly written file is gone after the cancel.
        assertFalse(new File(dir, "big.mp3").exists());
        // The queued copy of the cancel request is no download of its own.
        service.onHandleIntent(cancel);
        assertEquals(0, count("ERROR"));
    }
}
