/*
 * Exercises Audio565674 under Robolectric with ScreenFixture's helpers. Row menus are reached
 * through a real long press and the context dialog's item list, and entries are matched by label
 * text rather than by number. Each track is 3000 ms, so totals read 0:03. The constructor sets the
 * stream status page and an empty list for the ringtone intents, and the manager's remembered
 * playlist is cleared after every test. Setting a sound is checked through the intents gathered in
 * ringtones and a local RINGTONE_SET broadcast rather than through files in public folders.
 */
package com.Music.CNCO.Offline;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Audio565674's jobs, through the screen as the launcher starts it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio565674Test extends ScreenFixture<Audio565674> {
    /**
     * Every track is 3000 ms, so a tapped row shows 0:03 and a seek to 2000 ms shows 0:02.
     */
    public Audio565674Test() {
        super(Audio565674.class, "Audio565674/playlist_1005917_532887_565674", "Audio565674_playlist.json",
                Audio565674_PlaylistManager::createLoadIntent, 3000, 3000, 3000);
        // The page the server answers for stream status. Its last comma field, A Song, is what the
        // live row's info title must end with.
        statusPage = "<html><body>5,1,9,100,4,128,A Song</body></html>";
        // Starting from an empty list lets the ringtone test count exactly three intents after its
        // three picks.
        ringtones = new ArrayList<>();
    }

    @After
    public void tearDown() {
        // The manager's last playlist is set through a static method, so it is cleared here to
        // keep one test's playlist out of the next.
        Audio565674_PlaylistManager.setLastPlaylist(null);
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void choose(int position, int label) {
        row(position).performLongClick();
        // Idling lets the context dialog be shown before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The walk stops at the first entry whose text equals the label's string, so the label
        // must be on the menu.
        int i = 0;
        while (!app.getString(label).equals(entries.getItemAtPosition(i).toString())) {
            i++;
        }
        // The click passes no view and id 0 at the found index; the idle lets the chosen action
        // run on the main looper.
        entries.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rowMenu(int position, int label) {
        // choose alone is used for the download and cancel steps, where the test builds and starts
        // the downloader itself; here run() follows.
        choose(position, label);
        run();
    }

    /** Robolectric prepares a managed dialog only when it makes it, so the info dialog is made anew. */
    private void trackInfo(int position) {
        screen.removeDialog(2);
        // The dialog's fields are then read through dialogText.
        rowMenu(position, R.string.audio_context_menu_track_info);
    }

    /** Opens the screen on a playlist file as the manager saves it, with web and live tracks on 127.0.0.1. */
    private void openSavedPlaylist() throws Exception {
        // Positions follow this order: 0 bundled file, 1 web, 2 live, 3 the failing station, 4
        // slow. The tests name rows by these numbers.
        save(new String[] {"track1.mp3", web, live, dead, slow}, new String[] {"Bundled", "Web", "Live", "Gone", "Slow"},
                "file", "file", "live", "live", "file");
        startWhileManagerLoads();
    }

    @Test
    public void opensWithTheArraysBuiltAtOnceOrExpandedAndSavedByTheManager() {
        start();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("First Track", title(0));
        // The bundled start writes no playlist file; only the manager's start below does.
        assertFalse(app.getFileStreamPath(playlistFile).exists());
        controller.pause().stop().destroy();

        // LOAD finds no file, so the manager expands the arrays and saves them.
        startWhileManagerLoads();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Third Track", title(2));
        assertTrue(app.getFileStreamPath(playlistFile).exists());
        // The manager's own status must report SAVED after expanding and saving the arrays.
        assertEquals(PlaylistStatus.SAVED, Audio565674_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        start();
        tap(0);
        assertTrue(audio.isPlaying());
        assertEquals("First Track", text(R.id.track_title));
        // Row 0 is 3000 ms long, so its total reads 0:03.
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        // Pausing shows the play button again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 500 ms of looper time paused, the current time is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Play shows it again at once, without waiting for another half second.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Second Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First Track", audio.getCurrentItem().title);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 2000 ms, run through, reads back as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossStarts() {
        start();
        // From the default modes, the shuffle indicator turns shuffle on and the repeat indicator
        // moves to the current song; the menu then sets repeat to all.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        start();
        Menu menu = options();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // A row is tapped before the service's modes are read.
        tap(1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSkipsAFailedStream() throws Exception {
        // Artist and year are built from the metadata key constants, so each value is distinct; no
        // album is given.
        tags("T" + MediaMetadataRetriever.METADATA_KEY_ARTIST, null, "T" + MediaMetadataRetriever.METADATA_KEY_YEAR);
        openSavedPlaylist();
        trackInfo(0);
        assertEquals("T" + MediaMetadataRetriever.METADATA_KEY_ARTIST, dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.album_text)); // no such tag
        assertEquals("T" + MediaMetadataRetriever.METADATA_KEY_YEAR, dialogText(R.id.year_text));

        // Row 2 is live: its title ends with the song from the status page, and the status text
        // starts with the online label.
        trackInfo(2);
        assertTrue(dialogText(R.id.title_text).endsWith("A Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

        // Row 3 fails: its title stays plain and the status text is empty.
        trackInfo(3);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        // A second ask shows the same title, and deadStationAsks stays 1.
        trackInfo(3);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals(1, deadStationAsks);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings op is refused before start, so the ringtone pick must begin with the
        // confirm dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        // Ringtone: first the write-settings screen, then the storage permission.
        rowMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The positive button must have started the system write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // With settings allowed, the storage permission is asked with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; the grant was also made on the application.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // Both permissions are in place, so the notification and alarm picks need no further step.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        run();
        // These are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, in pick
        // order.
        int[] types = {1, 2, 4};
        assertEquals(3, ringtones.size());
        // Each gathered intent carries its sound type, the fixture's folder, and the item of row
        // i. For i = 0 the item's url is track1.mp3.
        for (int i = 0; i < 3; i++) {
            Intent set = ringtones.get(i);
            assertEquals(types[i], set.getIntExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(folder, set.getStringExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_FOLDER"));
            AudioItem item = set.getParcelableExtra("com.Music.CNCO.Offline.SetRingtoneService.AUDIO_ITEM");
            assertEquals("track" + (i + 1) + ".mp3", item.url);
        }
        // The screen must answer a RINGTONE_SET broadcast of type 4 with the alarm-sound toast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_SET")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.Music.CNCO.Offline.SetRingtoneService.RINGTONE_TYPE", 4));
        // Local broadcasts are delivered through the main looper, so idle() is needed before the
        // toast exists.
        idle();
        assertEquals(app.getString(R.string.sound_set, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndTheRowMenu() {
        start();
        tap(1);
        option(R.id.share);
        // getNextStartedActivity takes the share intent, so the next call sees only the row-menu
        // share.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The menu share uses the playing track, row 1 after the tap.
        assertEquals(app.getString(R.string.listening_to, "Second Track"), share.getStringExtra(Intent.EXTRA_TEXT));
        // The row-menu share uses row 2's title.
        rowMenu(2, R.string.audio_context_menu_share);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Third Track"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackAndStopsWithNoRefreshForTheShippedList() {
        start();
        assertNull(options().findItem(R.id.refresh));
        // Nothing has been tapped yet, so the toast says there is no current track.
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(0);
        option(R.id.stop);
        assertTrue(audio.isStopped());
        tap(0);
        // The stop button must stop playback as the menu's stop does.
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // After stopping, the title view reads empty.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void downloadsCancelsDeletesAndControlsAWebTrack() throws Exception {
        openSavedPlaylist();
        // Row 1 is the web track. Download leaves it cached, and deleting it from the cache
        // removes it.
        rowMenu(1, R.string.audio_context_menu_download);
        assertTrue(cache.isDownloaded(web));
        rowMenu(1, R.string.audio_context_menu_delete_from_cache);
        assertFalse(cache.isDownloaded(web));

        // Download-and-play must cache the track again and play it as the service's current item.
        rowMenu(1, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isDownloaded(web));
        assertEquals("Web", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        rowMenu(1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        // Restart brings the position back to 0, and stop then stops playback.
        rowMenu(1, R.string.audio_context_menu_restart);
        assertEquals(0, audio.getPosition());
        rowMenu(1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());

        // For the slow row 4, choose alone starts the download, and the test builds FileDownloader
        // from that intent as start 1.
        choose(4, R.string.audio_context_menu_download);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The wait on sent makes sure the download is under way before the cancel is chosen.
        assertTrue(sent.await(5, SECONDS));
        choose(4, R.string.audio_context_menu_cancel_download);
        // The cancel reaches the same service as start 2 while the download is held. resume then
        // lets it go on and meet the cancel.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        resume.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        // The slow item must end CANCELLED and not be counted as downloaded.
        assertFalse(cache.isDownloaded(slow));
    }
}
