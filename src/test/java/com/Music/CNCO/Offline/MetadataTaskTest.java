/*
 * Runs MetadataTask against a local HttpServer that answers only /7.html with a given page, and
 * collects what the task reports to its listener. The URL handed to the task is a stream address
 * ending in /;stream.mp3 on the same host, so any parsed result must come from that status page.
 * load polls the main looper, where the task's results arrive, until a ShoutcastInfo is the last
 * thing recorded.
 */
package com.Music.CNCO.Offline;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    /**
     * Each test starts its own server on a free port; stopServer stops it afterwards.
     */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void load(String url) throws Exception {
        new MetadataTask(new MetadataTask.TrackLoadListener() {
            @Override
            public void onTrackLoaded(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onTrackLoadFailed(String failedUrl, int code) {
                // A failure adds two entries, the URL and then the code, ahead of any info.
                results.add(failedUrl);
                results.add(code);
            }
        }).execute(url);
        // Up to 200 rounds of 25 ms, about 5 s, stopping at the first ShoutcastInfo; in the
        // failure case that comes after the URL and code.
        for (int i = 0; i < 200 && !(results.size() > 0 && results.get(results.size() - 1) instanceof ShoutcastInfo); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void statusPageOfTheStreamServerIsRead() throws Exception {
        load(serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band, The - Song</body></html>"));
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song", info.getSongTitle());
    }

    @Test
    public void replyThatIsNotAStatusPageFailsWithItsUrlThenGivesNoStatus() throws Exception {
        String url = serve("<html><body><h1>Welcome</h1></body></html>");
        load(url);
        assertEquals(3, results.size());
        assertEquals(url, results.get(0));
        // The code is -1 for a reply that is not a status page; the listener then gets the shared
        // ShoutcastInfo.empty() instance, checked by identity.
        assertEquals(-1, results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));
    }
}
