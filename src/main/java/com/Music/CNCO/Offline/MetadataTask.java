/*
 * Turns a stream url into its status page address, fetches that page and parses its body into a
 * ShoutcastInfo. doInBackground keeps the url and a failure code in fields, because its result can
 * only be the info or null; onPostExecute reads those fields to choose the listener calls. The
 * static read and parse steps share no state with the task.
 */
package com.Music.CNCO.Offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's Shoutcast server: the page /7.html on the stream's host and
 * port, whose body is "current listeners,online,peak,max,unique listeners,bitrate,song title".
 * When that fails the listener gets onTrackLoadFailed(url, code), then onTrackLoaded with
 * ShoutcastInfo.empty() (no status). Codes: -1 the reply is not a status page (an HTTP error or
 * another body), -2 the page could not be read (no connection, timeout), -3 the url names no HTTP
 * server. -1 and -3 do not change when asked again; -2 may.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface TrackLoadListener {
        void onTrackLoaded(ShoutcastInfo info);

        void onTrackLoadFailed(String url, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int READ_FAILED = -2;
    static final int BAD_URL = -3;
    /** A status page is far shorter; a longer reply (e.g. the stream itself) is not read further. */
    private static final int MAX_PAGE_CHARS = 8192;
    /**
     * Used as both the connect timeout and the read timeout; running out throws an IOException, so
     * the attempt ends as READ_FAILED.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * The match is lazy and DOTALL, so the group runs to the first closing tag even across lines;
     * e.g. "<BODY class=x>3,1,9,100,2,128,Song</body>" yields "3,1,9,100,2,128,Song".
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoadListener listener;
    private String url;
    private int code;

    public MetadataTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Stored first, so the failure callback can name even a url that does not parse.
        url = urls[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            // An empty host, or a scheme such as file or ftp, gives BAD_URL before any connection
            // is opened.
            if (!("http".equals(protocol) || "https".equals(protocol)) || streamUrl.getHost().isEmpty()) {
                code = BAD_URL;
                return null;
            }
            statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            code = BAD_URL;
            return null;
        }
        try {
            String page = read(statusUrl);
            ShoutcastInfo info = page != null ? parse(page) : null;
            if (info == null) {
                code = NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            code = READ_FAILED;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The failure call comes first; either way, onTrackLoaded runs exactly once per execution.
        if (info == null) {
            listener.onTrackLoadFailed(url, code);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackLoaded(info);
    }

    /** The reply's first MAX_PAGE_CHARS characters, null for an HTTP status other than 200. */
    private static String read(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer a non-browser agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; checking it before getInputStream keeps an error
            // status from surfacing as an IOException, which would be reported as READ_FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so the page can pass it by up to one
                // buffer: at 8191 characters a further 1024 can arrive, giving 9215.
                while (page.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body, null when the body is not such a list. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title in the last field; e.g.
        // "5,1,20,100,4,128,Hello, World" gives six numbers and "Hello, World".
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            // Each number is trimmed, so spaces after commas pass; a single field that is not an
            // int, or is out of int range, rejects the whole page.
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
