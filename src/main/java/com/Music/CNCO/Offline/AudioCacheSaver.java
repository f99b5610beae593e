/*
 * Worker service that saves one registered cache map. The FILENAME extra names both the map in
 * AudioCacheService and the private file it is written to, and a local broadcast reports the
 * outcome along with the file name.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name with AudioCacheService to that file and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.Music.CNCO.Offline.extra.FILENAME");
        String action = "com.Music.CNCO.Offline.AudioCacheSaver.broadcast.ERROR";
        // If no map is registered under the name, the action stays ERROR and no file is touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // write holds the map's lock, so other threads cannot change the map while it is
                // being written.
                map.write(this, filename);
                action = "com.Music.CNCO.Offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Music.CNCO.Offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
