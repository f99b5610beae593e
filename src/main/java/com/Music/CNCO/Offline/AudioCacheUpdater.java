/*
 * Worker service that records a finished download in a cache file. It finds the map for
 * AUDIO_CACHE_FILENAME, marks KEY as downloaded with the file name taken from PATH, writes the
 * file and broadcasts the result.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: marks KEY as downloaded
 * at PATH and saves the file. Replies SAVED or ERROR with all request extras, so KEY, PATH and the
 * autoplay extras go back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go into the foreground.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Music.CNCO.Offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Music.CNCO.Offline.extra.KEY");
        String action = "com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map still registered under that name is the newest; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no registered map and no file yet, an empty map is started, so the first
                // download creates the file.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
            }
            // Only the last part of PATH is stored. A registered map is changed in place, so its
            // other users see the download at once.
            map.setFilePath(key, intent.getStringExtra("com.Music.CNCO.Offline.extra.PATH"));
            map.setDownloaded(key, true);
            map.write(this, filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failed read or write reports ERROR, although a registered map may already hold the
            // change.
            action = "com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets back whatever context the
        // sender attached.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
