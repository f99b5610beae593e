/*
 * Handles requests one at a time on the IntentService worker thread. onHandleIntent reads the
 * item, asset-folder and type extras. copy writes the track into the matching public folder, and
 * register swaps in a media-store row for that path. The returned content URI then becomes the
 * default sound. Each handled request ends in one broadcast, which is ERROR unless every step
 * succeeded.
 */
package com.Music.CNCO.Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types): copies it to the public Ringtones, Notifications or Alarms folder,
 * registers the copy with the media store and makes it the default sound of that type. Answers
 * with the local broadcast RINGTONE_SET or ERROR, carrying the RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix of every extra key and broadcast action, so a reply's action is this prefix plus
     * RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.Music.CNCO.Offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type defaults to ringtone, so the copy goes to the Ringtones
        // folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only once the default sound is set. A null insert, an I/O
        // failure or a refused settings write therefore all report ERROR.
        String result = "ERROR";
        try {
            Uri uri = register(copy(item, folder, type), item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        // The type is echoed back so the listener knows which kind of sound the answer is for.
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** A bundled track is read from the playlist's asset folder, any other from its url. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm have their own folders; any other type value goes to Ringtones.
        String folderName = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES);
        File dir = Environment.getExternalStoragePublicDirectory(folderName);
        // The result of mkdirs is not checked. If the folder cannot be made, opening the output
        // stream fails with an IOException.
        dir.mkdirs();
        // The file is named after the url's last path segment, for example track1.mp3, so setting
        // the same track again overwrites the same file.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        // The nested try blocks close the output before the input, and close each one even when
        // the copy fails partway.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** A row left from an earlier copy to the same path is replaced. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For types 1, 2 and 4, exactly one of the three flags is true, and IS_MUSIC is always
        // false for the copy.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // insert returns the new row's content URI, or null when no row is made. onHandleIntent
        // treats null as ERROR.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(table, values);
    }
}
