/*
 * Worker service that loads one cache file in the background. It reads the file named by the
 * FILENAME extra, registers the resulting map with AudioCacheService under that name and sends a
 * local broadcast with the outcome. Requests run one at a time on the IntentService's worker
 * thread.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers the map under the file's name with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing the merge flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Music.CNCO.Offline.extra.FILENAME");
        String action = "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException ex) {
            action = "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Music.CNCO.Offline.extra.FILENAME", filename);
        // The merge flag is echoed back, as false when the request had none, so the receiver knows
        // what to do with the loaded map.
        reply.putExtra("com.Music.CNCO.Offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Music.CNCO.Offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
