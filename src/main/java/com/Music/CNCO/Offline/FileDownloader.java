/*
 * Downloads one URL per queued intent into a file and reports each stage through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's extras.
 * onHandleIntent reads the request, and downloadToFile holds a Wi-Fi lock around the transfer it
 * hands to UrlDownloader. ProgressListener turns that transfer's callbacks into progress
 * broadcasts. Cancel intents are handled in onStartCommand on the main thread while the worker
 * thread downloads, so the two share sourceUrl, timestamp, cancelled and progressListener. A
 * cancel sets both the service flag and the listener flag, and onHandleIntent then ends with
 * CANCELLED instead of DOWNLOADED.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these and onStartCommand reads them on the main
     * thread to match cancel requests.
     */
    private volatile String sourceUrl;
    /**
     * Zero means the request carried no timestamp, and then any cancel for the same URL matches.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Kept as a field so onStartCommand and onDestroy can flip its cancelled flag while a transfer
     * runs.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null for missing arguments or an IOException; an
     * IllegalArgumentException from an unguessable filename propagates to the caller.
     */
    private File downloadToFile(String fromUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                boolean overwrite, final Intent request) {
        if (fromUri == null || destPath == null) return null;

        File destFile = new File(destPath);
        // A directory target gets a filename guessed from the URL; for example, a URL ending in
        // song.mp3 with destPath /music yields /music/song.mp3.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // An existing file is returned without downloading, so onHandleIntent still broadcasts
        // DOWNLOADED for it.
        if (!overwrite && destFile.exists()) return destFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // The failure is only logged, and the download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            String destPathAbs = destFile.getAbsolutePath();

            Intent progressIntent = new Intent();
            progressIntent.setAction("com.Music.CNCO.Offline.FileDownloader.broadcast.DOWNLOADING");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first, so the FROM_URI and TO_PATH put afterwards override
            // any same-named request values.
            if (request != null) {
                progressIntent.putExtras(request.getExtras());
            }
            progressIntent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", fromUri);
            progressIntent.putExtra("com.Music.CNCO.Offline.extra.TO_PATH", destPathAbs);
            broadcastManager.sendBroadcast(progressIntent);

            progressListener = new ProgressListener(fromUri, new Intent(request));
            UrlDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return destFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            // An ERROR broadcast is sent here, and the null return keeps onHandleIntent from also
            // sending DOWNLOADED.
            broadcastError(fromUri, ex.getMessage(), request);
        } finally {
            // isHeld guards against releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent intent = new Intent();
        intent.setAction("com.Music.CNCO.Offline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent request) {
        Intent intent = new Intent();
        intent.setAction("com.Music.CNCO.Offline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.Music.CNCO.Offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Owns its own cancelled flag, which onProgress reports back to UrlDownloader after each
     * progress step.
     */
    private final class ProgressListener implements UrlDownloader.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Report progress every 5% of the content, but at least 2 MiB apart
        @Override
        public final int progressInterval() {
            // Example: a 100,000,000-byte file gives 5,000,000 bytes; a 10,000,000-byte file gives
            // 500,000, so the 2,097,152-byte floor (2 << 20) wins.
            return Math.max((int) (totalBytes * 0.05), 2 << 20);
        }

        @Override
        public final void onContentLength(long contentLength) {
            // Must arrive before progressInterval is asked, or totalBytes is still 0 and the
            // interval falls to the 2 MiB floor.
            totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent request) {
        Intent intent = new Intent();
        intent.setAction("com.Music.CNCO.Offline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.Music.CNCO.Offline.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.Music.CNCO.Offline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so an in-flight transfer sees the
        // cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand; the queued copy has nothing left to do.
        if ("com.Music.CNCO.Offline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel matched the request before this one; this one starts uncancelled.
        cancelled = false;
        sourceUrl = intent.getStringExtra("com.Music.CNCO.Offline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.Music.CNCO.Offline.extra.TIMESTAMP", 0);
        final String destPath = intent.getStringExtra("com.Music.CNCO.Offline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.Music.CNCO.Offline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Music.CNCO.Offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.Music.CNCO.Offline.extra.OVERWRITE", true);
        if (sourceUrl == null || destPath == null) {
            // sourceUrl may be null here, so the ERROR broadcast can carry a null FROM_URI.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File destFile = downloadToFile(sourceUrl, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before destFile, so a cancelled download reports CANCELLED even if a file was
        // returned.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
        } else if (destFile != null) {
            broadcastDownloaded(sourceUrl, destFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent request) {
        Intent intent = new Intent();
        intent.setAction("com.Music.CNCO.Offline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra("com.Music.CNCO.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.Music.CNCO.Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, which lets a cancel reach a
            // download already running on the worker thread.
            if (action != null && action.equals("com.Music.CNCO.Offline.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.Music.CNCO.Offline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.Music.CNCO.Offline.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean sameVersion = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running; an empty one never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && sameVersion)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued by IntentService, which is why onHandleIntent returns
        // early for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
