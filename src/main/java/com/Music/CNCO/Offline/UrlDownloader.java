/*
 * Streams an HTTP response straight to a file in one blocking call. The status and content type
 * are checked before the file is opened. Bytes are then copied in 8 KiB chunks, and the callback
 * is asked at intervals whether to go on. Any IOException deletes the destination and is rethrown,
 * and the connection is disconnected on every path.
 */
package com.Music.CNCO.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET, reporting the content length and the progress to a
 * ProgressCallback, which can stop the download by answering true.
 */
public class UrlDownloader {
    public interface ProgressCallback {
        /** Bytes between two onProgress calls. */
        int progressInterval();

        void onContentLength(long contentLength);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    public static void download(String fromUrl, File destFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails before the file is opened, including a 3xx that the
            // connection did not follow itself.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the rest is trimmed, so "text/HTML;
                // charset=utf-8" matches an unacceptable "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
                    }
                }
            }
            if (callback != null) {
                // getContentLengthLong gives -1 when the server sends no length, so the callback
                // must allow for an unknown total.
                callback.onContentLength(connection.getContentLengthLong());
            }

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // Without a callback the threshold is Long.MAX_VALUE, and the loop only copies.
                // With an interval of 100000, the first report comes at the first read that
                // reaches 100000 bytes. The next comes 100000 bytes past that report's total, not
                // at exact multiples.
                long nextReport = callback != null ? callback.progressInterval() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        nextReport = total + callback.progressInterval();
                        if (callback.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed or stopped download leaves no partial file behind.
            if (stopped) {
                destFile.delete();
            }
        } catch (IOException ex) {
            destFile.delete();
            throw ex;
        } finally {
            connection.disconnect();
        }
    }
}
